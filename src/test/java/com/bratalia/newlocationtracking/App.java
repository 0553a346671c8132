package com.bratalia.newlocationtracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bratalia.newlocationtracking.Activity.CreateCircleActivity;
import com.bratalia.newlocationtracking.Activity.JoinCircleActivity;
import com.bratalia.newlocationtracking.Activity.LocateActivity;
import com.bratalia.newlocationtracking.Activity.MainActivity;
import com.bratalia.newlocationtracking.Activity.VerifyNumberActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/** Drives the app as a person would, from the manifest's launcher on. */
final class App {
    private static int count;

    /** A number, pin or name that no other test uses. */
    static String unique(int base) {
        return String.valueOf(base + ++count);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static VerifyNumberActivity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bratalia.newlocationtracking");
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (VerifyNumberActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle(100);
    }

    /** From the launcher: the default country's code "+1", then the number. */
    static VerifyNumberActivity sendCode(String number) throws ClassNotFoundException {
        return sendCode(launch(), number);
    }

    /** Ticks the terms, types the number and sends the code. */
    static VerifyNumberActivity sendCode(VerifyNumberActivity screen, String number) {
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        type(screen, R.id.edtnumber, number);
        click(screen, R.id.btnsendcode);
        return screen;
    }

    /** The code that the sign-in stand-in last sent, from its log line. */
    static String lastCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String line = logs.get(logs.size() - 1).msg;
        return line.substring(line.length() - 6);
    }

    static MainActivity verify(VerifyNumberActivity screen, String code) {
        type(screen, R.id.edtverifycode, code);
        click(screen, R.id.btnverifycode);
        idle(3000);
        return next(screen, MainActivity.class);
    }

    static MainActivity signIn(String number) throws ClassNotFoundException {
        return verify(sendCode(number), lastCode());
    }

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Starts the activity that the screen asked for, checking that it is of the given type. */
    static <T extends Activity> T next(Activity screen, Class<T> type) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return started;
    }

    static CreateCircleActivity createCircle(MainActivity home, String name, String pin) {
        click(home, R.id.btncreatecircle);
        CreateCircleActivity screen = next(home, CreateCircleActivity.class);
        type(screen, R.id.createcircleedtcirclename, name);
        type(screen, R.id.createcirclepinview, pin);
        click(screen, R.id.createcirclebtndone);
        return screen;
    }

    static JoinCircleActivity join(MainActivity home, String pin) {
        click(home, R.id.btnjoincircle);
        JoinCircleActivity screen = next(home, JoinCircleActivity.class);
        type(screen, R.id.joincirclepinview, pin);
        click(screen, R.id.joincirclebtnsubmit);
        return screen;
    }

    /** Taps a row of the home screen's circles and starts the circle's screen that it opens. */
    static LocateActivity open(MainActivity home, int row) {
        ((RecyclerView) home.findViewById(R.id.circlerecyclerview)).getChildAt(row).performClick();
        return next(home, LocateActivity.class);
    }

    /** The value at a path of the database, as the app's own reads get it. */
    static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        idle(0);
        return value[0];
    }
}

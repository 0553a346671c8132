/*
 * Robolectric tests that drive the app screen by screen as a user would: phone sign-in with a
 * code, the home list, creating and joining circles, members, invitations and adding a contact.
 * They check toasts, view state and the records written under database paths. Every click and
 * typing step idles the main looper, so callbacks posted by sign-in and database calls run before
 * the next assertion. Sign-in state and stored data persist between tests, so each test takes
 * fresh numbers and pins from unique(), and uid() always means whoever signed in last.
 */
package com.bratalia.newlocationtracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.ViewGroup;
import android.widget.*;

import com.bratalia.newlocationtracking.Activity.*;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The app's jobs, driven as a person would from the manifest's launcher on. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Shared by every test in the run and never reset, so within one base each call returns a
     * larger value than the last.
     */
    private static int count;

    /** A number or pin of no other test: the stand-ins keep their data between tests. */
    private static String unique(int base) {
        // Example: with count at 4, unique(100000) raises count to 5 and returns "100005", a
        // six-digit pin.
        return String.valueOf(base + ++count);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs each task that falls due, so
        // posted callbacks and timers fire; idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // The pause lets work posted by the click run before the caller asserts anything.
        idle(100);
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
        idle(100);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String uid() {
        // Changes with every signIn, so a test that needs an earlier user's id must save it before
        // signing in again, as the join test does with owner.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static String profile(String key) {
        // Reads the app's "profile" preferences; a key that was never written gives null.
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE).getString(key, null);
    }

    private static <T extends Activity> T start(Intent intent, Class<T> type) {
        // Checks where the intent points before building, so a wrong navigation fails here by
        // name; setup() then takes the activity through create, start and resume.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return started;
    }

    private static <T extends Activity> T next(Activity screen, Class<T> type) {
        return start(shadowOf(screen).getNextStartedActivity(), type);
    }

    /** From the launcher: ticks the terms, picks the country if given, and sends a code to the number. */
    private static VerifyNumberActivity sendCode(String country, String number) {
        // Starts from the package's launch intent, so the test also proves that
        // VerifyNumberActivity is the launcher screen.
        VerifyNumberActivity screen = start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bratalia.newlocationtracking"), VerifyNumberActivity.class);
        assertTrue(screen.findViewById(R.id.layoutverifynumber).isShown() && !screen.findViewById(R.id.layoutverifycode).isShown());
        Spinner countries = screen.findViewById(R.id.countrycodepicker);
        // A null country equals no item, so the spinner keeps its default; the tests show that
        // default saving numbers with "+1", while "India +91" gives "+91".
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).toString().equals(country)) countries.setSelection(i);
        }
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        type(screen, R.id.edtnumber, number);
        click(screen, R.id.btnsendcode);
        return screen;
    }

    /** The code that the sign-in stand-in last sent, from its log line. */
    private static String lastCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // The latest line for the tag is "Code for <number>: " followed by the six-digit code, so
        // its last six characters are the code.
        String line = logs.get(logs.size() - 1).msg;
        return line.substring(line.length() - 6);
    }

    private static MainActivity verify(VerifyNumberActivity screen, String code) {
        type(screen, R.id.edtverifycode, code);
        click(screen, R.id.btnverifycode);
        return next(screen, MainActivity.class);
    }

    private static MainActivity signIn(String number) {
        return verify(sendCode(null, number), lastCode());
    }

    /** Opens the create or join screen from home and types the pin. */
    private static <T extends Activity> T pinScreen(MainActivity home, Class<T> type, String pin) {
        // One helper serves both screens; the flag picks the button to tap and the pin field to
        // fill.
        boolean create = type == CreateCircleActivity.class;
        click(home, create ? R.id.btncreatecircle : R.id.btnjoincircle);
        T screen = next(home, type);
        // Typing the pin alone triggers the screen's pin check, since the tests read the button's
        // text straight after this without tapping anything.
        type(screen, create ? R.id.createcirclepinview : R.id.joincirclepinview, pin);
        return screen;
    }

    private static CreateCircleActivity createCircle(MainActivity home, String name, String pin) {
        CreateCircleActivity screen = pinScreen(home, CreateCircleActivity.class, pin);
        type(screen, R.id.createcircleedtcirclename, name);
        click(screen, R.id.createcirclebtndone);
        return screen;
    }

    /** Taps a row of the home screen's circles. */
    private static LocateActivity open(MainActivity home, int row) {
        ((ViewGroup) home.findViewById(R.id.circlerecyclerview)).getChildAt(row).performClick();
        return next(home, LocateActivity.class);
    }

    private static LocateActivity ownCircle(String pin) {
        // A fresh user's only circle, so it is row 0 of the list.
        MainActivity home = signIn(unique(5570000));
        createCircle(home, "Club", pin);
        return open(home, 0);
    }

    /** The value at a path of the database, as the app's own reads get it. */
    private static Map<?, ?> read(String path) {
        // A one-element array lets the anonymous listener hand its value out; it stays null when
        // the path holds nothing.
        Map<?, ?>[] value = new Map<?, ?>[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = (Map<?, ?>) snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Delivers the posted single-value callback before the result is read.
        idle(0);
        return value[0];
    }

    private static RoboCursor cursor(String[] columns, Object... row) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(columns));
        // One row whose values line up with the columns by position.
        cursor.setResults(new Object[][]{row});
        return cursor;
    }

    /** Locate a phone, and the user's answer to the contacts permission (null: dismissed); then what opens. */
    private static ShadowActivity.IntentForResult answer(LocateActivity circle, int[] results) {
        // Clears the queue so the request found next is the one this click makes.
        shadowOf(circle).clearNextStartedActivities();
        click(circle, R.id.btnlocateaphone);
        // The permission request is recorded as an activity started for result; the test checks it
        // asks for READ_CONTACTS alone.
        Intent ask = shadowOf(circle).getNextStartedActivityForResult().intent;
        assertEquals("[android.permission.READ_CONTACTS]",
                Arrays.toString(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        // A null answer stands for dismissal, RESULT_CANCELED with no data; otherwise RESULT_OK
        // carries the request's names plus the result codes.
        shadowOf(circle).receiveResult(ask, results == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, results == null ? null
                : new Intent().putExtras(ask).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // What the app opened after the answer; null when it opened nothing, as for dismissal and
        // denial.
        return shadowOf(circle).getNextStartedActivityForResult();
    }

    /** Locate a phone: the user allows reading contacts and picks a contact with the number. */
    private static void pick(LocateActivity circle, String number) {
        Intent picker = answer(circle, new int[]{PackageManager.PERMISSION_GRANTED}).intent;
        // Intent has no value equality, so both are compared through their URI form.
        assertEquals(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI).toUri(0), picker.toUri(0));
        Uri contact = Uri.withAppendedPath(Contacts.CONTENT_URI, "7");
        // Both cursors are registered before the pick result arrives, because the app queries the
        // contact and then its phone number while handling that result; HAS_PHONE_NUMBER "1" lets
        // it go on to the phone query.
        shadowOf(circle.getContentResolver()).setCursor(contact, cursor(new String[]{Contacts._ID, Contacts.HAS_PHONE_NUMBER}, "7", "1"));
        shadowOf(circle.getContentResolver()).setCursor(Phone.CONTENT_URI, cursor(new String[]{Phone.NUMBER}, number));
        shadowOf(circle).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
        idle(100);
    }

    // Sign in by phone.

    @Test
    public void firstSignInSavesPlaceholderProfileAndALaterOneReadsItBack() {
        String number = unique(5550000);
        verify(sendCode("India +91", number), lastCode());
        assertEquals("Create Account Successful", toast());
        Map<?, ?> saved = read("UserIds/" + uid());
        // The first sign-in writes a record with the full number and the placeholder first name.
        assertEquals("+91" + number + " First Name", saved.get("usercellnumber") + " " + saved.get("userfirstname"));
        // The same record is also kept under the number itself.
        assertEquals(saved, read("UserNumbers/+91" + number));
        assertEquals(uid(), profile("userid"));
        // Renames the user straight in the database, so the second sign-in with the same number
        // must load the stored record into the profile rather than keep the old placeholder.
        FirebaseDatabase.getInstance().getReference().updateChildren(Collections.singletonMap("UserIds/" + uid() + "/userfirstname", "Ann"));
        verify(sendCode("India +91", number), lastCode());
        assertEquals("Ann", profile("userfirstname"));
    }

    @Test
    public void checkedMistakesAnswerOnTheScreen() {
        VerifyNumberActivity screen = sendCode(null, "");
        assertEquals("Enter Number", toast());
        // Closes with RESULT_CANCELED the screen the app opened for result after the empty-number
        // attempt.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(false);
        click(screen, R.id.btnsendcode);
        assertEquals("please agree term and conditions", toast());
        // A hyphenated number fails verification, so the number layout stays shown and the toast
        // carries the exception.
        assertTrue(sendCode(null, "555-12").findViewById(R.id.btnsendcode).isShown());
        assertTrue(toast().contains("FirebaseException"));
        screen = sendCode(null, unique(5550000));
        click(screen, R.id.btnverifycode);
        assertEquals("Please Enter Code", toast());
        // Picks a code sure to differ from the one sent: 111111 if 000000 was sent, 000000
        // otherwise.
        type(screen, R.id.edtverifycode, lastCode().equals("000000") ? "111111" : "000000");
        click(screen, R.id.btnverifycode);
        // Leaves time for the failed sign-in to report before checking that the activity stays
        // open.
        idle(3000);
        assertTrue(toast().contains("invalid") && !screen.isFinishing());
    }

    // Resend the code, or change the number.

    @Test
    public void wrongNumberStopsTheCountdownAndResendSendsACodeThatSignsIn() {
        String number = unique(5550000);
        VerifyNumberActivity screen = sendCode(null, number);
        click(screen, R.id.tvwrongnumber);
        // Five seconds later the counter still shows "Resend", so going back stopped the
        // countdown.
        idle(5000);
        assertTrue(screen.findViewById(R.id.btnsendcode).isShown() && text(screen, R.id.tvcountertoresendcode).equals("Resend"));
        click(screen, R.id.btnsendcode);
        // The number field was cleared by going back.
        assertEquals("Enter Number", toast());
        type(screen, R.id.edtnumber, number);
        click(screen, R.id.btnsendcode);
        assertFalse(screen.findViewById(R.id.btnresendcode).isEnabled());
        // Resend stays disabled while the countdown runs and is enabled after sixty seconds.
        idle(60000);
        assertTrue(screen.findViewById(R.id.btnresendcode).isEnabled());
        click(screen, R.id.btnresendcode);
        // Three codes went to the number: the first send, the second send and the resend.
        assertEquals(3, ShadowLog.getLogsForTag("PhoneAuthProvider").stream().filter(l -> l.msg.contains(number)).count());
        // The resent code, being the latest, signs in.
        verify(screen, lastCode());
    }

    // The home screen's circles.

    @Test
    public void homeListsTheUsersCirclesAndEachOpensItsOwnPin() {
        MainActivity home = signIn(unique(5560000));
        String[] pins = {unique(100000), unique(100000)};
        createCircle(home, "Home", pins[0]);
        createCircle(home, "Work", pins[1]);
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.circlerecyclerview)).getChildCount());
        for (int i = 0; i < 2; i++) {
            // The pin is shown split after three digits, e.g. "100007" as "100-007", and row i
            // opens pins[i].
            assertEquals(pins[i].substring(0, 3) + "-" + pins[i].substring(3), text(open(home, i), R.id.textinvitationgroupcode));
        }
    }

    // Create a circle; join one by its pin.

    @Test
    public void createCircleWritesItUnderAllThreePaths() {
        String pin = unique(100000);
        CreateCircleActivity screen = createCircle(signIn(unique(5560000)), "Home", pin);
        assertTrue(toast().equals("Create Circle Successful") && screen.isFinishing());
        Map<?, ?> circle = read("CirclesInfo/" + pin);
        // The circle is stored with type "Family" and the creator as owner.
        assertEquals("Home Family " + uid(), circle.get("circlename") + " " + circle.get("circletype") + " " + circle.get("circleownerid"));
        // The same record is copied to the owner's list and to the circle's members.
        assertEquals(circle, read("Circles/" + uid() + "/" + pin));
        assertEquals(circle, read("UsersInCircle/" + pin + "/" + uid()));
    }

    @Test
    public void joinByPinWritesTheJoinerIntoTheCircleAndItIsListed() {
        String pin = unique(100000);
        createCircle(signIn(unique(5560000)), "Club", pin);
        String owner = uid();
        // Signing in a second user makes uid() the joiner from here on.
        MainActivity home = signIn(unique(5560000));
        JoinCircleActivity screen = pinScreen(home, JoinCircleActivity.class, pin);
        assertEquals("Join", text(screen, R.id.joincirclebtnsubmit));
        click(screen, R.id.joincirclebtnsubmit);
        assertTrue(toast().equals("Join Circle Successful") && screen.isFinishing());
        Map<?, ?> joined = read("Circles/" + uid() + "/" + pin);
        // The joiner's copy keeps the circle's name and owner but holds the joiner's own id.
        assertEquals("Club " + owner + " " + uid(), joined.get("circlename") + " " + joined.get("circleownerid") + " " + joined.get("userid"));
        assertEquals(joined, read("UsersInCircle/" + pin + "/" + uid()));
        // The joined circle appears live on the joiner's home list.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.circlerecyclerview)).getChildCount());
    }

    @Test
    public void takenUnknownShortOrUncheckedPinsAndAnEmptyNameWriteNothing() {
        MainActivity home = signIn(unique(5560000));
        String taken = unique(100000);
        String free = unique(100000);
        createCircle(home, "Home", taken);
        // A taken pin is refused on the create screen as soon as it is typed, and an unused pin is
        // refused on the join screen.
        assertEquals("Pin Exist Please Choose other pin", text(pinScreen(home, CreateCircleActivity.class, taken), R.id.createcirclebtndone));
        assertEquals("Wrong Pin", text(pinScreen(home, JoinCircleActivity.class, free), R.id.joincirclebtnsubmit));
        click(pinScreen(home, JoinCircleActivity.class, ""), R.id.joincirclebtnsubmit);
        // An empty name, and below it a five-digit pin, keep the create screen open.
        assertFalse(createCircle(home, "", free).isFinishing());
        assertFalse(createCircle(home, "Home", free.substring(1)).isFinishing());
        CreateCircleActivity early = pinScreen(home, CreateCircleActivity.class, "");
        ((TextView) early.findViewById(R.id.createcircleedtcirclename)).setText("Mine");
        ((TextView) early.findViewById(R.id.createcirclepinview)).setText(taken);
        // The taken-pin check still applies when the name is filled before the pin.
        click(early, R.id.createcirclebtndone);
        assertEquals("Pin Exist Please Choose other pin", text(early, R.id.createcirclebtndone));
        assertNull(read("CirclesInfo/" + free));
        assertNull(read("CirclesInfo/" + free.substring(1)));
        assertEquals(read("Circles/" + uid() + "/" + taken), read("CirclesInfo/" + taken));
        // The taken circle keeps its first name, so "Mine" was never written.
        assertEquals("Home", read("CirclesInfo/" + taken).get("circlename"));
    }

    // See a circle's members.

    @Test
    public void membersButTheUserAreShownWithNameNumberAndPicture() {
        String owner = unique(5570000);
        String pin = unique(200000);
        createCircle(signIn(owner), "Club", pin);
        MainActivity home = signIn(unique(5570000));
        click(pinScreen(home, JoinCircleActivity.class, pin), R.id.joincirclebtnsubmit);
        ViewGroup members = open(home, 0).findViewById(R.id.invitationrecyclerview);
        // Which of the two rows is visible is not fixed, so the test takes the shown one and
        // checks that the other, the user's own, is hidden.
        ViewGroup card = (ViewGroup) members.getChildAt(members.getChildAt(0).isShown() ? 0 : 1);
        assertFalse(members.getChildAt(1 - members.indexOfChild(card)).isShown());
        assertEquals("First Name Last Name", ((TextView) card.findViewById(R.id.layouttrackingnumber2name)).getText().toString());
        // The other member is shown with the default "+1" prefix on the owner's number.
        assertEquals("+1" + owner, ((TextView) card.findViewById(R.id.layouttrackingnumber2number)).getText().toString());
        assertNotNull(((ImageView) card.findViewById(R.id.layouttrackingnumber2image)).getDrawable());
    }

    // Invite by link.

    @Test
    public void sendInvitationSharesTheDeepLinkAsPlainText() {
        String pin = unique(200000);
        LocateActivity circle = ownCircle(pin);
        click(circle, R.id.btnsendinvitation);
        Intent share = shadowOf(circle).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        // The link is built from the pin followed by the owner's id.
        assertEquals("Click to join circle:" + LocateActivity.generateDeepLink(pin + uid()), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Add a contact to the circle.

    @Test
    public void aPickedContactIsAddedWhenItHasAnAccountEvenAfterAnUnknownOne() {
        String contact = unique(5570000);
        // The contact must already have an account, so it signs in first; ownCircle then signs in
        // another user as owner.
        signIn(contact);
        String contactId = uid();
        String pin = unique(200000);
        LocateActivity circle = ownCircle(pin);
        // Dismissing or denying the permission opens no contact picker.
        assertNull(answer(circle, null));
        assertNull(answer(circle, new int[]{PackageManager.PERMISSION_DENIED}));
        pick(circle, "+19990000000");
        // A number with no account is named in the toast with "Number Not Exist".
        assertEquals("+19990000000\nNumber Not Exist", toast());
        // The picked number carries a space after "+1" and still matches the contact's account.
        pick(circle, "+1 " + contact);
        assertEquals("Add contact Successful", toast());
        Map<?, ?> added = read("Circles/" + contactId + "/" + pin);
        assertEquals("Club " + uid() + " +1" + contact, added.get("circlename") + " " + added.get("circleownerid") + " " + added.get("usercellnumber"));
        assertEquals(added, read("UsersInCircle/" + pin + "/" + contactId));
        // The owner and the added contact now both appear on the circle's list.
        assertEquals(2, ((ViewGroup) circle.findViewById(R.id.invitationrecyclerview)).getChildCount());
    }
}

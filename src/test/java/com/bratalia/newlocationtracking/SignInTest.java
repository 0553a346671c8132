package com.bratalia.newlocationtracking;

import static com.bratalia.newlocationtracking.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import com.bratalia.newlocationtracking.Activity.VerifyNumberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/** Jobs 1 and 2: sign in by phone; resend the code or change the number. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static SharedPreferences profile() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    private static boolean shown(VerifyNumberActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launcherShowsNumberEntry() throws Exception {
        VerifyNumberActivity screen = launch();
        for (int id : new int[]{R.id.layoutverifynumber, R.id.countrycodepicker, R.id.edtnumber, R.id.checkbox,
                R.id.textprivacypolicy, R.id.btnsendcode}) {
            assertTrue(shown(screen, id));
        }
        assertFalse(shown(screen, R.id.layoutverifycode));
    }

    @Test
    public void firstSignInSavesPlaceholderProfileAndOpensHome() throws Exception {
        String number = unique(5550000);
        VerifyNumberActivity screen = launch();
        Spinner countries = screen.findViewById(R.id.countrycodepicker);
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).toString().equals("India +91")) countries.setSelection(i);
        }
        idle(100);
        verify(sendCode(screen, number), lastCode());
        Map<?, ?> saved = (Map<?, ?>) read("UserIds/" + uid());
        assertEquals("+91" + number, saved.get("usercellnumber"));
        assertEquals("First Name", saved.get("userfirstname"));
        assertEquals(saved, read("UserNumbers/+91" + number));
        assertEquals(uid(), profile().getString("userid", null));
        assertEquals("Create Account Successful", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningUserProfileIsReadBack() throws Exception {
        String number = unique(5550000);
        signIn(number);
        String first = uid();
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference()
                .updateChildren(Collections.<String, Object>singletonMap("UserIds/" + first + "/userfirstname", "Ann"));
        profile().edit().clear().commit();
        signIn(number);
        assertEquals(first, uid());
        assertEquals("Ann", profile().getString("userfirstname", null));
        assertEquals("+1" + number, profile().getString("usercellnumber", null));
    }

    @Test
    public void checkedMistakesAnswerOnTheScreen() throws Exception {
        VerifyNumberActivity screen = launch();
        type(screen, R.id.edtnumber, "5551234");
        click(screen, R.id.btnsendcode);
        assertEquals("please agree term and conditions", ShadowToast.getTextOfLatestToast());

        screen = sendCode("");
        assertEquals("Enter Number", ShadowToast.getTextOfLatestToast());

        screen = sendCode("555-12");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("FirebaseException"));
        assertTrue(shown(screen, R.id.layoutverifynumber));

        screen = sendCode(unique(5550000));
        assertTrue(shown(screen, R.id.layoutverifycode));
        click(screen, R.id.btnverifycode);
        assertEquals("Please Enter Code", ShadowToast.getTextOfLatestToast());
        String wrong = lastCode().equals("000000") ? "111111" : "000000";
        type(screen, R.id.edtverifycode, wrong);
        click(screen, R.id.btnverifycode);
        idle(3000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("invalid"));
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void resendAfterCountdownSendsACodeThatSignsIn() throws Exception {
        String number = unique(5550000);
        VerifyNumberActivity screen = sendCode(number);
        assertFalse(screen.findViewById(R.id.btnresendcode).isEnabled());
        idle(60000);
        assertTrue(screen.findViewById(R.id.btnresendcode).isEnabled());
        click(screen, R.id.btnresendcode);
        int sent = 0;
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("PhoneAuthProvider")) {
            if (line.msg.contains("+1" + number + ":")) sent++;
        }
        assertEquals(2, sent);
        verify(screen, lastCode());
        assertEquals("+1" + number, profile().getString("usercellnumber", null));
    }

    @Test
    public void wrongNumberReturnsToNumberEntryAndStopsTheCountdown() throws Exception {
        VerifyNumberActivity screen = sendCode(unique(5550000));
        click(screen, R.id.tvwrongnumber);
        idle(5000);
        assertTrue(shown(screen, R.id.layoutverifynumber));
        assertFalse(shown(screen, R.id.layoutverifycode));
        assertEquals("Resend", ((android.widget.TextView) screen.findViewById(R.id.tvcountertoresendcode)).getText().toString());
    }
}

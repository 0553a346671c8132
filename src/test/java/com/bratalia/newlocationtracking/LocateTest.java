package com.bratalia.newlocationtracking;

import static com.bratalia.newlocationtracking.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratalia.newlocationtracking.Activity.LocateActivity;
import com.bratalia.newlocationtracking.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 6, 7 and 8: a circle's members, the invitation link, and adding a contact. */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {
    /** The device's contacts, the host's part: contact i has the number numbers.get(i). */
    public static class Contacts extends ContentProvider {
        static final List<String> numbers = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                contact.addRow(new Object[]{uri.getLastPathSegment(), "1"});
                return contact;
            }
            int id = Integer.parseInt(selection.substring(selection.lastIndexOf(' ') + 1));
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            phones.addRow(new Object[]{numbers.get(id)});
            return phones;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The signed-in user's new circle, opened from the home screen. */
    private static LocateActivity ownCircle(String number, String pin) throws Exception {
        MainActivity home = signIn(number);
        createCircle(home, "Club", pin);
        return open(home, 0);
    }

    /** The newest activity that the screen started for a result with the action. */
    private static Intent last(Activity screen, String action) {
        Intent started;
        do {
            started = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!action.equals(started.getAction()));
        return started;
    }

    /** Locate a phone: the user allows reading contacts and picks the contact with the number. */
    private static void pick(LocateActivity circle, String number) {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        click(circle, R.id.btnlocateaphone);
        Intent ask = last(circle, PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked);
        shadowOf(circle).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        Intent picker = last(circle, Intent.ACTION_PICK);
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        Contacts.numbers.add(number);
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Contacts.numbers.size() - 1);
        shadowOf(circle).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
        idle(100);
    }

    @Test
    public void membersButTheUserAreShownWithNameNumberAndPicture() throws Exception {
        String owner = unique(5570000);
        String pin = unique(200000);
        createCircle(signIn(owner), "Club", pin);
        MainActivity home = signIn(unique(5570000));
        join(home, pin);
        LocateActivity circle = open(home, 0);
        assertEquals(pin.substring(0, 3) + "-" + pin.substring(3), ((TextView) circle.findViewById(R.id.textinvitationgroupcode)).getText().toString());
        RecyclerView members = circle.findViewById(R.id.invitationrecyclerview);
        assertEquals(2, members.getChildCount());
        int shown = 0;
        for (int i = 0; i < 2; i++) {
            View card = members.getChildAt(i);
            if (card.getVisibility() != View.VISIBLE) continue;
            shown++;
            assertEquals("First Name Last Name", ((TextView) card.findViewById(R.id.layouttrackingnumber2name)).getText().toString());
            assertEquals("+1" + owner, ((TextView) card.findViewById(R.id.layouttrackingnumber2number)).getText().toString());
            assertNotNull(((ImageView) card.findViewById(R.id.layouttrackingnumber2image)).getDrawable());
        }
        assertEquals(1, shown);
    }

    @Test
    public void sendInvitationSharesTheDeepLinkAsPlainText() throws Exception {
        String pin = unique(200000);
        LocateActivity circle = ownCircle(unique(5570000), pin);
        click(circle, R.id.btnsendinvitation);
        Intent share = shadowOf(circle).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Click to join circle:" + LocateActivity.generateDeepLink(pin + uid()), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPickedContactIsAddedWhenItHasAnAccountEvenAfterAnUnknownOne() throws Exception {
        String contact = unique(5570000);
        signIn(contact);
        String contactId = uid();
        String pin = unique(200000);
        LocateActivity circle = ownCircle(unique(5570000), pin);
        pick(circle, "+19990000000");
        assertEquals("+19990000000\nNumber Not Exist", ShadowToast.getTextOfLatestToast());
        assertFalse(circle.isFinishing());
        pick(circle, "+1 " + contact);
        assertEquals("Add contact Successful", ShadowToast.getTextOfLatestToast());
        Map<?, ?> added = (Map<?, ?>) read("Circles/" + contactId + "/" + pin);
        assertEquals("Club", added.get("circlename"));
        assertEquals(uid(), added.get("circleownerid"));
        assertEquals("+1" + contact, added.get("usercellnumber"));
        assertEquals(added, read("UsersInCircle/" + pin + "/" + contactId));
        assertEquals(2, ((RecyclerView) circle.findViewById(R.id.invitationrecyclerview)).getChildCount());
    }
}

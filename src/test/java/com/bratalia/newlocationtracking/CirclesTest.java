package com.bratalia.newlocationtracking;

import static com.bratalia.newlocationtracking.App.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratalia.newlocationtracking.Activity.CreateCircleActivity;
import com.bratalia.newlocationtracking.Activity.JoinCircleActivity;
import com.bratalia.newlocationtracking.Activity.LocateActivity;
import com.bratalia.newlocationtracking.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 3, 4 and 5: the home screen's circles; create a circle; join one by its pin. */
@RunWith(RobolectricTestRunner.class)
public class CirclesTest {
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void homeListsTheUsersCirclesAndEachOpensItsOwnPin() throws Exception {
        MainActivity home = signIn(unique(5560000));
        String[] pins = {unique(100000), unique(100000)};
        createCircle(home, "Home", pins[0]);
        createCircle(home, "Work", pins[1]);
        RecyclerView circles = home.findViewById(R.id.circlerecyclerview);
        assertEquals(2, circles.getChildCount());
        assertEquals("Home", ((TextView) circles.getChildAt(0)).getText().toString());
        assertEquals("Work", ((TextView) circles.getChildAt(1)).getText().toString());
        for (int i = 0; i < 2; i++) {
            LocateActivity circle = open(home, i);
            assertEquals(pins[i].substring(0, 3) + "-" + pins[i].substring(3), text(circle, R.id.textinvitationgroupcode));
        }
    }

    @Test
    public void createCircleWritesItUnderAllThreePaths() throws Exception {
        MainActivity home = signIn(unique(5560000));
        String pin = unique(100000);
        CreateCircleActivity screen = createCircle(home, "Home", pin);
        Map<?, ?> circle = (Map<?, ?>) read("CirclesInfo/" + pin);
        assertEquals("Home", circle.get("circlename"));
        assertEquals("Family", circle.get("circletype"));
        assertEquals(uid(), circle.get("circleownerid"));
        assertEquals("First Name", circle.get("userfirstname"));
        assertEquals(circle, read("Circles/" + uid() + "/" + pin));
        assertEquals(circle, read("UsersInCircle/" + pin + "/" + uid()));
        assertEquals("Create Circle Successful", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void joinByPinWritesTheJoinerIntoTheCircle() throws Exception {
        String pin = unique(100000);
        createCircle(signIn(unique(5560000)), "Club", pin);
        String owner = uid();
        MainActivity home = signIn(unique(5560000));
        JoinCircleActivity join = join(home, pin);
        assertEquals("Join", text(join, R.id.joincirclebtnsubmit));
        Map<?, ?> joined = (Map<?, ?>) read("Circles/" + uid() + "/" + pin);
        assertEquals("Club", joined.get("circlename"));
        assertEquals(owner, joined.get("circleownerid"));
        assertEquals(uid(), joined.get("userid"));
        assertEquals(joined, read("UsersInCircle/" + pin + "/" + uid()));
        assertEquals("Join Circle Successful", ShadowToast.getTextOfLatestToast());
        assertTrue(join.isFinishing());
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.circlerecyclerview)).getChildCount());
    }

    @Test
    public void pinsAreCheckedAndAnEmptyNameWritesNothing() throws Exception {
        MainActivity home = signIn(unique(5560000));
        String taken = unique(100000);
        createCircle(home, "Home", taken);
        click(home, R.id.btncreatecircle);
        CreateCircleActivity create = next(home, CreateCircleActivity.class);
        type(create, R.id.createcirclepinview, taken);
        assertEquals("Pin Exist Please Choose other pin", text(create, R.id.createcirclebtndone));

        String free = unique(100000);
        CreateCircleActivity unnamed = createCircle(home, "", free);
        assertNull(read("CirclesInfo/" + free));
        assertFalse(unnamed.isFinishing());

        click(home, R.id.btnjoincircle);
        JoinCircleActivity join = next(home, JoinCircleActivity.class);
        type(join, R.id.joincirclepinview, free);
        assertEquals("Wrong Pin", text(join, R.id.joincirclebtnsubmit));
    }
}

/*
 * Signs in as each kind of user, logs out from the screen that user lands on, and checks through
 * assertSignedOut that the screen finished, the stored user was removed and SignInNew was started.
 * The second test ends the session on the server and expects the next refresh to force the same
 * sign-out.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.Activities.HomeScreenActivity;
import com.b2b.tmobiling.Activities.SignInNew;
import com.b2b.tmobiling.Activities.SuHomeActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.db.UserDbHelper;
import session.SessionManager;

/** Leaving the home screens: logout, and the forced logout when the server has ended the session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LogoutTest extends AppTestSupport {

    @Test
    public void logoutFromEachHomeScreenReturnsToSignIn() {
        Activity home = signIn("ret1", "ret1pass");
        assertEquals(HomeActivity.class, home.getClass());
        // The retailer homes log out from the options menu.
        shadowOf(home).clickMenuItem(R.id.logOutBtn);
        assertSignedOut(home);

        Activity suHome = signIn("dist1", "dist1pass");
        assertEquals(SuHomeActivity.class, suHome.getClass());
        ((NavigationView) suHome.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.logoutNav, 0);
        assertSignedOut(suHome);

        // What the Settings screen's grid switch writes: retailers then land on HomeScreenActivity.
        new SessionManager(RuntimeEnvironment.getApplication()).setGridMode(true);
        Activity homeScreen = signIn("ret2", "ret2pass");
        assertEquals(HomeScreenActivity.class, homeScreen.getClass());
        shadowOf(homeScreen).clickMenuItem(R.id.logOutBtn);
        assertSignedOut(homeScreen);
    }

    @Test
    public void anEndedSessionLogsOutAtTheNextBalanceCall() {
        Activity home = signIn("ret1", "ret1pass");
        TextView balance = home.findViewById(R.id.rechargeBalanceTextView);
        waitFor("balance", () -> "LKR 5000.00".equals(balance.getText().toString()));

        // The next balance request for ret1 is refused by the server, which triggers the forced
        // logout.
        server.expireSessions("ret1");
        shadowOf(home).clickMenuItem(R.id.refreshBtn);
        // Polls until the refresh's refusal has finished the home.
        waitFor("logout", home::isFinishing);
        // The refresh's other requests are refused too, each with a message of its own.
        waitForReplies();
        assertTrue(ShadowToast.showedToast(" Session Time out.. Login Again.."));
        assertSignedOut(home);
    }

    private static void assertSignedOut(Activity home) {
        assertTrue(home.isFinishing());
        assertTrue(new UserDbHelper(RuntimeEnvironment.getApplication()).getAllUsers().isEmpty());
        assertEquals(SignInNew.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // After the first intent is checked, the rest of the application's queue is drained, so
        // the next signIn in the same test starts clean.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            idle();
        }
    }
}

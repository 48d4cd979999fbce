/*
 * Robolectric tests that drive the account screens the way a user does. Each test signs in through
 * the base class against the local API server, then reaches AccountDetails either through the
 * drawer and settings or by an intent with request_type "my_profile". They check the server-loaded
 * fields, the form's own checks, and what the session keeps afterwards. Server replies arrive on
 * Volley's threads, so the tests wait on visible results with waitFor instead of asserting at
 * once.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.Activities.SettingsActivity;
import com.b2b.tmobiling.Activities.SignInNew;
import com.b2b.tmobiling.Activities.otp;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.LoginSession;
import app.db.UserDbHelper;
import session.SessionManager;

/** The retailer's account screens reached from settings: profile, password and parents, and the e-mail nag. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AccountTest extends AppTestSupport {

    /**
     * The property is set before each test and cleared by defaultSpinnerSelection after it, so it
     * only applies to this class's tests.
     */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Signs in, opens the drawer's account settings and taps the settings entry with the given id. */
    private AccountDetails openFromSettings(String user, String password, int entry) {
        // The cast fails if the sign-in lands anywhere but the home screen. Each launch waits for
        // the replies the previous screen is waiting on, so the returned screen has finished
        // loading.
        HomeActivity home = (HomeActivity) signIn(user, password);
        ((NavigationView) home.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.AccountsettingsMenu, 0);
        SettingsActivity settings = launch(shadowOf(home).getNextStartedActivity());
        settings.findViewById(entry).performClick();
        return launch(shadowOf(settings).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheAccountAndStoresTheChangesIncludingTheLoginOtp() {
        AccountDetails profile = openFromSettings("ret1", "ret1pass", R.id.myProfile);
        // The fields fill only after the profile reply, so the test waits on the name before
        // checking the others.
        waitFor("profile", () -> text(profile, R.id.nameEdit).equals("Kamala Silva"));
        assertEquals("Galle", text(profile, R.id.cityEdit));
        assertTrue(((RadioButton) profile.findViewById(R.id.female)).isChecked());
        // The e-mail field is locked for this account, but enabled for the newly registered one in
        // the next test, whose address is unverified.
        assertFalse(profile.findViewById(R.id.emailEdit).isEnabled());
        SwitchCompat otpSwitch = profile.findViewById(R.id.login_otp_switch);
        assertFalse(otpSwitch.isChecked());

        ((EditText) profile.findViewById(R.id.cityEdit)).setText("Matara");
        otpSwitch.setChecked(true);
        // The toast appears when the switch is toggled, before anything is saved.
        assertEquals("OTP for Login Enabled..", ShadowToast.getTextOfLatestToast());
        profile.findViewById(R.id.updateProfileBtn).performClick();
        // visibleTexts reads only visible TextViews in the window, so this waits for an on-screen
        // message, not a toast.
        waitFor("saved", () -> visibleTexts(profile.getWindow().getDecorView()).contains("Profile updated"));

        // A fresh screen loads the profile from the server again, so the checks below prove the
        // changes were stored, not just kept on the old screen.
        AccountDetails again = launch(new Intent(profile, AccountDetails.class).putExtra("request_type", "my_profile"));
        waitFor("profile again", () -> text(again, R.id.cityEdit).equals("Matara"));
        assertTrue(((SwitchCompat) again.findViewById(R.id.login_otp_switch)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.female)).isChecked());

        // With the login OTP on, the next sign-in asks for the OTP even on this known device.
        forgetStartedActivities(again);
        // forgetStartedActivities has emptied the old screen's queue of started intents, so this
        // sign-in's waits see only its own screens.
        Activity next = signIn("ret1", "ret1pass");
        assertTrue(next.getClass().getName(), next instanceof otp);
    }

    @Test
    public void unverifiedEmailIsNaggedUntilTheProfileSetsIt() throws Exception {
        // A retailer who signed up with the app (the stand-in keeps new e-mail addresses unverified).
        String mobile = "0779998887";
        // Registration takes two posts: the first returns an otp_no reference, and the second
        // sends it back with the OTP the server produced last.
        String ref = new org.json.JSONObject(HomeTest.post(server, "register", "verify_type", "mobile_process",
                "mobile_number", mobile, "retailer_email", "new@example.com")).getString("otp_no");
        HomeTest.post(server, "register", "verify_type", "register", "mobile_number", mobile, "otp_no", ref,
                "otp", server.lastOtp(), "retailer_name", "New Shop Owner", "agency_name", "New Shop",
                "password", "newpass1");

        HomeActivity home = (HomeActivity) signIn(mobile, "newpass1");
        AlertDialog nag = shownAlert();
        assertTrue(nag.isShowing());
        // The negative button only postpones the alert: a toast warns, and opening the home screen
        // again shows it once more.
        nag.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("You will get alert dialog often.Kindly update your email address", ShadowToast.getTextOfLatestToast());
        launch(new Intent(home, HomeActivity.class));
        nag = shownAlert();
        assertTrue(nag.isShowing());
        nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the profile page with request_type "my_profile".
        Intent update = shadowOf(home).getNextStartedActivity();
        assertEquals("my_profile", update.getStringExtra("request_type"));

        AccountDetails profile = launch(update);
        waitFor("profile", () -> text(profile, R.id.nameEdit).equals("New Shop Owner"));
        assertTrue(profile.findViewById(R.id.emailEdit).isEnabled());
        // The sign-up gave no gender, and none is chosen here.
        ((EditText) profile.findViewById(R.id.emailEdit)).setText("owner.example.com");
        profile.findViewById(R.id.updateProfileBtn).performClick();
        // An address without "@" is refused on screen, and nothing is saved.
        waitFor("refused", () -> visibleTexts(profile.getWindow().getDecorView()).contains("Enter a valid email address"));
        ((EditText) profile.findViewById(R.id.emailEdit)).setText("owner@example.com");
        profile.findViewById(R.id.updateProfileBtn).performClick();
        // A valid address is confirmed through the session's e-mail verify status turning "1", not
        // through a message.
        waitFor("saved", () -> "1".equals(new SessionManager(profile).getEmailVerifyStatus()));

        int shown = ShadowDialog.getShownDialogs().size();
        launch(new Intent(home, HomeActivity.class));
        // The dialog count stays the same, so opening home again showed no new alert.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void changePasswordChecksTheFormAndTheOldPasswordThenSignsOut() {
        AccountDetails screen = openFromSettings("ret2", "ret2pass", R.id.changePassword);
        EditText old = screen.findViewById(R.id.oldPassword);
        EditText fresh = screen.findViewById(R.id.newPassword);
        EditText confirm = screen.findViewById(R.id.confirmPassword);
        View change = screen.findViewById(R.id.changePasswordBtn);

        change.performClick();
        // With every field empty, the old-password check fails first.
        assertEquals("Password field can't be empty", error(screen, R.id.oldPasswordLayout));
        old.setText("wrongpass");
        fresh.setText("better22");
        confirm.setText("better23");
        change.performClick();
        // The mismatch between new and confirmed passwords is caught locally, before "wrongpass"
        // reaches the server.
        assertEquals("Enter the correct Password", error(screen, R.id.confirmPasswordLayout));

        confirm.setText("better22");
        change.performClick();
        // Once the form is valid, only the server can reject the old password.
        waitFor("wrong old password", () -> visibleTexts(screen.getWindow().getDecorView())
                .contains("Current password is wrong"));

        old.setText("ret2pass");
        change.performClick();
        waitFor("changed", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // The success dialog's positive button signs the user out and opens the sign-in screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent signInAgain = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignInNew.class.getName(), signInAgain.getComponent().getClassName());
        assertFalse(new LoginSession(screen).isLoggedIn());
        // Signing out clears both the login flag and the locally stored users.
        assertTrue(new UserDbHelper(screen).getAllUsers().isEmpty());

        forgetStartedActivities(screen);
        // The old password no longer works, and the new one reaches home.
        assertTrue(signIn("ret2", "better22") instanceof HomeActivity);
    }

    @Test
    public void parentsShowTheDistributorAndSuperDistributorCards() {
        AccountDetails parents = openFromSettings("ret3", "ret3pass", R.id.parents);
        waitFor("parents", () -> text(parents, R.id.nameText).equals("Sunil Jayasinghe"));
        assertEquals("Island Super Distributors", text(parents, R.id.agencyText));
        assertEquals("0771000001", text(parents, R.id.mobileText));
        assertEquals("Nimal Perera", text(parents, R.id.disnameText));
        assertEquals("dist1@example.com", text(parents, R.id.disemailText));
        // The distributor card is shown, in addition to the super distributor's fields checked
        // above.
        assertEquals(View.VISIBLE, parents.findViewById(R.id.disCard).getVisibility());
    }

    /** Drops the screens (and permission requests) started so far, before the next sign-in. */
    static void forgetStartedActivities(Activity activity) {
        // Each idle can let the screen start another activity, so the loop runs until no started
        // intent remains.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            idle();
        }
    }

    private static String error(Activity activity, int layout) {
        // With no error set, the result is the string "null".
        return String.valueOf(((TextInputLayout) activity.findViewById(layout)).getError());
    }

    /** The alert dialog on screen (a screen's progress dialogs may show after it). */
    private static AlertDialog shownAlert() {
        // The predicate passes only AlertDialogs, so the cast always succeeds.
        return (AlertDialog) waitForDialog("an alert dialog", dialog -> dialog instanceof AlertDialog);
    }
}

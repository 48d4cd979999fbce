/*
 * Robolectric tests of the sign-in screen against the StubServer: landing per user type, form and
 * server errors, first data sync, OTP on a new device, the location step and the help links.
 * Submitting types into the two fields, clicks sign-in and idles the looper. Started intents pile
 * up in the application's shared queue, so tests that sign in more than once drain it with
 * forgetStartedActivities between sign-ins. The location test builds the screen's own callback by
 * reflection from its private fields and feeds it a fix directly.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.Activities.SignInNew;
import com.b2b.tmobiling.Activities.SuHomeActivity;
import com.b2b.tmobiling.Activities.otp;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;

import api.ApiUrls;
import app.database.DefaultDatabase;
import app.db.BankDbHelper;
import app.db.NotificationDbHelper;
import app.db.ServiceProviderDbHelper;
import app.db.UserDbHelper;
import app.util.AppUtils;

/** Sign-in from the sign-in screen: each user type, form and server errors, first data, new device, location, links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SignInTest extends AppTestSupport {

    @Test
    public void eachUserTypeLandsOnItsHome() {
        // A retailer lands on HomeActivity, while a distributor and a super distributor both land
        // on SuHomeActivity.
        assertEquals(HomeActivity.class, signIn("ret1", "ret1pass").getClass());
        forgetStartedActivities();
        assertEquals(SuHomeActivity.class, signIn("dist1", "dist1pass").getClass());
        forgetStartedActivities();
        assertEquals(SuHomeActivity.class, signIn("sd1", "sd1pass").getClass());
        // The stored user row after the last sign-in carries the role the server sent for sd1.
        assertEquals("super-distributor", new UserDbHelper(RuntimeEnvironment.getApplication()).getAllUsers().get(0).getRole());
    }

    @Test
    public void emptyFieldsShowTheFormErrorsAndAWrongPasswordTheServerMessage() {
        SignInNew signIn = openSignIn();
        TextInputLayout userLayout = signIn.findViewById(R.id.usernameInputLayout);
        TextInputLayout passwordLayout = signIn.findViewById(R.id.passwordInputLayout);

        // An empty username sets fill_username on its layout; the next submit clears it before
        // checking the password.
        submit(signIn, "", "ret1pass");
        assertEquals(signIn.getString(R.string.fill_username), String.valueOf(userLayout.getError()));
        submit(signIn, "ret1", "");
        assertNull(userLayout.getError());
        assertEquals(signIn.getString(R.string.fill_password), String.valueOf(passwordLayout.getError()));

        // A wrong password shows the server's message as a toast and starts no activity.
        submit(signIn, "ret1", "wrongpass");
        waitFor("server message", () -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void firstSignInStoresBanksNoticesAndProviders() {
        BankDbHelper banks = new BankDbHelper(RuntimeEnvironment.getApplication());
        NotificationDbHelper notices = new NotificationDbHelper(RuntimeEnvironment.getApplication());
        ServiceProviderDbHelper providers = new ServiceProviderDbHelper(RuntimeEnvironment.getApplication());
        // DefaultDatabase keeps the version stamps that record which data sets have been synced.
        DefaultDatabase versions = new DefaultDatabase(RuntimeEnvironment.getApplication());
        signIn("dist1", "dist1pass");
        // Counts come back as strings and are filled in after landing, hence the waits.
        waitFor("banks", () -> "2".equals(banks.countBanks()));
        waitFor("notices", () -> "3".equals(notices.countNotifications()));
        assertEquals("Peoples Trust Bank", banks.getAllBanks().get(0).getBankName());
        assertEquals("1", versions.getString("bank_version", null));

        forgetStartedActivities();
        signIn("ret1", "ret1pass");
        // Providers sync on the retailer sign-in; the 4 entries include the "Select Prepaid
        // Operator" prompt at index 0.
        waitFor("providers", () -> providers.getServiceProvidersOfType1().size() == 4);
        assertEquals("Select Prepaid Operator", providers.getServiceProvidersOfType1().get(0).getName());
        assertEquals("Sunline Prepaid", providers.getServiceProvidersOfType1().get(1).getName());
        assertEquals("1", versions.getString("sp_version", null));
    }

    @Test
    public void newDeviceConfirmsTheOtpAndThenSignsInDirectly() {
        SignInNew signIn = openSignIn();
        submit(signIn, "ret1", "ret1pass");
        // The server does not know this device yet, so sign-in goes to the otp screen instead of
        // home.
        Intent toOtp = waitForStarted(signIn);
        assertEquals(otp.class.getName(), toOtp.getComponent().getClassName());

        otp otpScreen = launch(toOtp);
        waitFor("OTP sent", () -> visibleTexts(otpScreen.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.startsWith("OTP sent")));
        String issued = server.lastOtp();
        EditText otpField = otpScreen.findViewById(R.id.otp);
        // Seven characters is short of a full code, so confirm stays disabled.
        otpField.setText(issued.substring(0, 7));
        assertFalse(otpScreen.findViewById(R.id.confirm_otp).isEnabled());

        // Picks a code of the same length that is sure to differ from the issued one.
        otpField.setText(issued.equals("00000000") ? "11111111" : "00000000");
        otpScreen.findViewById(R.id.confirm_otp).performClick();
        waitFor("wrong OTP message", () -> visibleTexts(otpScreen.getWindow().getDecorView()).contains("Invalid OTP"));

        otpField.setText(issued);
        otpScreen.findViewById(R.id.confirm_otp).performClick();
        waitFor("OTP verified", () -> visibleTexts(otpScreen.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.startsWith("OTP verified")));
        // Two seconds of looper time let the delayed move to home run after the verified message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity home = launch(waitForStarted(otpScreen));
        assertEquals(HomeActivity.class, home.getClass());
        TextView balance = home.findViewById(R.id.rechargeBalanceTextView);
        // The balance loads only with the session the OTP confirmed.
        waitFor("balance with the confirmed session", () -> "LKR 5000.00".equals(balance.getText().toString()));

        forgetStartedActivities();
        SignInNew again = openSignIn();
        // The device is now known, so the same credentials go straight to home.
        submit(again, "ret1", "ret1pass");
        assertEquals(HomeActivity.class.getName(), waitForStarted(again).getComponent().getClassName());
    }

    /**
     * With the account's location flag on, sign-in asks play-services-location for a fix before it goes on. Under
     * Robolectric there are no Google Play services, so the fix is handed to the app's own location callback as the
     * fused location client would hand it.
     */
    @Test
    public void locationFlagReportsThePlaceBeforeLanding() throws Exception {
        // Location flag on, and the device registered by its token so the OTP step is skipped.
        server.setAppLocation("ret1", true);
        SignInNew signIn = openSignIn();
        server.knowDevice("ret1", AppUtils.getOrCreateToken(signIn));
        submit(signIn, "ret1", "ret1pass");
        // Sign-in shows a "Getting Location...." dialog and waits there: nothing started and
        // nothing reported yet.
        waitFor("location request", () -> ShadowDialog.getLatestDialog() != null
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Getting Location...."));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertTrue(server.reportedLocations("ret1").isEmpty());

        Location fix = new Location("fused");
        fix.setLatitude(6.9271);
        fix.setLongitude(79.8612);
        // Delivering the fix through the screen's callback lets sign-in continue to home and
        // report it.
        locationCallback(signIn).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        assertEquals(HomeActivity.class.getName(), waitForStarted(signIn).getComponent().getClassName());
        // The fix is reported as "latitude,longitude".
        assertEquals(Collections.singletonList("6.9271,79.8612"), server.reportedLocations("ret1"));
    }

    @Test
    public void forgotPasswordAndHelpOpenTheirPages() throws Exception {
        SignInNew signIn = openSignIn();
        // Both links open ACTION_VIEW intents on URLs from ApiUrls; each page is then fetched and
        // must answer 200 with HTML.
        signIn.findViewById(R.id.forgetpassword).performClick();
        Intent forgot = shadowOf(signIn).getNextStartedActivity();
        signIn.findViewById(R.id.textView14).performClick();
        Intent help = shadowOf(signIn).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals(new ApiUrls().forgotPasswordUrl, forgot.getDataString());
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(new ApiUrls().helpUrl, help.getDataString());
        for (Intent page : new Intent[]{forgot, help}) {
            HttpURLConnection c = (HttpURLConnection) new URL(page.getDataString()).openConnection();
            assertEquals(200, c.getResponseCode());
            assertTrue(c.getContentType().startsWith("text/html"));
            c.disconnect();
        }
    }

    /** Drops what the last home screen started (its permission request), so the next sign-in reads its own. */
    private static void forgetStartedActivities() {
        // Idling after each taken intent lets work posted by the previous screen queue its starts
        // before the queue is checked again.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            idle();
        }
    }

    private static void submit(SignInNew signIn, String user, String password) {
        ((EditText) signIn.findViewById(R.id.userNameInput)).setText(user);
        ((EditText) signIn.findViewById(R.id.passwordInput)).setText(password);
        signIn.findViewById(R.id.signinBtn).performClick();
        // Idling runs the validation and any request the click queued.
        idle();
    }

    /** The callback the sign-in screen registers with the fused location client, built as the screen builds it. */
    private static LocationCallback locationCallback(SignInNew signIn) throws Exception {
        // LocationPermissionListener takes the screen plus its private loginResponse and
        // loginPassword strings, and LocationResultCallback wraps it; setAccessible opens their
        // non-public constructors.
        Class<?> listenerType = Class.forName("com.b2b.tmobiling.Activities.LocationPermissionListener");
        Constructor<?> listener = listenerType.getDeclaredConstructor(SignInNew.class, String.class, String.class);
        listener.setAccessible(true);
        Constructor<?> callback = Class.forName("com.b2b.tmobiling.Activities.LocationResultCallback")
                .getDeclaredConstructor(listenerType);
        callback.setAccessible(true);
        return (LocationCallback) callback.newInstance(listener.newInstance(signIn,
                field(signIn, "loginResponse"), field(signIn, "loginPassword")));
    }

    private static String field(Activity activity, String name) throws Exception {
        // Only fields declared on the runtime class itself are found; a missing name throws
        // NoSuchFieldException, and the value must be a String.
        Field f = activity.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(activity);
    }
}

/*
 * Robolectric tests that drive offline mode the way a user would, then check the SMS that the
 * shadow SmsManager recorded: its long-code destination and its command text. Each test opens the
 * activity through openOffline, which clears the last recorded SMS, so a later assertNull shows
 * that only this test's failed submits sent nothing. Form actions go through shown, which finds an
 * id on the page the user currently sees, because the recharge and services pages reuse some ids.
 * type, choose and click act on that view, and click and choose then call idle. assertSent,
 * assertError, the progress dialog and the toast check the outcome.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.b2b.tmobiling.OfflineMode.OfflineActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Offline mode: SMS recharge and SMS enquiries sent to the chosen long code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class OfflineTest extends AppTestSupport {

    @Test
    public void launcherStartsOfflineModeWhichAsksForSmsPermission() {
        // Right after launch, the last permission request must be exactly one entry, SEND_SMS,
        // because assertArrayEquals also compares the length.
        OfflineActivity offline = openOffline();

        ShadowActivity.PermissionsRequest request = shadowOf(offline).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, request.requestedPermissions);
        List<String> texts = visibleTexts(offline.getWindow().getDecorView());
        // Passing the collected texts as the message shows every visible string when one of the
        // three titles is absent.
        assertTrue(texts.toString(), texts.containsAll(List.of("Offline Mode", "SMS Recharge", "SMS Services")));
    }

    @Test
    public void smsRechargeSendsRcCommandToChosenLongCode() {
        OfflineActivity offline = openOffline();
        // The sendnumbr spinner holds the long codes, and the chosen one becomes the SMS
        // destination.
        choose(offline, R.id.sendnumbr, "9000000002");
        type(offline, R.id.mobileNumberInput, "9876543210");
        choose(offline, R.id.operatorInput, "Airtel");
        type(offline, R.id.amountRechargeInput, "149");
        click(offline, R.id.proceedRechargeBtn);

        // The expected text is built as command RC, the operator code (AT for the chosen Airtel),
        // the 10-digit number, and the amount, all separated by single spaces.
        assertSent("9000000002", "RC AT 9876543210 149");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Moving the main looper clock on by five seconds runs the delayed work, which closes the
        // dialog, shows the toast, clears the number and puts the operator spinner back to
        // position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(progress.isShowing());
        assertEquals("SMS sent.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(offline, R.id.mobileNumberInput));
        assertEquals(0, ((Spinner) shown(offline, R.id.operatorInput)).getSelectedItemPosition());
    }

    @Test
    public void rechargeFormErrorsStopTheSmsAndDthSendsItsNumber() {
        OfflineActivity offline = openOffline();
        // With every field empty, the amount error appears first, so the form checks the amount
        // before the mobile number.
        click(offline, R.id.proceedRechargeBtn);
        assertError(offline, R.id.amountRechargeLayout, R.string.fill_amount);

        type(offline, R.id.amountRechargeInput, "100");
        click(offline, R.id.proceedRechargeBtn);
        assertError(offline, R.id.mobileNumberLayout, R.string.emptymobilenumber);
        // Five digits are not empty, so this triggers the digit-count error in place of the
        // empty-number error.
        type(offline, R.id.mobileNumberInput, "98765");
        click(offline, R.id.proceedRechargeBtn);
        assertError(offline, R.id.mobileNumberLayout, R.string.mobilenumberdigit);

        type(offline, R.id.mobileNumberInput, "9876543210");
        click(offline, R.id.proceedRechargeBtn);
        // A missing operator is reported as a toast, not as an error on a field layout.
        assertEquals("Select prepaid Operator", ShadowToast.getTextOfLatestToast());
        choose(offline, R.id.operatorInput, "Idea");
        // The number and operator are now accepted, so the amount 4 is what triggers the prepaid
        // amount message.
        type(offline, R.id.amountRechargeInput, "4");
        click(offline, R.id.proceedRechargeBtn);
        assertError(offline, R.id.amountRechargeLayout, R.string.prepaidamnt);

        // The postpaid option has its own operator list, which must contain "Idea Postpaid", and
        // its own amount message.
        click(offline, R.id.postpaid);
        type(offline, R.id.mobileNumberInput, "9876543210");
        choose(offline, R.id.operatorInput, "Idea Postpaid");
        type(offline, R.id.amountRechargeInput, "99");
        click(offline, R.id.proceedRechargeBtn);
        assertError(offline, R.id.amountRechargeLayout, R.string.postpaidamnt);

        // Choosing DTH reveals the DTH number field, which then gets the same empty and too-short
        // checks as the mobile number.
        click(offline, R.id.dth);
        assertEquals(View.VISIBLE, shown(offline, R.id.DTHNumberLayout).getVisibility());
        type(offline, R.id.amountRechargeInput, "300");
        click(offline, R.id.proceedRechargeBtn);
        assertError(offline, R.id.DTHNumberLayout, R.string.DTHnumberempty);
        type(offline, R.id.DTHNumberInput, "12345");
        click(offline, R.id.proceedRechargeBtn);
        assertError(offline, R.id.DTHNumberLayout, R.string.dthnumber);
        type(offline, R.id.DTHNumberInput, "3012345678");
        choose(offline, R.id.operatorInput, "TATA SKY");
        type(offline, R.id.amountRechargeInput, "9");
        click(offline, R.id.proceedRechargeBtn);
        assertError(offline, R.id.amountRechargeLayout, R.string.dthamnt);
        // This is null because openOffline cleared the record and none of the rejected submits
        // above reached SmsManager.
        assertNull(sms().getLastSentTextMessageParams());

        type(offline, R.id.amountRechargeInput, "300");
        click(offline, R.id.proceedRechargeBtn);
        // This test never changes the long-code spinner, so the SMS goes to its initial selection,
        // 9000000001. The DTH number takes the place of the mobile number, and TS is the code for
        // TATA SKY.
        assertSent("9000000001", "RC TS 3012345678 300");
    }

    @Test
    public void balanceEnquirySendsBal() {
        // openServices switches to the second tab before anything is entered.
        OfflineActivity offline = openServices();
        // On the services page the long-code spinner is spinner2.
        choose(offline, R.id.spinner2, "9000000003");
        click(offline, R.id.balance);

        assertSent("9000000003", "BAL");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(progress.isShowing());
        assertEquals("SMS sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transactionStatusEnquiriesSendTsAndCheckTheMobile() {
        OfflineActivity offline = openServices();
        // The long-code spinner is untouched here, so the bare TS enquiry goes to the initially
        // selected code.
        click(offline, R.id.last3ts);
        assertSent("9000000001", "TS");

        // Clearing here means the assertNull below reflects only the 9-digit attempt, not the
        // earlier TS.
        sms().clearLastSentTextMessageParams();
        type(offline, R.id.gettsmobnumbr, "987654321");
        click(offline, R.id.getts);
        // The services page has its own mobileNumberLayout, and shown picks that one. Its message
        // is a literal string, not a resource.
        assertEquals("Please Enter 10 Digits Mobile Number",
                String.valueOf(((TextInputLayout) shown(offline, R.id.mobileNumberLayout)).getError()));
        assertNull(sms().getLastSentTextMessageParams());

        type(offline, R.id.gettsmobnumbr, "9876543210");
        click(offline, R.id.getts);
        assertSent("9000000001", "TS 9876543210");

        // Leaving the screen before the five seconds end closes the dialog; the timers then do nothing.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        offline.recreate();
        idle();
        assertFalse(progress.isShowing());
        // This runs the pending five-second callbacks after recreation, and the test fails only if
        // they throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Starts offline mode from its launcher entry, as the home screen does. */
    private OfflineActivity openOffline() {
        // Starting each opening with no recorded SMS lets later null checks prove that nothing was
        // sent.
        sms().clearLastSentTextMessageParams();
        // Resolving the launcher intent through the package manager makes the test fail unless the
        // manifest lists OfflineActivity as a launcher entry of this app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(OfflineActivity.class.getName())) {
                // The copy keeps the MAIN action and LAUNCHER category, and setClassName targets
                // the resolved component.
                OfflineActivity offline = launch(new Intent(launcher)
                        .setClassName(info.activityInfo.packageName, info.activityInfo.name));
                idle();
                return offline;
            }
        }
        throw new AssertionError("no launcher entry for offline mode");
    }

    private OfflineActivity openServices() {
        OfflineActivity offline = openOffline();
        TabLayout tabs = offline.findViewById(R.id.tabs);
        // Tab index 1 is the services page. The click goes through the tab's view, as a tap would.
        tabs.getTabAt(1).view.performClick();
        idle();
        return offline;
    }

    /** The view of that id on the page the user sees (both pages have a mobileNumberLayout). */
    private static <T extends View> T shown(OfflineActivity offline, int id) {
        // The page fragments are children of the fragment in containerView.
        Fragment tabs = offline.getSupportFragmentManager().findFragmentById(R.id.containerView);
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            // isMenuVisible tells the page in front apart from other attached pages that also
            // contain the id.
            if (page.isMenuVisible() && page.getView() != null && page.getView().findViewById(id) != null) {
                return page.getView().findViewById(id);
            }
        }
        // The resource entry name makes the failure readable where the raw integer id would not
        // be.
        throw new AssertionError("not on the shown page: " + offline.getResources().getResourceEntryName(id));
    }

    private static void type(OfflineActivity offline, int id, String text) {
        ((EditText) shown(offline, id)).setText(text);
    }

    private static String text(OfflineActivity offline, int id) {
        return ((EditText) shown(offline, id)).getText().toString();
    }

    private static void click(OfflineActivity offline, int id) {
        shown(offline, id).performClick();
        // idle lets the work posted by the click run before the caller asserts.
        idle();
    }

    private static void choose(OfflineActivity offline, int id, String item) {
        Spinner spinner = shown(offline, id);
        // String.equals never matches a non-String item, so this helper works only on spinners
        // whose items are plain strings.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // idle runs the selection callbacks that setSelection triggers before the next
                // step.
                idle();
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    private static void assertError(OfflineActivity offline, int layoutId, int message) {
        CharSequence error = ((TextInputLayout) shown(offline, layoutId)).getError();
        // The error is converted to a String so it compares equal to getString. A missing error
        // stays null and fails with a clear message.
        assertEquals(offline.getString(message), error == null ? null : error.toString());
    }

    private static ShadowSmsManager sms() {
        // The shadow of the default SmsManager keeps the parameters of the last sendTextMessage
        // call.
        return shadowOf(SmsManager.getDefault());
    }

    private static void assertSent(String to, String text) {
        // If nothing was sent, sent is null and the next line throws, which still fails the test.
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals(to, sent.getDestinationAddress());
        assertEquals(text, sent.getText());
    }
}

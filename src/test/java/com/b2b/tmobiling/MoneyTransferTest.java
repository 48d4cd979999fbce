/*
 * Drives the money transfer screen in MoneyActivity, where the signed-in retailer decides which of
 * three gateway flows runs after the amount check. Each test opens the screen with openMoney.
 * checkAmount enters the mobile and amount and confirms "Verify Details"; the test then follows
 * the flow's alert dialogs by their visible text through answer, and asserts on screen texts,
 * toasts and server.balanceOf. Registrations, cancellations and some refusals end with the
 * activity finishing and starting a new MoneyActivity after a delay. restarted advances the clock
 * until then and returns that single intent for launch. The helpers at the end find, type and
 * click views and advance the main looper clock so posted and delayed work runs.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.b2b.tmobiling.Activities.MoneyActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.recharge.MoneyTransferTabsFragment;

/**
 * Money transfer (DMR) from the retailer drawer: the amount check routes ret1 to the eko flow, ret2 to yapay and
 * ret3 to cyrusdmt (the stand-in's gateways); each flow looks up or registers the sender, lists and adds
 * beneficiaries, verifies an account and transfers; the recent tab lists and searches the transfers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MoneyTransferTest extends AppTestSupport {

    @Test
    public void ekoSendsToNewVerifiedAccount() {
        MoneyActivity money = openMoney("ret1");
        // This mobile belongs to an existing sender of ret1, Saman Kumara, who already has
        // beneficiaries.
        checkAmount(money, "0712223333", "1000");
        waitForText(money, "Remitter Name: Saman Kumara");
        Spinner recipients = money.findViewById(R.id.recordInput);
        // The recipient spinner holds three entries for this sender.
        assertEquals(3, recipients.getAdapter().getCount());

        // Choosing bank position 1 sets up a new account entry, so the verify button shows.
        select(money, R.id.bank, 1);
        assertTrue(money.findViewById(R.id.verify).isShown());
        type(money, R.id.bene_name, "Nimali Perera");
        type(money, R.id.bene_account, "700800900");
        verifyAccount(money, R.id.verify);
        // Verification replaces the typed name with the upper-case name returned for the account.
        assertEquals("NIMALI PERERA", text(money, R.id.bene_name));
        // The balance went from 5000.00 to 4997.00, so account verification cost 3.00.
        assertEquals("4997.00", server.balanceOf("ret1"));

        click(money, R.id.transfer);
        answer("Confirm Transfer", DialogInterface.BUTTON_POSITIVE);
        waitForText(money, "LKR 1000.00 sent to NIMALI PERERA (700800900)");
        // 4997.00 minus 1010.00 gives 3987.00, so 1000 was sent plus 10 in charges.
        assertEquals("3987.00", server.balanceOf("ret1"));
        // After success the tabs move to position 1, the recent transfers tab.
        assertEquals(1, MoneyTransferTabsFragment.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void ekoRegistersNewSenderWithKycAndOtp() {
        MoneyActivity money = openMoney("ret1");
        // An unknown mobile under ret1 leads to the KYC form in step2.
        checkAmount(money, "0775550001", "1000");
        waitFor("KYC form", () -> shown(money, R.id.step2));
        type(money, R.id.firstname, "Amal");
        type(money, R.id.lastname, "Fernando");
        type(money, R.id.pan, "ABCDE1234F");
        click(money, R.id.register_kyc);
        waitFor("OTP step", () -> shown(money, R.id.step4));
        // Running the clock 61 seconds lets the resend countdown end, so the link text changes to
        // the resend prompt.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("Click Here To Resend OTP", text(money, R.id.resend_otp));
        click(money, R.id.resend_otp);
        waitForText(money, "OTP sent again to 0775550001");
        // The message goes after its time on screen; only then can the next one show.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // lastOtp is the code most recently issued, which after the resend is the new one.
        type(money, R.id.otp, server.lastOtp());
        click(money, R.id.otpverify);
        waitForText(money, "Remitter Amal Fernando registered");
        clickText(money, "Okay");
        // After "Okay" the screen restarts itself; restarted returns that intent and launch brings
        // up the new instance.
        MoneyActivity again = launch(restarted(money));

        waitFor("money transfer form", () -> again.findViewById(R.id.remitter_mob) != null);
        checkAmount(again, "0775550001", "1000");
        waitForText(again, "Remitter Name: Amal Fernando");
        // The newly registered sender's recipient spinner holds one entry.
        assertEquals(1, ((Spinner) again.findViewById(R.id.recordInput)).getAdapter().getCount());
    }

    @Test
    public void yapayRegistersSenderByOtpAndSends() {
        MoneyActivity money = openMoney("ret2");
        checkAmount(money, "0765550001", "1000");
        // Passing 0 finds the yapay charge dialog without clicking, so its text can be checked
        // before it is accepted.
        AlertDialog charges = answer("To Transfer LKR 1000 ?", 0);
        assertTrue(visibleTexts(charges.getWindow().getDecorView()).toString().contains("Charges: LKR 10.00"));
        charges.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("beneficiary form", () -> shown(money, R.id.step2));
        waitForText(money, "Click Here to Choose Bank");

        // Picking bank position 3 fills the IFSC field with that bank's code.
        select(money, R.id.ybanks_list, 3);
        assertEquals("HSB0000001", text(money, R.id.mnytrnsifsc));
        type(money, R.id.benefname, "Kasun Wickrama");
        type(money, R.id.mnytrnsaccno, "600700800");
        verifyAccount(money, R.id.yapay_verify_acc);
        // The same 3.00 verification charge applies as in the eko flow.
        assertEquals("4997.00", server.balanceOf("ret2"));

        click(money, R.id.mnybutton);
        // In yapay the sender is registered at transfer time: the OTP step takes the code and the
        // remitter name together.
        waitFor("OTP step", () -> shown(money, R.id.step3));
        type(money, R.id.otp_dmr, server.lastOtp());
        type(money, R.id.remitter_name, "Sunil Rathnayake");
        click(money, R.id.validate_otp);
        answer("Confirmation", DialogInterface.BUTTON_POSITIVE);
        // Yapay reports the transfer as a toast, not as screen text.
        waitFor("transfer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("sent to KASUN WICKRAMA"));
        assertEquals("3987.00", server.balanceOf("ret2"));

        MoneyActivity again = launch(restarted(money));
        waitFor("money transfer form", () -> again.findViewById(R.id.remitter_mob) != null);
        // The same mobile with 500 now finds the registered sender, showing his name and two
        // recipients.
        checkAmount(again, "0765550001", "500");
        answer("To Transfer LKR 500 ?", DialogInterface.BUTTON_POSITIVE);
        waitForText(again, "Remitter Name: Sunil Rathnayake");
        assertEquals(2, ((Spinner) again.findViewById(R.id.recordInput)).getAdapter().getCount());
    }

    @Test
    public void yapayFormsShowTheirErrorsAndAWrongOtpIsRefused() {
        MoneyActivity money = openMoney("ret2");
        checkAmount(money, "0765550002", "1000");
        answer("To Transfer LKR 1000 ?", DialogInterface.BUTTON_POSITIVE);
        waitForText(money, "Click Here to Choose Bank");
        type(money, R.id.benefname, "Kasu");
        click(money, R.id.mnybutton);
        // "Kasu" has four letters and fails the name-length check before the account and bank are
        // looked at.
        assertEquals("Enter Name more than 5 letters", error(money, R.id.errbenefname));
        type(money, R.id.benefname, "Kasun Wickrama");
        type(money, R.id.mnytrnsaccno, "6007");
        click(money, R.id.mnybutton);
        assertEquals("Enter Valid Account Number", error(money, R.id.erraccno));
        type(money, R.id.mnytrnsaccno, "600700800");
        click(money, R.id.mnybutton);
        // Name and account now pass, so the missing bank is the error left; its message ends in a
        // space.
        assertEquals("Select Bank to get IFSC Code ", error(money, R.id.errifsc));

        select(money, R.id.ybanks_list, 1);
        click(money, R.id.mnybutton);
        waitFor("OTP step", () -> shown(money, R.id.step3));
        // A four-digit code is refused locally without reaching the server.
        type(money, R.id.otp_dmr, "1234");
        click(money, R.id.validate_otp);
        assertEquals("Enter valid OTP", error(money, R.id.errotp));
        // A six-digit code that surely differs from the issued one is chosen, so the server itself
        // refuses it.
        type(money, R.id.otp_dmr, "000000".equals(server.lastOtp()) ? "111111" : "000000");
        type(money, R.id.remitter_name, "Sunil");
        click(money, R.id.validate_otp);
        waitFor("refusal", () -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was verified or sent, so the balance stays at the starting 5000.00.
        assertEquals("5000.00", server.balanceOf("ret2"));
    }

    @Test
    public void cyrusRegistersNonKycSenderThenSends() {
        MoneyActivity money = openMoney("ret3");
        checkAmount(money, "0785550001", "1000");
        // ret3 leads to the cyrus flow, where an unknown mobile shows the non-KYC registration
        // form.
        waitFor("registration form", () -> shown(money, R.id.step2_register));
        type(money, R.id.firstname, "Nadeesha");
        type(money, R.id.lastname, "Herath");
        click(money, R.id.register_non_kyc);
        waitFor("OTP step", () -> shown(money, R.id.step3_otp));
        type(money, R.id.otp, server.lastOtp());
        click(money, R.id.otpverify);
        MoneyActivity again = launch(restarted(money));

        waitFor("money transfer form", () -> again.findViewById(R.id.remitter_mob) != null);
        checkAmount(again, "0785550001", "1000");
        // For a registered cyrus sender, a "Proceed with" dialog must be accepted before the
        // beneficiary form shows.
        answer("Proceed with", DialogInterface.BUTTON_POSITIVE);
        waitFor("beneficiary form", () -> shown(again, R.id.step2_final));
        assertTrue(shown(again).contains("Remitter Name: Nadeesha Herath"));
        select(again, R.id.bank, 2);
        assertEquals("CMB0000001", text(again, R.id.bene_ifsc));
        type(again, R.id.bene_name, "Lahiru Bandara");
        type(again, R.id.bene_account, "900100200");
        verifyAccount(again, R.id.verify);

        click(again, R.id.transfer);
        answer("Confirm Transfer", DialogInterface.BUTTON_POSITIVE);
        waitForText(again, "LKR 1000.00 sent to LAHIRU BANDARA (900100200)");
        // As in eko, 5000.00 minus 3.00 for verification minus 1010.00 for the transfer leaves
        // 3987.00.
        assertEquals("3987.00", server.balanceOf("ret3"));
        assertEquals(1, MoneyTransferTabsFragment.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void cyrusKycRegistrationRaisesTheSendersLimit() {
        MoneyActivity first = openMoney("ret3");
        checkAmount(first, "0723334444", "1000");
        // Declining cancels with a "Transaction cancelled." dialog, and the screen then restarts
        // itself.
        answer("Proceed with", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Transaction cancelled."));
        MoneyActivity money = launch(restarted(first));

        waitFor("money transfer form", () -> money.findViewById(R.id.remitter_mob) != null);
        checkAmount(money, "0723334444", "1000");
        AlertDialog alert = answer("Proceed with", 0);
        // This sender's limit of 500 is below the 1000 asked, and the neutral button opens the KYC
        // panel.
        assertTrue(visibleTexts(alert.getWindow().getDecorView()).toString().contains("Available Limit is LKR 500."));
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(money.findViewById(R.id.register_kyc_panel).isShown());
        type(money, R.id.pan_card, "ABCDE1234F");
        type(money, R.id.aadhaar, "200012345678");
        click(money, R.id.register_kyc_btn);
        // After KYC registration the screen restarts; the next check shows the raised limit of
        // 75500 and goes on to the beneficiary form.
        MoneyActivity again = launch(restarted(money));

        waitFor("money transfer form", () -> again.findViewById(R.id.remitter_mob) != null);
        checkAmount(again, "0723334444", "1000");
        waitFor("beneficiary form", () -> shown(again, R.id.step2_final));
        assertTrue(shown(again).contains("Remitter Available Limit: LKR 75500"));
        assertEquals(2, ((Spinner) again.findViewById(R.id.recordInput)).getAdapter().getCount());
    }

    @Test
    public void recentTabListsAndSearchesTransfers() {
        MoneyActivity money = openMoney("ret1");
        checkAmount(money, "0712223333", "1500");
        waitForText(money, "Remitter Name: Saman Kumara");
        select(money, R.id.recordInput, 2);
        assertEquals("Chamari Kumara", text(money, R.id.bene_name));
        click(money, R.id.transfer);
        answer("Confirm Transfer", DialogInterface.BUTTON_POSITIVE);
        waitForText(money, "LKR 1500.00 sent to Chamari Kumara (500600700)");
        // The scroll to the selected recent tab runs only while drawing, so frames are drawn
        // before the tab's views are used.
        drawFrames(money);

        View fab = money.findViewById(R.id.moneytransactionFab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        click(money, R.id.filterBtn);
        RecyclerView list = money.findViewById(R.id.transactionStatusRecycler);
        waitFor("transfer list", () -> list.getChildCount() == 1);
        String row = visibleTexts(list).toString();
        assertTrue(row, row.contains("Chamari Kumara") && row.contains("500600700") && row.contains("LKR 1500.00")
                && row.contains("LKR  -1515.00"));
        String id = ((TextView) list.getChildAt(0).findViewById(R.id.id)).getText().toString();
        // Tapping the card starts a receipt activity for this transfer's ID instead of changing
        // the list.
        list.getChildAt(0).findViewById(R.id.trans_card).performClick();
        Intent receipt = shadowOf(money).getNextStartedActivity();
        assertEquals("receipt", receipt.getStringExtra("request_type"));
        assertEquals("dmr", receipt.getStringExtra("r_type"));
        assertEquals(id, receipt.getStringExtra("id"));

        // An unknown ID empties the list and shows a toast; searching the real ID then brings back
        // exactly that row.
        search(money, fab, "999999");
        waitFor("no match", () -> "No money transfers found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getItemCount());
        search(money, fab, id);
        waitFor("search result", () -> list.getChildCount() == 1);
        assertEquals(id, ((TextView) list.getChildAt(0).findViewById(R.id.id)).getText().toString());
        assertEquals("LKR  -1515.00", ((TextView) list.getChildAt(0).findViewById(R.id.trans_name)).getText().toString());
    }

    @Test
    public void formsShowTheirErrors() {
        MoneyActivity money = openMoney("ret1");
        click(money, R.id.proceed);
        // With nothing entered, the amount error comes first.
        assertEquals("Enter Valid Amount..", ((EditText) money.findViewById(R.id.dmt_amount)).getError().toString());
        type(money, R.id.dmt_amount, "1000");
        type(money, R.id.remitter_mob, "071222333");
        click(money, R.id.proceed);
        assertEquals("Enter Valid Mobile No..", ((EditText) money.findViewById(R.id.remitter_mob)).getError().toString());
        // A nine-digit mobile is refused, and the now valid amount has its error cleared.
        assertNull(((EditText) money.findViewById(R.id.dmt_amount)).getError());

        checkAmount(money, "0712223333", "1000");
        waitForText(money, "Remitter Name: Saman Kumara");
        click(money, R.id.transfer);
        // Beneficiary checks run in order: bank, name, account number, then IFSC, each shown on
        // its own error layout.
        assertEquals("Select Beneficiary Bank Account", error(money, R.id.err_bank));
        select(money, R.id.bank, 2);
        click(money, R.id.transfer);
        assertEquals("Enter Beneficiary Name", error(money, R.id.err_bene_name));
        type(money, R.id.bene_name, "Nimali Perera");
        type(money, R.id.bene_account, "1234");
        click(money, R.id.transfer);
        assertEquals("Enter Valid Account Number", error(money, R.id.err_bene_account));
        type(money, R.id.bene_account, "700800900");
        click(money, R.id.transfer);
        assertEquals("Enter Valid IFSC code", error(money, R.id.err_bene_ifsc));
    }

    @Test
    public void refusedAmountAndSenderOverLimitAreReported() {
        MoneyActivity money = openMoney("ret1");
        checkAmount(money, "0712223333", "30000");
        // 30000 is over the accepted range, so a toast refuses it and the amount form stays on
        // screen.
        waitFor("refusal", () -> "enter a whole amount between lkr 100 and lkr 25000".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(money.findViewById(R.id.dmr_layout).isShown());

        // The limit text is shown in a ProgressDialog, so it is found by type and text rather than
        // through answer.
        BooleanSupplier limitMessage = () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                "Remitter Available Limit is LKR 500. You Entered LKR 1000.");
        checkAmount(money, "0723334444", "1000");
        waitFor("limit message", limitMessage);
        MoneyActivity again = launch(restarted(money));
        // ret1's balance is untouched after the refusal and the restart that follows.
        assertEquals("5000.00", server.balanceOf("ret1"));

        // When the screen is turned while the message shows, the delayed restart of the screen it replaced does
        // nothing.
        checkAmount(again, "0723334444", "1000");
        waitFor("limit message again", limitMessage);
        again.recreate();
        // Five seconds of clock lets the delayed restart fire after the recreation; the test
        // passes if nothing fails.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    @Test
    public void gatewayThatCannotBeFetchedSaysSo() {
        Activity home = signIn("ret1", "ret1pass");
        // The server is stopped after sign-in, so only the gateway fetch on opening the screen
        // fails.
        server.stop();
        NavigationView nav = home.findViewById(R.id.navigation);
        nav.getMenu().performIdentifierAction(R.id.moneytransfer, 0);
        MoneyActivity money = launch(waitForStarted(home));
        waitFor("gateway error", () -> ShadowToast.showedToast("cannot fetch your details"));
        // The failure leaves no dialog that would block the screen.
        assertNoDialogBlocks(money);
    }

    @Test
    public void amountCheckAnsweredWhileTheAppIsAwayShowsTheSenderOnReturn() {
        MoneyActivity money = openMoney("ret1");
        sendAmountCheck(money, "0712223333", "1000");
        // Only the click runs before the user puts the app away, so the reply is handled while it is away.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Instrumentation user = InstrumentationRegistry.getInstrumentation();
        // Pausing and stopping stand in for the user leaving; waitForReplies then handles the
        // reply while the screen is stopped.
        user.callActivityOnPause(money);
        user.callActivityOnStop(money);
        waitForReplies();
        user.callActivityOnRestart(money);
        user.callActivityOnStart(money);
        user.callActivityOnResume(money);
        waitForText(money, "Remitter Name: Saman Kumara");
    }

    @Test
    public void refusedAmountAnsweredAfterTheUserLeftIsDropped() {
        MoneyActivity money = openMoney("ret1");
        sendAmountCheck(money, "0712223333", "30000");
        // The refused reply comes after the user has left; the test passes if handling it fails
        // nothing.
        leaveBeforeTheReply(money);
        waitForReplies();
    }

    // ---- steps ----

    /** Signs in, opens the drawer's money transfer item and waits for the tabs. */
    private MoneyActivity openMoney(String user) {
        Activity home = signIn(user, user + "pass");
        NavigationView nav = home.findViewById(R.id.navigation);
        nav.getMenu().performIdentifierAction(R.id.moneytransfer, 0);
        MoneyActivity money = launch(waitForStarted(home));
        // The mobile field is present only once the first tab's form is shown.
        waitFor("money transfer form", () -> money.findViewById(R.id.remitter_mob) != null);
        return money;
    }

    /** Enters the sender and the amount on the first tab and confirms them. */
    private static void checkAmount(MoneyActivity money, String mobile, String amount) {
        sendAmountCheck(money, mobile, amount);
        // idle runs the work of the confirmation click that sendAmountCheck left pending.
        idle();
    }

    /** Enters the sender and the amount and taps the confirmation, before the screen has run the tap. */
    private static void sendAmountCheck(MoneyActivity money, String mobile, String amount) {
        type(money, R.id.remitter_mob, mobile);
        type(money, R.id.dmt_amount, amount);
        click(money, R.id.proceed);
        // The positive button is clicked without idling, so callers choose how far the looper runs
        // after it.
        answer("Verify Details", 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Asks for the verification charge, accepts it and confirms the verified account. */
    private static void verifyAccount(MoneyActivity money, int button) {
        click(money, button);
        // Verifying shows two dialogs in turn: the charge offer, then the verified result.
        answer("Charges", DialogInterface.BUTTON_POSITIVE);
        answer("verified", DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens the transaction search, enters the id and searches. */
    private static void search(MoneyActivity money, View fab, String id) {
        fab.performClick();
        AlertDialog dialog = answer("Enter Transaction ID", 0);
        // The search dialog's first EditText takes the transaction ID.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The one activity the screen restarted itself with, letting the clock run to its (delayed) restart. */
    private static Intent restarted(Activity activity) {
        // Each poll runs the clock 500 ms, until the delayed restart has finished the activity.
        waitFor("restart", () -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return activity.isFinishing();
        });
        List<Intent> restarts = new java.util.ArrayList<>();
        // Every started intent is drained and only MoneyActivity ones are kept; requiring exactly
        // one catches a double restart.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && MoneyActivity.class.getName().equals(next.getComponent().getClassName())) {
                restarts.add(next);
            }
        }
        assertEquals(1, restarts.size());
        return restarts.get(0);
    }

    /**
     * Waits for a showing alert whose texts contain the given one (null for any), clicks the button (0 for none)
     * and returns it. Progress dialogs are skipped.
     */
    private static AlertDialog answer(String title, int button) {
        // The type check uses the androidx AlertDialog, which ProgressDialog does not extend, so
        // progress dialogs never match; a null title matches any alert.
        AlertDialog found = (AlertDialog) waitForDialog("dialog " + title, d -> d instanceof AlertDialog
                && (title == null || visibleTexts(d.getWindow().getDecorView()).toString().contains(title)));
        if (button != 0) {
            found.getButton(button).performClick();
            // idle runs whatever the clicked button posted before the dialog is returned.
            idle();
        }
        return found;
    }

    /** Picks a spinner item and lets the screen lay out, as the user's tap would. */
    private static void select(Activity activity, int id, int position) {
        // The clock runs before and after the selection so that layout and the selection callback
        // both happen, as after a real tap.
        settle();
        ((Spinner) activity.findViewById(id)).setSelection(position);
        settle();
        waitFor("selection", () -> true);
        settle();
    }

    /** Runs the frames of the next 100 ms (layout, spinner selections, tab scrolls). */
    private static void settle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Draws the screen for a few frames, which runs the scroll to the selected tab (nothing draws here). */
    private static void drawFrames(Activity activity) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // Forty frames of 20 ms each cover 800 ms of clock, each followed by a draw into a 1×1
        // bitmap.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void clickText(Activity activity, String label) {
        for (Button b : findAll(activity.getWindow().getDecorView(), Button.class)) {
            // contentEquals compares the CharSequence label, and isShown skips hidden buttons with
            // the same label on other steps.
            if (label.contentEquals(b.getText()) && b.isShown()) {
                b.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        // A null error maps to null instead of the text "null", so the checks can test that no
        // error is set.
        return error == null ? null : error.toString();
    }

    private static String shown(Activity activity) {
        // The visible texts are joined with " | " so a single contains call can search the whole
        // screen.
        return String.join(" | ", visibleTexts(activity.getWindow().getDecorView()));
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Returns false when the view is not in the current layout, so a wait on a step that has
        // not been inflated keeps polling.
        return view != null && view.isShown();
    }

    private static void waitForText(Activity activity, String text) {
        waitFor(text, () -> shown(activity).contains(text));
    }

    private static <T extends View> T find(View root, Class<T> type) {
        return findAll(root, type).get(0);
    }

    private static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new java.util.ArrayList<>();
        // The search is depth-first and includes the root, so find returns the first match in
        // pre-order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}

/*
 * Drives each bill-payment screen end to end under Robolectric. Each test signs in, reaches a form
 * the way a user does, fills it and confirms. It then reads the reply and checks the wallet
 * balance held by server, and finally switches to the history page to find the new row both in the
 * full list and through that page's search dialog. Replies arrive later than the click, so helpers
 * wait on UI conditions instead of reading once. confirm and dialogAfter tell the reply dialog
 * from the confirmation dialog by identity, and txnId takes the transaction number from the reply
 * so assertFound can search for it.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.Activities.EBActivity;
import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.Activities.HomeScreenActivity;
import com.developer.kalert.KAlertDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.recharge.BillPayTabsFragment;
import app.recharge.ChallonRechargeFragment;
import app.recharge.ElectricityBillFragment;
import app.recharge.FastTagRechargeFragment;
import app.recharge.TnebTransactionFragment;
import app.recharge.TransactionStatusFragment;
import app.recharge.TransactionStatusFragment2;
import app.recharge.TransactionStatusFragment5;
import app.recharge.UtilityHubFragment;
import app.recharge.UtilityRechargeFragment;
import app.recharge.UtilityTransactionFragment;
import session.SessionManager;

/**
 * Bill payments: utility bills, the bill-category screen, TNEB electricity, FASTag and challan, each paid from the
 * screen the app opens it on and then found in its history list, by list and by transaction number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class BillPaymentTest extends AppTestSupport {

    /**
     * Pays 450 from the drawer's utility form. 5000.00 - 450 = 4550.00, and the recorded balance
     * 4553.38 lies 3.38 above that, so the check also pins what this payment adds back.
     */
    @Test
    public void payUtilityBillFromDrawer() throws Exception {
        HomeActivity utility = openFilledUtilityForm();
        View form = find(utility, UtilityRechargeFragment.class).requireView();
        // confirm returns the reply dialog, not the confirmation dialog; text joins its visible
        // lines so a failure message shows the whole reply.
        String reply = text(confirm(form, R.id.proceedRechargeBtn));
        assertTrue(reply, reply.contains("successful"));
        assertEquals("4553.38", server.balanceOf("ret1"));
        TextView balance = utility.findViewById(R.id.rechargeBalanceTextView);
        // The label can change after the server has moved the balance, so it is awaited rather
        // than read once.
        waitFor("balance", () -> "LKR 4553.38".contentEquals(balance.getText()));

        // The history page is reached through BillPayTabsFragment's static pager; false skips the
        // smooth scroll, and idle lets the page's fragment attach before find looks for it.
        BillPayTabsFragment.viewPager.setCurrentItem(1, false);
        idle();
        View history = find(utility, UtilityTransactionFragment.class).requireView();
        RecyclerView list = history.findViewById(R.id.latestUtilityRecyclerView);
        // The list is refreshed after the payment so it loads the new row, not only what it held
        // when the page was built.
        pullToRefresh(history.findViewById(R.id.swipeRefresh));
        // The row is matched by the number from the reply and the consumer number typed in
        // openFilledUtilityForm.
        assertFound(utility, list, txnId(reply), "1234567890");
    }

    /**
     * Each spinner fills from the server, so the test waits for more than one entry before
     * choosing. The pay button appears only once the chosen biller's bill parameters are loaded.
     */
    @Test
    public void fetchAndPayBillByCategory() throws Exception {
        AccountDetails screen = openAccountDetails("others");
        View form = find(screen, UtilityHubFragment.class).requireView();
        Spinner categories = form.findViewById(R.id.utility_type_select);
        waitFor("categories", () -> categories.getCount() > 1);
        select(categories, "Electricity");
        Spinner billers = form.findViewById(R.id.utility_operator_select);
        waitFor("billers", () -> billers.getAdapter() != null && billers.getCount() > 1);
        select(billers, "Northern Power Board");
        waitFor("bill parameters", () -> form.findViewById(R.id.pay_bill).getVisibility() == View.VISIBLE);
        type(form, R.id.bill_consumer_no, "2910000001");
        // view_info must show once a consumer number is typed, since the next step uses it to
        // fetch the bill.
        assertEquals(View.VISIBLE, form.findViewById(R.id.view_info).getVisibility());

        form.findViewById(R.id.view_info).performClick();
        // dialogAfter(null) takes any showing dialog that is not a progress dialog; here that is
        // the fetched bill naming the customer.
        KAlertDialog bill = (KAlertDialog) dialogAfter(null);
        assertTrue(bill.getContentText(), bill.getContentText().contains("Meena Rajan"));
        // KAlertDialog is not an AlertDialog, so its Pay button is found by its label; pressing it
        // copies the bill amount, 1875.00, into the form.
        clickText(bill.getWindow().getDecorView(), "Pay");
        assertEquals("1875.00", ((EditText) form.findViewById(R.id.bill_amount)).getText().toString());

        KAlertDialog reply = (KAlertDialog) confirm(form, R.id.pay_bill);
        assertTrue(reply.getContentText(), reply.getContentText().contains("successful"));
        // 5000.00 - 1875.00 = 3125.00; the recorded 3139.06 is 14.06 above it.
        assertEquals("3139.06", server.balanceOf("ret1"));

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // The pager was switched on the line above; idle lets the history fragment attach before
        // find looks for it.
        idle();
        View history = find(screen, TransactionStatusFragment2.class).requireView();
        // filterBtn loads this page's list before the row is looked for.
        history.findViewById(R.id.filterBtn).performClick();
        assertFound(screen, history.findViewById(R.id.transactionStatusRecycler), txnId(reply.getContentText()),
                "2910000001");
    }

    /**
     * The EB screen opens showing the full 5000.00. The number field is prefilled with "01", so
     * appending "50012345" gives 0150012345, the number later expected in the history row.
     */
    @Test
    public void fetchAndPayTnebBill() throws Exception {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        ((NavigationView) home.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.TNEB_Transfer, 0);
        EBActivity eb = launch(waitForStarted(home));
        TextView balance = eb.findViewById(R.id.rechargeBalanceTextView);
        waitFor("balance", () -> "LKR 5000.00".contentEquals(balance.getText()));
        View form = find(eb, ElectricityBillFragment.class).requireView();
        EditText number = form.findViewById(R.id.eb_number);
        assertEquals("01", number.getText().toString());
        number.append("50012345");
        form.findViewById(R.id.checkBill).performClick();
        // Checking the bill shows an AlertDialog naming the account holder; its positive button
        // fills the amount field with 1320.
        AlertDialog bill = (AlertDialog) dialogAfter(null);
        assertTrue(text(bill), text(bill).contains("Lakshmi Narayanan"));
        bill.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1320", ((EditText) form.findViewById(R.id.eb_amount)).getText().toString());

        form.findViewById(R.id.eb_proceed).performClick();
        // This reply is read from the whole window's text rather than from a dialog, and the same
        // text later supplies the transaction number.
        waitFor("reply", () -> screenText(eb).contains("successful"));
        // 5000.00 - 1320 = 3680.00; the recorded 3689.90 is 9.90 above it.
        assertEquals("3689.90", server.balanceOf("ret1"));
        waitFor("balance", () -> "LKR 3689.90".contentEquals(balance.getText()));

        ((ViewPager) eb.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        idle();
        View history = find(eb, TnebTransactionFragment.class).requireView();
        pullToRefresh(history.findViewById(R.id.swipeRefresh));
        // TNEB history has its own search button, ebtransactionFab, so the overload taking a
        // button id is used.
        assertFound(eb, R.id.ebtransactionFab, history.findViewById(R.id.tnepreportrecyclerView),
                txnId(screenText(eb)), "0150012345");
    }

    @Test
    public void rechargeFastag() throws Exception {
        AccountDetails screen = openAccountDetails("fast_tag");
        View form = find(screen, FastTagRechargeFragment.class).requireView();
        fillFastagForm(form);
        String reply = text(confirm(form, R.id.proceedRechargeBtn));
        assertTrue(reply, reply.contains("successful"));
        // 5000.00 - 500 = 4500.00; the recorded 4502.50 is 2.50 above it.
        assertEquals("4502.50", server.balanceOf("ret1"));

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        idle();
        View history = find(screen, TransactionStatusFragment5.class).requireView();
        history.findViewById(R.id.filterBtn).performClick();
        assertFound(screen, history.findViewById(R.id.transactionStatusRecycler), txnId(reply), "WP1234");
    }

    @Test
    public void payChallan() throws Exception {
        AccountDetails screen = openAccountDetails("challon");
        View form = find(screen, ChallonRechargeFragment.class).requireView();
        select(form.findViewById(R.id.operatorInput), "Central Traffic Police");
        type(form, R.id.consumerNumber, "CH1001");
        type(form, R.id.consumerName, "Nimal");
        type(form, R.id.utility_amount, "2500");
        String reply = text(confirm(form, R.id.proceedRechargeBtn));
        assertTrue(reply, reply.contains("successful"));
        // The challan moves the balance by exactly its amount, 5000.00 - 2500 = 2500.00, with
        // nothing added back.
        assertEquals("2500.00", server.balanceOf("ret1"));

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        idle();
        View history = find(screen, TransactionStatusFragment.class).requireView();
        history.findViewById(R.id.filterBtn).performClick();
        assertFound(screen, history.findViewById(R.id.transactionStatusRecycler), txnId(reply), "CH1001");
    }

    /** The checks each bill form makes before it asks to confirm; the grid home's bill tile opens the utility form. */
    @Test
    public void formErrorsShow() {
        // Grid mode is stored before sign-in so signIn lands on HomeScreenActivity, which the cast
        // on the next line needs.
        new SessionManager(RuntimeEnvironment.getApplication()).setGridMode(true);
        HomeScreenActivity home = (HomeScreenActivity) signIn("ret1", "ret1pass");
        idle();
        GridView bills = home.findViewById(R.id.gridView2);
        // Item 0 of gridView2 opens the utility form; with a null view only the position matters.
        bills.performItemClick(null, 0, 0);
        AccountDetails utility = launch(waitForStarted(home));
        idle();
        View form = find(utility, UtilityRechargeFragment.class).requireView();
        // Each press reports one missing field. With both fields empty, the amount error comes
        // first, and once an amount is typed the error moves to the number field; nothing reaches
        // a confirmation.
        assertErrors(form, R.id.proceedRechargeBtn, R.id.amountRechargeLayout, "Please enter the amount");
        type(form, R.id.utility_amount, "450");
        assertErrors(form, R.id.proceedRechargeBtn, R.id.mobileNumberLayout, "Please enter the number");

        // The FASTag and challan forms repeat the same two checks in their own AccountDetails
        // screens; only FASTag's number message differs.
        form = find(launchAccountDetails("fast_tag"), FastTagRechargeFragment.class).requireView();
        assertErrors(form, R.id.proceedRechargeBtn, R.id.amountRechargeLayout, "Please enter the amount");
        type(form, R.id.utility_amount, "500");
        assertErrors(form, R.id.proceedRechargeBtn, R.id.mobileNumberLayout, "Please enter the vehicle number");

        form = find(launchAccountDetails("challon"), ChallonRechargeFragment.class).requireView();
        assertErrors(form, R.id.proceedRechargeBtn, R.id.amountRechargeLayout, "Please enter the amount");
        type(form, R.id.utility_amount, "2500");
        assertErrors(form, R.id.proceedRechargeBtn, R.id.mobileNumberLayout, "Please enter the number");

        // Started as the drawer's TNEB item starts it (the grid home has no drawer).
        EBActivity eb = launch(new Intent(RuntimeEnvironment.getApplication(), EBActivity.class));
        idle();
        form = find(eb, ElectricityBillFragment.class).requireView();
        type(form, R.id.eb_name, "Lakshmi Narayanan");
        // An empty EB number gives the errno error; after a full ten-digit number, the empty
        // amount gives erramount instead.
        type(form, R.id.eb_number, "");
        assertErrors(form, R.id.eb_proceed, R.id.errno, "Enter more than 4 values");
        type(form, R.id.eb_number, "0150012345");
        assertErrors(form, R.id.eb_proceed, R.id.erramount, "Enter Amount More than 10");

        // In the category form the consumer number is checked before the amount. "Enter valid
        // detail" shows first, then the amount error once a number is typed.
        View hub = find(launchAccountDetails("others"), UtilityHubFragment.class).requireView();
        Spinner categories = hub.findViewById(R.id.utility_type_select);
        waitFor("categories", () -> categories.getCount() > 1);
        select(categories, "Water");
        Spinner billers = hub.findViewById(R.id.utility_operator_select);
        waitFor("billers", () -> billers.getAdapter() != null && billers.getCount() > 1);
        select(billers, "Metro Water");
        waitFor("bill parameters", () -> hub.findViewById(R.id.pay_bill).getVisibility() == View.VISIBLE);
        assertErrors(hub, R.id.pay_bill, R.id.consumer_no_layout, "Enter valid detail");
        type(hub, R.id.bill_consumer_no, "7100100100");
        assertErrors(hub, R.id.pay_bill, R.id.bill_amount_layout, "Please enter the amount");
    }

    /** Refusals of the stand-in show its reason and leave the balance as it was. */
    @Test
    public void refusedPaymentsShowTheReason() throws Exception {
        // Each attempt refills the whole form, so it does not depend on what the previous attempt
        // left in the fields.
        AccountDetails screen = openAccountDetails("challon");
        View form = find(screen, ChallonRechargeFragment.class).requireView();
        select(form.findViewById(R.id.operatorInput), "Central Traffic Police");
        type(form, R.id.consumerNumber, "CH9999");
        type(form, R.id.consumerName, "Nimal");
        type(form, R.id.utility_amount, "2500");
        String reply = text(confirm(form, R.id.proceedRechargeBtn));
        assertTrue(reply, reply.contains("Unknown consumer number CH9999"));

        select(form.findViewById(R.id.operatorInput), "Central Traffic Police");
        type(form, R.id.consumerNumber, "CH1001");
        type(form, R.id.consumerName, "Nimal");
        // 9000 is more than the 5000.00 balance, so this consumer number, accepted in payChallan,
        // is refused for the amount.
        type(form, R.id.utility_amount, "9000");
        reply = text(confirm(form, R.id.proceedRechargeBtn));
        assertTrue(reply, reply.contains("Insufficient balance"));

        View hub = find(launchAccountDetails("others"), UtilityHubFragment.class).requireView();
        Spinner categories = hub.findViewById(R.id.utility_type_select);
        waitFor("categories", () -> categories.getCount() > 1);
        select(categories, "Cab");
        Spinner billers = hub.findViewById(R.id.utility_operator_select);
        waitFor("billers", () -> billers.getAdapter() != null && billers.getCount() > 1);
        select(billers, "City Cab Wallet");
        waitFor("bill parameters", () -> hub.findViewById(R.id.pay_bill).getVisibility() == View.VISIBLE);
        type(hub, R.id.bill_consumer_no, "7400400499");
        type(hub, R.id.bill_amount, "300");
        KAlertDialog refused = (KAlertDialog) confirm(hub, R.id.pay_bill);
        // Comparing the class requires exactly KAlertDialog, not a subclass.
        assertEquals(KAlertDialog.class, refused.getClass());
        assertTrue(refused.getContentText(), refused.getContentText().contains("Unknown consumer number 7400400499"));
        // None of the three refusals moved the balance from 5000.00.
        assertEquals("5000.00", server.balanceOf("ret1"));

        // A payment whose reply never comes says so, as its inputs are already cleared.
        View fastag = find(launchAccountDetails("fast_tag"), FastTagRechargeFragment.class).requireView();
        fillFastagForm(fastag);
        // Stopping the server before confirming means the payment gets no reply at all.
        server.stop();
        reply = text(confirm(fastag, R.id.proceedRechargeBtn));
        assertTrue(reply, reply.contains("Could not get the recharge result"));
    }

    /** Payments answered after the user left their screen are still made, and the replies are dropped. */
    @Test
    public void paymentsAnsweredAfterTheUserLeftAreStillMade() {
        // The utility payment leaves 4553.38, as in payUtilityBillFromDrawer. The FASTag one of
        // 500 then gives 4553.38 - 500 + 2.50 = 4055.88, the same 2.50 as in rechargeFastag.
        HomeActivity utility = openFilledUtilityForm();
        sendAndLeave(utility, find(utility, UtilityRechargeFragment.class).requireView());
        assertEquals("4553.38", server.balanceOf("ret1"));

        AccountDetails screen = launchAccountDetails("fast_tag");
        View fastag = find(screen, FastTagRechargeFragment.class).requireView();
        fillFastagForm(fastag);
        sendAndLeave(screen, fastag);
        assertEquals("4055.88", server.balanceOf("ret1"));
    }

    // ---- helpers ----

    /** Signs in, opens the drawer's utility form and fills in a bill of 450. */
    private HomeActivity openFilledUtilityForm() {
        // The drawer item starts another HomeActivity, and that started screen, not the home,
        // holds the utility form.
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        ((NavigationView) home.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.utility, 0);
        HomeActivity utility = launch(waitForStarted(home));
        idle();
        View form = find(utility, UtilityRechargeFragment.class).requireView();
        select(form.findViewById(R.id.operatorInput), "State Electricity Board");
        type(form, R.id.consumerNumber, "1234567890");
        type(form, R.id.consumerName, "Asanka Perera");
        type(form, R.id.utility_amount, "450");
        return utility;
    }

    /** Fills in a FASTag top-up of 500 for WP1234. */
    private static void fillFastagForm(View form) {
        select(form.findViewById(R.id.operatorInput), "Highway FASTag");
        type(form, R.id.consumerNumber, "WP1234");
        type(form, R.id.utility_amount, "500");
    }

    /** Confirms the form's payment, and leaves its screen before the reply is handed to it. */
    private static void sendAndLeave(Activity screen, View form) {
        // The utility and FASTag forms share the proceedRechargeBtn id, so one helper serves both.
        // The order is confirm, leave, then wait, so the reply reaches a screen the user has
        // already left.
        form.findViewById(R.id.proceedRechargeBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        leaveBeforeTheReply(screen);
        waitForReplies();
    }

    private AccountDetails openAccountDetails(String requestType) {
        // Signs in first so the launched screen has a session.
        signIn("ret1", "ret1pass");
        return launchAccountDetails(requestType);
    }

    /** AccountDetails as a screen with this request type opens it (nothing in the app sends these types). */
    private static AccountDetails launchAccountDetails(String requestType) {
        // The same string goes into request_type and title.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AccountDetails.class);
        i.putExtra("request_type", requestType);
        i.putExtra("title", requestType);
        AccountDetails screen = launch(i);
        idle();
        return screen;
    }

    /**
     * The cast holds because the recursive search only returns a fragment that passes
     * type.isInstance; a missing fragment fails with its simple class name.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        T found = (T) find(activity.getSupportFragmentManager().getFragments(), type);
        assertTrue(type.getSimpleName() + " not shown", found != null);
        return found;
    }

    /**
     * Depth-first: each fragment is tested itself, then its children, before the next sibling, and
     * the first match wins; returns null when none matches.
     */
    private static Fragment find(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            Fragment found = type.isInstance(f) ? f : find(f.getChildFragmentManager().getFragments(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * setText replaces the content, so passing "" clears the field.
     */
    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Picks an item as the user does (the selection is reported on the next layout). */
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Object at = spinner.getItemAtPosition(i);
            // Items are compared by OperatorItem name when the adapter holds those, otherwise by
            // their string form; the first exact match is chosen.
            String name = at instanceof model.OperatorItem ? ((model.OperatorItem) at).getName() : String.valueOf(at);
            if (item.equals(name)) {
                // false skips the animation, and idle then lets the selection listener run.
                spinner.setSelection(i, false);
                idle();
                return;
            }
        }
        // Fails with the missing item's name rather than a later, less clear failure.
        throw new AssertionError(item + " not offered");
    }

    /** Presses the button, confirms the dialog it opens and returns the dialog that shows the reply. */
    private static Dialog confirm(View form, int button) {
        form.findViewById(button).performClick();
        // The confirmation is taken as the latest dialog right after the click, so the button must
        // open it at once.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passing the confirmation lets dialogAfter skip it and wait for the reply.
        return dialogAfter(confirm);
    }

    private static Dialog dialogAfter(Dialog before) {
        waitFor("dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Progress dialogs shown while a request runs are skipped, and so is the dialog given
            // as before; identity, not type, separates the reply from it.
            return d != null && d != before && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog) {
        return String.join("\n", visibleTexts(dialog.getWindow().getDecorView()));
    }

    private static String screenText(Activity activity) {
        return String.join("\n", visibleTexts(activity.getWindow().getDecorView()));
    }

    /**
     * Only the first "Txn ID: " followed by digits is used; e.g. "... Txn ID: 1234 ..." gives
     * "1234", and a reply without one fails with the reply as the message.
     */
    private static String txnId(String reply) {
        Matcher m = Pattern.compile("Txn ID: (\\d+)").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    private static void assertErrors(View form, int button, int layout, String error) {
        form.findViewById(button).performClick();
        idle();
        // String.valueOf turns a missing error into "null", so the comparison fails with a message
        // instead of throwing.
        assertEquals(error, String.valueOf(((TextInputLayout) form.findViewById(layout)).getError()));
    }

    private static void clickText(View root, String label) {
        View view = findText(root, label);
        // The failure lists the visible texts, so a wrong label is easy to spot.
        assertTrue("no " + label + " in " + visibleTexts(root), view != null);
        view.performClick();
    }

    private static View findText(View view, String label) {
        // Only the exact text matches; a label inside a longer text is not found.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Pull-to-refresh as the list's swipe gesture ends in it. */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // mListener is private to SwipeRefreshLayout, so it is read by reflection, and a renamed
        // field throws NoSuchFieldException. setRefreshing(true) first puts the layout in the
        // state a finished pull leaves it in before onRefresh runs.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static void assertFound(Activity screen, RecyclerView list, String txnId, String number) {
        // transactionFab is the search button on these history pages; TNEB passes its own.
        assertFound(screen, R.id.transactionFab, list, txnId, number);
    }

    /** The list shows the payment; the search button of the page finds it again by its transaction number. */
    private static void assertFound(Activity screen, int searchButton, RecyclerView list, String txnId, String number) {
        // At least one row must load first; then both the transaction number and the consumer
        // number must appear in the rows' text.
        waitFor("history rows", () -> list.getAdapter().getItemCount() > 0);
        String rows = rows(list);
        assertTrue(rows, rows.contains(txnId) && rows.contains(number));

        View search = screen.findViewById(searchButton);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The dialog shown before the click is kept, so dialogAfter waits for the search dialog
        // and not an earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        search.performClick();
        AlertDialog dialog = (AlertDialog) dialogAfter(before);
        ((EditText) findEditText(dialog.getWindow().getDecorView())).setText(txnId);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The search must narrow the list to exactly one row, and that row must show the number.
        waitFor("search result", () -> list.getAdapter().getItemCount() == 1 && rows(list).contains(txnId));
    }

    private static View findEditText(View view) {
        // Returns the first EditText met depth-first.
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String rows(RecyclerView list) {
        // A RecyclerView creates its row views only during layout, and Robolectric draws no
        // frames. The list is therefore measured at 1080 wide and up to 4000 high, then laid out,
        // before its texts are read; rows past that height are not bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return String.join(" ", visibleTexts(list));
    }
}

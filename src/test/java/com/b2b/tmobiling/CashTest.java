/*
 * Tests the cash send and cash withdraw forms reached from the grid home's tiles, and their status
 * lists. openTile signs in with grid mode set and stores the home in the home field, which
 * openTileFromHome then clicks through. The status and validation tests sign in once and open
 * several tiles from the same home. A payment runs form, then confirmation dialog with its button
 * label checked, then the KAlertDialog reply whose mark alertType reads, and the wallet balance is
 * checked through server. post sends requests straight to the server under the app's session token
 * to seed the status lists.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.developer.kalert.KAlertDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

import model.OperatorItem;
import session.SessionManager;

/**
 * Cash send and cash withdraw: the grid home's tiles open AccountDetails with the send form (RechargeFragment) or
 * the withdraw form (CashSendFragment), each next to its transaction status list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class CashTest extends AppTestSupport {

    /**
     * openTileFromHome reads this, so openTile or signInToGrid must set it first.
     */
    private Activity home;

    @Test
    public void cashSendDebitsTheWallet() {
        AccountDetails screen = openTile("Cash Send");
        fillForm(screen, "0712345678", "500");
        screen.findViewById(R.id.proceedRechargeBtn).performClick();
        confirm("Send Cash");

        KAlertDialog done = waitForResult();
        assertEquals(KAlertDialog.SUCCESS_TYPE, alertType(done));
        // The reply names the amount to two decimals and the number it went to.
        assertTrue(done.getContentText(), done.getContentText().contains("LKR 500.00 to 0712345678"));
        // 500 debited, 1% operator commission (5.00) credited back.
        assertEquals("4505.00", server.balanceOf("ret1"));
        TextView balance = screen.findViewById(R.id.rechargeBalanceTextView);
        waitFor("balance refresh", () -> "LKR 4505.00".equals(balance.getText().toString()));
        // After success the number field is emptied.
        assertEquals("", ((EditText) screen.findViewById(R.id.mobileNumberInput)).getText().toString());
        clickText(done, "Okay");
        assertFalse(done.isShowing());
    }

    @Test
    public void cashWithdrawRequestIsRecordedWithoutMovingTheWallet() {
        // The withdraw request succeeds, yet the balance below stays at the starting 5000.00.
        AccountDetails screen = openTile("Cash Withdraw");
        fillForm(screen, "0723456789", "2000");
        screen.findViewById(R.id.proceedRechargeBtn).performClick();
        confirm("Send Request");

        KAlertDialog done = waitForResult();
        assertEquals(KAlertDialog.SUCCESS_TYPE, alertType(done));
        assertTrue(done.getContentText(), done.getContentText().contains("Cash withdraw request of LKR 2000.00 from 0723456789"));
        assertEquals("5000.00", server.balanceOf("ret1"));
        clickText(done, "Okay");
        assertFalse(done.isShowing());
    }

    @Test
    public void statusListsShowTheirOwnKindAndSearchFindsATransactionNumber() throws Exception {
        // Four requests are seeded directly. Provider 41 numbers are the ones the Cash Send list
        // must show, and provider 56 the Cash Withdraw list, so each tab checks two rows of its
        // own and the absence of the other kind. Only the first reply of each kind keeps its
        // transaction number, for that tab's search.
        home = signInToGrid();
        String send = post("recharge", "service_provider", "41", "recharge_number", "0712345678", "amount", "300");
        String withdraw = post("recharge", "service_provider", "56", "recharge_number", "0723456789", "amount", "700");
        post("recharge", "service_provider", "41", "recharge_number", "0734567890", "amount", "100");
        post("recharge", "service_provider", "56", "recharge_number", "0745678901", "amount", "200");

        checkStatusTab("Cash Send", "0712345678", "0734567890", "0723456789", send);
        checkStatusTab("Cash Withdraw", "0723456789", "0745678901", "0712345678", withdraw);
    }

    @Test
    public void formsRejectMissingValuesAndAmountsOutsideTheLimit() {
        home = signInToGrid();
        for (String tile : new String[] {"Cash Send", "Cash Withdraw"}) {
            AccountDetails screen = openTileFromHome(tile);
            TextInputLayout number = screen.findViewById(R.id.mobileNumberLayout);
            TextInputLayout amount = screen.findViewById(R.id.amountRechargeLayout);
            View proceed = screen.findViewById(R.id.proceedRechargeBtn);
            Dialog before = ShadowDialog.getLatestDialog();

            // One fault is made per press: an empty amount, an empty number, 50001, and operator
            // position 0. For 50001 the number error left by the previous step must also be gone.
            fillForm(screen, "0712345678", "");
            proceed.performClick();
            assertEquals(tile, screen.getString(R.string.fill_amount), String.valueOf(amount.getError()));

            fillForm(screen, "", "100");
            proceed.performClick();
            assertEquals(tile, screen.getString(R.string.emptymobilenumber), String.valueOf(number.getError()));

            fillForm(screen, "0712345678", "50001");
            proceed.performClick();
            assertNull(tile, number.getError());
            assertEquals(tile, screen.getString(R.string.cashsend_limit), String.valueOf(amount.getError()));

            ((Spinner) screen.findViewById(R.id.operatorInput)).setSelection(0);
            idle();
            ((EditText) screen.findViewById(R.id.amountRechargeInput)).setText("100");
            proceed.performClick();
            assertEquals(tile, "Select Operator", ShadowToast.getTextOfLatestToast());
            // None of the four reached the confirmation dialog.
            assertSame(tile, before, ShadowDialog.getLatestDialog());
        }
        // None of the presses reached a confirmation, so the balance is unchanged.
        assertEquals("5000.00", server.balanceOf("ret1"));
    }

    @Test
    public void dthNumberEditedAfterChoosingTheOperatorIsCheckedAgain() {
        AccountDetails screen = openTile("Cash Send");
        // The dth control switches the form to its DTH number field.
        screen.findViewById(R.id.dth).performClick();
        idle();
        ((EditText) screen.findViewById(R.id.DTHNumberInput)).setText("40011223344");
        Spinner operator = screen.findViewById(R.id.operatorInput);
        for (int i = 0; i < operator.getCount(); i++) {
            if ("StarView DTH".equals(((OperatorItem) operator.getItemAtPosition(i)).getName())) {
                // There is no break, so the last item with that name is the one selected.
                operator.setSelection(i);
            }
        }
        idle();
        ((EditText) screen.findViewById(R.id.DTHNumberInput)).setText("400112233445");
        ((EditText) screen.findViewById(R.id.amountRechargeInput)).setText("299");
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.proceedRechargeBtn).performClick();
        assertEquals("Sun Direct DTH Number Length is 11 ", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cashSendAnsweredAfterTheUserLeftIsStillMade() {
        AccountDetails screen = openTile("Cash Send");
        fillForm(screen, "0712345678", "500");
        screen.findViewById(R.id.proceedRechargeBtn).performClick();
        confirm("Send Cash");
        // Leaving comes after the confirmation and before waiting, so the reply reaches a screen
        // the user has left; the balance still ends at 4505.00.
        leaveBeforeTheReply(screen);
        waitForReplies();
        assertEquals("4505.00", server.balanceOf("ret1"));
    }

    @Test
    public void contactSavedWithTheCountryCodeGivesTheLocalNumber() {
        AccountDetails screen = openTile("Cash Send");
        RoboCursor contact = new RoboCursor();
        contact.setColumnNames(List.of(ContactsContract.CommonDataKinds.Phone.NUMBER));
        // The contact is saved as "+94 71 234-5678" and must come out as 0712345678: country code,
        // spaces and dash dropped and a leading 0 added.
        contact.setResults(new Object[][] {{"+94 71 234-5678"}});
        shadowOf(screen.getContentResolver()).setCursor(contact);
        screen.findViewById(R.id.contact).performClick();
        // The contact button must start a pick intent; its result is handed back with
        // receiveResult.
        Intent pick = waitForStarted(screen);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://com.android.contacts/data/1");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals("0712345678", ((EditText) screen.findViewById(R.id.mobileNumberInput)).getText().toString());
    }

    @Test
    public void cashSendRefusedByTheServerShowsItsMessage() {
        AccountDetails screen = openTile("Cash Send");
        // 6000 is more than the 5000.00 balance, so the reply is refused with the cross mark and
        // the balance does not move.
        fillForm(screen, "0712345678", "6000");
        screen.findViewById(R.id.proceedRechargeBtn).performClick();
        confirm("Send Cash");

        KAlertDialog refused = waitForResult();
        assertEquals(KAlertDialog.ERROR_TYPE, alertType(refused));
        assertTrue(refused.getContentText(), refused.getContentText().startsWith("Insufficient balance"));
        assertEquals("5000.00", server.balanceOf("ret1"));
        clickText(refused, "Okay");
        assertFalse(refused.isShowing());
    }

    // ---- the screens as the user reaches them ----

    /** Signs in as a retailer who chose the grid home in the settings. */
    private Activity signInToGrid() {
        // Stored before sign-in so the sign-in lands on the grid home.
        new SessionManager(RuntimeEnvironment.getApplication()).setGridMode(true);
        return signIn("ret1", "ret1pass");
    }

    private AccountDetails openTile(String label) {
        home = signInToGrid();
        return openTileFromHome(label);
    }

    private AccountDetails openTileFromHome(String label) {
        idle();
        GridView grid = home.findViewById(R.id.gridView);
        // Each item whose label equals the tile is clicked; getChildAt takes the child view at
        // that index.
        for (int i = 0; i < grid.getCount(); i++) {
            if (label.equals(grid.getItemAtPosition(i))) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        // The click starts AccountDetails; that intent is taken from the home and launched.
        AccountDetails screen = launch(shadowOf(home).getNextStartedActivity());
        idle();
        return screen;
    }

    /** Picks the first operator and types the number and amount. */
    private static void fillForm(Activity screen, String number, String amount) {
        Spinner operator = screen.findViewById(R.id.operatorInput);
        // Position 0 is what the form treats as no operator (it gives "Select Operator"), so 1 is
        // the first real one. It is set and idled only when it differs.
        if (operator.getSelectedItemPosition() != 1) {
            operator.setSelection(1);
            idle();
        }
        ((EditText) screen.findViewById(R.id.mobileNumberInput)).setText(number);
        ((EditText) screen.findViewById(R.id.amountRechargeInput)).setText(amount);
    }

    private static void confirm(String button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button label tells a send ("Send Cash") from a withdraw ("Send Request").
        assertEquals(button, positive.getText().toString());
        positive.performClick();
    }

    private static KAlertDialog waitForResult() {
        // The condition is met only by a showing KAlertDialog, so the confirmation AlertDialog
        // still on top does not count.
        waitFor("result dialog", () -> ShadowDialog.getLatestDialog() instanceof KAlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (KAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The mark the dialog shows: a tick for success, a cross for an error. */
    private static int alertType(KAlertDialog dialog) {
        List<String> texts = visibleTexts(dialog.getWindow().getDecorView());
        // A tick gives SUCCESS_TYPE, a cross ERROR_TYPE, and neither gives 0.
        return texts.contains("\u2714") ? KAlertDialog.SUCCESS_TYPE : texts.contains("\u2716") ? KAlertDialog.ERROR_TYPE : 0;
    }

    private static void clickText(Dialog dialog, String text) {
        View button = find(dialog.getWindow().getDecorView(), text);
        assertTrue("no " + text, button != null);
        button.performClick();
        idle();
    }

    /** The first view that shows the text, or is of the class. */
    private static View find(View view, Object textOrClass) {
        // A text match needs the exact string; a class match uses equals, so a subclass does not
        // match. && binds before ||, so either test alone is enough.
        if (view instanceof TextView && textOrClass.equals(((TextView) view).getText().toString())
                || textOrClass.equals(view.getClass())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), textOrClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Opens the tile's status tab, lists today's transactions of its kind, then searches by a transaction number
     * with the search button.
     */
    private void checkStatusTab(String tile, String ownNumber, String ownOther, String otherKind, String txnId) {
        AccountDetails screen = openTileFromHome(tile);
        TabLayout tabs = screen.findViewById(R.id.tabs);
        View fab = screen.findViewById(R.id.transactionFab);
        // Tab 1 must be the status tab.
        assertEquals(tile, "Transaction Status", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // The pager slides to the page as frames are drawn; Robolectric draws none, so each step runs one frame.
        waitFor("status page", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
            // Done once the pager has scrolled one full page width and the search button shows.
            return pager.getScrollX() == pager.getWidth() && fab.getVisibility() == View.VISIBLE;
        });

        screen.findViewById(R.id.filterBtn).performClick();
        View list = screen.findViewById(R.id.transactionStatusRecycler);
        waitFor(tile + " list", () -> visibleTexts(list).contains(ownNumber) && visibleTexts(list).contains(ownOther));
        assertFalse(tile + " " + visibleTexts(list), visibleTexts(list).contains(otherKind));

        fab.performClick();
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(search.getWindow().getDecorView(), EditText.class)).setText(txnId);
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The search is done when the list shows the number and no longer the other row of this
        // kind. ownNumber must remain, since the found transaction belongs to it.
        waitFor(tile + " search", () -> visibleTexts(list).contains(txnId) && !visibleTexts(list).contains(ownOther));
        assertTrue(tile, visibleTexts(list).contains(ownNumber));
    }

    /** A request to the stand-in under the signed-in session, as another client of the same account would send it. */
    private String post(String path, String... params) throws Exception {
        // The body is form-encoded: the token from AppController.fallbackTag, then each name and
        // value pair from params, with values URL-encoded and names as given, so params must have
        // even length.
        StringBuilder body = new StringBuilder("token=" + URLEncoder.encode(AppController.fallbackTag, "UTF-8"));
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The "\A" delimiter makes next() return the whole body as one token.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            JSONObject reply = new JSONObject(in.next());
            // A status other than success fails with the whole reply as the message.
            assertEquals(reply.toString(), "success", reply.getString("status"));
            String message = reply.getString("message");
            // Keeps only the digits after "Txn ID: "; (?s) lets .* cross line breaks, and a
            // message with no transaction number comes back unchanged.
            return message.replaceAll("(?s).*Txn ID: (\\d+).*", "$1");
        }
    }
}

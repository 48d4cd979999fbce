/*
 * Robolectric tests that drive the report screens end to end against the StubServer in the
 * inherited server field. Each test signs in through the inherited signIn, then seeds recharges by
 * posting straight to the server with the session token. It then opens the transaction-status or
 * ledger fragment, clicks filters, dialogs and cards, and polls with waitFor on the adapter count,
 * the latest toast or on-screen text. The helpers all follow one order: click a view, take
 * ShadowDialog.getLatestDialog() for the dialog that click opened, act on it, then idle the main
 * looper so queued work runs before the next read.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.Activities.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import app.recharge.HomeTabFragment2;
import app.recharge.LedgerReportFragment2;
import app.recharge.ReceiptFragment;
import app.recharge.TransactionStatusFragment2;
import session.SessionManager;
import stubserver.StubServer;

/** Transaction reports, their search, receipts and complaints, and the wallet ledger. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class ReportsTest extends AppTestSupport {

    @Test
    public void transactionReportListsTheDateRangeAndFilter() throws Exception {
        // Grid mode is needed here because openTransactionStatus looks for the "Recharge history"
        // tile inside R.id.gridView.
        Activity home = signInOnGrid("ret1", "ret1pass");
        // Both recharges are dated today, so any range ending before today must come back empty.
        recharge("prepaid", "11", "0701234567", "50");
        recharge("postpaid", "21", "0751234567", "120");
        TransactionStatusFragment2 report = openTransactionStatus(home);
        View v = report.requireView();
        RecyclerView list = v.findViewById(R.id.transactionStatusRecycler);

        // Dates are relative to LocalDate.now(), so a range from two days ago to yesterday never
        // includes today's two recharges.
        LocalDate today = LocalDate.now();
        pickDate(v.findViewById(R.id.fromDateID), today.minusDays(2));
        pickDate(v.findViewById(R.id.toDateID), today.minusDays(1));
        v.findViewById(R.id.filterBtn).performClick();
        // An empty result shows a toast rather than rows; waitFor polls until the toast text
        // matches.
        waitFor("no rows message", () -> "No transactions found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getItemCount());

        // Moving the end date to today widens the range enough to take in both recharges.
        pickDate(v.findViewById(R.id.toDateID), today);
        v.findViewById(R.id.filterBtn).performClick();
        waitFor("two rows", () -> list.getAdapter().getItemCount() == 2);
        // Idling lets the RecyclerView bind its view holders before visibleTexts reads their text.
        idle();
        List<String> texts = visibleTexts(list);
        // The recharge made second, 0751234567, must be listed above the first one.
        assertTrue(texts.toString(), texts.indexOf("0751234567") < texts.indexOf("0701234567"));
        assertTrue(texts.containsAll(Arrays.asList("Sunline Postpaid", "120.00", "Sunline Prepaid", "50.00", "success")));

        // The reset stops the earlier "No transactions found" toast from satisfying the next wait
        // at once.
        ShadowToast.reset();
        ((Spinner) v.findViewById(R.id.sort_spinner)).setSelection(2);
        // Per the wait label below, spinner position 2 asks for failed rows; both recharges
        // succeeded, so none match.
        v.findViewById(R.id.filterBtn).performClick();
        waitFor("no failed rows", () -> "No transactions found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void searchedTransactionOpensItsReceiptToShare() throws Exception {
        Activity home = signInOnGrid("ret1", "ret1pass");
        recharge("prepaid", "11", "0701234567", "50");
        recharge("prepaid", "12", "0711234567", "75");
        TransactionStatusFragment2 report = openTransactionStatus(home);
        RecyclerView list = report.requireView().findViewById(R.id.transactionStatusRecycler);

        // The search button belongs to the hosting activity, not the fragment's view, so it is
        // looked up through requireActivity().
        View fab = report.requireActivity().findViewById(R.id.transactionFab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // A number with no recharge gives a toast naming the number and leaves the list empty.
        search(fab, "0770000000");
        waitFor("nothing found", () -> "No transaction found for 0770000000".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getItemCount());
        search(fab, "0711234567");
        waitFor("the one row", () -> list.getAdapter().getItemCount() == 1);
        idle();
        assertTrue(visibleTexts(list).containsAll(Arrays.asList("0711234567", "Orbit Prepaid", "75.00")));

        // Clicking the card opens a sheet dialog, and its receipt entry starts AccountDetails with
        // request_type "receipt".
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.trans_card).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.receipt).performClick();
        Intent toReceipt = shadowOf(report.requireActivity()).getNextStartedActivity();
        assertEquals("receipt", toReceipt.getStringExtra("request_type"));

        // The intent is only checked above; launch builds the receipt screen from it so the
        // receipt can be inspected.
        AccountDetails receiptScreen = launch(toReceipt);
        idle();
        Fragment receipt = receiptScreen.getSupportFragmentManager().findFragmentById(R.id.containerView);
        assertTrue(receipt instanceof ReceiptFragment);
        List<String> texts = visibleTexts(receipt.requireView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Orbit Prepaid", "0711234567", "75.00", "Prepaid")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Order id :")));

        // Registering a stream for external image id 1 before the print click captures the JPEG
        // the receipt writes, so jpeg.size() > 0 proves bytes were saved.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shadowOf(receiptScreen.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), jpeg);
        receipt.requireView().findViewById(R.id.print_btn).performClick();
        // Printing shares through a chooser that wraps an ACTION_SEND carrying the saved image in
        // EXTRA_STREAM.
        Intent chooser = shadowOf(receiptScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(image), image.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertTrue(jpeg.size() > 0);
    }

    @Test
    public void complaintRaisedAgainstATransaction() throws Exception {
        Activity home = signInOnGrid("ret1", "ret1pass");
        recharge("prepaid", "11", "0701234567", "50");
        TransactionStatusFragment2 report = openTransactionStatus(home);
        View v = report.requireView();
        RecyclerView list = v.findViewById(R.id.transactionStatusRecycler);
        // The default date range includes today, so filtering with no dates picked returns the
        // single recharge.
        v.findViewById(R.id.filterBtn).performClick();
        waitFor("the row", () -> list.getAdapter().getItemCount() == 1);
        idle();
        // The raise button shows only on a transaction with no complaint yet.
        View raise = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.raise);
        assertEquals(View.VISIBLE, raise.getVisibility());

        raise.performClick();
        // The sheet's raise_complaint entry opens an AlertDialog form, whose text field is found
        // by walking the decor view.
        ShadowDialog.getLatestDialog().findViewById(R.id.raise_complaint).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(form.getWindow().getDecorView()).setText("Balance not received");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation is on-screen text rather than a toast, so the whole activity window is
        // searched for it.
        waitFor("complaint registered", () -> visibleTexts(report.requireActivity().getWindow().getDecorView()).stream()
                .anyMatch(t -> t.startsWith("Complaint registered")));

        // Reading the complaints back as a second client confirms the server stored the typed
        // comment.
        JSONObject mine = post(server, "complaints");
        assertEquals("Balance not received", mine.getJSONArray("message").getJSONObject(0).getString("comments"));

        // Filtering again reloads the row; the wait also needs the holder at position 0 to be
        // bound before it is read.
        v.findViewById(R.id.filterBtn).performClick();
        waitFor("the row again", () -> list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null);
        idle();
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        // Once a complaint exists the raise button is INVISIBLE, but the card itself still opens
        // the sheet.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.raise).getVisibility());

        card.findViewById(R.id.trans_card).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.raise_complaint).performClick();
        form = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(form.getWindow().getDecorView()).setText("Again");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second complaint on the same transaction is refused with an "already open" message.
        waitFor("already open", () -> visibleTexts(report.requireActivity().getWindow().getDecorView()).stream()
                .anyMatch(t -> t.contains("is already open for this transaction")));
        // After the refusal the server still holds exactly one complaint.
        assertEquals(1, post(server, "complaints").getJSONArray("message").length());
    }

    @Test
    public void ledgerListsTheDateRangeByTypeAndPages() throws Exception {
        // Without grid mode the home container holds the tab fragment whose child page is the
        // ledger.
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        // Six recharges of 10 each, numbers 0701234560 to 0701234565.
        for (int i = 0; i < 6; i++) {
            recharge("prepaid", "11", "070123456" + i, "10");
        }
        Fragment tabs = home.getSupportFragmentManager().findFragmentById(R.id.containerView);
        LedgerReportFragment2 ledger = child(tabs, LedgerReportFragment2.class);
        View v = ledger.requireView();
        RecyclerView list = v.findViewById(R.id.recycler_view);

        v.findViewById(R.id.filterBtn).performClick();
        // Filtering fills one page of 10 ledger entries out of 12; each recharge yields a recharge
        // entry and a commission entry.
        waitFor("first page", () -> list.getAdapter().getItemCount() == 10);
        idle();
        // Scrolling to the last loaded row, index 9, triggers loading the next page and brings the
        // count to all 12.
        list.scrollToPosition(9);
        waitFor("second page", () -> list.getAdapter().getItemCount() == 12);

        ((Spinner) v.findViewById(R.id.txn_type_select)).setSelection(2);
        v.findViewById(R.id.filterBtn).performClick();
        // Type position 2 keeps only the six commission entries, each shown as 0.30 against a
        // 10.00 recharge.
        waitFor("commission rows", () -> list.getAdapter().getItemCount() == 6);
        idle();
        List<String> texts = visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Commission"));
        assertFalse(texts.toString(), texts.contains("Recharge"));
        assertTrue(texts.toString(), texts.contains("0.30"));

        // A range ending yesterday excludes every entry made today, so the ledger shows its empty
        // toast.
        pickDate(v.findViewById(R.id.fromDateID), LocalDate.now().minusDays(3));
        pickDate(v.findViewById(R.id.toDateID), LocalDate.now().minusDays(1));
        v.findViewById(R.id.filterBtn).performClick();
        waitFor("empty range", () -> "No ledger entries found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    // ---- helpers ----

    /** A recharge recorded by the stand-in, made with the signed-in session. */
    private void recharge(String kind, String operator, String number, String amount) throws Exception {
        // Arguments after the endpoint are key/value pairs, with rvalue carrying the recharge
        // kind.
        JSONObject reply = post(server, "recharge", "rvalue", kind, "service_provider", operator, "recharge_number", number,
                "amount", amount);
        // The whole reply is the failure message, so a refused recharge shows the server's reason.
        assertEquals(reply.toString(), "success", reply.getString("status"));
    }

    /** Signs in with the grid home screen switched on, as the settings switch leaves it. */
    private Activity signInOnGrid(String user, String password) {
        // The flag is stored in SessionManager before signIn, so the home screen that signIn opens
        // already shows the grid.
        new SessionManager(RuntimeEnvironment.getApplication()).setGridMode(true);
        return signIn(user, password);
    }

    /** Home grid "Recharge history", then the "Transaction status" tab of the reports. */
    private TransactionStatusFragment2 openTransactionStatus(Activity home) {
        // openTile fails the test if no tile has this exact label.
        AccountDetails reports = openTile(home, R.id.gridView, "Recharge history");
        Fragment tabs = reports.getSupportFragmentManager().findFragmentById(R.id.containerView);
        assertTrue(tabs instanceof HomeTabFragment2);
        ((ViewPager) tabs.requireView().findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // setCurrentItem(1, false) switches pages without animation; idling lets the pager attach
        // page 1 before child looks it up.
        idle();
        return child(tabs, TransactionStatusFragment2.class);
    }

    /** Clicks the home grid tile with this label and returns the screen it opens. */
    static <T extends Activity> T openTile(Activity home, int gridId, String label) {
        // Labels are compared with equals against the adapter items, and getChildAt(i) assumes
        // child index equals position, so the tile must be laid out without scrolling.
        GridView grid = home.findViewById(gridId);
        for (int i = 0; i < grid.getCount(); i++) {
            if (label.equals(grid.getItemAtPosition(i))) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return launch(waitForStarted(home));
            }
        }
        throw new AssertionError("no tile " + label);
    }

    /** The page of a tab host of the given type. */
    static <T extends Fragment> T child(Fragment host, Class<T> type) {
        // Only the host's direct child fragments are searched; the first instance of the type
        // wins, and none found fails the test.
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + host);
    }

    /** Picks a date in the date dialog that the view opens. */
    static void pickDate(TextView dateView, LocalDate date) {
        // The click must open a DatePickerDialog, or the cast below throws.
        dateView.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, so March (getMonthValue() 3) is passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The search button of the report: types the number into its dialog and searches. */
    private static void search(View fab, String number) {
        // The FAB opens an AlertDialog whose first EditText takes the number; the positive button
        // runs the search.
        fab.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first in child order: returns the first EditText found at or under the view, or null
     * when there is none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * A call to the stand-in's API with the signed-in session, as the same account on another device would
     * make it (records a recharge, reads the complaints).
     */
    static JSONObject post(StubServer server, String endpoint, String... keyValues) throws Exception {
        // The body always starts with the token; each pair is appended with its value URL-encoded
        // and its key as is, so ("amount", "1 0") adds "&amount=1+0".
        StringBuilder body = new StringBuilder("token=" + AppController.fallbackTag);
        // The i + 1 < length bound drops a trailing key that has no value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        // Enabling output makes HttpURLConnection send a POST with the body written below.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // getInputStream throws on an error status, so a failing call fails the test rather than
        // returning JSON.
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                reply.write(buf, 0, n);
            }
        }
        // The reply must be a JSON object; anything else throws here.
        return new JSONObject(reply.toString("UTF-8"));
    }
}

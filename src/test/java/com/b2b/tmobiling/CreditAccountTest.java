/*
 * Tests a distributor's credit ledger. transferFunds first moves an amount to one downline user.
 * The Account Info drawer item then shows per-user totals in LedgerFragment2, and tapping a row
 * opens a second AccountDetails whose LedgerFragment entries take a received amount. The received
 * amount is checked against the entry's due, both locally and in the reply, and the totals are
 * read again after a pull-to-refresh.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.b2b.tmobiling.Activities.AccountDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.recharge.LedgerFragment;
import app.recharge.LedgerFragment2;

/** Credit accounts: what a distributor transferred to each user, and the amounts paid back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class CreditAccountTest extends DownlineTestSupport {

    @Test
    public void distributorRecordsAnAmountReceivedOnACreditAccount() {
        FragmentActivity home = (FragmentActivity) signIn("dist1", "dist1pass");
        // Sends 3000 to the downline at index 2; the row assertion below shows this is Rizwan
        // Stores.
        transferFunds(home, 2, "3000");

        AccountDetails accounts = openDrawerItem(home, R.id.acc_info);
        LedgerFragment2 list = fragment(accounts, LedgerFragment2.class);
        // Pulling to refresh reloads the list so that the just-made transfer appears in the
        // totals.
        pullToRefresh(list.getView().findViewById(R.id.swipeRefresh));
        View account = row(rows(list.getView(), R.id.usersListRecycler, 3), "Rizwan Stores");
        // The last three columns read transferred 3000, received 0 and due 3000.
        assertEquals("[Fathima Rizwan, Rizwan Stores, 0771000005, 3000, 0, 3000]", visibleTexts(account).toString());
        account.performClick();

        AccountDetails info = launch(waitForStarted(accounts));
        LedgerFragment entries = fragment(info, LedgerFragment.class);
        View entry = row(rows(entries.getView(), R.id.usersListRecycler, 1), "Rizwan Stores");
        type(entry, R.id.recv_amt, "1000");
        entry.findViewById(R.id.update_acc).performClick();
        // Due is worked out as 3000 transferred minus 1000 received, which gives 2000.
        waitForSnackbar(info, "LKR 1000 received. Due now LKR 2000");

        pullToRefresh(entries.getView().findViewById(R.id.swipeRefresh));
        // Rows are read only after the refresh indicator stops, so they hold the reloaded entry
        // and not the old one.
        waitFor("reload", () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                entries.getView().findViewById(R.id.swipeRefresh)).isRefreshing());
        String reloaded = visibleTexts(row(rows(entries.getView(), R.id.usersListRecycler, 1), "Rizwan Stores")).toString();
        // After the reload the entry holds 3000 transferred, 1000 received and 2000 due.
        assertTrue(reloaded, reloaded.endsWith("3000, 1000, 2000, Add received amount]"));
    }

    @Test
    public void receivedAmountIsNeededAndCannotPassTheDue() {
        FragmentActivity home = (FragmentActivity) signIn("dist1", "dist1pass");
        // Sends 500 to the downline at index 0, which is Silva Communication, so that entry has
        // 500 due.
        transferFunds(home, 0, "500");

        AccountDetails accounts = openDrawerItem(home, R.id.acc_info);
        LedgerFragment2 list = fragment(accounts, LedgerFragment2.class);
        row(rows(list.getView(), R.id.usersListRecycler, 3), "Silva Communication").performClick();

        AccountDetails info = launch(waitForStarted(accounts));
        View entry = row(rows(fragment(info, LedgerFragment.class).getView(), R.id.usersListRecycler, 1), "Silva");
        // An empty received amount is refused with a toast before any request is sent.
        entry.findViewById(R.id.update_acc).performClick();
        assertEquals("Enter Received Amount Value To Update", ShadowToast.getTextOfLatestToast());

        type(entry, R.id.recv_amt, "800");
        entry.findViewById(R.id.update_acc).performClick();
        // 800 exceeds the 500 due, so it is refused and the typed value stays in the field.
        waitForSnackbar(info, "Only LKR 500 is due on this entry");
        assertEquals("800", ((android.widget.TextView) entry.findViewById(R.id.recv_amt)).getText().toString());
    }
}

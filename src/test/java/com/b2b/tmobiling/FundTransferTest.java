/*
 * Tests the fund transfer tab on the distributor's home. One test sends a transfer and checks its
 * confirmation, snackbar, server balances, recent list and header balance. Another has a super
 * distributor take funds back, and a third covers the checks that stop or refuse a transfer. The
 * form fragment is reached through the home's tab host, its user spinner is filled from the
 * server, and every transfer passes a confirmation question before anything is sent. dist1 starts
 * at 100000.00, and ret1 and ret2 at 5000.00 each.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.b2b.tmobiling.Activities.SuHomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.recharge.FundTransferFragment2;
import app.recharge.HomeTabFragment4;

/** The distributor's home and its fund transfer tab: funds to and back from a downline user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class FundTransferTest extends DownlineTestSupport {

    @Test
    public void distributorTransfersFundsToADownlineUserFromItsHome() {
        FragmentActivity home = (FragmentActivity) signIn("dist1", "dist1pass");
        assertTrue(home instanceof SuHomeActivity);
        TabLayout tabs = fragment(home, HomeTabFragment4.class).getView().findViewById(R.id.tabs);
        // The tabs appear after the home loads, so the test waits for all three before reading the
        // label of the second tab.
        waitFor("tabs", () -> tabs.getTabCount() == 3);
        assertEquals("Fund Transfer", tabs.getTabAt(1).getText().toString());

        View form = fragment(home, FundTransferFragment2.class).getView();
        Spinner users = form.findViewById(R.id.spinner1);
        // One entry per downline user of dist1; index 1 is ret2, the user named in the
        // confirmation.
        waitFor("users", () -> users.getCount() == 3);
        users.setSelection(1);
        idle();
        type(form, R.id.amountFund, "1200");
        type(form, R.id.remarksText, "Festival stock");
        form.findViewById(R.id.submitFund).performClick();
        // The question names the chosen user, so picking the wrong spinner index fails here.
        AlertDialog confirm = waitForQuestion();
        assertTrue(visibleTexts(confirm.getWindow().getDecorView()).toString()
                .contains("Are you sure for Fund Transfer to Ravi Kumar - Kumar Mobile Shop - 0771000004 - ret2 (ret2)"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForSnackbar(home, "LKR 1200.00 transferred to Kumar Mobile Shop");
        // 1200 moves from dist1 to ret2: 5000.00 + 1200.00 = 6200.00, and 100000.00 − 1200.00 =
        // 98800.00.
        assertEquals("6200.00", server.balanceOf("ret2"));
        assertEquals("98800.00", server.balanceOf("dist1"));
        // The recent list shows the new entry with the remark typed above and dist1's balance
        // after it, 98800.00.
        String recent = visibleTexts(waitForRow(form, R.id.recentFundRecycler, "To ret2 (Festival stock)")).toString();
        assertTrue(recent, recent.contains("Fund Transfer") && recent.contains("98800.00"));
        TextView balance = home.findViewById(R.id.rechargeBalanceTextView);
        // The header balance is updated too, with the currency prefix.
        waitFor("balance", () -> balance.getText().toString().equals("LKR 98800.00"));
    }

    @Test
    public void superDistributorReversesFundsFromADownlineUser() {
        FragmentActivity home = (FragmentActivity) signIn("sd1", "sd1pass");
        View form = fragment(home, FundTransferFragment2.class).getView();
        Spinner users = form.findViewById(R.id.spinner1);
        // sd1 has a single downline user, dist1, so the spinner already points at it.
        waitFor("users", () -> users.getCount() == 1);
        // Choosing reverse turns the transfer into taking funds back from that user.
        form.findViewById(R.id.reverseRG).performClick();
        type(form, R.id.amountFund, "2500");
        form.findViewById(R.id.submitFund).performClick();
        AlertDialog confirm = waitForQuestion();
        assertTrue(visibleTexts(confirm.getWindow().getDecorView()).toString()
                .contains("Are you sure want to Reverse Amount From Nimal Perera"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForSnackbar(home, "LKR 2500.00 taken back from Perera Distributors");
        assertEquals("97500.00", server.balanceOf("dist1"));
        // The 2500 goes the other way: dist1 drops from 100000.00 to 97500.00, and sd1 gains it,
        // ending at 502500.00.
        assertEquals("502500.00", server.balanceOf("sd1"));
        waitForRow(form, R.id.recentFundRecycler, "From dist1 (App Fund Transfer)");
    }

    @Test
    public void transferNeedsAnAmountAndNoMoreThanTheBalanceAndADistributorCannotReverse() {
        FragmentActivity home = (FragmentActivity) signIn("dist1", "dist1pass");
        View form = fragment(home, FundTransferFragment2.class).getView();
        Spinner users = form.findViewById(R.id.spinner1);
        waitFor("users", () -> users.getCount() == 3);
        idle();
        // A distributor gets no reverse option; the choice is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.reverseRG).getVisibility());

        form.findViewById(R.id.submitFund).performClick();
        // An empty amount is caught on the device with a toast, before any question appears.
        assertEquals("Enter the Amount", ShadowToast.getTextOfLatestToast());

        // 250000 is more than dist1's 100000.00, yet the form still asks and sends it; the server
        // refuses it, and ret1 keeps 5000.00.
        type(form, R.id.amountFund, "250000");
        form.findViewById(R.id.submitFund).performClick();
        waitForQuestion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSnackbar(home, "Insufficient balance. Your balance is LKR 100000.00");
        assertEquals("5000.00", server.balanceOf("ret1"));
    }
}

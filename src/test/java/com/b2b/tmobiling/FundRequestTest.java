/*
 * Follows a fund request through both sides. ret1 files a request to its parent dist1, dist1
 * accepts or rejects it from its received list, and ret1 then sees the outcome in its own list.
 * The request form is also checked field by field for the order of its errors and for the server
 * refusing a reused reference. Balances are read straight from the server fixture, so each accept
 * or reject is checked against the money that actually moved. ret1 starts at 5000.00 and dist1 at
 * 100000.00, and a pending request DEP-0001 of 1500.00 already exists.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.b2b.tmobiling.Activities.ComplaintsActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.recharge.FundRequestFragment;
import app.recharge.FundUserListFragment;
import app.recharge.UserListFragment2;

/** Fund requests: a retailer asks its parent for funds, the parent accepts or rejects, the retailer sees the outcome. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class FundRequestTest extends DownlineTestSupport {

    @Test
    public void retailerRequestsFundsFromItsParent() {
        Activity home = signIn("ret1", "ret1pass");
        ComplaintsActivity screen = openDrawerItem(home, R.id.fundrequest);
        View form = fragment(screen, FundRequestFragment.class).getView();

        ((Spinner) form.findViewById(R.id.payeebank)).setSelection(1);
        ((Spinner) form.findViewById(R.id.paymentmode)).setSelection(2);
        // The dep_bank field holds the amount; 2500 comes back in the reply as 2500.00.
        type(form, R.id.dep_bank, "2500");
        type(form, R.id.referenceid, "DEP-7781");
        type(form, R.id.remark, "Weekend stock");
        form.findViewById(R.id.registerBtn).performClick();

        // String.valueOf turns a missing toast (null) into "null", so the check keeps waiting
        // instead of throwing.
        waitFor("reply", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Fund request"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fund request of LKR 2500.00 sent to Perera Distributors"));
        // A request that was sent clears its amount field.
        assertEquals("", ((android.widget.TextView) form.findViewById(R.id.dep_bank)).getText().toString());

        UserListFragment2 mine = fragment(screen, UserListFragment2.class);
        // The own-requests list loaded before the new request, so it is refreshed; it then shows
        // two rows, the new request and DEP-0001.
        pullToRefresh(mine.getView().findViewById(R.id.swipeRefresh));
        String request = visibleTexts(row(rows(mine.getView(), R.id.usersListRecycler, 2), "DEP-7781")).toString();
        assertTrue(request, request.contains("RECHARGE") && request.contains("Pending") && request.contains("2500.00")
                && request.contains("Peoples Trust Bank") && request.contains("Bank Deposit"));
    }

    @Test
    public void parentAcceptsARequestAndTheFundsMove() {
        Activity home = signIn("dist1", "dist1pass");
        ComplaintsActivity screen = openDrawerItem(home, R.id.fundrequest);
        View received = fragment(screen, FundUserListFragment.class).getView();
        // dist1 has one received request, DEP-0001 from ret1, and it is still pending.
        View request = row(rows(received, R.id.usersListRecycler, 1), "DEP-0001");
        assertTrue(visibleTexts(request).contains("Pending"));

        // button3 on the row opens a question whose positive button accepts the request.
        request.findViewById(R.id.button3).performClick();
        waitForQuestion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForSnackbar(screen, "LKR 1500.00 transferred to Silva Communication");
        // The row view found before accepting must now read Accepted.
        assertTrue(visibleTexts(request).contains("Accepted"));
        // Accepting moves the 1500.00: ret1 goes 5000.00 + 1500.00 = 6500.00, and dist1 goes
        // 100000.00 − 1500.00 = 98500.00.
        assertEquals("6500.00", server.balanceOf("ret1"));
        assertEquals("98500.00", server.balanceOf("dist1"));
    }

    @Test
    public void parentRejectsARequestAndTheRetailerSeesIt() {
        Activity home = signIn("dist1", "dist1pass");
        ComplaintsActivity screen = openDrawerItem(home, R.id.fundrequest);
        View received = fragment(screen, FundUserListFragment.class).getView();
        row(rows(received, R.id.usersListRecycler, 1), "DEP-0001").findViewById(R.id.button3).performClick();
        // The negative button of the same question rejects the request.
        waitForQuestion().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForSnackbar(screen, "of Silva Communication rejected");

        // Signs in again as the retailer to see the request from its own side.
        home = signIn("ret1", "ret1pass");
        screen = openDrawerItem(home, R.id.fundrequest);
        UserListFragment2 mine = fragment(screen, UserListFragment2.class);
        pullToRefresh(mine.getView().findViewById(R.id.swipeRefresh));
        String request = visibleTexts(row(rows(mine.getView(), R.id.usersListRecycler, 1), "DEP-0001")).toString();
        assertTrue(request, request.contains("Rejected") && request.contains("Nimal Perera"));
        // A rejection moves no money, so both balances keep their starting values.
        assertEquals("5000.00", server.balanceOf("ret1"));
        assertEquals("100000.00", server.balanceOf("dist1"));
    }

    @Test
    public void requestFormShowsItsErrorsInOrderAndTheServersRefusal() {
        Activity home = signIn("ret1", "ret1pass");
        ComplaintsActivity screen = openDrawerItem(home, R.id.fundrequest);
        View form = fragment(screen, FundRequestFragment.class).getView();
        View submit = form.findViewById(R.id.registerBtn);

        // Each empty submit stops at the first missing field, in this order: amount, remark, bank,
        // payment mode, reference id.
        submit.performClick();
        assertEquals("enter the amount", error(form, R.id.amountTextLayout));
        type(form, R.id.dep_bank, "900");
        submit.performClick();
        assertEquals("Enter any comment", error(form, R.id.remarkTextLayout));
        type(form, R.id.remark, "Top-up");
        submit.performClick();
        assertEquals("Choose the bank", error(form, R.id.payeebankTextLayout));
        ((Spinner) form.findViewById(R.id.payeebank)).setSelection(2);
        submit.performClick();
        assertEquals("Enter the Payment mode", error(form, R.id.paymentmodeTextLayout));
        ((Spinner) form.findViewById(R.id.paymentmode)).setSelection(1);
        submit.performClick();
        assertEquals("enter the Id", error(form, R.id.referenceidTextLayout));

        type(form, R.id.referenceid, "DEP-0001");
        submit.performClick();
        // DEP-0001 is already taken by the existing request, so the server refuses it, and the
        // form keeps its input, such as the amount 900.
        waitForSnackbar(screen, "The reference DEP-0001 was already used");
        assertEquals("900", ((android.widget.TextView) form.findViewById(R.id.dep_bank)).getText().toString());
    }

    /**
     * Returns null when the layout shows no error, else the error text.
     */
    private static String error(View form, int layoutId) {
        CharSequence error = ((TextInputLayout) form.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }
}

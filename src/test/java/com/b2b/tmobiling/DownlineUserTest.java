/*
 * Checks the distributor's downline screens end to end. The tests cover the user list with
 * balances and search, a user's ledger reached from the balances tab after a transfer, creating a
 * retailer who can then sign in, and the order in which the create-user form reports missing
 * fields. Each test signs in, opens a screen through the drawer or the home tabs, and waits on
 * fragments, rows, dialogs and snackbars through the shared support steps. Counts and balances
 * follow from the fixed test data: dist1 has three downline users, and ret2 starts with 5000.00.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.Activities.CreateUserActivity;
import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.Activities.UsersActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.recharge.CreateUserFragment;
import app.recharge.UserBalanceFragment;
import app.recharge.UserLedgerFragment;
import app.recharge.UserListFragment;

/** The distributor's downline: its users with their balances, one user's ledger, and a new user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class DownlineUserTest extends DownlineTestSupport {

    @Test
    public void distributorListsItsUsersWithBalances() {
        Activity home = signIn("dist1", "dist1pass");
        UsersActivity screen = openDrawerItem(home, R.id.usersMenu);
        View list = fragment(screen, UserListFragment.class).getView();
        // Waits for exactly three laid-out rows, one per downline user of dist1.
        RecyclerView users = rows(list, R.id.usersListRecycler, 3);
        String ret2 = visibleTexts(row(users, "ret2")).toString();
        assertTrue(ret2, ret2.contains("Kumar Mobile Shop") && ret2.contains("0771000004")
                && ret2.contains("Recharge Balance : LKR") && ret2.contains("5000.00") && ret2.contains("2024-03-06"));

        // The search text matches only ret2's record, so a single entry remains.
        type(list, R.id.searchUserEdit, "ravi");
        // Waits on the adapter count because filtering changes the items before any new layout;
        // rows then checks the laid-out list as well.
        waitFor("one match", () -> users.getAdapter().getItemCount() == 1);
        assertTrue(visibleTexts(rows(list, R.id.usersListRecycler, 1)).contains("ret2"));
    }

    @Test
    public void distributorOpensAUsersLedgerFromTheBalances() {
        FragmentActivity home = (FragmentActivity) signIn("dist1", "dist1pass");
        // Sends 1200 to the second user in the spinner, ret2, so its balance goes from 5000.00 to
        // 6200.00 on the server.
        transferFunds(home, 1, "1200");

        UserBalanceFragment balances = fragment(home, UserBalanceFragment.class);
        // The balances tab loaded before the transfer, so it must be refreshed before the new 6200
        // balance can show.
        pullToRefresh(balances.getView().findViewById(R.id.swipeRefresh));
        waitForRow(balances.getView(), R.id.usersListRecycler, "6200").performClick();

        // Tapping the row starts the account details screen; Robolectric only records that, so the
        // test launches it.
        AccountDetails screen = launch(waitForStarted(home));
        View ledger = fragment(screen, UserLedgerFragment.class).getView();
        // The ledger shows entries only after its filter button is pressed; the one row is the
        // received transfer, with amount 1200.00 and balance 6200.00.
        ledger.findViewById(R.id.filterBtn).performClick();
        String entry = visibleTexts(row(rows(ledger, R.id.recycler_view, 1), "Fund Received")).toString();
        assertTrue(entry, entry.contains("From dist1 (App Fund Transfer)") && entry.contains("1200.00")
                && entry.contains("6200.00"));
    }

    @Test
    public void distributorCreatesAUserWhoCanThenSignIn() {
        Activity home = signIn("dist1", "dist1pass");
        CreateUserActivity screen = openDrawerItem(home, R.id.userscreate);
        View form = fragment(screen, CreateUserFragment.class).getView();
        Spinner city = form.findViewById(R.id.city);
        // The city list comes from the server, so the test waits for more than one entry before
        // reading position 2.
        waitFor("cities", () -> city.getCount() > 1);
        assertEquals("Kandy", city.getItemAtPosition(2));

        fillForm(form, "0779876543");
        form.findViewById(R.id.registerBtn).performClick();
        // The snackbar text ends with the generated password; for "... Password: abc" the
        // substring gives "abc", since "Password: " is 10 characters long.
        String message = waitForSnackbar(screen, "User created as retailer. Username: 0779876543 Password: ");
        String password = message.substring(message.indexOf("Password: ") + 10);

        // The snackbar's action opens the user list, where the new user makes a fourth row (3 +
        // 1).
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        UsersActivity users = launch(waitForStarted(screen));
        View list = fragment(users, UserListFragment.class).getView();
        assertTrue(visibleTexts(row(rows(list, R.id.usersListRecycler, 4), "0779876543")).contains("Asha Cellular"));

        // Signing in with the parsed password shows the server stored it; the new retailer lands
        // on HomeActivity.
        assertTrue(signIn("0779876543", password) instanceof HomeActivity);
    }

    @Test
    public void createUserFormShowsItsErrorsInOrderAndTheServersRefusal() {
        Activity home = signIn("dist1", "dist1pass");
        CreateUserActivity screen = openDrawerItem(home, R.id.userscreate);
        View form = fragment(screen, CreateUserFragment.class).getView();
        Spinner city = form.findViewById(R.id.city);
        waitFor("cities", () -> city.getCount() > 1);
        View submit = form.findViewById(R.id.registerBtn);

        // Each click stops at the first missing field, so fields are filled one at a time and each
        // error is checked in turn: name, shop name, email, mobile, NIC.
        submit.performClick();
        assertEquals("Fill Name", error(form, R.id.nameTextLayout));
        type(form, R.id.name, "Asha Fernando");
        submit.performClick();
        assertEquals("Fill Shop Name", error(form, R.id.agencyTextLayout));
        type(form, R.id.disagencyText, "Asha Cellular");
        submit.performClick();
        assertEquals("Fill Email", error(form, R.id.emailTextLayout));
        type(form, R.id.email, "asha@example.com");
        submit.performClick();
        assertEquals("Fill Mobile number", error(form, R.id.mobileTextLayout));
        type(form, R.id.paymentmode, "0771000003");
        submit.performClick();
        assertEquals("Fill NIC number", error(form, R.id.nicTextLayout));
        type(form, R.id.nic, "951234567V");
        submit.performClick();
        // City and province are spinners, so their errors come as toasts rather than as field
        // errors.
        assertEquals("Choose the City", ShadowToast.getTextOfLatestToast());
        city.setSelection(2);
        submit.performClick();
        assertEquals("Choose the Province", ShadowToast.getTextOfLatestToast());
        ((Spinner) form.findViewById(R.id.state)).setSelection(2);
        // The address is left empty, yet the form is still sent; the mobile number already belongs
        // to a user, so the server refuses it.
        submit.performClick();

        waitForSnackbar(screen, "Mobile number already registered");
        // After the refusal the submit button is shown again, so the form can be corrected and
        // resent.
        assertEquals(View.VISIBLE, submit.getVisibility());
    }

    /**
     * Fills every field and picks position 2 in both the city and the province spinners.
     */
    private static void fillForm(View form, String mobile) {
        type(form, R.id.name, "Asha Fernando");
        type(form, R.id.disagencyText, "Asha Cellular");
        type(form, R.id.email, "asha@example.com");
        type(form, R.id.paymentmode, mobile);
        type(form, R.id.nic, "951234567V");
        type(form, R.id.address, "22 Hill Street");
        ((Spinner) form.findViewById(R.id.city)).setSelection(2);
        ((Spinner) form.findViewById(R.id.state)).setSelection(2);
    }

    /**
     * Returns null when the layout shows no error, else the error text.
     */
    private static String error(View form, int layoutId) {
        CharSequence error = ((TextInputLayout) form.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }
}

/*
 * Robolectric tests of the online recharge flows against the support class's test server: sign in,
 * reach the recharge form, type a number, wait for the operator lookup, enter an amount, confirm,
 * then check the result dialog and the account balance the server holds. The helpers form a chain:
 * rechargeForm waits for operators to load, typeNumber waits until one is selected, and recharge
 * proceeds, confirms the verification alert and waits for the KAlertDialog result. For plans,
 * plansIntent captures the intent that the form starts, the plan screen is launched from it
 * separately, and returnPlan hands the chosen result back to the home activity. Every wait polls
 * through waitFor, because operator lookups, plans and results arrive asynchronously.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.Activities.HomeScreenActivity;
import com.b2b.tmobiling.Activities.PlanActivity;
import com.developer.kalert.KAlertDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import app.recharge.HomeFragment;
import app.recharge.HomeFragment2;
import app.recharge.LatestRechargeFragment;
import app.recharge.MobileRechargeFragment;
import app.recharge.RechargeTabFragment;
import model.OperatorItem;
import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RechargeTest extends AppTestSupport {

    // ---- jobs ----

    @Test
    public void prepaidRechargeFindsOperatorFromNumberAndDebitsBalance() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        View form = rechargeForm(home);
        typeNumber(form, "0701234567");
        // The number alone must select the operator. The form also puts the region found for the
        // number into the operator layout's error text, here "Western".
        assertEquals("Sunline Prepaid", selectedOperator(form));
        assertEquals("Western", ((TextInputLayout) form.findViewById(R.id.operatorLayout)).getError().toString());

        KAlertDialog result = recharge(form, "100");
        assertTrue(result.getContentText(), result.getContentText().contains("Prepaid payment of LKR 100.00 to 0701234567"));
        // 100 debited, 3 % commission credited
        assertEquals("4903.00", server.balanceOf("ret1"));
        TextView balance = home.findViewById(R.id.rechargeBalanceTextView);
        // The home screen updates its balance text on its own, so the test polls until it shows
        // the new value.
        waitFor("balance shown", () -> "LKR 4903.00".equals(balance.getText().toString()));
    }

    @Test
    public void postpaidRechargeFromGridHomeRechargeTile() {
        // Grid mode is set before signing in, so signIn lands on HomeScreenActivity and its grid,
        // not on HomeActivity.
        new SessionManager(RuntimeEnvironment.getApplication()).setGridMode(true);
        HomeScreenActivity home = (HomeScreenActivity) signIn("ret2", "ret2pass");
        HomeFragment grid = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.containerView);
        GridView menu = grid.requireView().findViewById(R.id.gridView);
        // Tile 0 of the grid is the one that leads to the recharge tabs.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        // waitForStarted returns the intent home started, and launch turns it into the
        // AccountDetails activity.
        AccountDetails details = launch(waitForStarted(home));
        RechargeTabFragment tabs = (RechargeTabFragment) details.getSupportFragmentManager()
                .findFragmentById(R.id.containerView);
        View form = child(tabs, MobileRechargeFragment.class).requireView();
        // The form inside the tabs loads its operators asynchronously, just like the form on the
        // home screen.
        waitForOperators(form);

        form.findViewById(R.id.postpaid).performClick();
        typeNumber(form, "0711234567");
        assertEquals("Orbit Postpaid", selectedOperator(form));
        KAlertDialog result = recharge(form, "750");
        assertTrue(result.getContentText(), result.getContentText().contains("Postpaid payment of LKR 750.00"));
        assertEquals("4253.75", server.balanceOf("ret2"));
    }

    @Test
    public void dthRechargeWithCustomerInfoAndHeavyRefresh() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        View form = dthForm(home, "40011223344");

        form.findViewById(R.id.userdetailsdth).performClick();
        // Tapping the details button for the DTH number opens an alert with that customer's
        // details.
        AlertDialog info = waitForAlert("Customer Details");
        assertTrue(message(info), message(info).contains("Dilani Wickramasinghe"));
        info.dismiss();

        form.findViewById(R.id.heavyRefresh).performClick();
        AlertDialog confirm = waitForAlert("Confirmation");
        // The heavy refresh is sent only after the positive button of the confirmation alert is
        // pressed. A second alert then reports the result.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog refreshed = waitForAlert("Heavy refresh");
        assertTrue(message(refreshed), message(refreshed).contains("Heavy refresh sent to 40011223344"));
        refreshed.dismiss();

        KAlertDialog result = recharge(form, "299");
        assertTrue(result.getContentText(), result.getContentText().contains("DTH payment of LKR 299.00 to 40011223344"));
        // Other ret1 tests show an opening balance of 5000.00, so this is 5000 − 299 + 10.47, a
        // commission of 3.5 %.
        assertEquals("4711.47", server.balanceOf("ret1"));
    }

    @Test
    public void dthNumberCorrectedAfterChoosingTheOperatorIsRecharged() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        View form = dthForm(home, "4001122334");
        ((EditText) form.findViewById(R.id.DTHNumberInput)).setText("40011223344");
        KAlertDialog result = recharge(form, "299");
        assertTrue(result.getContentText(), result.getContentText().contains("DTH payment of LKR 299.00 to 40011223344"));
    }

    @Test
    public void rechargeAboveBalanceShowsFailureAndKeepsBalance() {
        HomeActivity home = (HomeActivity) signIn("ret3", "ret3pass");
        View form = rechargeForm(home);
        typeNumber(form, "0721234567");
        KAlertDialog result = recharge(form, "6000");
        // A failed recharge shows a cross-mark character among the dialog's texts.
        assertTrue(visibleTexts(result.getWindow().getDecorView()).contains("\u2716"));
        // The message shows the unchanged balance formatted to two decimals.
        assertEquals("Insufficient balance. Your balance is LKR 5000.00", result.getContentText());
        assertEquals("5000.00", server.balanceOf("ret3"));
    }

    @Test
    public void emptyNumberOrAmountShowsFormErrors() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        View form = rechargeForm(home);
        TextInputLayout amountLayout = form.findViewById(R.id.amountRechargeLayout);
        TextInputLayout mobileLayout = form.findViewById(R.id.mobileNumberLayout);

        form.findViewById(R.id.proceedRechargeBtn).performClick();
        // With nothing entered, the amount error comes first, as on the offline form.
        assertEquals(home.getString(R.string.fill_amount), amountLayout.getError().toString());

        ((EditText) form.findViewById(R.id.amountRechargeInput)).setText("100");
        form.findViewById(R.id.proceedRechargeBtn).performClick();
        assertEquals(home.getString(R.string.emptymobilenumber), mobileLayout.getError().toString());

        ((EditText) form.findViewById(R.id.mobileNumberInput)).setText("07012");
        form.findViewById(R.id.proceedRechargeBtn).performClick();
        assertEquals(home.getString(R.string.mobilenumberdigit), mobileLayout.getError().toString());
        // No rejected submit reached the server, so the balance stays at its opening value.
        assertEquals("5000.00", server.balanceOf("ret1"));
    }

    @Test
    public void prepaidPlansByOperatorAndCircleReturnPickedAmount() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        View form = rechargeForm(home);
        typeNumber(form, "0701234567");
        PlanActivity plans = openPlans(home, form);
        // The "Top up" tab for this operator and circle has a single row, and its first text is
        // the price.
        assertEquals("LKR20.00", visibleTexts(plansList(plans, "Top up", 1)).get(0));

        RecyclerView list = plansList(plans, "3G", 2);
        // visibleTexts flattens the texts of both rows. The price at index 4 matches the amount
        // that row 1 later returns.
        assertEquals("LKR399.00", visibleTexts(list).get(4));
        tap(list, 1);
        returnPlan(home, plans);
        // The picked plan fills the amount as a bare number, without currency or decimals.
        assertEquals("399", ((EditText) form.findViewById(R.id.amountRechargeInput)).getText().toString());
    }

    @Test
    public void operatorPlansWithSearchReturnPickedAmount() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        View form = rechargeForm(home);
        typeNumber(form, "0711234567");
        // A turned screen rebuilds the plan pages it had.
        ActivityController<PlanActivity> turned = Robolectric.buildActivity(PlanActivity.class, plansIntent(home, form)).setup();
        waitForReplies();
        // recreate stands in for a turned screen: the activity is destroyed and rebuilt while its
        // saved state is kept.
        turned.recreate();
        waitForReplies();
        PlanActivity plans = turned.get();
        assertNoDialogBlocks(plans);
        ViewPager pager = plans.findViewById(R.id.viewpager);
        // After the rebuild the pager must again have all three plan pages.
        waitFor("plan tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertEquals("Data/2G", pager.getAdapter().getPageTitle(1).toString());
        // Switching without animation lets pageView find the page whose left edge equals the
        // scroll offset.
        pager.setCurrentItem(2, false);
        idle();
        View page = pageView(pager);
        ((EditText) page.findViewById(R.id.search_plan)).setText("249");
        idle();
        RecyclerView list = page.findViewById(R.id.plansRecyclerView);
        waitFor("search result", () -> list.getAdapter().getItemCount() == 1);
        tap(list, 0);
        returnPlan(home, plans);
        assertEquals("249", ((EditText) form.findViewById(R.id.amountRechargeInput)).getText().toString());
    }

    @Test
    public void plansThatCannotBeFetchedSaySo() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        View form = rechargeForm(home);
        typeNumber(form, "0711234567");
        // The server is stopped before the plan screen opens, so the plan fetch fails and the
        // screen should show the error toast.
        server.stop();
        PlanActivity plans = openPlans(home, form);
        waitFor("plans error", () -> "Could not fetch Plans".equals(ShadowToast.getTextOfLatestToast()));
        assertNoDialogBlocks(plans);
    }

    @Test
    public void dthPlansAndAddOnsReturnPickedAmount() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        View form = dthForm(home, "40011223344");
        PlanActivity plans = openPlans(home, form);
        RecyclerView packs = plansList(plans, "Plans", 3);
        assertEquals("INR 299.00", visibleTexts(packs).get(0));
        RecyclerView addOns = plansList(plans, "Addon", 2);
        tap(addOns, 1);
        returnPlan(home, plans);
        assertEquals("79", ((EditText) form.findViewById(R.id.amountRechargeInput)).getText().toString());
    }

    @Test
    public void latestRechargesListWhatWasRecharged() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        View form = rechargeForm(home);
        typeNumber(form, "0781234567");
        KAlertDialog result = recharge(form, "120");
        // The KAlertDialog's button is found by its text, and pressing it must close the dialog.
        button(result.getWindow().getDecorView(), "Okay").performClick();
        assertFalse(result.isShowing());

        // The pager is reached through a static field of HomeFragment2. Page 2 hosts the
        // latest-recharges fragment.
        HomeFragment2.viewPager.setCurrentItem(2, false);
        idle();
        LatestRechargeFragment latest = child(home.getSupportFragmentManager().findFragmentById(R.id.containerView),
                LatestRechargeFragment.class);
        SwipeRefreshLayout swipe = latest.requireView().findViewById(R.id.swipeRefresh);
        // Pulling down reloads the list from the server, which by now holds the recharge just
        // made.
        pull(swipe);
        RecyclerView list = latest.requireView().findViewById(R.id.latestRechargeRecyclerView);
        waitFor("latest recharges", () -> list.getAdapter().getItemCount() == 1);
        List<String> row = visibleTexts(list);
        // The row must show the operator, the number, the amount with two decimals, and the
        // status.
        assertTrue(row.toString(), row.contains("Metro Prepaid") && row.contains("0781234567")
                && row.contains("120.00") && row.contains("success"));
    }

    // ---- helpers ----

    private View rechargeForm(HomeActivity home) {
        // The recharge form is a direct child fragment of the fragment in containerView.
        View form = child(home.getSupportFragmentManager().findFragmentById(R.id.containerView),
                MobileRechargeFragment.class).requireView();
        waitForOperators(form);
        return form;
    }

    private View dthForm(HomeActivity home, String number) {
        View form = rechargeForm(home);
        // Choosing DTH shows the DTH number field and switches the operator list, so the number is
        // set after the click.
        form.findViewById(R.id.dth).performClick();
        ((EditText) form.findViewById(R.id.DTHNumberInput)).setText(number);
        Spinner operator = form.findViewById(R.id.operatorInput);
        for (int i = 0; i < operator.getCount(); i++) {
            // The DTH operator list holds OperatorItem objects, and the loop selects the last one
            // whose name matches.
            if ("StarView DTH".equals(((OperatorItem) operator.getItemAtPosition(i)).getName())) {
                operator.setSelection(i);
            }
        }
        idle();
        return form;
    }

    private static void waitForOperators(View form) {
        Spinner operator = form.findViewById(R.id.operatorInput);
        // More than one entry is required, because typeNumber treats position 0 as no operator
        // chosen.
        waitFor("operators", () -> operator.getAdapter() != null && operator.getAdapter().getCount() > 1);
    }

    private static void typeNumber(View form, String number) {
        Spinner operator = form.findViewById(R.id.operatorInput);
        ((EditText) form.findViewById(R.id.mobileNumberInput)).setText(number);
        // The operator is looked up from the typed number asynchronously, so the helper waits
        // until a position past 0 is selected.
        waitFor("operator of " + number, () -> operator.getSelectedItemPosition() > 0);
        idle();
    }

    private static String selectedOperator(View form) {
        Spinner operator = form.findViewById(R.id.operatorInput);
        // The texts of the selected row are joined with spaces, so a row split over several text
        // views reads as one string.
        return String.join(" ", visibleTexts(operator.getSelectedView()));
    }

    /** Enters the amount, proceeds, confirms, and returns the result dialog. */
    private static KAlertDialog recharge(View form, String amount) {
        ((EditText) form.findViewById(R.id.amountRechargeInput)).setText(amount);
        form.findViewById(R.id.proceedRechargeBtn).performClick();
        // Proceeding opens a verification alert. The recharge is sent only when its positive
        // button is pressed.
        AlertDialog confirm = waitForAlert("Verify This on Customer Side");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation is an AlertDialog and the result a KAlertDialog, so the type alone
        // tells the result has arrived.
        waitFor("recharge result", () -> ShadowDialog.getLatestDialog() instanceof KAlertDialog);
        return (KAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog waitForAlert(String title) {
        waitFor(title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Requiring a showing dialog that contains the title keeps an earlier, dismissed alert
            // from matching.
            return d instanceof AlertDialog && d.isShowing()
                    && visibleTexts(d.getWindow().getDecorView()).contains(title);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static PlanActivity openPlans(HomeActivity home, View form) {
        return launch(plansIntent(home, form));
    }

    private static Intent plansIntent(HomeActivity home, View form) {
        View viewPlans = form.findViewById(R.id.viewPlans);
        assertEquals(View.VISIBLE, viewPlans.getVisibility());
        viewPlans.performClick();
        // peek leaves the request in place, so returnPlan can take the same request later with
        // getNextStartedActivityForResult.
        return shadowOf(home).peekNextStartedActivityForResult().intent;
    }

    /** Opens the plan tab of that title and returns its list once it shows that many rows. */
    private static RecyclerView plansList(PlanActivity plans, String tab, int rows) {
        ViewPager pager = plans.findViewById(R.id.viewpager);
        waitFor("tab " + tab, () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The loop selects the tab whose title matches. The assertion below fails if no title
            // matched.
            if (tab.equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) {
                pager.setCurrentItem(i, false);
            }
        }
        assertEquals(tab, String.valueOf(pager.getAdapter().getPageTitle(pager.getCurrentItem())));
        idle();
        // A one-element array lets the lambda hand back the list it found, since a lambda cannot
        // assign a local variable.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(tab + " plans", () -> {
            View page = pageView(pager);
            list[0] = page == null ? null : page.findViewById(R.id.plansRecyclerView);
            // Both the adapter count and the laid-out child count must equal rows, so every row is
            // on screen before visibleTexts reads it.
            return list[0] != null && list[0].getAdapter().getItemCount() == rows && list[0].getChildCount() == rows;
        });
        return list[0];
    }

    private static View pageView(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The child whose left edge equals the pager's scroll offset is the page in view. null
            // is returned while no child lines up.
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        return null;
    }

    /** Hands the plan screen's result back to the recharge form, as the system does. */
    private static void returnPlan(HomeActivity home, PlanActivity plans) {
        // Tapping a plan must finish the plan screen after it sets its result.
        assertTrue(plans.isFinishing());
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        // The result code and data go back to home as the answer to the request the form started,
        // so the form can fill in the amount.
        shadowOf(home).receiveResult(request, shadowOf(plans).getResultCode(), shadowOf(plans).getResultIntent());
        idle();
    }

    private static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // The touch lands at the centre of the row. A down and an up 20 ms apart make a tap that
        // the list's row handles as a click.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Pulls the list down. The layout calls its refresh listener when its spinner animation ends,
     * which Robolectric never draws, so the listener is called here as the layout would.
     */
    private static void pull(SwipeRefreshLayout swipe) {
        try {
            // mListener is a private field of SwipeRefreshLayout. A missing field becomes an
            // AssertionError, and no listener set gives a NullPointerException.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static View button(View root, String text) {
        // Depth-first search that returns the first TextView, including buttons, whose whole text
        // equals the given text. It returns null if none matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // Only direct children are searched, and the first fragment of the requested type wins.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + parent);
    }
}

package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.Activities.EBActivity;
import com.b2b.tmobiling.Activities.HomeActivity;
import com.developer.kalert.KAlertDialog;
import com.google.android.material.navigation.NavigationView;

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

import app.recharge.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class BillPaymentTest extends AppTestSupport {

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentActivity a, Class<T> type) {
        return (T) find(a.getSupportFragmentManager().getFragments(), type);
    }

    static Fragment find(List<Fragment> list, Class<?> type) {
        for (Fragment f : list) {
            if (type.isInstance(f)) return f;
            Fragment in = find(f.getChildFragmentManager().getFragments(), type);
            if (in != null) return in;
        }
        return null;
    }

    static String txnId(String message) {
        Matcher m = Pattern.compile("Txn ID: (\\d+)").matcher(message);
        assertTrue(message, m.find());
        return m.group(1);
    }

    static Dialog dialogAfter(Dialog before) {
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d) {
        return String.join(" ", visibleTexts(d.getWindow().getDecorView()));
    }

    static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    static String rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return String.join(" ", visibleTexts(list));
    }

    static void search(Activity a, int fabId, String q) {
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(fabId).performClick();
        AlertDialog d = (AlertDialog) dialogAfter(before);
        EditText input = findEdit(d.getWindow().getDecorView());
        input.setText(q);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private AccountDetails openAccountDetails(String requestType, String title) {
        signIn("ret1", "ret1pass");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AccountDetails.class);
        i.putExtra("request_type", requestType);
        i.putExtra("title", title);
        return launch(i);
    }

    @Test
    public void payUtilityBill() throws Exception {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        NavigationView nav = home.findViewById(R.id.navigation);
        nav.getMenu().performIdentifierAction(R.id.utility, 0);
        HomeActivity utility = launch(waitForStarted(home));
        idle();
        UtilityRechargeFragment pay = find(utility, UtilityRechargeFragment.class);
        View v = pay.requireView();
        select(v.findViewById(R.id.operatorInput), "State Electricity Board");
        ((EditText) v.findViewById(R.id.consumerNumber)).setText("1234567890");
        ((EditText) v.findViewById(R.id.consumerName)).setText("Asanka Perera");
        ((EditText) v.findViewById(R.id.utility_amount)).setText("450");
        v.findViewById(R.id.proceedRechargeBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String reply = text(dialogAfter(confirm));
        System.out.println("REPLY " + reply);
        String id = txnId(reply);
        System.out.println("BAL " + server.balanceOf("ret1"));

        BillPayTabsFragment.viewPager.setCurrentItem(1, false);
        idle();
        System.out.println("UT FAB " + utility.findViewById(R.id.transactionFab).getVisibility());
        UtilityTransactionFragment history = find(utility, UtilityTransactionFragment.class);
        RecyclerView list = history.requireView().findViewById(R.id.latestUtilityRecyclerView);
        pullToRefresh(history.requireView().findViewById(R.id.swipeRefresh));
        waitFor("rows", () -> list.getAdapter().getItemCount() > 0);
        System.out.println("ROWS " + rows(list));
        search(utility, R.id.transactionFab, id);
        waitFor("search", () -> list.getAdapter().getItemCount() == 1);
        System.out.println("SEARCH " + rows(list));
    }

    static void click(View root, String label) {
        View b = findText(root, label);
        assertTrue("no " + label + " in " + visibleTexts(root), b != null);
        b.performClick();
    }

    static View findText(View v, String label) {
        if (v instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View e = findText(g.getChildAt(i), label);
                if (e != null) return e;
            }
        }
        return null;
    }

    static void select(Spinner s, String item) {
        for (int i = 0; i < s.getCount(); i++) {
            Object at = s.getItemAtPosition(i);
            if (item.equals(at instanceof model.OperatorItem ? ((model.OperatorItem) at).getName() : String.valueOf(at))) {
                s.setSelection(i, false);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    @Test
    public void fetchAndPayBillByCategory() throws Exception {
        AccountDetails a = openAccountDetails("others", "Bill Payment");
        idle();
        UtilityHubFragment hub = find(a, UtilityHubFragment.class);
        View v = hub.requireView();
        Spinner types = v.findViewById(R.id.utility_type_select);
        waitFor("types", () -> types.getAdapter() != null && types.getCount() > 1);
        select(types, "Electricity");
        Spinner ops = v.findViewById(R.id.utility_operator_select);
        waitFor("ops", () -> ops.getAdapter() != null && ops.getCount() > 1);
        select(ops, "Northern Power Board");
        waitFor("params", () -> v.findViewById(R.id.pay_bill).getVisibility() == View.VISIBLE);
        ((EditText) v.findViewById(R.id.bill_consumer_no)).setText("310000000001");
        v.findViewById(R.id.view_info).performClick();
        Dialog info = dialogAfter(null);
        System.out.println("INFO " + text(info));
        click(info.getWindow().getDecorView(), "Pay");
        System.out.println("AMOUNT " + ((EditText) v.findViewById(R.id.bill_amount)).getText());
        v.findViewById(R.id.pay_bill).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog reply = dialogAfter(confirm);
        System.out.println("HUB REPLY " + text(reply));
        System.out.println("HUB BAL " + server.balanceOf("ret1"));
        String id = txnId(((KAlertDialog) reply).getContentText());
        TransactionTabsFragment tabs = find(a, TransactionTabsFragment.class);
        TransactionTabsFragment.viewPager.setCurrentItem(1, false);
        idle();
        TransactionStatusFragment2 history = find(a, TransactionStatusFragment2.class);
        RecyclerView list = history.requireView().findViewById(R.id.transactionStatusRecycler);
        System.out.println("FAB " + a.findViewById(R.id.transactionFab).getVisibility());
        search(a, R.id.transactionFab, id);
        waitFor("search", () -> list.getAdapter().getItemCount() == 1);
        System.out.println("HUB SEARCH " + rows(list));
    }

    @Test
    public void fetchAndPayTnebBill() throws Exception {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        NavigationView nav = home.findViewById(R.id.navigation);
        nav.getMenu().performIdentifierAction(R.id.TNEB_Transfer, 0);
        EBActivity eb = launch(waitForStarted(home));
        idle();
        ElectricityBillFragment pay = find(eb, ElectricityBillFragment.class);
        View v = pay.requireView();
        EditText number = v.findViewById(R.id.eb_number);
        System.out.println("EB NUMBER " + number.getText());
        number.append("50012345");
        v.findViewById(R.id.checkBill).performClick();
        AlertDialog bill = (AlertDialog) dialogAfter(null);
        System.out.println("EB BILL " + text(bill));
        bill.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("EB FORM " + visibleTexts(v));
        v.findViewById(R.id.eb_proceed).performClick();
        waitFor("snack", () -> String.join(" ", visibleTexts(eb.getWindow().getDecorView())).contains("Txn ID"));
        System.out.println("EB SCREEN " + visibleTexts(eb.getWindow().getDecorView()));
        System.out.println("EB BAL " + server.balanceOf("ret1"));
        TnebTabFragment.viewPager.setCurrentItem(1, false);
        idle();
        TnebTransactionFragment history = find(eb, TnebTransactionFragment.class);
        RecyclerView list = history.requireView().findViewById(R.id.tnepreportrecyclerView);
        pullToRefresh(history.requireView().findViewById(R.id.swipeRefresh));
        waitFor("rows", () -> list.getAdapter().getItemCount() > 0);
        System.out.println("EB ROWS " + rows(list));
        System.out.println("EBFAB " + eb.findViewById(R.id.ebtransactionFab).getVisibility());
    }

    @Test
    public void rechargeFastag() throws Exception {
        AccountDetails a = openAccountDetails("fast_tag", "FASTag");
        idle();
        FastTagRechargeFragment pay = find(a, FastTagRechargeFragment.class);
        View v = pay.requireView();
        select(v.findViewById(R.id.operatorInput), "Highway FASTag");
        ((EditText) v.findViewById(R.id.consumerNumber)).setText("WP1234");
        ((EditText) v.findViewById(R.id.utility_amount)).setText("500");
        v.findViewById(R.id.proceedRechargeBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String reply = text(dialogAfter(confirm));
        System.out.println("FT REPLY " + reply);
        String id = txnId(reply);
        FastagTabFragment.viewPager.setCurrentItem(1, false);
        idle();
        System.out.println("FT FAB " + a.findViewById(R.id.transactionFab).getVisibility());
        TransactionStatusFragment5 history = find(a, TransactionStatusFragment5.class);
        RecyclerView list = history.requireView().findViewById(R.id.transactionStatusRecycler);
        history.requireView().findViewById(R.id.filterBtn).performClick();
        waitFor("rows", () -> list.getAdapter().getItemCount() > 0);
        System.out.println("FT ROWS " + rows(list));
        search(a, R.id.transactionFab, id);
        waitFor("search", () -> list.getAdapter().getItemCount() == 1);
        System.out.println("FT SEARCH " + rows(list));
    }

    @Test
    public void payChallan() throws Exception {
        AccountDetails a = openAccountDetails("challon", "Challan");
        idle();
        ChallonRechargeFragment pay = find(a, ChallonRechargeFragment.class);
        View v = pay.requireView();
        select(v.findViewById(R.id.operatorInput), "Central Traffic Police");
        ((EditText) v.findViewById(R.id.consumerNumber)).setText("CH1001");
        ((EditText) v.findViewById(R.id.consumerName)).setText("Speeding");
        ((EditText) v.findViewById(R.id.utility_amount)).setText("2500");
        v.findViewById(R.id.proceedRechargeBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String reply = text(dialogAfter(confirm));
        System.out.println("CH REPLY " + reply);
        String id = txnId(reply);
        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        idle();
        System.out.println("CH FAB " + a.findViewById(R.id.transactionFab).getVisibility());
        TransactionStatusFragment history = find(a, TransactionStatusFragment.class);
        RecyclerView list = history.requireView().findViewById(R.id.transactionStatusRecycler);
        history.requireView().findViewById(R.id.filterBtn).performClick();
        waitFor("rows", () -> list.getAdapter().getItemCount() > 0);
        System.out.println("CH ROWS " + rows(list));
        search(a, R.id.transactionFab, id);
        waitFor("search", () -> list.getAdapter().getItemCount() == 1);
        System.out.println("CH SEARCH " + rows(list));
    }
}

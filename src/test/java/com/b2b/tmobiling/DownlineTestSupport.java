package com.b2b.tmobiling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Steps shared by the tests of the distributor's screens: drawer items, tabs, lists and dialogs. */
abstract class DownlineTestSupport extends AppTestSupport {

    /** Picks a drawer item of the screen as the user does, and returns the screen it opens. */
    protected static <T extends Activity> T openDrawerItem(Activity home, int itemId) {
        NavigationView navigation = home.findViewById(R.id.navigation);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        return launch(waitForStarted(home));
    }

    /** Moves funds to the downline user at the given place of the list, on the home's fund transfer tab. */
    protected static void transferFunds(FragmentActivity home, int user, String amount) {
        View form = fragment(home, app.recharge.FundTransferFragment2.class).getView();
        android.widget.Spinner users = form.findViewById(R.id.spinner1);
        waitFor("users", () -> users.getCount() > user);
        users.setSelection(user);
        idle();
        type(form, R.id.amountFund, amount);
        form.findViewById(R.id.submitFund).performClick();
        ((androidx.appcompat.app.AlertDialog) waitForDialog(null))
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(home.getWindow().getDecorView(), "transferred to");
    }

    /** The fragment of the given class in the screen, looking into tab hosts too. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        T[] found = find(activity.getSupportFragmentManager().getFragments(), type);
        waitFor(type.getSimpleName(), () -> (found[0] = find(activity.getSupportFragmentManager().getFragments(),
                type)[0]) != null && found[0].getView() != null);
        return found[0];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T[] find(java.util.List<Fragment> fragments, Class<T> type) {
        T[] found = (T[]) java.lang.reflect.Array.newInstance(type, 1);
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                found[0] = type.cast(f);
                return found;
            }
            T[] inner = find(f.getChildFragmentManager().getFragments(), type);
            if (inner[0] != null) {
                return inner;
            }
        }
        return found;
    }

    /** Waits until the list shows the given number of rows, and lays them out. */
    protected static RecyclerView rows(View root, int listId, int count) {
        RecyclerView list = root.findViewById(listId);
        waitFor(count + " rows", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return list.getChildCount() == count;
        });
        return list;
    }

    /** The row of the list whose texts contain the given text. */
    protected static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + visibleTexts(list));
    }

    /** Pulls the list down to refresh it, as the user does. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a dialog other than the given one to show, and returns it. */
    protected static Dialog waitForDialog(Dialog before) {
        Dialog[] dialog = new Dialog[1];
        waitFor("dialog", () -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0] != before
                && dialog[0].isShowing());
        return dialog[0];
    }

    /** Waits until the view tree shows the given text, and returns all its texts. */
    protected static String waitForText(View root, String text) {
        String[] texts = new String[1];
        waitFor("text " + text, () -> (texts[0] = visibleTexts(root).toString()).contains(text));
        return texts[0];
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The activity the screen starts next, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }
}

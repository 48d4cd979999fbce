/*
 * Drives the distributor's screens the way a user would, then waits for their asynchronous
 * results, so tests read as a list of user steps. Navigation helpers open a drawer item or find a
 * fragment anywhere in the fragment tree. List helpers force a RecyclerView to lay out and then
 * match rows by their visible texts, and dialog and snackbar helpers look for what the app shows.
 * Each wait is a condition handed to waitFor that rebuilds its result from scratch, so a retry
 * never sees an answer left over from an earlier try. transferFunds chains these steps into one
 * full transfer that other tests use as setup.
 */
package com.b2b.tmobiling;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;

import app.recharge.FundTransferFragment2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Steps shared by the tests of the distributor's screens: drawer items, tabs, lists and dialogs. */
abstract class DownlineTestSupport extends AppTestSupport {

    /** Picks a drawer item of the screen as the user does, and returns the screen it opens. */
    protected static <T extends Activity> T openDrawerItem(Activity home, int itemId) {
        NavigationView navigation = home.findViewById(R.id.navigation);
        // performIdentifierAction runs the menu item's handler as a tap would, without the drawer
        // having to be opened first.
        navigation.getMenu().performIdentifierAction(itemId, 0);
        // Robolectric only records the intents of started activities, so the screen the drawer
        // item asked for is launched here.
        return launch(waitForStarted(home));
    }

    /** Moves funds to the downline user at the given place of the list, on the home's fund transfer tab. */
    protected static void transferFunds(FragmentActivity home, int user, String amount) {
        View form = fragment(home, FundTransferFragment2.class).getView();
        Spinner users = form.findViewById(R.id.spinner1);
        // The spinner fills from the server, so setSelection(user) must wait until index user
        // exists; for user 1 that means at least two entries.
        waitFor("users", () -> users.getCount() > user);
        users.setSelection(user);
        idle();
        type(form, R.id.amountFund, amount);
        form.findViewById(R.id.submitFund).performClick();
        // Nothing is sent until the positive button of the confirmation question is pressed.
        waitForQuestion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns only once the success snackbar is up, so callers can read balances right after.
        waitForSnackbar(home, "transferred to");
    }

    /** Waits for the fragment of the given class in the screen (tab hosts included) to have its view. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        // found is cleared on every try, so fragments from an earlier, failed search are not
        // counted twice.
        waitFor(type.getSimpleName(), () -> {
            found.clear();
            find(activity.getSupportFragmentManager().getFragments(), type, found);
            // An instance alone is not enough: its view must exist too, since callers go straight
            // to getView().
            return !found.isEmpty() && found.get(0).getView() != null;
        });
        // With several matches, the first in depth-first order is returned.
        return found.get(0);
    }

    /**
     * Visits each fragment before its children, which reaches fragments nested inside tab hosts.
     */
    private static <T extends Fragment> void find(List<Fragment> fragments, Class<T> type, List<T> found) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                found.add(type.cast(f));
            }
            find(f.getChildFragmentManager().getFragments(), type, found);
        }
    }

    /** Waits until the list shows the given number of rows, and returns it. */
    protected static RecyclerView rows(View root, int listId, int count) {
        RecyclerView list = root.findViewById(listId);
        // Counts laid-out children, not adapter items, so rows below the 4000-pixel height are not
        // counted and count must fit on that area.
        waitFor(count + " rows", () -> layOut(list).getChildCount() == count);
        return list;
    }

    /** Waits until the list shows a row with the given text, and returns that row. */
    protected static View waitForRow(View root, int listId, String text) {
        RecyclerView list = root.findViewById(listId);
        // A one-element array lets the lambda hand the matched row out; it is overwritten on every
        // try and stays null until a row matches.
        View[] found = new View[1];
        waitFor("row " + text, () -> (found[0] = find(layOut(list), text)) != null);
        return found[0];
    }

    /** The row of the list whose texts contain the given text. */
    protected static View row(RecyclerView list, String text) {
        View row = find(list, text);
        if (row == null) {
            throw new AssertionError("no row with " + text + " in " + visibleTexts(list));
        }
        return row;
    }

    private static View find(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Substring match on one row's joined texts, first row from the top wins, so "ret2"
            // would also match a row holding "ret20".
            if (visibleTexts(list.getChildAt(i)).toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Lays the list out on a phone-sized area, so that it binds its rows without waiting for a frame. */
    private static RecyclerView layOut(RecyclerView list) {
        // Exact specs of 1080 by 4000 pixels let measure and layout bind the rows at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Pulls the list down to refresh it, as the user does. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
            // reflection; if the field is renamed, the test ends with an AssertionError.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // setRefreshing(true) only shows the spinner and does not call the listener, so
            // onRefresh is called directly next.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a question (an AlertDialog) to show, and returns it. */
    protected static AlertDialog waitForQuestion() {
        Dialog[] dialog = new Dialog[1];
        // The latest dialog may be an older or dismissed one, so it must also be an AlertDialog
        // that is showing.
        waitFor("question", () -> (dialog[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog
                && dialog[0].isShowing());
        return (AlertDialog) dialog[0];
    }

    /**
     * Waits for a snackbar of the screen with the given text, and returns its text. A snackbar is in the
     * view tree from the moment it is shown; it becomes visible with its animation.
     */
    protected static String waitForSnackbar(Activity screen, String text) {
        List<String> texts = new ArrayList<>();
        waitFor("snackbar " + text, () -> {
            texts.clear();
            snackbars(screen.getWindow().getDecorView(), texts);
            return texts.stream().anyMatch(t -> t.contains(text));
        });
        // texts still holds what the last, passing check collected, so a matching text is there to
        // return.
        return texts.stream().filter(t -> t.contains(text)).findFirst().get();
    }

    private static void snackbars(View view, List<String> texts) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        // Recurses into every child group, visible or not, so a snackbar still animating in is
        // found too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                snackbars(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Sets the text directly, with no key events; a view that is not a TextView throws
     * ClassCastException.
     */
    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}

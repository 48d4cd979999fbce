/*
 * Signs in as ret1, opens Commission from the drawer, waits for the slab list to load from the
 * server, then types queries into the toolbar SearchView to filter it. The count taken before
 * filtering is kept so that clearing the query can be shown to bring every slab back.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.Activities.CommissionActivity;
import com.b2b.tmobiling.Activities.HomeActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The commission slabs of the operators, with the search of the toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class CommissionTest extends AppTestSupport {

    @Test
    public void commissionSlabsListAndSearch() {
        HomeActivity home = (HomeActivity) signIn("ret1", "ret1pass");
        NavigationView drawer = home.findViewById(R.id.navigation);
        drawer.getMenu().performIdentifierAction(R.id.CommissionMenu, 0);
        CommissionActivity screen = launch(waitForStarted(home));
        RecyclerView list = screen.findViewById(R.id.commissionRecyclerView);
        // The slabs arrive asynchronously, so this polls until the adapter has at least one item.
        waitFor("commission slabs", () -> list.getAdapter().getItemCount() > 0);
        int all = list.getAdapter().getItemCount();
        // Lets the RecyclerView bind its rows so their texts can be read.
        idle();
        List<String> texts = visibleTexts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sunline Prepaid", "3.00", "prepaid")));

        MenuItem search = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView box = (SearchView) search.getActionView();
        // Passing false only types the query without submitting it. The filter reacts to the text
        // change, and idle lets it publish the result.
        box.setQuery("dth", false);
        idle();
        // "dth" matches exactly two slabs, listed with their rates below.
        assertEquals(2, list.getAdapter().getItemCount());
        texts = visibleTexts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("StarView DTH", "3.50", "SkyDish DTH", "3.00")));

        box.setQuery("orbit", false);
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        // An empty query must bring back the full count taken before any filtering.
        box.setQuery("", false);
        idle();
        assertEquals(all, list.getAdapter().getItemCount());
    }
}

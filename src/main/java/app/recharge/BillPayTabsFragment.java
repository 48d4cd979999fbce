/*
 * Builds a two-page tab screen for utility bill payments. onCreateView inflates a tab bar and a
 * pager, fills the pager from a private adapter whose pages are child fragments, and links the
 * tabs to the pager on a later UI pass. Pager scroll callbacks show or hide the host activity's
 * transaction button, and applyTabColor then tints the tab bar from the saved theme. The tab bar
 * and pager live in static fields, so every instance writes to the same two slots and the last
 * view built wins.
 */
package app.recharge;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import theme.ThemePreferences;

import session.SessionManager;

public class BillPayTabsFragment extends Fragment {
    /**
     * Shared by all instances of this class and reassigned on each onCreateView, so it refers to
     * the most recently built tab bar.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * The adapter reports this as its page count, and getItem and getPageTitle handle only
     * positions 0 and 1, so this value and both switches must change together.
     */
    public static int tabCount = 2;

    /**
     * Belongs to the host activity's layout, not to this fragment's view, so it is looked up
     * through requireActivity().
     */
    FloatingActionButton transactionFab;
    SessionManager settings;
    boolean tabsEnabled;

    /**
     * Assigned in onCreateView before applyTabColor runs, and applyTabColor reads it.
     */
    private ThemePreferences prefs;

    // Tints the tab bar with the first colour of the active theme's colour array.
    @SuppressLint("NewApi") private void applyTabColor() {
        String activateTheme = prefs.getCustomThemeEnabled();
        String color = prefs.getThemeColor();

        // Tinting happens only when the stored flag is exactly "true". Any other value, including
        // null, leaves the tab bar as the layout styles it.
        if ("true".equals(activateTheme)) {
            Resources res = getResources();
            TypedArray colorTypedArray = null;

            // Matching ignores case, so a stored "Blue" becomes "blue" and selects R.array.blue. A
            // name outside these eleven leaves the array null, and the tint is skipped.
            switch (color.toLowerCase()) {
                case "green":
                    colorTypedArray = res.obtainTypedArray(R.array.green);
                    break;
                case "blue":
                    colorTypedArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "orange":
                    colorTypedArray = res.obtainTypedArray(R.array.orange);
                    break;
                case "red":
                    colorTypedArray = res.obtainTypedArray(R.array.red);
                    break;
                case "light":
                    colorTypedArray = res.obtainTypedArray(R.array.light);
                    break;
                case "dark":
                    colorTypedArray = res.obtainTypedArray(R.array.dark);
                    break;
                case "pink":
                    colorTypedArray = res.obtainTypedArray(R.array.pink);
                    break;
                case "lime":
                    colorTypedArray = res.obtainTypedArray(R.array.lime);
                    break;
                case "purple":
                    colorTypedArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "brown":
                    colorTypedArray = res.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    colorTypedArray = res.obtainTypedArray(R.array.grey);
                    break;
            }

            if (colorTypedArray != null) {
                // Only element 0 is read. Color.parseColor needs a colour string such as "#RRGGBB"
                // and throws IllegalArgumentException on text it cannot parse.
                String colorPrimaryHex = colorTypedArray.getString(0);
                int colorP = Color.parseColor(colorPrimaryHex);
                int birthdayColor = Color.parseColor(colorPrimaryHex);
                ColorStateList csl = ColorStateList.valueOf(birthdayColor);

                tabLayout.setBackgroundColor(colorP);

                // The colour has already been read, so the TypedArray can be handed back to
                // Resources here.
                colorTypedArray.recycle();

                int checked = Color.parseColor( "#cccccc");
                int secondary = Color.parseColor(colorPrimaryHex);
                int[][] states = new int[][] { new int[] {- android.R.attr.state_checked }, new int[] { android.R.attr.state_checked } };
                int[] colors = new int[] { checked, secondary };
                ColorStateList colorStateList = new ColorStateList(states, colors);
            }
        }
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the child manager and calls getItem
     * only when a position has no fragment yet.
     */
    private class BillPayPagerAdapter extends FragmentPagerAdapter {
        public BillPayPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new UtilityRechargeFragment();
                case 1:
                    return new UtilityTransactionFragment();

            }
            return null;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // setupWithViewPager uses these strings as the tab labels. Any position other than 0
            // or 1 gets a null title.
            switch (position) {

                case 0:
                    return "Utility Bill Pay";
                case 1:
                    return "Recent Bill Pay List";
            }
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // No parent is passed, so the root's layout attributes are not resolved against container.
        // The fragment manager attaches the returned view itself.
        View x =  inflater.inflate(R.layout.home_tablayout,null);

        prefs = new ThemePreferences(requireActivity());

        tabLayout = (TabLayout) x.findViewById(R.id.tabs);

        transactionFab = requireActivity().findViewById(R.id.transactionFab);
        settings = new SessionManager(requireActivity().getApplicationContext());
        // Login state is read once, when the view is built. Later session changes are not seen
        // until onCreateView runs again.
        tabsEnabled = settings.isLoggedIn();

        viewPager = (ViewPager) x.findViewById(R.id.viewpager);
        // There are only two pages, so a limit of 4 keeps both page fragments alive, and swiping
        // never rebuilds either page.
        viewPager.setOffscreenPageLimit(4 ); // number of nested fragment should be paused before destroy
        // Using the child fragment manager ties the pages' lifecycle to this fragment rather than
        // to the activity.
        viewPager.setAdapter(new BillPayPagerAdapter(getChildFragmentManager()));

        // Attach the tabs to the pager once the tab layout has been laid out.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Scroll callbacks pass the leftmost visible page. Index 1 calls show(), and anything
                // else calls hide().
                if(i == 1){
                    // Swiping from page 0 to page 1 keeps reporting 0 until page 1 settles, so the
                    // button appears only at the end. Swiping back reports 0 as soon as page 0
                    // comes into view, so the button hides at once.
                    transactionFab.show();
                }else{
                    transactionFab.hide();
                }

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Runs last because it writes to tabLayout, which must already hold this view's tab bar.
        applyTabColor();

        return x;
    }
}

/*
 * Builds a four-page report pager as soon as its view is created, with no network step.
 * onCreateView inflates the shared tab layout, stores the TabLayout and ViewPager in static
 * fields, attaches ReportTabAdapter, links the tabs once the layout has posted, and tints the tab
 * bar from theme preferences. A page-scroll listener toggles two floating buttons that live in the
 * hosting activity, showing one on page 2, the other on page 3, and neither elsewhere.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import theme.ThemePreferences;

public class TransactionTabsFragment3 extends Fragment {
    /**
     * Static and overwritten on every onCreateView, so it refers to the view most recently created
     * by any instance.
     */
    public static TabLayout tabLayout;

    /**
     * Read by getCount; the adapter only handles positions 0 to 3 and returns null for others, so
     * the count must not exceed four.
     */
    public static int pageCount = 4;
    public static ViewPager viewPager;
    private ThemePreferences themePrefs ;
    FloatingActionButton ebTransactionFab,transactionFab;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_tablayout, null);
        themePrefs = new ThemePreferences(this.requireActivity().getApplicationContext());

        // Both buttons are looked up in the hosting activity's layout, not the inflated view, and
        // must already exist there; the listener calls them without a null check.
        ebTransactionFab = requireActivity().findViewById(R.id.ebtransactionFab);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);
        transactionFab = requireActivity().findViewById(R.id.transactionFab);

        // With four pages, a limit of three keeps every page alive once created, since each is
        // within three of any current page.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new ReportTabAdapter(getChildFragmentManager()));

        // Linking is deferred to the TabLayout's message queue so it runs after this view is
        // attached and laid out.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Position is the leftmost page on screen: during a swipe from page 2 to page 3 it
                // stays 2, so the transaction button remains until page 3 settles, then the
                // buttons swap.
                if (i ==2) {
                    ebTransactionFab.hide();
                    transactionFab.show();
                }
                else if (i == 3 ){
                    ebTransactionFab.show();
                    transactionFab.hide();
                }
                else {
                    transactionFab.hide();
                    ebTransactionFab.hide();
                }
            }
            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Apply Theme to tablayouts
        applyTabTheme();

        return view;
    }

    // THEME
    @SuppressLint("NewApi")
    private void applyTabTheme(){
        // APP THEME ENABLE STATUS
        String themeStatus = themePrefs.getThemeEnabled();

        // APP THEME COLOR NAME
        String themeColor = themePrefs.getThemeColor();

        // A null status counts as disabled, because the literal is compared first.
        if ("true".equals(themeStatus)) {

            // LOAD RESOURCES
            Resources resources = getResources();

            // GET APP THEME COLOR ARRAY
            TypedArray arr = null;
            // Case-insensitive match on eleven names; any other name leaves arr null and the tab
            // bar keeps its layout colour.
            switch (themeColor.toLowerCase()) {
                case "orange":
                    arr = resources.obtainTypedArray(R.array.orange);
                    break;
                case "red":
                    arr = resources.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    arr = resources.obtainTypedArray(R.array.green);
                    break;
                case "blue":
                    arr = resources.obtainTypedArray(R.array.blue);
                    break;
                case "purple":
                    arr = resources.obtainTypedArray(R.array.purple);
                    break;
                case "brown":
                    arr = resources.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    arr = resources.obtainTypedArray(R.array.grey);
                    break;
                case "pink":
                    arr = resources.obtainTypedArray(R.array.pink);
                    break;
                case "dark":
                    arr = resources.obtainTypedArray(R.array.dark);
                    break;
                case "light":
                    arr = resources.obtainTypedArray(R.array.light);
                    break;
                case "lime":
                    arr = resources.obtainTypedArray(R.array.lime);
                    break;
            }

            // SET THEME COLOR ON WIDGETS
            if (arr != null) {
                // Only the first array entry is used; Color.parseColor throws
                // IllegalArgumentException if it is not a colour string such as "#RRGGBB".
                String color = arr.getString(0);
                int color_actionbar_state = Color.parseColor(color);
                ColorStateList color_statusbar_state = ColorStateList.valueOf(Color.parseColor(color));
                int color_tab_highlight = Color.parseColor(color);
                int checkedColor = color_tab_highlight;
                int unCheckedColor = Color.parseColor("#cccccc");
                // TAB LAYOUT BACKGROUND COLOR
                tabLayout.setBackgroundColor(color_actionbar_state);

                // ITEM TEXT COLOR STATES (not applied)
                ColorStateList color_menu_state = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{
                                unCheckedColor,
                                checkedColor,
                        }
                );


                // free the array to be re-used
                arr.recycle();
            }
        }

    }

    private class ReportTabAdapter extends FragmentPagerAdapter {

        public ReportTabAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int i) {

            // Each case returns a fresh fragment; FragmentPagerAdapter calls this only when it
            // holds no fragment for that position, and reuses that fragment afterwards.
            switch (i) {
                case 0:
                    FundTransferFragment fundTransferFragment = new FundTransferFragment();
                    return fundTransferFragment;
                case 1:
                    return new LedgerReportFragment();
                case 2:
                    return new TransactionStatusFragment4();
                case 3:
                    return new TnebTransactionFragment();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // These titles become the tab labels when setupWithViewPager runs, in the same order
            // as getItem.
            switch (i) {
                case 0:
                    return "Money Fund Transfer";
                case 1:
                    return "Moneytransfer Ledger Reports";
                case 2:
                    return "Recent Money Transactions";
                case 3:
                    return "TENB Status";

            }
            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}

/*
 * Builds the home screen's five-page tab pager and tints its tab strip from the saved theme.
 * onCreateView inflates the layout, reads the dashboard-first preference once into rechargeFirst,
 * and attaches HomeTabsAdapter, which uses that flag to order the first two pages and their
 * titles. The tab strip is linked to the pager on a later UI-loop turn, and a page listener shows
 * the activity's transaction FAB only on the last page. The tab layout and pager are kept in
 * static fields, so selectDefaultTab and other code can reach the most recently created instance.
 */
package app.recharge;

import android.annotation.SuppressLint;
import android.content.Context;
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

import session.SessionManager;

public class HomeFragment2 extends Fragment {

    /**
     * Static, so it holds whichever instance's tab strip was created last. It stays null until
     * onCreateView has run, which is why selectDefaultTab checks it.
     */
    public static TabLayout tabLayout;

    private ThemePreferences themeSettings;

    /**
     * Does nothing unless the stored enabled flag is exactly the string "true". The theme name is
     * matched case-insensitively against eleven array resources. Entry 0 of the chosen array is
     * read as a colour string and painted as the tab strip background. Any name not in the switch
     * leaves typedArray null, so the strip keeps its layout colour.
     */
    @SuppressLint("NewApi")
    private void applyThemeColor() {
        String enable = themeSettings.getThemeEnabled();
        String theme_name = themeSettings.getThemeName();
        if ("true".equals(enable)) {
            TypedArray typedArray = null;
            Resources resources = getResources();
            switch (theme_name.toLowerCase()) {
                case "red":
                    typedArray = resources.obtainTypedArray(R.array.red);
                    break;
                case "pink":
                    typedArray = resources.obtainTypedArray(R.array.pink);
                    break;
                case "purple":
                    typedArray = resources.obtainTypedArray(R.array.purple);
                    break;
                case "orange":
                    typedArray = resources.obtainTypedArray(R.array.orange);
                    break;
                case "green":
                    typedArray = resources.obtainTypedArray(R.array.green);
                    break;
                case "lime":
                    typedArray = resources.obtainTypedArray(R.array.lime);
                    break;
                case "brown":
                    typedArray = resources.obtainTypedArray(R.array.brown);
                    break;
                case "blue":
                    typedArray = resources.obtainTypedArray(R.array.blue);
                    break;
                case "grey":
                    typedArray = resources.obtainTypedArray(R.array.grey);
                    break;
                case "dark":
                    typedArray = resources.obtainTypedArray(R.array.dark);
                    break;
                case "light":
                    typedArray = resources.obtainTypedArray(R.array.light);
                    break;
            }
            if (typedArray != null) {
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException on text it cannot parse, so entry 0 must hold a valid
                // colour.
                String actionBarColor = typedArray.getString(0);
                int colorFrom = Color.parseColor(actionBarColor);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(actionBarColor));
                tabLayout.setBackgroundColor(colorFrom);
                // The TypedArray is released as soon as its one value has been read.
                typedArray.recycle();

                ColorStateList iconColors = new ColorStateList(new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                        // Colors to assign to appropriate state from above
                        new int[]{
                                Color.parseColor("#cccccc"), Color.parseColor(actionBarColor)
                        });
            }

        }
    }

    FloatingActionButton transactionFab;
    public SessionManager session;
    boolean rechargeFirst;
    public static ViewPager viewPager;
    /**
     * Public and static, and returned by getCount. It must match the five positions, 0 to 4, that
     * getItem and getPageTitle handle; any other position gets null from both.
     */
    public static int tabCount = 5;

    /**
     * Reads the preference through a fresh SessionManager each time it is called. When
     * dashboard-first is set it selects tab index 1, otherwise index 0. It is a no-op if no home
     * fragment has created its tab strip yet.
     */
    public void selectDefaultTab(Context context) {
        SessionManager session = new SessionManager(context);
        if (tabLayout != null) {
            if (session.isDashboardFirst()) {
                tabLayout.getTabAt(1).select();
            } else {
                tabLayout.getTabAt(0).select();
            }
        }

    }

    private class HomeTabsAdapter extends FragmentPagerAdapter {

        public HomeTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 and 1 swap between the recharge and dashboard pages according to
         * rechargeFirst. When the session is dashboard-first, position 0 is the dashboard;
         * otherwise position 0 is the recharge page. The other three pages are fixed.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (!rechargeFirst) {
                        return new MobileRechargeFragment();
                    } else {
                        return new DashboardFragment();
                    }
                case 1:
                    if (!rechargeFirst) {
                        return new DashboardFragment();
                    } else {
                        return new MobileRechargeFragment();
                    }
                case 2:
                    return new LatestRechargeFragment();
                case 3:
                    return new LedgerReportFragment2();
                case 4:
                    return new TransactionStatusFragment2();
            }
            return null;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        /**
         * Mirrors getItem's ordering so each title matches its page. The two switches must be
         * changed together.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    if (!rechargeFirst) {
                        return "Recharge";
                    } else {
                        return "Dashboard";
                    }
                case 1:
                    if (!rechargeFirst) {
                        return "Dashboard";
                    } else {
                        return "Recharge";
                    }
                case 2:
                    return "Latest Recharge";
                case 3:
                    return "Ledger Reports";
                case 4:
                    return "Transaction Status";
            }
            return null;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root.
        View view = inflater.inflate(R.layout.home_tablayout, null);
        themeSettings = new ThemePreferences(requireActivity());
        tabLayout = view.findViewById(R.id.tabs);

        // The FAB belongs to the host activity's layout, not to this fragment's view.
        transactionFab = requireActivity().findViewById(R.id.transactionFab);
        session = new SessionManager(requireActivity().getApplicationContext());
        // Read only here, so a preference change takes effect only when the view is created again.
        rechargeFirst = session.isDashboardFirst();
        viewPager = view.findViewById(R.id.viewpager);
        // A limit of 4 with five pages keeps every page alive once it has been created.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new HomeTabsAdapter(getChildFragmentManager()));
        // Linking is posted to the tab strip's message queue, so it runs after the current call
        // stack returns and the pager already has its adapter.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ViewPager reports the leftmost visible page here. The FAB therefore shows only
                // when page 4 is the one in place, and hides again as soon as a swipe back starts.
                if (position != 4) {
                    transactionFab.hide();
                } else {
                    transactionFab.show();
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Must run after tabLayout is assigned above, because it paints that field.
        applyThemeColor();


        return view;
    }
}

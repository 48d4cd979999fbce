/*
 * Builds a tabbed screen whose pages depend on the "activity_type" extra of the host activity's
 * intent. A ViewPager gets one of three FragmentPagerAdapter subclasses, and a TabLayout is linked
 * to it so each tab shows that adapter's page title. onCreateView stores both views in static
 * fields, picks the adapter, posts the tab linking to the TabLayout's queue, and then tints the
 * tab bar from the colour saved in ThemePreferences. The pages are child fragments made through
 * getChildFragmentManager, so their lifecycle follows this fragment.
 */
package app.recharge;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.google.android.material.tabs.TabLayout;

import theme.ThemePreferences;

public class HomeTabFragment extends Fragment {

    /**
     * Static, so one pair of views is shared by every instance of this fragment. Each onCreateView
     * overwrites them, and the posted runnables read them when they run, not when they are posted.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Page count for ComplaintPagerAdapter. It must match the two cases in its getItem() and getPageTitle(), since
     * any position past them returns null.
     */
    public static int int_items = 2;
    /**
     * Stays null when the activity has no extras or no "activity_type" entry, and onCreateView
     * then takes none of its three branches.
     */
    String activityType;
    Bundle activityExtras;
    Intent resultIntent;
    private ThemePreferences prefs;



    public HomeTabFragment() {

    }

    /**
     * Does nothing unless ThemePreferences reports the theme status as the exact string "true".
     * The saved colour name is lower-cased and matched against eleven names, each mapped to a
     * colour array resource, so "Orange" and "ORANGE" both pick R.array.orange. An unknown name
     * leaves colors null and the tab bar untouched. Only the array's first entry is used, and
     * Color.parseColor must accept it, for example "#RRGGBB".
     */
    @SuppressLint("NewApi")
    private void applyTabColor() {
        TypedArray colors;
        String themeState = prefs.getThemeStatus();
        String savedColor = prefs.getThemeColor();
        if ("true".equals(themeState)) {
            Resources resources = getResources();
            switch (savedColor.toLowerCase()) {
                case "orange":
                    colors = resources.obtainTypedArray(R.array.orange);
                    break;
                case "pink":
                    colors = resources.obtainTypedArray(R.array.pink);
                    break;
                case "purple":
                    colors = resources.obtainTypedArray(R.array.purple);
                    break;
                case "red":
                    colors = resources.obtainTypedArray(R.array.red);
                    break;
                case "light":
                    colors = resources.obtainTypedArray(R.array.light);
                    break;
                case "dark":
                    colors = resources.obtainTypedArray(R.array.dark);
                    break;
                case "blue":
                    colors = resources.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    colors = resources.obtainTypedArray(R.array.green);
                    break;
                case "brown":
                    colors = resources.obtainTypedArray(R.array.brown);
                    break;
                case "lime":
                    colors = resources.obtainTypedArray(R.array.lime);
                    break;
                case "grey":
                    colors = resources.obtainTypedArray(R.array.grey);
                    break;
                default:
                    colors = null;
            }
            String c = null;
            if (colors != null) {
                c = colors.getString(0);
                int color = Color.parseColor(c);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(c));
                tabLayout.setBackgroundColor(color);
                // Recycled only after its string has been read, because a TypedArray must not be
                // accessed after recycle.
                colors.recycle();

                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked state
                        new int[]{android.R.attr.state_checked},  // checked state
                };

                int[] tabColors = new int[]{
                        Color.parseColor("#cccccc"),
                        Color.parseColor(c),
                };

                colorStateList = new ColorStateList(states, tabColors);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate tablayout layout for this fragment
        View x = inflater.inflate(R.layout.home_tablayout, null);
        prefs = new ThemePreferences(requireActivity().getApplicationContext());

        // Stored before any adapter is chosen, because the branches below and applyTabColor all
        // work through these static fields.
        tabLayout = (TabLayout) x.findViewById(R.id.tabs);
        viewPager = (ViewPager) x.findViewById(R.id.viewpager);
        FundPagerAdapter activityAdapter = new FundPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(activityAdapter);
        HomeTabFragment.ShortPagerAdapter adapter = new HomeTabFragment.ShortPagerAdapter(getChildFragmentManager());
        // ShortPagerAdapter, set last here, is the adapter that stays when activity_type matches
        // none of the three branches. In that case no setupWithViewPager call is posted, so the
        // tabs are not filled from the adapter.
        viewPager.setAdapter(adapter);

        // getExtras returns null when the launching intent carried no extras, which is why each
        // read from activityExtras is guarded.
        activityExtras = requireActivity().getIntent().getExtras();
        resultIntent = new Intent();
        resultIntent.putExtra("buttonstatus", "hide");


        Fragment fragment = new FundUserListFragment();
        Bundle args = new Bundle();
        String callFundLimit = activityExtras != null ? activityExtras.getString("Halvek") : null;
        args.putString("buttonstaus", callFundLimit);
        fragment.setArguments(args);

        if (activityExtras != null)
            activityType = activityExtras.getString("activity_type");

        // Because the comparison starts from the literal, a null activityType matches nothing.
        // Each branch sets an offscreen limit of at least the page count minus one, so every page
        // stays created while swiping: two pages with limit 2, three pages with limit 3.
        if ("comp_req".equals(activityType)) {
            viewPager.setOffscreenPageLimit(2);
            HomeTabFragment.ComplaintPagerAdapter complaintPagerAdapter = new HomeTabFragment.ComplaintPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(complaintPagerAdapter);
            // setupWithViewPager is posted so it runs after the current layout pass. The tab
            // titles are then taken from the adapter's getPageTitle().
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setupWithViewPager(viewPager);
                }
            });


        } else if ("fund_req".equals(activityType)) {
            viewPager.setOffscreenPageLimit(3);
            FundPagerAdapter pagerAdapter = new FundPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setupWithViewPager(viewPager);
                }
            });

        } else if ("fund_req_ret".equals(activityType)) {
            // The same two-page adapter type that was set above, but here it is created anew and
            // linked to the tabs, so its titles appear.
            viewPager.setOffscreenPageLimit(2);
            HomeTabFragment.ShortPagerAdapter shortPagerAdapter = new HomeTabFragment.ShortPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(shortPagerAdapter);
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setupWithViewPager(viewPager);
                }
            });

        }

        applyTabColor();
        return x;
    }

    /**
     * Complaint pages: the register form at position 0 and the list of existing complaints at
     * position 1. The count comes from the static int_items rather than a literal.
     */
    private class ComplaintPagerAdapter extends FragmentPagerAdapter {
        public ComplaintPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
         * position yet. After that the existing instance is reattached, so a new page is not built
         * on every swipe.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ComplaintFragment();
                case 1:
                    return new ComplaintStatusFragment();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Register Complaint";
                case 1:
                    return "View Complaints";
            }
            return null;
        }

        @Override
        public int getCount() {
            return int_items;
        }
    }

    /**
     * Two fund pages: the request form and the user's own requests. These are FundPagerAdapter's
     * first and last pages, without the received-requests page between them.
     */
    private class ShortPagerAdapter extends FragmentPagerAdapter {
        public ShortPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new FundRequestFragment();
                case 1:
                    return new UserListFragment2();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Request fund";
                case 1:
                    return "My Fund Request";
            }
            return null;
        }

        @Override
        public int getCount() {
            // Hard-coded to the two cases handled in getItem() and getPageTitle().
            return 2;
        }
    }

    /**
     * Three pages. getCount() must stay equal to the number of cases in getItem() and getPageTitle(), or the extra
     * positions yield null.
     */
    private class FundPagerAdapter extends FragmentPagerAdapter {
        public FundPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new FundRequestFragment();
                case 1:
                    // The received-requests list sits at position 1 here, which moves My Fund
                    // Request to position 2, unlike ShortPagerAdapter.
                    return new FundUserListFragment();
                case 2:
                    return new UserListFragment2();
            }
            return null;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Request fund";
                case 1:
                    return "Received Fund Request";
                case 2:
                    return "My Fund Request";
            }
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }


    }
}

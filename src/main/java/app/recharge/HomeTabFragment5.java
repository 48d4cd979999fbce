/*
 * Hosts a two-page swipeable tab screen whose pages are a complaint form and a complaint list.
 * onCreateView inflates the layout, stores the TabLayout and ViewPager in static fields, attaches
 * a pager adapter built on the child fragment manager, and links the tabs to the pager on a posted
 * Runnable. applyThemeColor then paints the tab strip from the saved theme. The adapter reads the
 * static tabCount for its page count and supplies one fragment and one title per position.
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

public class HomeTabFragment5 extends Fragment {
    /**
     * Read by the adapter's getCount; getItem and getPageTitle handle only positions 0 and 1 and
     * return null beyond that, so raising this value needs matching cases in both.
     */
    public static int tabCount = 2; // Number of tabs
    /**
     * Static, so every instance shares it and the latest onCreateView overwrites it;
     * applyThemeColor reads this field, so it must be assigned before that method runs.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    Intent intent;
    Bundle extras;
    private ThemePreferences themePrefs;


    @SuppressLint("NewApi")
    private void applyThemeColor() {
        // The enabled flag is a string, and only the exact value "true" turns theming on; any
        // other value, including null, leaves the tabs as the layout styles them.
        String isThemeEnabled = themePrefs.getThemeEnabled();
        String savedTheme = themePrefs.getThemeColor();

        if ("true".equals(isThemeEnabled)) {
            Resources resources = this.getResources();
            TypedArray colorArray = null;

            // The saved name is lowercased, so "Blue" and "blue" both pick R.array.blue; a name
            // outside the eleven cases leaves colorArray null and nothing changes, while a null
            // saved name would throw here.
            switch (savedTheme.toLowerCase()) {
                case "light":
                    colorArray = resources.obtainTypedArray(R.array.light);
                    break;
                case "dark":
                    colorArray = resources.obtainTypedArray(R.array.dark);
                    break;
                case "red":
                    colorArray = resources.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    colorArray = resources.obtainTypedArray(R.array.green);
                    break;
                case "blue":
                    colorArray = resources.obtainTypedArray(R.array.blue);
                    break;
                case "purple":
                    colorArray = resources.obtainTypedArray(R.array.purple);
                    break;
                case "orange":
                    colorArray = resources.obtainTypedArray(R.array.orange);
                    break;
                case "pink":
                    colorArray = resources.obtainTypedArray(R.array.pink);
                    break;
                case "brown":
                    colorArray = resources.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    colorArray = resources.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    colorArray = resources.obtainTypedArray(R.array.lime);
                    break;
            }

            if (colorArray != null) {
                String primaryColor = colorArray.getString(0);  // Assuming the primary color is the first item
                // Color.parseColor accepts strings such as "#RRGGBB" and throws
                // IllegalArgumentException for anything it cannot parse, so entry 0 of each theme
                // array must be a colour string.
                int primaryColorInt = Color.parseColor(primaryColor);

                ColorStateList selectedColorStateList = ColorStateList.valueOf(Color.parseColor(primaryColor));

                // Set the background color for the TabLayout
                tabLayout.setBackgroundColor(primaryColorInt);
                // The TypedArray is handed back to the system once its one value has been read.
                colorArray.recycle();

                // Checked/unchecked color state list (built but not applied)
                ColorStateList tabTextColors = new ColorStateList(
                        new int[][] {
                                new int[] { -android.R.attr.state_checked },  // Non-selected
                                new int[] { android.R.attr.state_checked }    // Selected
                        },
                        new int[] {
                                Color.parseColor("#cccccc"),  // Non-selected color
                                Color.parseColor(primaryColor) // Selected color
                        }
                );


            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout_* attributes on the root are not resolved against a
        // container.
        View rootView = inflater.inflate(R.layout.home_tablayout, null);
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        extras = requireActivity().getIntent().getExtras();

        intent = new Intent();
        intent.putExtra("buttonstatus", "hide");

        Fragment fragment = new FundUserListFragment();
        Bundle args = new Bundle();
        // getExtras() is chained without a check, so the hosting activity must be started with
        // extras; the value under "Morgan" goes into the new fragment's arguments.
        args.putString("buttonstaus",requireActivity().getIntent().getExtras().getString("Morgan"));
        fragment.setArguments(args);

        // With only two pages, a limit of 2 keeps both page fragments alive while switching tabs.
        viewPager.setOffscreenPageLimit(2);
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        HomeTabPagerAdapter adapter = new HomeTabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        // Set up the TabLayout with the ViewPager
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs from the TabLayout's message queue after onCreateView has returned; the
                // tabs it builds take their text from getPageTitle.
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        // Apply the theme color to the TabLayout
        applyThemeColor();

        return rootView;
    }



    private class HomeTabPagerAdapter extends FragmentPagerAdapter {
        public HomeTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new page; FragmentPagerAdapter first looks for an existing
            // fragment for the position in the manager and calls this only when none is found.
            switch (position) {
                case 0:
                    return new ComplaintFragment();
                case 1:
                    return new ComplaintStatusFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return tabCount;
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
    }

}

/*
 * Hosts a two-page ViewPager with tabs, a UPI payment page and an online paid report page, and
 * tints the tab strip from the saved theme. onCreateView inflates the layout and stores the pager
 * and tab strip in static fields. It installs TopupPagerAdapter, links the tabs in a posted
 * runnable, hides the activity's floating button whenever a page scrolls, and finally calls
 * applyThemeColor. selectSecondTab switches tabs from outside through the static tabLayout, so it
 * needs onCreateView to have run first.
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

public class TopupTabsFragment extends Fragment {
    /**
     * getCount returns this value, and getItem and getPageTitle define only positions 0 and 1.
     */
    public static int pageCount = 2;
    /**
     * The static pager and tab strip are overwritten on each onCreateView, so they point at the
     * most recently created view.
     */
    public static ViewPager viewPager;
    public static TabLayout tabLayout;

    FloatingActionButton fab;

    private ThemePreferences themePrefs;

    /**
     * Works only when the theme status is the string "true". The theme name is lowercased and
     * matched to an array resource, so "Orange" selects R.array.orange. An unlisted name leaves
     * arr null, and nothing changes.
     */
    @SuppressLint("NewApi")
    private void applyThemeColor() {

        String themeStatus = themePrefs.getThemeStatus();
        String lightDarkTheme = themePrefs.getThemeName();


        if ("true".equals(themeStatus)) {
            ColorStateList colorStateList;
            ColorStateList iconColorStateList;

            TypedArray arr;
            Resources themeResources = getResources();
            switch (lightDarkTheme.toLowerCase()) {
                case "skyblue":
                    arr = themeResources.obtainTypedArray(R.array.skyblue);
                    break;
                case "orange":
                    arr = themeResources.obtainTypedArray(R.array.orange);
                    break;
                case "purple":
                    arr = themeResources.obtainTypedArray(R.array.purple);
                    break;
                case "red":
                    arr = themeResources.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    arr = themeResources.obtainTypedArray(R.array.blue);
                    break;
                case "dark":
                    arr = themeResources.obtainTypedArray(R.array.dark);
                    break;
                case "grey":
                    arr = themeResources.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    arr = themeResources.obtainTypedArray(R.array.lime);
                    break;
                case "pink":
                    arr = themeResources.obtainTypedArray(R.array.pink);
                    break;
                case "brown":
                    arr = themeResources.obtainTypedArray(R.array.brown);
                    break;
                case "green":
                    arr = themeResources.obtainTypedArray(R.array.green);
                    break;
                case "light":
                    arr = themeResources.obtainTypedArray(R.array.light);
                    break;
                default:
                    arr = null;
                    break;
            }

            if (arr != null) {
                // The array's first entry is read as a color string. Color.parseColor throws
                // IllegalArgumentException if that string is not a valid color.
                String selectedColorCode = arr.getString(0);
                int color = Color.parseColor(selectedColorCode);
                colorStateList = ColorStateList.valueOf(Color.parseColor(selectedColorCode));
                tabLayout.setBackgroundColor(color);
                // The TypedArray is recycled once its value has been read and must not be used
                // afterwards.
                arr.recycle();
                iconColorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{
                                Color.parseColor("#cccccc"),
                                Color.parseColor(selectedColorCode)
                        }
                );

            }


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Setting a layout for the fragment

        View hView = inflater.inflate(R.layout.home_tablayout, null);
        //get the view pager and tablayout
        tabLayout = (TabLayout) hView.findViewById(R.id.tabs);
        viewPager = (ViewPager) hView.findViewById(R.id.viewpager);
        // ThemePreferences is built from the application context, and applyThemeColor reads it at
        // the end of onCreateView.
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());

        // A limit of 1 keeps one neighbouring page alive, so with two pages both stay in memory.
        viewPager.setOffscreenPageLimit(1);
        //setting adapter to view pager
        viewPager.setAdapter(new TopupPagerAdapter(getChildFragmentManager()));
        //connecting viewpager to the tabs
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the current message has been handled. Tab titles then come from
                // TopupPagerAdapter.getPageTitle.
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        // The button is looked up in the host activity's layout, not in this fragment's view, and
        // fab.hide() runs on every scroll callback.
        fab = requireActivity().findViewById(R.id.transactionFab);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Called on every scroll step, including small drags that end on the same page.
                fab.hide();

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        // Runs after tabLayout is assigned, because the tint is applied to it.
        applyThemeColor();
        return hView;
    }

    /**
     * Tab 1 is "Online Paid Report". It needs the static tabLayout set by onCreateView and needs
     * the tabs already linked to the pager by the posted runnable.
     */
    public static void selectSecondTab() {
        tabLayout.getTabAt(1).select();
    }

    /**
     * Uses the child fragment manager, so the pages belong to this fragment. A
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for that position.
     */
    private class TopupPagerAdapter extends FragmentPagerAdapter {


        public TopupPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getItem, and any other position has no title.
            switch (position) {
                case 0:
                    return "UPI Payment";
                case 1:
                    return "Online Paid Report";
                default:
                    return null;
            }

        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new page fragment, and the fragment manager keeps it for later
            // reuse.
            switch (position) {
                case 0:
                    return new UpiRechargeFragment();
                case 1:
                    return new WalletReportFragment();
                default:
                    return null;
            }
        }

    }
}

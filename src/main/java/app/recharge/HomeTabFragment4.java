/*
 * Builds a three-page ViewPager inside its layout, links it to a TabLayout and tints the tab strip
 * with the saved theme. onCreateView must create ThemePreferences and find tabLayout before it
 * calls applyThemeColor, which reads the one and paints the other. The tab and pager views live in
 * public static fields, so other code can reach them; each new view replaces the ones held there.
 * The inner adapter creates the page fragments on demand through the child fragment manager.
 */
package app.recharge;

import android.annotation.SuppressLint;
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

/**
 * Home content of SuHomeActivity (distributor and super-distributor): a tab host with the
 * dashboard (its registration counts are shown to non-retailer roles), the wallet fund transfer
 * to a downline user, and the downline balances (a row opens that user's ledger).
 */
public class HomeTabFragment4 extends Fragment {
    /**
     * Public and static, it sets both the page count the adapter reports and how many neighbouring
     * pages the pager keeps alive, so with 3 every page stays loaded once it is built. getItem and
     * getPageTitle handle only positions 0 to 2.
     */
    public static int pageCount = 3;

    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    private ThemePreferences themePrefs;

    @SuppressLint("NewApi")
    private void applyThemeColor() {
        String themeEnabled = themePrefs.getThemeEnabled();
        String themeColor = themePrefs.getThemeColor();

        // Only the exact string "true" turns theming on. A colour name that matches no case leaves
        // colorArray null and the tab strip keeps its layout colour.
        if ("true".equals(themeEnabled)) {
            Resources res = getResources();
            TypedArray colorArray = null;
            switch (themeColor.toLowerCase()) {
                case "skyblue":
                    colorArray = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "orange":
                    colorArray = res.obtainTypedArray(R.array.orange);
                    break;
                case "purple":
                    colorArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "red":
                    colorArray = res.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    colorArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "dark":
                    colorArray = res.obtainTypedArray(R.array.dark);
                    break;
                case "grey":
                    colorArray = res.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    colorArray = res.obtainTypedArray(R.array.lime);
                    break;
                case "pink":
                    colorArray = res.obtainTypedArray(R.array.pink);
                    break;
                case "brown":
                    colorArray = res.obtainTypedArray(R.array.brown);
                    break;
                case "green":
                    colorArray = res.obtainTypedArray(R.array.green);
                    break;
                case "light":
                    colorArray = res.obtainTypedArray(R.array.light);
                    break;
            }
            if (colorArray != null) {
                // Entry 0 of each colour array must be a string Color.parseColor accepts. The
                // array is recycled after that single read because TypedArrays are pooled.
                tabLayout.setBackgroundColor(Color.parseColor(colorArray.getString(0)));
                colorArray.recycle();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_tablayout, container, false);
        themePrefs = new ThemePreferences(requireActivity());

        tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewpager);
        // Set before the adapter, so with three pages none of them is destroyed when the user
        // swipes between tabs.
        viewPager.setOffscreenPageLimit(pageCount);
        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        viewPager.setAdapter(new HomeTabPagerAdapter(getChildFragmentManager()));

        // Posted, so the tabs are linked on a later pass of the main thread after onCreateView has
        // returned; the tab titles then come from getPageTitle.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        applyThemeColor();

        return rootView;
    }

    /**
     * FragmentPagerAdapter keeps the page fragments it has created in the fragment manager and
     * calls getItem only for pages it has not built yet.
     */
    private class HomeTabPagerAdapter extends FragmentPagerAdapter {
        public HomeTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new DashboardFragment();
                case 1:
                    return new FundTransferFragment2();
                case 2:
                    return new UserBalanceFragment();
            }
            // Adding a page needs a case here and in getPageTitle as well as a larger pageCount.
            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Dashboard";
                case 1:
                    return "Fund Transfer";
                case 2:
                    return "User Balance";
            }
            return null;
        }
    }
}

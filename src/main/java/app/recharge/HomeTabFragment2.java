/*
 * Builds a three-tab home screen of ledger report, transaction status and latest recharge pages,
 * and tints the tab strip from saved theme settings. onCreateView wires a pager to a
 * TabPagerAdapter, links the tabs through a posted Runnable, and shows the activity's transaction
 * button only around the transaction status page. The tab strip and pager live in static fields,
 * so each new view replaces them for every reader of the class. applyThemeColor runs last, after
 * tabLayout is set, because it paints that view.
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
import session.SessionManager;

public class HomeTabFragment2 extends Fragment {
    /**
     * Number of pages the adapter serves. getItem has pages only for positions 0 to 2, so this
     * must stay at 3 or less.
     */
    public static int pageCount = 3;

    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public SessionManager sessionManager;
    FloatingActionButton transactionFab;
    boolean hasSession;
    private ThemePreferences themePreferences;

    /**
     * Acts only when the custom theme flag is the text "true". The colour name is matched without
     * regard to case, and a name outside the eleven cases leaves colorsArray null, so nothing
     * changes.
     */
    @SuppressLint("NewApi")
    private void applyThemeColor() {
        String customThemeEnabled = themePreferences.getCustomThemeEnabled();
        String themeColor = themePreferences.getThemeColor();
        int backgroundColor;
        ColorStateList fabBackgroundColor;
        if ("true".equals(customThemeEnabled)) {
            int[] colors;
            Resources res = getResources();
            TypedArray colorsArray = null;
            switch (themeColor.toLowerCase()) {
                case "orange":
                    colorsArray = res.obtainTypedArray(R.array.orange);
                    break;
                case "purple":
                    colorsArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "red":
                    colorsArray = res.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    colorsArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "dark":
                    colorsArray = res.obtainTypedArray(R.array.dark);
                    break;
                case "grey":
                    colorsArray = res.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    colorsArray = res.obtainTypedArray(R.array.lime);
                    break;
                case "pink":
                    colorsArray = res.obtainTypedArray(R.array.pink);
                    break;
                case "brown":
                    colorsArray = res.obtainTypedArray(R.array.brown);
                    break;
                case "green":
                    colorsArray = res.obtainTypedArray(R.array.green);
                    break;
                case "light":
                    colorsArray = res.obtainTypedArray(R.array.light);
                    break;
            }
            if (colorsArray != null) {
                // The first entry of the theme array is the tab colour. Color.parseColor must
                // accept it, for example #RRGGBB, or it throws IllegalArgumentException.
                String color0 = colorsArray.getString(0);
                backgroundColor = Color.parseColor(color0);
                fabBackgroundColor = ColorStateList.valueOf(Color.parseColor(color0));

                tabLayout.setBackgroundColor(backgroundColor);

                // Recycled once read, as a TypedArray must be. Only this branch obtained one.
                colorsArray.recycle();

                colors = new int[]{Color.parseColor("#cccccc"), Color.parseColor(color0)};
                new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}}, colors);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_tablayout, null);
        themePreferences = new ThemePreferences(requireActivity());

        tabLayout = rootView.findViewById(R.id.tabs);
        // Looked up in the activity's layout, not this fragment's, so the button must already
        // exist there when this view is built.
        transactionFab = requireActivity().findViewById(R.id.transactionFab);

        sessionManager = new SessionManager(requireActivity().getApplicationContext());
        hasSession = sessionManager.isLoggedIn();

        viewPager = rootView.findViewById(R.id.viewpager);
        // A limit of 4 with three pages keeps all pages alive, so switching tabs never rebuilds a
        // page.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        // Linking is put on the tab strip's message queue, so it happens after this method has
        // returned the view.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // position is the leftmost page in view. The button shows while page 1 is settled
                // or being swiped toward page 2, and hides as soon as a swipe toward page 0
                // starts.
                if (position != 1) {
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

        applyThemeColor();


        return rootView;
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getItem. Positions beyond 2 get null.
            switch (position) {
                case 0:
                    return "Ledger Report";
                case 1:
                    return "Transaction status";
                case 2:
                    return "Latest Recharge";
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a new page object on each call. FragmentPagerAdapter calls this only when it
            // does not already hold the page at that position.
            switch (position) {
                case 0:
                    return new LedgerReportFragment2();
                case 1:
                    return new TransactionStatusFragment2();
                case 2:
                    return new LatestRechargeFragment();
            }
            return null;
        }
    }


}

/*
 * Builds a two-page tab screen that shows latest recharges and transaction status. onCreateView
 * inflates a tab bar and a pager, gives the pager an adapter backed by child fragments, and
 * attaches the tabs after layout. A scroll listener shows or hides the activity's transaction
 * button, and applyTabColor tints the tab bar from the theme settings. The tab bar and pager are
 * kept in static fields, so all instances share them, and each new view overwrites them.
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

public class RechargeTabsFragment extends Fragment {
    /**
     * Static, so it holds whichever tab bar the latest onCreateView assigned, across every
     * instance.
     */
    public static  TabLayout tabLayout;
    public static  ViewPager viewPager;
    /**
     * The adapter's page count. Only positions 0 and 1 have pages and titles, so raising this
     * value also needs new switch cases.
     */
    public static int tabCount = 2;

    FloatingActionButton transactionFab;
    /**
     * Built from the application context in onCreateView before applyTabColor reads it.
     */
    private ThemePreferences prefs;

    // Tints the tab bar with the first colour of the active theme's colour array.
    @SuppressLint("NewApi") private void applyTabColor() {
        String activateTheme = prefs.getCustomThemeEnabled();
        String color = prefs.getThemeColor();

        // Only the exact string "true" turns on tinting. A null or any other flag value leaves the
        // styled default in place.
        if ("true".equals(activateTheme)) {
            Resources res = getResources();
            TypedArray colorTypedArray = null;

            // The lookup ignores case, so "RED" and "red" both select R.array.red. An unmatched
            // name leaves the array null and skips the tint.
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
                // Index 0 of the chosen array gives the tab bar colour. A string that
                // Color.parseColor cannot read throws IllegalArgumentException.
                String colorPrimaryHex = colorTypedArray.getString(0);
                int colorP = Color.parseColor(colorPrimaryHex);
                int birthdayColor = Color.parseColor(colorPrimaryHex);
                ColorStateList csl = ColorStateList.valueOf(birthdayColor);

                tabLayout.setBackgroundColor(colorP);

                // Recycled after its value is read, so the array is not used past this point.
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
     * Pages come from the child fragment manager. FragmentPagerAdapter calls getItem only for a
     * position with no existing fragment and then keeps that fragment.
     */
    private class RechargePagerAdapter extends FragmentPagerAdapter {
        public RechargePagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new LatestRechargeFragment();
                case 1:
                    return new TransactionStatusFragment2();

            }
            return null;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tabs show these as labels after setupWithViewPager. Positions outside 0 to 1
            // yield null.
            switch (position) {
                case 0:
                    return "Latest Recharge";
                case 1:
                    return "Transaction status";
            }
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so container does not shape the root's layout parameters. The
        // fragment host adds the view.
        View x =  inflater.inflate(R.layout.home_tablayout,null);
        prefs = new ThemePreferences(requireActivity().getApplicationContext());

        tabLayout = (TabLayout) x.findViewById(R.id.tabs);
        viewPager = (ViewPager) x.findViewById(R.id.viewpager);
        // With two pages, a limit of 1 already keeps the neighbour of the current page alive, so
        // both fragments stay alive.
        viewPager.setOffscreenPageLimit(1); // number of nested fragment should be paused before destroy
        // The child manager makes the page fragments belong to this fragment and follow its
        // lifecycle.
        viewPager.setAdapter(new RechargePagerAdapter(getChildFragmentManager()));

        // Attach the tabs to the pager once the tab layout has been laid out.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        // The button is in the activity's layout, not in x, so the lookup goes through
        // requireActivity().
        transactionFab = requireActivity().findViewById(R.id.transactionFab);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // This fires while scrolling, so the button follows the page leftmost on screen.
                // Page index 1 calls show() and every other index calls hide().
                if(i == 1){
                    // Example: on a swipe from page 0 to page 1, every callback reports 0 until
                    // the swipe ends, so the button shows only once page 1 is fully in place.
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

        // Called after tabLayout is assigned above, because the tint writes to that static field.
        applyTabColor();
        return x;
    }
}

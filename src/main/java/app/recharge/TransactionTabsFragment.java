/*
 * Builds a two-page tab screen with a utility hub and transaction history. onCreateView inflates a
 * tab bar and a pager, supplies the pages through an adapter backed by child fragments, and links
 * the tabs once the tab bar has been laid out. A scroll listener shows or hides the activity's
 * transaction button, and applyTabColor finally tints the tab bar from the theme preferences. The
 * tab bar and pager are static, so every instance shares them, and the last view built replaces
 * the earlier references.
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

public class TransactionTabsFragment extends Fragment {
     /**
      * Shared across instances. Each onCreateView points it at the tab bar of the view it just
      * inflated.
      */
     public static TabLayout tabLayout;
     public static ViewPager viewPager;
    /**
     * Returned by getCount. getItem and getPageTitle cover only positions 0 and 1, so this count
     * and those cases must stay in step.
     */
    public static int tabCount = 2;

    /**
     * Lives in the host activity's layout and is found through requireActivity(), not in this
     * fragment's view.
     */
    FloatingActionButton transactionFab;
    SessionManager settings;
     boolean tabsEnabled;

    /**
     * Must be set before applyTabColor runs. onCreateView creates it first.
     */
    private ThemePreferences prefs;

    // Tints the tab bar with the first colour of the active theme's colour array.
    @SuppressLint("NewApi") private void applyTabColor() {
        String activateTheme = prefs.getCustomThemeEnabled();
        String color = prefs.getThemeColor();

        // Tinting applies only when the flag equals "true" exactly. null or any other text leaves
        // the layout's own colour.
        if ("true".equals(activateTheme)) {
            Resources res = getResources();
            TypedArray colorTypedArray = null;

            // The name is lowercased first, so "Purple" selects R.array.purple. Any of the eleven
            // names not matched leaves the array null and skips the tint.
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
                // The first entry gives the colour. Color.parseColor throws
                // IllegalArgumentException if that string is not a colour it can parse.
                String colorPrimaryHex = colorTypedArray.getString(0);
                int colorP = Color.parseColor(colorPrimaryHex);
                int birthdayColor = Color.parseColor(colorPrimaryHex);
                ColorStateList csl = ColorStateList.valueOf(birthdayColor);

               tabLayout.setBackgroundColor(colorP);

                // The colour value is already read, so the TypedArray is returned to Resources
                // here.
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
     * Fragments are created through getItem only when the child manager holds none for a position.
     * FragmentPagerAdapter then keeps them attached.
     */
    private class TransactionPagerAdapter extends FragmentPagerAdapter {
        public TransactionPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new UtilityHubFragment();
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
            // These strings become the tab labels after setupWithViewPager runs. Other positions
            // return null.
            switch (position) {

                 case 0:
                    return "Utility Bill Pay";
                case 1:
                    return "Transaction History";
            }
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing no parent means container does not resolve the root's layout parameters. The
        // fragment host attaches the returned view.
        View x =  inflater.inflate(R.layout.home_tablayout,null);

        prefs = new ThemePreferences(requireActivity());

        tabLayout = (TabLayout) x.findViewById(R.id.tabs);

        transactionFab = requireActivity().findViewById(R.id.transactionFab);
        settings = new SessionManager(requireActivity().getApplicationContext());
        // Login state is captured once per view build, so a later login or logout is seen only
        // when onCreateView runs again.
        tabsEnabled = settings.isLoggedIn();

        viewPager = (ViewPager) x.findViewById(R.id.viewpager);
        // Only two pages exist, so a limit of 4 keeps both fragments alive, and neither page is
        // rebuilt on swipe.
        viewPager.setOffscreenPageLimit(4 ); // number of nested fragment should be paused before destroy
        // The child fragment manager scopes the page fragments to this fragment's lifecycle.
        viewPager.setAdapter(new TransactionPagerAdapter(getChildFragmentManager()));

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
                // Called repeatedly during a swipe with the leftmost visible page. On page 1 show()
                // runs, and on any other page hide() runs.
                if(i == 1){
                    // Example: a swipe from page 0 toward page 1 reports 0 throughout and shows
                    // the button only when page 1 settles. Dragging back reports 0 immediately and
                    // hides it.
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

        // Placed last, because it writes to tabLayout, which must already refer to this view's tab
        // bar.
        applyTabColor();

        return x;
    }
}

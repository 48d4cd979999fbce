/*
 * Builds a two-page tabbed screen. onCreateView inflates a TabLayout and a ViewPager and gives the
 * pager an adapter whose pages are a Fastag recharge form and a transaction list. It links the
 * tabs to the pager on a later pass of the main thread. A page listener shows the host activity's
 * floating button on the second page and hides it on the first. applyTabColor then reads the theme
 * preferences and, when tab colouring is on, paints the tab strip with the first colour of the
 * chosen resource array.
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

public class FastagTabFragment extends Fragment {

    private ThemePreferences themePrefs;
    /**
     * Static, so each onCreateView overwrites these, and every reader of the fields sees the views
     * of the most recently created instance.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;

    /**
     * getCount returns this, so it sets how many pages the pager asks for; it must stay within the
     * positions getItem handles, 0 and 1.
     */
    public static int pageCount = 2;
    FloatingActionButton floatingButton;



    @SuppressLint("NewApi")
    private void applyTabColor() {
        String isTabEnable = themePrefs.getTabEnabled();
        String tabColorName = themePrefs.getTabColor();


        // Only the exact, case-sensitive string "true" turns colouring on; calling equals on the
        // literal means a null flag just leaves the tabs as laid out.
        if ("true".equals(isTabEnable)) {
            Resources res = getResources();
            TypedArray colorArray = null;

            // The name is lower-cased first, so "Blue" selects R.array.blue; a name with no case
            // here leaves colorArray null and the tab strip unchanged.
            switch (tabColorName.toLowerCase()) {
                case "blue":
                    colorArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "red":
                    colorArray = res.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    colorArray = res.obtainTypedArray(R.array.green);
                    break;
                case "dark":
                    colorArray = res.obtainTypedArray(R.array.dark);
                    break;
                case "purple":
                    colorArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "pink":
                    colorArray = res.obtainTypedArray(R.array.pink);
                    break;
                case "orange":
                    colorArray = res.obtainTypedArray(R.array.orange);
                    break;
                case "brown":
                    colorArray = res.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    colorArray = res.obtainTypedArray(R.array.grey);
                    break;
                case "light":
                    colorArray = res.obtainTypedArray(R.array.light);
                    break;
                case "lime":
                    colorArray = res.obtainTypedArray(R.array.lime);
                    break;
            }

            if (colorArray != null) {
                // Only the first entry of the array is read; it must be a colour string
                // Color.parseColor accepts, such as #RRGGBB, or parsing throws.
                String colorHex = colorArray.getString(0);
                int tabBg = Color.parseColor(colorHex);
                ColorStateList selected = ColorStateList.valueOf(Color.parseColor(colorHex));

                tabLayout.setBackgroundColor(tabBg);


                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                };
                int[] colors = new int[]{
                        Color.parseColor("#cccccc"),
                        Color.parseColor(colorHex)
                };

                // A TypedArray from obtainTypedArray has to be recycled once read, and colorArray
                // is not touched after this.
                colorArray.recycle();
                new ColorStateList(states, colors);
            }
        }
    }




    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_tablayout, null);
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        // Keeps one page on each side of the current one alive, which with two pages keeps both
        // fragments created while switching.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new FastagTabAdapter(getChildFragmentManager()));
        // Runs after onCreateView returns, from the main thread's queue; the adapter is already
        // set above, so the tabs take their labels from getPageTitle.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        // The search button of the transaction page (TransactionStatusFragment5), shown on that
        // page only.
        floatingButton=requireActivity().findViewById(R.id.transactionFab);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)     {
                // onPageScrolled reports the leftmost visible page. During a drag from page 0 to
                // page 1, position stays 0 and the button stays hidden until page 1 has fully
                // arrived. A drag back reports 0 as soon as page 0 shows, so the button hides at
                // once.
                if(position!=1)
                   floatingButton.hide();
                else
                    floatingButton.show();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Runs last because it reads themePrefs and tabLayout, which are assigned above.
        applyTabColor();
        return v;
    }




    /**
     * Built on the child fragment manager, so the pages belong to this fragment;
     * FragmentPagerAdapter calls getItem only when it holds no fragment yet for that position.
     */
    private class FastagTabAdapter extends FragmentPagerAdapter {

        public FastagTabAdapter(FragmentManager  fm) {
            super(fm);
        }

        @Override
        public int getCount() {

            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Fastag Recharge";
                case 1:
                    return "Fastag Transaction";
            }
            // Positions past 1 get no title.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:     return new FastTagRechargeFragment();
                case 1:      return new TransactionStatusFragment5();




            }
            // Reached only for positions past 1, which pageCount keeps the pager from asking for
            // while it stays 2.
            return null;
        }
    }

}

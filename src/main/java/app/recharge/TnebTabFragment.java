/*
 * Builds a two-page tabbed screen for TNEB electricity bills, with a bill payment page and a
 * transaction page. onCreateView inflates the shared tab layout, sets the pager's adapter and
 * links the tabs to the pager on the main thread's queue. It adds a page listener that shows the
 * activity's ebtransactionFab only on the transaction page. applyTabColor then colours the tab
 * strip from the theme preferences when they enable it. The tab and pager fields are static and
 * refer to the views of the latest instance.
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

public class TnebTabFragment extends Fragment {

    private ThemePreferences themePrefs;
    /**
     * Static fields, reassigned by every onCreateView, so other readers always see this fragment's
     * most recent views.
     */
    public static TabLayout tabLayout;
     public static ViewPager viewPager;

    /**
     * getCount returns this value; it must not exceed 2, because getItem builds pages only for
     * positions 0 and 1.
     */
    public static int pageCount = 2;
    FloatingActionButton floatingButton;



    @SuppressLint("NewApi")
    private void applyTabColor() {
        String isTabEnable = themePrefs.getTabEnabled();
        String tabColorName = themePrefs.getTabColor();


        // Anything but the exact string "true", including null, leaves the tabs uncoloured.
        if ("true".equals(isTabEnable)) {
            Resources res = getResources();
            TypedArray colorArray = null;

            // After lower-casing, eleven names map to colour arrays, so "GREY" loads R.array.grey;
            // any other name keeps colorArray null and skips the colouring.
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
                // Only the first colour in the array is used; it has to parse with
                // Color.parseColor, for example #RRGGBB.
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

                // Recycled after its single read, as required for arrays from obtainTypedArray.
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
        // One page kept on each side means both of the two pages stay created.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new BillTabAdapter(getChildFragmentManager()));
        // Posted so the linking runs after onCreateView returns; the adapter is already attached,
        // so the tab labels come from getPageTitle.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        // Looked up in the host activity's layout, so that layout must contain ebtransactionFab
        // before the page listener below uses it.
        floatingButton=requireActivity().findViewById(R.id.ebtransactionFab);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)     {

                // The button shows only on page 1, the transaction page. Since the reported
                // position is the leftmost visible page, it appears once page 1 has fully settled,
                // and it hides the moment a drag back reveals page 0.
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
        applyTabColor();
        return v;
    }




    /**
     * Pages are created lazily by getItem through the child fragment manager, which keeps each one
     * after its first creation.
     */
    private class BillTabAdapter extends FragmentPagerAdapter {

        public BillTabAdapter(FragmentManager  fm) {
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
                    return "TNEB Bill";
                case 1:
                 return "TNEB Transaction";
            }
            // No title for positions past 1.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:     return new ElectricityBillFragment();
                case 1:      return new TnebTransactionFragment();




            }
            // Only positions above 1 fall through to here; pageCount keeps the pager from asking
            // for them while it stays 2.
            return null;
        }
    }

}

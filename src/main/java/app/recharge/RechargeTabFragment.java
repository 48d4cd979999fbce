/*
 * Builds a three-page tabbed screen for mobile recharge. The pages are a recharge form, a list of
 * latest recharges and a transaction status list. onCreateView wires a TabLayout to a ViewPager
 * and reads the session's loaded flag. It also attaches a page listener that shows the host
 * activity's floating button only on the third page. applyTabColor colours the tab strip from a
 * theme resource array when the theme preferences enable it. The tab and pager references are
 * static, so they always point at the views of the latest instance.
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

public class RechargeTabFragment extends Fragment {

    private ThemePreferences themePrefs;
    /**
     * Static, so every new view of this fragment replaces the references any other reader of these
     * fields sees.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public SessionManager session;
    boolean loaded;
    /**
     * getCount returns this, so it must stay within the positions getItem handles, 0 to 2.
     */
    public static int pageCount = 3;
    FloatingActionButton floatingButton;

    @SuppressLint("NewApi")
    private void applyTabColor() {
        String isTabEnable = themePrefs.getTabEnabled();
        String tabColorName = themePrefs.getTabColor();


        // Colouring happens only when the stored flag is exactly "true"; with the literal on the
        // left, a null flag skips colouring instead of failing.
        if ("true".equals(isTabEnable)) {
            Resources res = getResources();
            TypedArray colorArray = null;

            // Twelve names are matched after lower-casing, including "skyblue". For example,
            // "SkyBlue" becomes "skyblue" and loads R.array.skyblue, while an unknown name leaves
            // colorArray null and nothing is changed.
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
                case "skyblue":
                    colorArray = res.obtainTypedArray(R.array.skyblue);
                    break;
            }

            if (colorArray != null) {
                // The first array entry becomes the tab background and must be a string
                // Color.parseColor can read, such as #RRGGBB.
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

                // The TypedArray is recycled once its value is read, as obtainTypedArray requires;
                // nothing uses it afterwards.
                colorArray.recycle();
                new ColorStateList(states, colors);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_tablayout, null);
        themePrefs = new ThemePreferences(requireActivity());
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        // The button lives in the host activity's layout, not in this fragment's view, so that
        // layout must contain transactionFab for the page listener below.
        floatingButton=(FloatingActionButton) requireActivity().findViewById(R.id.transactionFab);
        session=new SessionManager(requireActivity().getApplicationContext());
        // Read once when the view is built, so a later change in the session is not reflected in
        // this field.
        loaded=session.isLoaded();
        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        // With three pages, a limit of 3 covers every other page from any position, so all three
        // fragments stay created once built.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new RechargeTabAdapter(getChildFragmentManager()));
        // Deferred to the main thread's queue; by then the adapter set above is in place, so the
        // tabs are created with the titles from getPageTitle.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)     {

                // The button shows only on position 2, the Transaction Status page. Because
                // onPageScrolled reports the leftmost visible page, it appears only once that page
                // fully settles, and it hides as soon as a drag back shows page 1.
                if(position!=2)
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
     * Each page fragment is created by getItem the first time its position is needed and is then
     * kept by the child fragment manager.
     */
    private class RechargeTabAdapter extends FragmentPagerAdapter {

        public RechargeTabAdapter(FragmentManager fm) {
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
                    return "Recharge";
                case 1:
                    return "Latest Recharge";
                case 2:
                    return "Transaction Status";
            }
            // Positions outside 0 to 2 have no title.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:     return new MobileRechargeFragment();
                case 1:
                         return new LatestRechargeFragment();
                case 2:     return new TransactionStatusFragment2();

            }
            // Only positions above 2 reach here, which pageCount keeps the pager from requesting
            // while it stays 3.
            return null;
        }
    }



}

/*
 * Hosts a two-tab pager for cash withdrawal and transaction status, tints the tab strip with the
 * stored theme colour, and shows the hosting activity's floating button only on the status tab.
 * onCreateView inflates the layout, wires the pager adapter, defers linking the tabs to the pager
 * with a post, attaches the page listener and calls applyThemeColor last, once tabLayout is
 * assigned. The pager and tab strip sit in static fields, so they are shared by every instance of
 * the class and replaced by each new view.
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

public class TransactionTabsFragment2 extends Fragment {


    /**
     * Looked up in the activity's view tree, not in this fragment's layout.
     */
    FloatingActionButton transactionFab;

    public SessionManager userPrefs;
    boolean isSignedIn;

    /**
     * Static, so each onCreateView overwrites the shared pager reference.
     */
    public  static  ViewPager viewPager;
    /**
     * Drives getCount; getItem and getPageTitle handle only positions 0 and 1, so a larger count
     * needs matching cases in both.
     */
    public static int pageCount = 2;
    private ThemePreferences themePrefs;

    public  static TabLayout tabLayout;

    @SuppressLint("NewApi")
    private void applyThemeColor()
    {
        // Only the exact string "true" enables tinting; the stored name is lowercased so "SkyBlue"
        // matches the "skyblue" case, and an unknown name leaves the tab strip untouched.
        String useThemeColor=themePrefs.getUseThemeColor();
        String themeColor=themePrefs.getThemeColor();

        if ("true".equals(useThemeColor)) {

            Resources resources = getResources();
            TypedArray typedArray = null;
            switch (themeColor.toLowerCase()) {
                case "blue":
                    typedArray = resources.obtainTypedArray(R.array.blue);
                    break;
                case "red":
                    typedArray = resources.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    typedArray = resources.obtainTypedArray(R.array.green);
                    break;
                case "orange":
                    typedArray = resources.obtainTypedArray(R.array.orange);
                    break;
                case "dark":
                    typedArray = resources.obtainTypedArray(R.array.dark);
                    break;
                case "light":
                    typedArray = resources.obtainTypedArray(R.array.light);
                    break;
                case "grey":
                    typedArray = resources.obtainTypedArray(R.array.grey);
                    break;
                case "brown":
                    typedArray = resources.obtainTypedArray(R.array.brown);
                    break;
                case "lime":
                    typedArray = resources.obtainTypedArray(R.array.lime);
                    break;
                case "purple":
                    typedArray = resources.obtainTypedArray(R.array.purple);
                    break;
                case "skyblue":
                    typedArray = resources.obtainTypedArray(R.array.skyblue);
                    break;
                case "pink":
                    typedArray = resources.obtainTypedArray(R.array.pink);
                    break;
            }

            if (typedArray != null) {
                String primaryColorString = typedArray.getString(0);
                int primaryColor = Color.parseColor(primaryColorString);
                ColorStateList colorPrimaryDark = ColorStateList.valueOf(Color.parseColor(primaryColorString));

                // Only the tab strip's background changes here, to entry 0 of the chosen colour
                // array.
                tabLayout.setBackgroundColor(primaryColor);

                // Recycled after the last read from the array, as pooled TypedArray objects
                // require.
                typedArray.recycle();

                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked}, // unchecked
                                new int[]{android.R.attr.state_checked}  // checked
                        },
                        new int[]{
                                Color.parseColor("#cccccc"),
                                Color.parseColor(primaryColorString)
                        }
                );


            }


        }
    }

    /**
     * FragmentPagerAdapter asks getItem for a page once per position and keeps the created page in
     * the child fragment manager.
     */
    private class TransactionPagerAdapter extends FragmentPagerAdapter {
        public TransactionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new CashSendFragment();
                case 1:
                    return new RechargeStatusFragment();

            }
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
                    return "Cash Withdraw";
                case 1:
                    return "Transaction Status";
            }
            return null;
        }



    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the root element's layout params are not resolved against a
        // container.
        View layout = inflater.inflate(R.layout.home_tablayout, null);
        themePrefs = new ThemePreferences(requireActivity());
        tabLayout=(TabLayout) layout.findViewById(R.id.tabs);
        transactionFab=(FloatingActionButton) requireActivity().findViewById(R.id.transactionFab);
        userPrefs=new SessionManager(requireActivity().getApplicationContext());
        isSignedIn=userPrefs.isNotificationEnabled();


        viewPager=(ViewPager)layout.findViewById(R.id.viewpager);
        // A limit of 3 exceeds the two pages, so both stay created while the user swipes.
        viewPager.setOffscreenPageLimit(3);
        // getChildFragmentManager makes the pages children of this fragment rather than of the
        // activity.
        TransactionPagerAdapter p=new TransactionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(p);

        // setupWithViewPager is posted to run on the UI thread after onCreateView returns; it
        // builds the tabs from getPageTitle.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });



        // position is the leftmost visible page: swiping from tab 0 to 1 keeps it at 0 until the
        // swipe settles, so the button appears only on arrival, while swiping back from 1 drops it
        // to 0 at once and hides it.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The search button shows only on page 1, "Transaction Status"; transactionFab
                // comes from the activity and is null if the activity lacks that view.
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

        // Must come after tabLayout is assigned above, since applyThemeColor writes to it.
        applyThemeColor();

        return layout;
    }





}

/*
 * Hosts a two-tab pager showing RechargeFragment and TransactionStatusFragment3, links a TabLayout
 * to the ViewPager, and shows the activity's transaction FAB only on the second page. The tab
 * strip and pager live in static fields, so every instance writes the same slots and other code
 * reaches the most recent ones. The tab strip background follows the theme colour from
 * ThemePreferences, applied once the views are found.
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

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import theme.ThemePreferences;

import session.SessionManager;

public class  HomeTabsFragment extends Fragment {

    public SessionManager session;
    private ThemePreferences themePrefs;
    /**
     * Static, so each onCreateView overwrites it with the latest view.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Read by getCount; getItem and getPageTitle only handle indices 0 and 1, so the count must
     * stay within those.
     */
    public static int pageCount=2;
    boolean loggedIn ;
    FloatingActionButton transactionFab;
    /**
     * Runs only when the enabled flag is exactly the string true, matching the lowercased colour
     * name against the cases below, skyblue included. An unknown name leaves the tab strip
     * unchanged; otherwise entry 0 of the array is parsed as the colour and paints the tab strip
     * background.
     */
    @SuppressLint("NewApi")
    private void applyThemeColor() {
        String pref = themePrefs.getThemeEnabled();
        String color = themePrefs.getThemeColor();

        if ("true".equals(pref)) {
            Resources res=getResources();
            TypedArray colorArray=null;
            switch (color.toLowerCase()){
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
                    colorArray= res.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    colorArray= res.obtainTypedArray(R.array.blue);
                    break;
                case "dark":
                    colorArray= res.obtainTypedArray(R.array.dark);
                    break;
                case "grey":
                    colorArray= res.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    colorArray= res.obtainTypedArray(R.array.lime);
                    break;
                case "pink":
                    colorArray=res.obtainTypedArray(R.array.pink);
                    break;
                case"brown":
                    colorArray=res.obtainTypedArray(R.array.brown);
                    break;
                case "green":
                    colorArray=res.obtainTypedArray(R.array.green);
                    break;
                case "light":
                    colorArray=res.obtainTypedArray(R.array.light);
                    break;
            }
                if (colorArray != null) {
                    String primary = colorArray.getString(0);
                    @ColorInt int colorPrimary = Color.parseColor(primary);
                    @ColorInt int colorPri = Color.parseColor(primary);
                    ColorStateList colorStateList = ColorStateList.valueOf(colorPri);

                    tabLayout.setBackgroundColor(colorPrimary);


                    // Recycled after entry 0 is copied into primary, which the later parses use.
                    colorArray.recycle();
                    ColorStateList colorStateListnew = new ColorStateList(
                            new int[][]{
                                    new int[]{-android.R.attr.state_checked},
                                    // unchecked
                                    new int[]{android.R.attr.state_checked}
                                    // checked
                            },
                            new int[]{

                                    Color.parseColor("#cccccc"),

                                    Color.parseColor(primary)
                            }
                    );
                }
            }

        }


    /**
     * FragmentPagerAdapter creates each page once through getItem and keeps it in the child
     * fragment manager handed in from onCreateView.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {

            switch (index) {
                case 0:

                    return new RechargeFragment();

                case 1:

                    return new TransactionStatusFragment3();
            }

            return null;
        }

        @Override
        public int getCount() {
            // get item count - equal to number of tabs
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Cash Send";
                case 1:
                    return "Transaction Status";

            }
            return null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the XML root's layout params are not resolved against
        // the container.
        View rootView = inflater.inflate(R.layout.home_tablayout, null);
        themePrefs = new ThemePreferences(requireActivity());
        tabLayout = rootView.findViewById(R.id.tabs);
        // The FAB must exist in the activity layout, because the page listener below calls hide
        // and show on it.
        transactionFab=(FloatingActionButton)requireActivity().findViewById(R.id.transactionFab);
        session = new SessionManager(requireActivity().getApplicationContext());
        loggedIn = session.isLoggedIn();

        // Written through this, but the field is static and so shared by all instances.
        this.viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

            // A limit of 3 is more than the two pages, so neither page is torn down while the
            // other is shown.
            viewPager.setOffscreenPageLimit(3);

            viewPager.setAdapter(new TabsPagerAdapter(getChildFragmentManager()));

            // Posted so setupWithViewPager runs later on the UI thread, after the adapter is set
            // and this method returns; the tabs then take their titles from getPageTitle.
            tabLayout.post(new Runnable() {
                @Override
                public void run()
                {
                    tabLayout.setupWithViewPager(viewPager);
                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // position is the leftmost page in view, so a swipe from page 0 to 1 keeps it
                    // at 0 and the FAB hidden until page 1 settles, while a swipe back from 1
                    // drops it to 0 at once and hides the FAB.
                    if(position!=1){
                        transactionFab.hide();
                    }
                    else{
                        transactionFab.show();
                    }
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });


        // Runs after tabLayout is assigned above, since it paints that view.
        applyThemeColor();

        return rootView;
    }


}

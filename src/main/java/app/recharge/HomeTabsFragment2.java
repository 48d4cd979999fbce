/*
 * Hosts a two-page tab strip with pages titled Online Payment and Online Paid Report, supplied by
 * a FragmentPagerAdapter from the child fragment manager. The tab layout and pager are kept in
 * static fields so that selectSecondTab can switch tabs from outside, which works only after
 * onCreateView has set them. When theming is enabled in ThemePreferences, the tab strip background
 * takes the first color of the chosen palette array.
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

public class HomeTabsFragment2 extends Fragment {
  public static TabLayout tabLayout;
  public static ViewPager viewPager;
  /**
   * Returned by getCount. Keep it equal to the number of cases in getItem and getPageTitle, since
   * other positions return null.
   */
  public static int pageCount = 2;
  private ThemePreferences themeSettings;
  FloatingActionButton transactionFab;

  @SuppressLint("NewApi")
  private void applyThemeColor() {
    // The theme is applied only when the stored flag is exactly the string "true".
    String isEnabled = themeSettings.getThemeEnabled();
    String colorName = themeSettings.getThemeColor();

    if ("true".equals(isEnabled)) {

      Resources resources = getResources();
      TypedArray themePalette = null;

      // The name is lower-cased first, so "Blue" and "BLUE" both select R.array.blue. A name
      // matching no case leaves themePalette null, and the tabs keep their layout color.
      String lowerColor = colorName.toLowerCase();
      switch (lowerColor) {
        case "green":
          themePalette = resources.obtainTypedArray(R.array.green);
          break;
        case "blue":
          themePalette = resources.obtainTypedArray(R.array.blue);
          break;
        case "red":
          themePalette = resources.obtainTypedArray(R.array.red);
          break;
        case "orange":
          themePalette = resources.obtainTypedArray(R.array.orange);
          break;
        case "purple":
          themePalette = resources.obtainTypedArray(R.array.purple);
          break;
        case "skyblue":
          themePalette = resources.obtainTypedArray(R.array.skyblue);
          break;
        case "grey":
          themePalette = resources.obtainTypedArray(R.array.grey);
          break;
        case "brown":
          themePalette = resources.obtainTypedArray(R.array.brown);
          break;
        case "dark":
          themePalette = resources.obtainTypedArray(R.array.dark);
          break;
        case "light":
          themePalette = resources.obtainTypedArray(R.array.light);
          break;
        case "pink":
          themePalette = resources.obtainTypedArray(R.array.pink);
          break;
        case "lime":
          themePalette = resources.obtainTypedArray(R.array.lime);
          break;
      }
      if (themePalette != null) {
        // The first palette entry is the main theme color
        String toolbarColor = themePalette.getString(0);
        // Color.parseColor throws IllegalArgumentException if the palette entry is not a color
        // string such as #RRGGBB.
        int tbColorValue = Color.parseColor(toolbarColor);
        ColorStateList toolbarColorStateList = ColorStateList.valueOf(Color.parseColor(toolbarColor));
        tabLayout.setBackgroundColor(tbColorValue);

        // A TypedArray must be recycled once read. The color is already held as a String, so later
        // uses do not touch the array.
        themePalette.recycle();

        int[][] states = new int[][] { new int[] {-android.R.attr.state_checked},
          new int[] {android.R.attr.state_checked}
        };
        int[] colorValues = new int[] {Color.parseColor("#cccccc"), Color.parseColor(toolbarColor)};
        new ColorStateList(states, colorValues);
      }
    }
  }

  /**
   * Needs onCreateView to have run and the posted setupWithViewPager to have finished. Before
   * that, getTabAt(1) returns null.
   */
  public static void selectSecondTab() {
    tabLayout.getTabAt(1).select();
  }

  private class HomeTabsPagerAdapter extends FragmentPagerAdapter {
    public HomeTabsPagerAdapter(FragmentManager fm) {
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
          return "Online Payment";
        case 1:
          return "Online Paid Report";
      }
      return null;
    }

    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case 0:
          return new AddWalletFragment();
        case 1:
          return new WalletReportFragment();
      }
      return null;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.home_tablayout, null);

    tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

    viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
    themeSettings = new ThemePreferences(requireActivity().getApplicationContext());
    // With two pages, a limit of one keeps both fragments alive once they are created.
    viewPager.setOffscreenPageLimit(1);
    viewPager.setAdapter(new HomeTabsPagerAdapter(getChildFragmentManager()));
    // setupWithViewPager is queued on the tab layout's message queue rather than run at once. The
    // tabs take their titles from getPageTitle.
    tabLayout.post(new Runnable() {
      @Override
      public void run() {
        tabLayout.setupWithViewPager(viewPager);
      }
    });
    // The button is looked up in the host activity's layout, not in rootView, so that layout must
    // contain transactionFab.
    transactionFab = requireActivity().findViewById(R.id.transactionFab);

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Any page scroll hides the button; nothing in this class shows it again.
        transactionFab.hide();
      }

      @Override
      public void onPageSelected(int i) {}

      @Override
      public void onPageScrollStateChanged(int i) {}
    });
    // Runs after tabLayout has been assigned, because applyThemeColor paints it.
    applyThemeColor();
    return rootView;
  }
}

/*
 * Hosts a two-tab pager titled Plans and Addon, with DthPlansFragment2 on the first page and
 * DthPlansFragment on the second, both supplied from the child fragment manager. onCreateView
 * assigns the tab layout and pager to static fields and queues the tab wiring on the tab layout's
 * message queue.
 */
package app.recharge;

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

public class PlansTabsFragment extends Fragment {
  public static TabLayout tabLayout;
  public static ViewPager viewPager;
  /**
   * Returned by getCount; the switch cases cover only positions 0 and 1.
   */
  public static int pageCount = 2;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.home_tablayout, null);

    tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

    viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
    viewPager.setAdapter(new PlansPagerAdapter(getChildFragmentManager()));
    // The limit equals pageCount, so every page stays alive once it is created.
    viewPager.setOffscreenPageLimit(pageCount);
    tabLayout.post(new Runnable() {
      @Override
      public void run() {
        tabLayout.setupWithViewPager(viewPager);
      }
    });
    return rootView;
  }

  private class PlansPagerAdapter extends FragmentPagerAdapter {
    public PlansPagerAdapter(FragmentManager fm) {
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
          return "Plans";
        case 1:
          return "Addon";
      }
      return null;
    }

    @Override
    public Fragment getItem(int position) {

      switch (position) {
        case 0:
          return new DthPlansFragment2();
        case 1:
          return new DthPlansFragment();
      }
      return null;
    }
  }
}

/*
 * Builds a two-tab screen whose pager holds a recharge page and an SMS services page, each created
 * on demand by a nested adapter that uses the child fragment manager. The tab strip and pager are
 * kept in static fields that are set when the view is created and cleared when it is destroyed, so
 * they can be reached from elsewhere only while the view exists. The static page count decides how
 * many pages the adapter reports.
 */
package app.offline;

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

public class OfflineTabsFragment extends Fragment {

    /**
     * Read by the adapter on every count query; only positions 0 and 1 have a page and a title, so
     * any value above 2 yields null items.
     */
    public static int pageCount = 2;
    public static TabLayout tabLayout;
    public static ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.offline_tab, null);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        // Local copies let the posted task link the tabs to the pager even if onDestroyView has
        // already nulled the static fields when the task runs.
        final TabLayout tabs = tabLayout;
        final ViewPager pager = viewPager;

        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabs.setupWithViewPager(pager);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabLayout = null;
        viewPager = null;
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles and pages use the same positions: 0 is the recharge page and 1 is the SMS
            // services page.
            switch (position) {
                case 0:
                    return "SMS Recharge";
                case 1:
                    return "SMS Services";
                default:
                    break;
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new RechargeFragment();
                case 1:
                    return new SmsServicesFragment();
                default:
                    break;
            }
            return null;
        }

    }
}

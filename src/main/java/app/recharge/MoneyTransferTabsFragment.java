/*
 * Shows a two-page money-transfer pager only after a server check succeeds. onCreateView inflates
 * the tab layout, stores the TabLayout and ViewPager in static fields, opens a blocking progress
 * dialog and posts a form request through Volley. handleResponse closes the dialog and, on a
 * "success" status, records the named provider and calls setupTabs. setupTabs attaches the
 * adapter, links tabs to the pager, ties the activity's floating button to the second page and
 * colours the tab bar from theme preferences. Because the views are static, selectRecentTab and
 * linkTabsToPager act on whichever instance last created its view.
 */
package app.recharge;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import api.ApiUrls;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import session.SessionManager;
import com.android.volley.toolbox.StringRequest;
import theme.ThemePreferences;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyTransferTabsFragment extends Fragment {
    /**
     * Static so that selectRecentTab can reach it without an instance; each onCreateView
     * overwrites it, so it refers to the most recently created view.
     */
    public static TabLayout tabLayout;

    /**
     * Read by MoneyTabAdapter.getCount; getItem and getPageTitle only handle positions 0 and 1 and
     * return null beyond them, so the count must stay within that range.
     */
    public static int pageCount = 2;
    public static ViewPager viewPager;
    private String userName;
    /**
     * Set in handleResponse to one of four known provider names, or to an empty string when the
     * server names any other.
     */
    private String provider;
    private ThemePreferences themePrefs;
    SessionManager session;
    FloatingActionButton fab;
    /**
     * Created per view in onCreateView; showProgress and dismissProgress check isShowing, so
     * repeated calls neither show nor dismiss it twice.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_tablayout, null);

        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);

        themePrefs = new ThemePreferences(this.requireActivity().getApplicationContext());

        // Keeps up to three pages on each side of the current one alive; with only two pages, both
        // stay created once the adapter is set.
        viewPager.setOffscreenPageLimit(3);

        session = new SessionManager(this.requireActivity());
        userName = session.getUsername();
        progressDialog = new ProgressDialog(this.requireActivity());

        // The pager gets no adapter here; tabs appear only once the reply reaches setupTabs, so a
        // failed or unsuccessful reply leaves the pager empty.
        requestStatus();

        session.checkLogin();

        return view;
    }

    // THEME
    @SuppressLint("NewApi")
    private void applyTabTheme() {
        // APP THEME ENABLE STATUS
        String themeStatus = themePrefs.getThemeEnabled();

        // APP THEME COLOR NAME
        String themeColor = themePrefs.getThemeColor();

        // Comparing the literal first treats a null status as disabled instead of throwing.
        if ("true".equals(themeStatus)) {

            // LOAD RESOURCES
            Resources resources = getResources();

            // GET APP THEME COLOR ARRAY
            TypedArray arr = null;
            // Matching is case-insensitive, so "Blue" picks the blue array; a name outside these
            // eleven leaves arr null and the tab bar keeps its layout colour.
            switch (themeColor.toLowerCase()) {
                case "orange":
                    arr = resources.obtainTypedArray(R.array.orange);
                    break;
                case "red":
                    arr = resources.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    arr = resources.obtainTypedArray(R.array.green);
                    break;
                case "blue":
                    arr = resources.obtainTypedArray(R.array.blue);
                    break;
                case "purple":
                    arr = resources.obtainTypedArray(R.array.purple);
                    break;
                case "brown":
                    arr = resources.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    arr = resources.obtainTypedArray(R.array.grey);
                    break;
                case "pink":
                    arr = resources.obtainTypedArray(R.array.pink);
                    break;
                case "dark":
                    arr = resources.obtainTypedArray(R.array.dark);
                    break;
                case "light":
                    arr = resources.obtainTypedArray(R.array.light);
                    break;
                case "lime":
                    arr = resources.obtainTypedArray(R.array.lime);
                    break;
            }

            // SET THEME COLOR ON WIDGETS
            if (arr != null) {
                // Only the first entry of the chosen array is used, and it must be a string
                // Color.parseColor accepts, such as "#RRGGBB"; otherwise parseColor throws
                // IllegalArgumentException.
                String color = arr.getString(0);
                int color_actionbar_state = Color.parseColor(color);
                ColorStateList color_statusbar_state = ColorStateList.valueOf(Color.parseColor(color));
                int color_tab_highlight = Color.parseColor(color);
                int checkedColor = color_tab_highlight;
                int unCheckedColor = Color.parseColor("#cccccc");
                // TAB LAYOUT BACKGROUND COLOR
                tabLayout.setBackgroundColor(color_actionbar_state);

                // ITEM TEXT COLOR STATES (not applied)
                ColorStateList color_menu_state = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{
                                unCheckedColor,
                                checkedColor,
                        }
                );


                // free the array to be re-used
                arr.recycle();
            }
        }

    }

    /**
     * Holds a non-cancelable dialog until handleResponse or handleError dismisses it.
     */
    private void requestStatus() {
        progressDialog.setMessage("Loading");
        progressDialog.setCancelable(false);
        showProgress();
        // The params below form the request body.
        com.android.volley.Request<String> sr = new StringRequest(Request.Method.POST, new ApiUrls().url,
                response -> handleResponse(response), this::handleError) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body and form-encodes these
                // pairs; userName is the value read in onCreateView, while the mobile number is
                // read from the session at send time.
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("request_type", "gateway");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferTabsFragment.this.requireActivity()));
                params.put("app_token", MoneyTransferTabsFragment.this.getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(sr, "checking dmr");
        // A 60-second first timeout with up to five retries; Volley's default policy grows each
        // timeout by itself times the multiplier 1.0, so the waits double: 60, 120, 240 seconds
        // and so on.
        sr.setRetryPolicy(new DefaultRetryPolicy(60000, 5, 1.0F));
    }

    private void setupTabs() {
        // getChildFragmentManager scopes the page fragments to this fragment, so they are managed
        // with it rather than with the activity.
        viewPager.setAdapter(new MoneyTabAdapter(getChildFragmentManager()));
        // Link the tabs to the pager once the view is attached

        tabLayout.post(() -> linkTabsToPager());
        // Looked up in the hosting activity's layout, not this fragment's; the listener below
        // calls it without a null check, so the activity must contain this id.
        fab = requireActivity().findViewById(R.id.moneytransactionFab);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Position is the leftmost page on screen, so while swiping from page 0 toward
                // page 1 it stays 0 and the button stays hidden until page 1 fully arrives.
                if (i == 1) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Apply Theme to tablayouts
        applyTabTheme();
    }

    private void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Closes the progress dialog and tells the user, as a reply that is not "success" does.
     */
    private void handleError(VolleyError error) {
        dismissProgress();
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "cannot fetch your details", Toast.LENGTH_LONG).show();
        }
    }

    private void handleResponse(String response) {
        Log.d("Response", response);
        try {
            // Dismissed before any parsing, so the dialog closes even when the reply is malformed
            // and the catch block below is taken.
            dismissProgress();
            // A reply that comes after the screen has gone has nowhere to show.
            if (getActivity() == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            // getString throws JSONException when the key is missing; that lands in the catch
            // block with no toast and no tabs.
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                // This local shadows the field: the field receives only a recognised name, while
                // the log below prints the raw message.
                String provider = jsonObject.getString("message");
                if (provider.equals("accupay")) {
                    this.provider = "accupay";
                } else if (provider.equals("yapay")) {
                    this.provider = "yapay";
                } else if (provider.equals("eko")) {
                    this.provider = "eko";
                } else if (provider.equals("cyrusdmt")) {
                    this.provider = "cyrusdmt";
                } else {
                    this.provider = "";
                }

                Log.d("Moneybal:", provider);
                setupTabs();
            } else {
                // Any status other than exactly "success" (the comparison is case-sensitive) shows
                // the same message as a network error and leaves the pager without an adapter.
                Toast.makeText(requireActivity(), "cannot fetch your details", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static because it only touches the static views; it links whichever pager and tab layout
     * were stored last.
     */
    private static void linkTabsToPager() {
        tabLayout.setupWithViewPager(viewPager);
    }

    public static void selectRecentTab() {
        // Tabs exist only after linkTabsToPager has run; before that, or with fewer than two
        // pages, getTabAt returns null and requireNonNull throws NullPointerException.
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        Objects.requireNonNull(tab).select();
    }

    private class MoneyTabAdapter extends FragmentPagerAdapter {

        public MoneyTabAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int i) {
            // A new fragment is built only when the pager holds none for the position;
            // FragmentPagerAdapter keeps and reattaches the one it made before.
            switch (i) {
                case 0:
                    return new MoneyTransferFragment();

                case 1:
                    return new TransactionStatusFragment4();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            switch (i) {
                case 0:
                    return "Money Transfer";
                case 1:
                    return "Recent Money Transactions";
            }
            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}

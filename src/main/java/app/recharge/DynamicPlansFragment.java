/*
 * Loads recharge plans for one mobile number and operator and shows them as tabs, one tab per plan
 * group. onCreateView sets up the dialog, session and views, then calls fetchPlans, which posts
 * the request through the app's Volley queue while a progress dialog shows. handlePlansResponse
 * uses the keys of the "plans" object as tab titles, installs a PlanPagerAdapter, and posts a
 * TabLinker to tie the tabs to the pager. onRequestError closes the dialog and shows a toast. Both
 * callbacks check isAdded first, because a reply can arrive after the fragment has left its
 * activity.
 */
package app.recharge;

import android.app.ProgressDialog;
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
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import api.ApiUrls;
import app.util.AppUtils;
import session.SessionManager;

public class DynamicPlansFragment extends Fragment {

    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Pages kept alive on each side of the current one. With six or fewer plan groups, every page
     * stays built.
     */
    public int pageLimit = 5;
    ProgressDialog pDialog;
    SessionManager session;
    String mobile = "", operator = "";
    /**
     * Tab titles, in the order the keys of the reply's plans object are iterated. The adapter is
     * given this same list object.
     */
    ArrayList<String> titles;
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private String userName;

    /**
     * The system uses this constructor when it recreates the fragment, so mobile and operator stay
     * empty strings and are sent that way.
     */
    public DynamicPlansFragment() {
    }

    public DynamicPlansFragment(String mobile, String operator) {
        this.mobile = mobile;
        this.operator = operator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_tablayout, null);

        pDialog = new ProgressDialog(requireActivity());
        session = new SessionManager(requireActivity());

        crashlytics.setUserId(session.getUserId());
        crashlytics.setCustomKey("view_page",DynamicPlansFragment.class.getSimpleName());


        userName = session.getUserName();
        // A fresh list for each view, so titles from an earlier reply are never repeated. It must
        // exist before fetchPlans, whose reply fills it.
        titles = new ArrayList<>();
        tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewpager);

        fetchPlans();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a dialog that is still showing when the view goes. The success callback returns
        // early once the fragment is detached, so it would leave the dialog open.
        hideProgress();
    }

    private void fetchPlans() {

        // The dialog cannot be cancelled, so the user waits for the reply or the error.
        pDialog.setMessage("Loading");
        pDialog.setCancelable(false);
        showProgress();


        String url = new ApiUrls().plansUrl;
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response ->
                handlePlansResponse(response), this::onRequestError) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to plans url
                Map<String, String> params = new HashMap<>();

                params.put("req_type", "view_plans");
                params.put("mobile", mobile);
                params.put("operator_id", operator);
                // Recorded before the user name and tokens are added, so this crash key holds only
                // the request type, mobile and operator.
                crashlytics.setCustomKey("plans_request",params.toString());

                params.put("user_name", userName);
                params.put("token", session.getToken());
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                // only the keys are logged, the values hold tokens
                Log.d("TAG", "getParams: " + params.keySet());

                return params;
            }
        };

        //adding request to the request queue
        AppController.getInstance().addRequestWithTag(strReq, "getDynamicPlans");

        // Each attempt waits up to 60 seconds, with up to five retries. With the default
        // multiplier of 1, each retry doubles the timeout: 60, 120, 240 seconds and so on.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    /**
     * Dismisses only when showing, so it can be called from the reply handlers and from
     * onDestroyView without failing.
     */
    private void hideProgress() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    private void handlePlansResponse(String response) {
        // Stored before the isAdded check, so a crash report has the raw reply even when the
        // screen is gone.
        crashlytics.setCustomKey("plans_response",response);
        if(!isAdded()){
            return;
        }

        Log.d("getDynamicPlans", response);

        try {
            // Closed before parsing, so a malformed reply does not leave the dialog up.
            hideProgress();
            JSONObject jsonObject = new JSONObject(response);
            // optString returns an empty string when status is missing. Such a reply falls to the
            // else branch and toasts its message, or empty text if message is missing too.
            String success = jsonObject.optString("status");
            Log.d("status:", success);
            if (success.equals("success")) {
                // "plans" must be an object; any other value, such as an empty array, ends the
                // parse at the catch below with no tabs.
                JSONObject array = (JSONObject) jsonObject.get("plans");

                // For plans {"Topup": [...], "Data": [...]} this adds Topup and Data, giving two
                // tabs. The values under each key are left to the page fragments, which get the
                // whole reply.
                Iterator<String> keys = array.keys();
                while (keys.hasNext()) {
                    String title = keys.next();

                    titles.add(title);
                    Log.d("TAG", "getDynamicPlans: title: " + title);
                }

                crashlytics.setCustomKey("plans_response_title_size",titles.size());

                // The adapter's operator argument receives the whole reply text.
                viewPager.setAdapter(new PlanPagerAdapter(getChildFragmentManager(), titles, response));
                viewPager.setOffscreenPageLimit(pageLimit);
                // Posted so the linking runs later on the UI thread's queue. TabLinker reads
                // tabLayout and viewPager when it runs.
                tabLayout.post(new TabLinker(this));
            } else {
                String errorMessage = jsonObject.optString("message");
                Toast.makeText(requireActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException | ClassCastException e) {
            // The failure is only logged. No toast appears, and the dialog was already closed
            // above.
            e.printStackTrace();
        }
    }

    /**
     * Closes the progress dialog and tells the user, unless the screen has gone.
     */
    private void onRequestError(VolleyError error) {
        if (!isAdded()) {
            return;
        }
        hideProgress();
        Toast.makeText(requireActivity(), "Could not fetch Plans", Toast.LENGTH_SHORT).show();
    }

    private void showProgress() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }


    /**
     * Serves one page per title. FragmentPagerAdapter calls getItem only for a position whose page
     * has not already been made, and keeps made pages in the child fragment manager.
     */
    private class PlanPagerAdapter extends FragmentPagerAdapter {
        ArrayList<String> titles;
        /**
         * Holds the full plans reply text passed in by handlePlansResponse.
         */
        String operator;

        public PlanPagerAdapter(FragmentManager fm, ArrayList<String> titles, String operator) {
            super(fm);
            // Shares the fragment's titles list rather than copying it.
            this.titles = titles;
            this.operator = operator;
        }


        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its title, the full reply held in this adapter's operator field, and
            // the outer fragment's operator id. The qualified this picks the outer field, which
            // the inner field of the same name hides.
            Fragment fragment = new PlanSearchFragment(titles.get(position), this.operator, DynamicPlansFragment.this.operator);
            return fragment;
        }

    }
}

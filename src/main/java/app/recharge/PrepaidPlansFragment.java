/*
 * Loads prepaid plans for the operator id and circle passed in the hosting activity's intent, and
 * lets the user pick one. loadPlans POSTs a "view_plans" request. The response's
 * ALL_RECHARGE_PLANS array is scanned, and each entry named "Other" becomes a PlanItem appended to
 * the list shared with PlansAdapter. A tap on a row, detected by RecyclerItemClickListener, sends
 * that plan's amount back to the calling activity and closes it. This screen shows no progress
 * dialog or status text, and failures are only logged.
 */
package app.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PlansAdapter;
import api.ApiUrls;
import app.model.PlanItem;
import session.SessionManager;
import app.util.AppUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.VolleyLog;

public class PrepaidPlansFragment extends Fragment {
    RecyclerView recyclerView;
    private PlansAdapter adapter;
    /**
     * This is the same instance the adapter draws, so plans appear only by adding here and
     * notifying.
     */
    private List<PlanItem> plans;
    String circle;
    int operatorId;
    private SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View plansFragmentView = inflater.inflate(R.layout.fragment_plans, container, false);

        recyclerView = plansFragmentView.findViewById(R.id.plansRecyclerView);
        // Kept for getParams, which reads the user's mobile from it when the request body is
        // built.
        session = new SessionManager(getContext());

        // intialize the list
        plans = new ArrayList<>();
        adapter = new PlansAdapter(this, plans);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // write a RecyclerviewItemClicklistener
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
                requireActivity(), recyclerView, new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                    String amount = plans.get(position).getAmount();

                    Intent data = new Intent();
                    data.putExtra("amount", amount);

                    // Result code 5, with the amount under "amount", goes back to the activity
                    // that started this one for a result; finish() then closes the picker.
                    requireActivity().setResult(5, data);
                    requireActivity().finish();
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
                })
        );
        // get the intent
        Bundle extras = requireActivity().getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is missing, so operatorId is 0 in that case and when
            // the intent has no extras; circle then stays null.
            operatorId = extras.getInt("opMasterID");
            circle = extras.getString("circleMasterID");
        }

        // load the plans
        loadPlans(operatorId, circle);

        return  plansFragmentView;
    }

    private void loadPlans(int opID, String cir) {

        ApiUrls urls = new ApiUrls();
        String planUrl = urls.plansUrl;

        StringRequest recharge = new StringRequest(Request.Method.POST,
                planUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Plan List Response", response);
                // parse the JSON

                try {
                    JSONObject planList = new JSONObject(response);
                    // The plans sit in one flat array under this key, unlike the category object
                    // that DthPlansFragment2 parses.
                    JSONArray planArray = (JSONArray) planList.get("ALL_RECHARGE_PLANS");

                    for (int i = 0; i < planArray.length(); i++) {
                        JSONObject plan = planArray.getJSONObject(i);

                        // Only entries whose name is exactly "Other" are shown. A missing field
                        // throws JSONException, which ends the scan with only the plans added so
                        // far.
                        if (plan.getString("name").equals("Other")) {
                            String balance = plan.getString("talktime");
                            // The value is discarded, but the call still requires a "status" field
                            // on each kept plan.
                            plan.getString("status");
                            String planPrice = plan.getString("amount");
                            String planDuration = plan.getString("validity");
                            String planDescription = plan.getString("description");

                            // Talktime fills the balance slot and validity the duration slot; the
                            // amount is what a tap returns.
                            PlanItem planItem = new PlanItem(planPrice, planDuration,
                                    planDescription, balance);

                            plans.add(planItem);
                            adapter.notifyDataSetChanged();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, and the list stays as it is.
                VolleyLog.e("Error", error.getMessage());
            }
        }) { @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("req_type", "view_plans");
                // Example: operator id 12 is sent as "12", and with no extras it is sent as "0".
                params.put("operator_id", String.valueOf(opID));
                params.put("circle", cir);
                // Add the required the parameters
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", getSession(PrepaidPlansFragment.this).getUserMobile());
                return params;
            }
        };

        // Shares the "topup" tag with the DTH plan request, so cancelling that tag cancels both.
        // No retry policy is set here, so Volley's default applies.
        AppController.getInstance().addRequestWithTag(recharge, "topup");

    }

    /**
     * Same touch handling as DthPlansFragment2's listener: a single tap over a row calls
     * onItemClick with its adapter position, and a long press calls onItemLongClick.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener listener;
        private GestureDetector gestureDetector;

        public RecyclerItemClickListener(Context context, RecyclerView recyclerView, OnItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes onTouchEvent report the tap's up event, and that is
                    // what triggers onItemClick.
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Only the up event of a single tap over a row passes all three checks.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false leaves scrolling and the rows' own touch handling intact.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            // Do nothing
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // Do nothing
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    /**
     * Returns the session field; the argument is not used.
     */
    private SessionManager getSession(PrepaidPlansFragment prepaidPlansFragment) {
        return session;
    }

}

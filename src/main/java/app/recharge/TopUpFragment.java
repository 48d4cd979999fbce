/*
 * Shows recharge plans filtered by name and hands the chosen amount back to the activity that
 * hosts the tabs. onCreateView connects the RecyclerView to the plans list, reads the operator and
 * circle from the activity's intent and starts fetchPlans. The Volley reply appends matching rows
 * to that same list, which the adapter displays. A tap reads the amount at the tapped position
 * from the list, returns it as the "amount" extra and finishes the activity.
 */
package app.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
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

import api.ApiUrls;
import app.adapters.PlansAdapter;
import app.model.PlanItem;
import session.SessionManager;

/**
 * The "Top up" tab of HomeTabFragment3: loads the recharge plans for the operator and circle in
 * the host activity's intent and keeps only the rows named "Top up", like its sibling tabs keep
 * "3G", "Data/2G" or "Other". Tapping a row returns its amount with result code 5.
 */
public class TopUpFragment extends Fragment {
    RecyclerView recyclerView;
    /**
     * Stays 0, and circleId stays null, when the activity was started without extras; the request
     * is still sent with those values.
     */
    int opMasterId;
    String circleId;
    private PlansAdapter adapter;
    private List<PlanItem> plans;
    private SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_plans, container, false);

        recyclerView = rootView.findViewById(R.id.plansRecyclerView);
        plans = new ArrayList<>();
        session = new SessionManager(getContext());

        // The adapter and the click handler share this one list, so a clicked position indexes the
        // same rows the adapter shows.
        adapter = new PlansAdapter(this, plans);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Reuses PlansFragment's touch listener and click callback types; long presses do nothing.
        recyclerView.addOnItemTouchListener(new PlansFragment.RecyclerItemTouchListener(requireActivity(),
                recyclerView, new PlansFragment.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String amount = plans.get(position).getAmount();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("amount", amount);
                // The caller must look for result code 5 rather than RESULT_OK. The amount is
                // passed on as the plan's string, unchanged.
                requireActivity().setResult(5, returnIntent);
                requireActivity().finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        Bundle bundle = requireActivity().getIntent().getExtras();
        if (bundle != null) {
            // getInt gives 0 when the key is absent.
            opMasterId = bundle.getInt("opMasterID");
            circleId = bundle.getString("circleMasterID");
        }
        fetchPlans(opMasterId, circleId);

        return rootView;
    }

    private void fetchPlans(final int opMasterId, final String circleId) {
        String url = new ApiUrls().viewPlansUrl;
        StringRequest planRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Plan List Response", response);
                try {
                    JSONObject obj = new JSONObject(response);
                    // Each element of ALL_RECHARGE_PLANS must carry name, talktime, amount,
                    // validity and description; a missing key throws JSONException and parsing
                    // stops at that row.
                    JSONArray plansArray = obj.getJSONArray("ALL_RECHARGE_PLANS");

                    for (int i = 0; i < plansArray.length(); i++) {
                        JSONObject jsonObject = plansArray.getJSONObject(i);
                        // The name must be exactly "Top up", with that case and spacing; a row
                        // named "Topup" is left out.
                        if (jsonObject.getString("name").equals("Top up")) {
                            String talktime = jsonObject.getString("talktime");
                            String amount = jsonObject.getString("amount");
                            String validity = jsonObject.getString("validity");
                            String description = jsonObject.getString("description");
                            // Built with the four-argument constructor, so getOpId gives an empty
                            // string for these rows.
                            plans.add(new PlanItem(amount, validity, description, talktime));
                        }
                    }
                    // Rows are appended to the list created in onCreateView, which starts empty
                    // for each new view.
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error is only logged: the list stays empty and the user sees no
                // message.
                VolleyLog.e("Error", error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields of the POST. operator_id is the intent's int written as
                // text, so 12 becomes "12".
                Map<String, String> params = new HashMap<String, String>();
                params.put("req_type", "view_plans");
                params.put("operator_id", String.valueOf(opMasterId));
                params.put("circle", circleId);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(planRequest, "topup");
    }
}

/*
 * Lists plans for an operator and circle taken from the activity's intent, and returns the tapped
 * plan's amount to whatever started the activity. onCreateView builds the list with a PlansAdapter
 * over a shared plans list, attaches a RecyclerTouchListener and calls fetchPlans. fetchPlans
 * posts a view_plans request and adds only the entries named 3G from the ALL_RECHARGE_PLANS array,
 * refreshing the adapter as it goes. A tap sets result code 5 with the amount under "amount" and
 * finishes the activity.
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

import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import api.ApiUrls;
import app.adapters.PlansAdapter;
import app.model.PlanItem;
import session.SessionManager;

public class PlansFragment2 extends Fragment {

    RecyclerView plansRecycler;

    private SessionManager session;
    String circleId;
    /**
     * Stays 0, and circleId stays null, when the intent has no extras. Both are still sent.
     */
    int operatorId;
    private PlansAdapter plansAdapter;
    private List<PlanItem> plans;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_plans, container, false);
        plansRecycler = rootView.findViewById(R.id.plansRecyclerView);
        session = new SessionManager(getContext());

        plans = new ArrayList<>();
        // The adapter shares this list, so items the reply adds appear after notifyDataSetChanged.
        plansAdapter = new PlansAdapter(this, plans);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        plansRecycler.setLayoutManager(layoutManager);
        plansRecycler.setAdapter(plansAdapter);
        plansRecycler.addOnItemTouchListener(new RecyclerTouchListener(requireActivity(), plansRecycler, new PlanClickListener() {
            @Override
            public void onClick(View view, int position) {
                // position indexes plans directly, which works because the adapter was given this
                // same list.
                String amt = plans.get(position).getAmount();
                Intent data = new Intent();
                data.putExtra("amount",amt);
                requireActivity().setResult(5,data);
                requireActivity().finish();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        //getting data from bundle intent
        Bundle extras = requireActivity().getIntent().getExtras();
        if (extras != null) {
            operatorId = extras.getInt("opMasterID");
            circleId = extras.getString("circleMasterID");
        }

        fetchPlans(operatorId, circleId);
        return rootView;
    }

    private void fetchPlans(int opId, String circleId) {

        String url = new ApiUrls().plansUrl; //retrieving api url

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Plan List Response", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing ALL_RECHARGE_PLANS key throws JSONException and leaves the list
                    // empty.
                    JSONArray jsonArray = (JSONArray) jsonObject.get("ALL_RECHARGE_PLANS");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        // Entries with other names are skipped. A matching entry that lacks any
                        // field read below throws and ends the loop, keeping the plans added
                        // before it.
                        if (json.getString("name").equals("3G")) {
                            String description = json.getString("talktime");
                            String status = json.getString("status");
                            String amount = json.getString("amount");
                            String duration = json.getString("validity");
                            String timeDuration = json.getString("description");

                            // The arguments, in order, are amount, validity, the JSON description
                            // and talktime, matching the local names above.
                            PlanItem plan = new PlanItem(amount, duration, timeDuration, description);
                            plans.add(plan);
                            // Refreshes once per matching entry, so the list grows while the array
                            // is read.
                            plansAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logs. The list stays empty and the user is shown nothing.
                VolleyLog.e("Error", error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("req_type", "view_plans");
                // Sent as text, so operator id 12 becomes "12".
                params.put("operator_id", String.valueOf(opId));
                params.put("circle", circleId);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                return params;
            }
        };

        //adding request to the request queue
        AppController.getInstance().addRequestWithTag(strReq, "topup");
    }

    /**
     * handles the click and process in item on a tab layout
     */
    public interface PlanClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int pos);
    }

    /**
     * set on click listener for overall mobile tab view
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private PlanClickListener clickListener;
        private GestureDetector gestureDetector;

        /**
         * The detector sorts touches into gestures. Its onLongPress reports long presses directly,
         * while taps are reported through onInterceptTouchEvent.
         */
        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final PlanClickListener clickListener) {
            this.clickListener = clickListener;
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
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recycleView.getChildAdapterPosition(child));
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


            // The checks short-circuit, so the detector sees an event only when a child lies under
            // it. Only a tap's lift reaches onClick, with that child's adapter position.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }


            // Returning false never claims the touch stream, so the RecyclerView still scrolls and
            // its items still receive their own touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}

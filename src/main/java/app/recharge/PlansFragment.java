/*
 * Shows the recharge plans for one operator and circle and hands the tapped plan's amount back to
 * the calling activity. onCreateView builds the list, the adapter and the touch handling, reads
 * the operator and circle from the host activity's intent extras, then starts fetchPlans. The
 * Volley response handler appends the matching plans to the same list the adapter was given and
 * notifies the adapter. A single tap on a row becomes onItemClick, which sets result code 5 with
 * an "amount" extra and finishes the activity.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.model.PlanItem;
import app.adapters.PlansAdapter;
import api.ApiUrls;
import session.SessionManager;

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

public class PlansFragment extends Fragment {

    RecyclerView plansRecyclerView;
    /**
     * Keep their defaults, 0 and null, when the activity was started without extras, and are then
     * sent as they are in the request.
     */
    int operatorId;
    String circleId;
    /**
     * Created in onCreateView and given to the adapter. The response handler appends to it and the
     * tap handler reads from it by adapter position, so it must exist before either runs.
     */
    private List<PlanItem> plans;
    private PlansAdapter plansAdapter;
    private SessionManager userSession;

    /**
     * Only queues the request. The listener runs later on Volley's main-thread callback, so the
     * list fills after onCreateView has already returned.
     */
    private void fetchPlans(final int operatorMasterID, final String circleMasterID) {

        //request all plans and fill the plan list

        String viewPlansUrl = new ApiUrls().viewPlansUrl;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, viewPlansUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Plan List Response", response);

                        try {
                            JSONObject rootObject = new JSONObject(response);
                            // Throws JSONException if "ALL_RECHARGE_PLANS" is missing or not an
                            // array, and that exception is caught below.
                            JSONArray planListArray = rootObject.getJSONArray("ALL_RECHARGE_PLANS");
                            for(int index = 0; index < planListArray.length(); index++) {
                                JSONObject jObject = planListArray.getJSONObject(index);
                                // getString throws JSONException when a key is absent, so one plan
                                // without name, amount or talktime ends the loop through the catch
                                // below. Plans added before it stay in the list.
                                String planName = jObject.getString("name");

                                String planAmount1 = jObject.getString("amount");
                                String planTalkTime = jObject.getString("talktime");
                                // Keeps only plans whose amount text equals their talktime text.
                                // For example amount "199" with talktime "199" is added, while
                                // "199" with "150" is skipped. The comparison is on exact strings,
                                // so "199" and "199.0" count as different.
                                if(planAmount1.equals(planTalkTime)) {
                                    String planStatus = jObject.getString("status");
                                    String planAmount = jObject.getString("amount");
                                    String planValidity = jObject.getString("validity");
                                    String planDescription = jObject.getString("description");
                                    // The constructor arguments are ordered amount, validity,
                                    // description, talktime.
                                    PlanItem newPlan = new PlanItem(planAmount, planValidity, planDescription, planTalkTime);
                                    plans.add(newPlan);
                                    // Notifying inside the loop redraws the list once for each
                                    // plan kept, not once at the end.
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
                VolleyLog.e("Error", error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body. requireActivity throws if the
                // fragment has been detached by then.
                Map<String, String> params = new HashMap<String, String>();
                params.put("req_type", "view_plans");
                params.put("operator_id", String.valueOf(operatorMasterID));
                params.put("circle", circleMasterID);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getMobile());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(stringRequest, "topup");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plans, container, false);

        plansRecyclerView = view.findViewById(R.id.plansRecyclerView);
        plans = new ArrayList<>();
        userSession = new SessionManager(requireActivity());
        // The adapter is given the plans list that the response handler later appends to before it
        // calls notifyDataSetChanged.
        plansAdapter = new PlansAdapter(this, plans);
        LinearLayoutManager manager = new LinearLayoutManager(requireActivity());
        plansRecyclerView.setLayoutManager(manager);
        plansRecyclerView.setAdapter(plansAdapter);

        // The tap handler indexes plans with the adapter position reported for the touched row, so
        // the list and the adapter must hold the same items in the same order.
        plansRecyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(requireActivity(), plansRecyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                //return the selected plan's amount to the parent activity
                String amount = plans.get(position).getAmount();
                Intent intent = new Intent();
                intent.putExtra("amount", amount);
                // The parent activity receives result code 5 with the "amount" extra, and finish
                // returns control to it.
                requireActivity().setResult(5, intent);
                requireActivity().finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // Extras are read from the host activity's intent, not from the fragment's arguments.
        Bundle b = requireActivity().getIntent().getExtras();
        if(b != null) {
            operatorId = b.getInt("opMasterID");
            circleId = b.getString("circleMasterID");
        }

        // Called only after the adapter and the session exist, because both the response handler
        // and getParams use them.
        fetchPlans(operatorId, circleId);

        return view;
    }

    /**
     * RecyclerItemTouchListener calls these with the touched row's view and its adapter position.
     */
    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

    /**
     * Passes intercepted touch events to a GestureDetector. A completed single tap is reported as
     * onItemClick and a long press as onItemLongClick, each for the row under the finger.
     */
    public static class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private OnItemClickListener listener;

        public RecyclerItemTouchListener(Context c, final RecyclerView rv, OnItemClickListener l) {
            listener = l;
            gestureDetector = new GestureDetector(c, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    // Returning false here makes the detector report the down event as unhandled,
                    // so no click fires on touch-down.
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent motionEvent) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    // Only a completed single tap returns true, and that true is what makes
                    // onInterceptTouchEvent fire onItemClick on the up event.
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                    // Scrolls and flings return false, so dragging the list never counts as a
                    // click.
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {
                    // A long press arrives from the detector's own timer, so the row is looked up
                    // here from the press position.
                    View child = rv.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, rv.getChildAdapterPosition(child));
                    }
                }

                @Override
                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                    return false;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // The checks before the detector short-circuit, so the detector only sees events that
            // land on a row. A gesture that starts between rows is never fed to it.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }

            // Returning false never claims the gesture, so the RecyclerView keeps scrolling and
            // its rows still get their own touches.
            return false;
        }

        /**
         * Not reached, because onInterceptTouchEvent never returns true.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }


}

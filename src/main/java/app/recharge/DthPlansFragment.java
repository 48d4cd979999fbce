/*
 * Shows DTH plans for the operator and subscriber named in the host activity's intent, and returns
 * the amount of a tapped plan to that activity. onCreateView builds the list, wires a touch
 * listener and calls fetchDthPlans, which POSTs to the plans endpoint. A structured reply fills
 * the shared plans list behind the adapter. HTML and failed replies instead hide the list and show
 * text in plansText. Tapping a row reads the amount from that same plans list, so list positions
 * must match adapter positions.
 */
package app.recharge;

import app.adapters.PlansAdapter;
import app.model.PlanItem;
import app.util.AppUtils;
import api.ApiUrls;
import session.SessionManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class DthPlansFragment extends Fragment {

    /**
     * Backs the adapter. It is created in onCreateView and filled by fetchDthPlans, so it must
     * exist before the request is sent.
     */
    private List<PlanItem> plans;
    RecyclerView recyclerView;

    private PlansAdapter adapter;
    TextView plansText;
    private SessionManager userSession;

    /**
     * Both come from the intent's "mobile" and "op_name" extras and stay null when the intent has
     * no extras.
     */
    String mobile, opName;

    /**
     * Sends the plan request, posting describeName as operator_id. Results arrive on the Volley
     * callbacks and only change the UI; nothing is returned.
     */
    private void fetchDthPlans(final String mobile, final String describeName) {
        final ApiUrls apiUrls = new ApiUrls();
        String url = apiUrls.dthPlansUrl;
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("DTH Plan List Response", response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String status = jObj.getString("status");
                            String type = jObj.getString("type");
                            // The reply shape is chosen by status plus type. success/json gives
                            // structured add-ons, success/html gives ready markup, and failed
                            // gives a message; any other combination changes nothing.
                            if ("success".equals(status) && "json".equals(type)) {
                                JSONObject plansObj = jObj.getJSONObject("add_on");
                                // Each key of add_on names a group. Its array's entries become
                                // rows titled with the key followed by the channel count.
                                Iterator<String> iter = plansObj.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    JSONArray extras = (JSONArray) plansObj.get(key);
                                    // These are reset per key but not per element, so within one
                                    // key an element without "value" reuses the amount and count
                                    // of the previous element of that key.
                                    String planAmount = "";
                                    String channelCount = "";
                                    String description = "";
                                    for (int i = 0; i < extras.length(); i++) {
                                        JSONObject planDetails = extras.getJSONObject(i);
                                        if (planDetails.has("desc")) {
                                            description = planDetails.getString("desc");
                                        }
                                        if (planDetails.has("value")) {
                                            String plan = planDetails.getString("value");
                                            // The value must hold a '~' between channel count and
                                            // amount: "120~349" gives channelCount 120 and
                                            // planAmount 349.
                                            String[] planArray = plan.split("~");
                                            planAmount = planArray[1];
                                            channelCount = planArray[0];
                                        }
                                        // Elements seen before any "value" in their key leave
                                        // planAmount empty and add nothing.
                                        if (!"".equals(planAmount)) {
                                            PlanItem planItems = new PlanItem(planAmount, key + " " + channelCount, description, "0.0");
                                            plans.add(planItems);
                                            // The adapter is notified after each add, so rows
                                            // appear as they are parsed.
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            } else if ("success".equals(status) && "html".equals(type)) {
                                String plansHtml = jObj.getString("plans");
                                // Html.fromHtml renders the markup, and the list is hidden so only
                                // this text shows.
                                plansText.setText(Html.fromHtml(plansHtml));
                                recyclerView.setVisibility(View.GONE);
                                plansText.setVisibility(View.VISIBLE);
                            } else if ("failed".equals(status)) {
                                String plansHtml = jObj.getString("message");
                                plansText.setText(Html.fromHtml(plansHtml));
                                recyclerView.setVisibility(View.GONE);
                                plansText.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            // A malformed reply or a missing status or type key ends parsing here;
                            // rows added before the error stay in the list.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors only show a toast, and the list stays as it was.
                Toast.makeText(getContext(), "Could not fetch Plans", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params to API url
                Map<String, String> params = new HashMap<>();
                params.put("req_type", "dth_plans");
                // String.valueOf turns a null operator name into the text "null" rather than
                // throwing.
                params.put("operator_id", String.valueOf(describeName));
                params.put("mobile", mobile);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(getActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getMobile());
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "topup");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_plans, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.plansRecyclerView);
        // The session must be set before the request's getParams runs, because getParams reads
        // userSession.getMobile().
        userSession = new SessionManager(getContext());
        plans = new ArrayList<>();
        plansText = (TextView) rootView.findViewById(R.id.plansText);
        // The adapter holds the same list instance that fetchDthPlans fills, so
        // notifyDataSetChanged there shows the new rows.
        adapter = new PlansAdapter(this, plans, "dth");
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerClickListener(getActivity(),
                recyclerView, new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Result code 5 with an "amount" extra hands the chosen plan amount back to the
                // caller, then the activity closes.
                String amount = plans.get(position).getAmount();
                Intent intent = new Intent();
                intent.putExtra("amount", amount);
                getActivity().setResult(5, intent);
                getActivity().finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        // Extras are read before fetchDthPlans, so the request carries them; without extras both
        // values stay null.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            mobile = bundle.getString("mobile");
            opName = bundle.getString("op_name");
        }
        fetchDthPlans(mobile, opName);
        return rootView;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Turns raw touches on the RecyclerView into tap and long-press callbacks for the child view
     * under the finger.
     */
    public static class RecyclerClickListener implements RecyclerView.OnItemTouchListener {

        private OnItemClickListener mListener;

        private GestureDetector mGestureDetector;

        public RecyclerClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent motionEvent) {

                }

                // Returning true makes the detector report a completed single tap, which
                // onInterceptTouchEvent turns into onItemClick.
                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {
                    // Long presses are reported from the detector's own callback, because
                    // onInterceptTouchEvent reacts only to the tap-up result.
                    View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                    if (child != null && mListener != null) {
                        mListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }

                @Override
                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                    return false;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View child = view.findChildViewUnder(e.getX(), e.getY());
            // Every event is fed to the detector, but only the one it reports as a single tap-up
            // fires onItemClick.
            if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(child, view.getChildAdapterPosition(child));
            }
            // Returning false means the listener never intercepts, so the RecyclerView still
            // scrolls and its children still receive touches.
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

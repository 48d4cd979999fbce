/*
 * Shows a list of recharge plans fetched from the server and hands the amount of the tapped plan
 * back to the host activity. onCreateView creates an empty plans list and shares it with
 * PlansAdapter. It then reads the operator and circle ids from the activity's intent extras and
 * calls fetchPlans. fetchPlans posts a form request, and its response handler appends each
 * "Data/2G" entry to that same list before refreshing the adapter. PlanItemTouchListener turns
 * taps into adapter positions for a PlanItemClickListener, whose handler sets the activity result
 * and closes the activity.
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

import app.adapters.PlansAdapter;

import api.ApiUrls;

import app.model.PlanItem;

import session.SessionManager;

public class PlanListFragment extends Fragment {
    RecyclerView recyclerView;
    /**
     * Stays 0 when the intent lacks an "opMasterID" int extra, because Bundle.getInt falls back to
     * 0.
     */
    int opMasterId;
    /**
     * Stays null when the intent has no "circleMasterID" extra, and is sent as the "circle" form
     * field.
     */
    String circleId;
    private PlansAdapter adapter;
    /**
     * The adapter holds this same list instance, so fetchPlans adds to it in place rather than
     * replacing it.
     */
    private List<PlanItem> plans;
    private SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_plans, container, false);


        recyclerView = rootView.findViewById(R.id.plansRecyclerView);
        // The list is built before the adapter below because the adapter receives this instance.
        // Since a new list is made on every onCreateView, a recreated view starts empty and
        // refills from the next request.
        plans = new ArrayList<>();
        session = new SessionManager(getContext());


        adapter = new PlansAdapter(this, plans);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new PlanListFragment.PlanItemTouchListener(requireActivity(),
                recyclerView, new PlanListFragment.PlanItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position comes from getChildAdapterPosition in PlanItemTouchListener, so it
                // indexes the same list the adapter draws.
                String Amount = getPlans().get(position).getAmount();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("amount", Amount);
                // The starting activity receives result code 5 and reads the chosen amount from
                // the "amount" extra. finish() then closes this plan picker.
                requireActivity().setResult(5, returnIntent);
                requireActivity().finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // The ids are read from the host activity's intent, not from fragment arguments.
        Bundle bundle = requireActivity().getIntent().getExtras();
        if (bundle != null) {
            opMasterId = bundle.getInt("opMasterID");
            circleId = bundle.getString("circleMasterID");

        }
        fetchPlans(opMasterId, circleId);

        return rootView;
    }

    /**
     * Both ids are final because getParams reads them later, when Volley builds the request body.
     */
    private void fetchPlans(final int opMasterId, final String circleId) {
        ApiUrls urls = new ApiUrls();
        String url = urls.viewPlansUrl;
        StringRequest getPlanListRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Plan List Response", response);
                try {
                    JSONObject obj = new JSONObject(response);
                    // A missing "ALL_RECHARGE_PLANS" key throws JSONException, which the catch
                    // below swallows, so the list stays empty.
                    JSONArray plansArray = (JSONArray) obj.get("ALL_RECHARGE_PLANS");

                    for (int i = 0; i < plansArray.length(); i++) {
                        JSONObject jsonObject = plansArray.getJSONObject(i);
                        // Only entries whose name is exactly "Data/2G" are kept. For example,
                        // entries named "Data/2G", "Topup" and "Data/2G" add two items.
                        if (jsonObject.getString("name").equals("Data/2G")) {
                            String name = jsonObject.getString("talktime");
                            jsonObject.getString("status");
                            String amount = jsonObject.getString("amount");
                            String published = jsonObject.getString("validity");
                            String description = jsonObject.getString("description");
                            // The talktime value goes in last as the item's name, and the validity
                            // value fills the second slot.
                            PlanItem item = new PlanItem(amount, published, description, name);
                            getPlans().add(item);
                            getAdapter().notifyDataSetChanged();
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged, so the list stays empty and the screen shows no
                // plans.
                VolleyLog.e("Error", error.getMessage());

            }
        }) {
            // getParams runs when the request is sent, so requireActivity(), getResources() and the session are
            // read then and need the fragment still attached.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("req_type", "view_plans");
                // The operator id is sent as a decimal string, for example "12", or "0" when the
                // extra was missing.
                params.put("operator_id", String.valueOf(opMasterId));
                params.put("circle", circleId);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", getSession().getMobile());
                return params;
            }
        };
        // Queued on the app-wide Volley queue under the "topup" tag, so it can be cancelled
        // together with other requests that carry that tag.
        AppController.getInstance().addRequestWithTag(getPlanListRequest, "topup");
    }

    private List<PlanItem> getPlans() {
        return plans;
    }


    private PlansAdapter getAdapter() {
        return adapter;
    }

    private SessionManager getSession() {
        return session;
    }

    /**
     * Callback for taps and long presses on list rows. Both methods receive the row view and its
     * adapter position.
     */
    public interface PlanItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Watches touches on the RecyclerView without consuming them. It feeds every event to a
     * GestureDetector and reports the row under the finger when a tap or long press is recognised.
     */
    public static class PlanItemTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private PlanItemClickListener listener;

        public PlanItemTouchListener(Context context, final RecyclerView recyclerView, final PlanItemClickListener listener) {
            this.listener = listener;

            gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                // Returning true here makes gestureDetector.onTouchEvent return true for the
                // finger-up event that ends a tap, and onInterceptTouchEvent checks exactly that.
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                // Long presses are reported from inside the detector, because
                // onInterceptTouchEvent only reacts to single taps.
                public void onLongPress(MotionEvent e) {
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && listener != null) {
                        listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Returning false from this and the two handlers below means scrolls, flings
                    // and finger-down events never count as a tap.
                    return false;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            // The listener is called only when a row lies under the finger, a listener exists and
            // the detector has just reported a single tap.
            if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
            }

            // Always false, so the RecyclerView keeps scrolling normally and the row views still
            // receive their own touches.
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

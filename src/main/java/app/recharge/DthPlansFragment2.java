/*
 * Fetches DTH plans for the mobile number and operator name passed in the hosting activity's
 * intent, and lets the user pick one. fetchPlans shows a progress dialog and POSTs to the plans
 * URL. The response either fills the plans list, which is the same list instance the PlansAdapter
 * draws, or puts HTML text in statusText and hides the list. RecyclerItemClickListener turns a
 * single tap on a row into onItemClick, which sends that plan's amount back to the calling
 * activity and closes it. onCreateView must build the list, adapter and dialog before fetchPlans
 * runs, because the response callbacks use all three.
 */
package app.recharge;

import android.app.ProgressDialog;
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

import app.adapters.PlansAdapter;
import api.ApiUrls;
import app.model.PlanItem;
import session.SessionManager;
import app.util.AppUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

public class DthPlansFragment2 extends Fragment {
    RecyclerView recyclerView;
    private PlansAdapter adapter;
    /**
     * Shared by reference with the adapter built in onCreateView. Rows appear only by adding to
     * this list and calling notifyDataSetChanged, so reassigning it would leave the adapter
     * drawing the old list.
     */
    private List<PlanItem> plans;
    /**
     * Both values come from the intent extras "op_name" and "mobile", and they stay null when the
     * intent carries no extras.
     */
    String operatorName;
    String mobile;

    TextView statusText;
    /**
     * Created in onCreateView and used by fetchPlans, showProgress and dismissProgressDialog, so
     * it must exist before the first fetch.
     */
    ProgressDialog progressDialog;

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
        // Kept in a field so getParams can read the user's mobile when Volley builds the request
        // body.
        session = new SessionManager(getActivity());

        // intialize the list
        plans = new ArrayList<>();
        statusText = plansFragmentView.findViewById(R.id.plansText);
        adapter = new PlansAdapter(this, plans, "dth");
        progressDialog = new ProgressDialog(requireActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // write a RecyclerviewItemClicklistener
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
                requireActivity(), recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The position indexes the same plans list the adapter draws, so the amount
                // matches the tapped row.
                String amount = plans.get(position).getAmount();

                Intent data = new Intent();
                data.putExtra("amount", amount);

                // Result code 5, with the amount under "amount", goes back to the activity that
                // started this one for a result; finish() then closes the picker.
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
            mobile = extras.getString("mobile");
            operatorName = extras.getString("op_name");
        }

        // load the plans
        fetchPlans(mobile, operatorName);

        return  plansFragmentView;
    }

    private void fetchPlans(String mob, String opName) {

        ApiUrls urls = new ApiUrls();
        String planUrl = urls.plansUrl;

        progressDialog.setMessage("Getting Plans Details");
        // The dialog is dismissed in both the success and the error listener.
        showProgress();

        StringRequest recharge = new StringRequest(Request.Method.POST,
                planUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing so the dialog closes even when the JSON turns out to be
                // malformed.
                dismissProgressDialog();

                Log.d("DTH Plan List Response", response);
                // parse the JSON
                try {
                    JSONObject planList = new JSONObject(response);
                    String status = planList.getString("status");
                    String type = planList.getString("type");

                    // Two success shapes are handled. With type "json", "plans" is an object that
                    // maps each category name to an array of plans; with type "html", "plans" is a
                    // markup string. Any other status or type leaves the list empty and the status
                    // text untouched.
                    if ("success".equals(status) && "json".equals(type)) {
                        JSONObject plansArrays = planList.getJSONObject("plans");
                        Iterator<String> keys = plansArrays.keys();
                        // Iterating over the keys in the JSON object
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Each category value must be a JSON array; the key itself becomes the
                            // prefix of each plan's second field.
                            JSONArray planArray = (JSONArray) plansArrays.get(key);

                            // price, details and desc are reset for each category but not for each
                            // plan, so a plan without "desc" or "value" inherits the previous
                            // plan's fields.
                            String price = "";
                            String details = "";
                            String desc = "";
                            // Example: category "Monthly" with [{"desc":"HD","value":"90
                            // channels~249.00"},{"value":"120 channels~299.00"}] yields two plans,
                            // and the second reuses desc "HD".
                            for (int i = 0; i < planArray.length(); i++) {
                                JSONObject plan = planArray.getJSONObject(i);

                                if (plan.has("desc")) {
                                    desc = plan.getString("desc");
                                }

                                if (plan.has("value")) {
                                    String strToSplit = plan.getString("value");
                                    String[] descAndPrice = strToSplit.split("~");
                                    // "value" is "details~price", for example "90 channels~249.00"
                                    // gives details "90 channels" and price "249.00". A value with
                                    // no "~" throws ArrayIndexOutOfBoundsException.
                                    price = descAndPrice[1];
                                    details = descAndPrice[0];
                                }

                              // just a check for valid plans
                                if (!"".equals(price)) {
                                    // The price is passed in the amount slot so a tap returns it;
                                    // the validity slot shows category and details together, for
                                    // example "Monthly 90 channels"; balance is fixed at "0.0".
                                    PlanItem planItem = new PlanItem(price, key+ " " + details,
                                            desc, "0.0");

                                    plans.add(planItem);
                                    // Notifying after each item redraws the list as the plans are
                                    // parsed.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // Log the key and its corresponding JSONArray
                            Log.d("TAG", "key:" + key+"--Value::"+ plansArrays.getString(key));
                        }
                    } else if ("success".equals(status) && "html".equals(type)){
                        // Html.fromHtml renders the markup into styled text, and the list is
                        // hidden so only this text shows.
                        statusText.setText(Html.fromHtml(planList.getString("plans")));
                        recyclerView.setVisibility(View.GONE);
                        statusText.setVisibility(View.VISIBLE);
                    } else if ("failed".equals(status)) {
                        // A "failed" status carries its reason in "message", which is shown the
                        // same way as HTML plans.
                        statusText.setText(Html.fromHtml(planList.getString("message")));
                        recyclerView.setVisibility(View.GONE);
                        statusText.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    // A parse error stops parsing at that point: plans already added stay in the
                    // list, and no message is shown.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                // The toast is skipped if the fragment has detached before the error arrives.
                Context context = getActivity();
                if (context != null) {
                    Toast.makeText(context, "Could not fetch Plans", Toast.LENGTH_SHORT).show();
                }
            }
        }) { @Override
            protected Map<String, String> getParams() {
                // Sent as form fields in the POST body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("req_type", "dth_plans");
                // The operator name, not a numeric id, goes under "operator_id"; String.valueOf
                // turns a missing name into the text "null".
                params.put("operator_id", String.valueOf(opName));
                params.put("mobile", mob);
                // Add the required the parameters
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                // Read when Volley builds the body, so session must already have been set by
                // onCreateView.
                params.put("user_mob", getSession(DthPlansFragment2.this).getUserMobile());
                return params;
            }
            };

        // Volley's DefaultRetryPolicy allows one retry and grows the timeout by the timeout times
        // the multiplier: the first attempt waits 15000 ms and the retry waits 15000 + 15000 × 1.0
        // = 30000 ms.
        recharge.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                1,
                1.0f
        ));

        // The tag "topup" lets queued requests be cancelled as a group; PrepaidPlansFragment uses
        // the same tag.
        AppController.getInstance().addRequestWithTag(recharge, "topup");
    }

    /**
     * The isShowing guards stop show and dismiss from acting when the dialog is already in the
     * wanted state.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Converts touches on the RecyclerView into item callbacks: single taps go through
     * onInterceptTouchEvent, and long presses go through the gesture detector's onLongPress.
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
                    // Returning true here makes gestureDetector.onTouchEvent return true for the
                    // up event that ends a tap, and that is what triggers onItemClick below.
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The row is looked up from the press coordinates; a press on empty space
                    // finds no child and is ignored.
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
            // Every intercepted event is fed to the detector, and only the up event of a single
            // tap over a row passes all three checks.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never takes over the gesture, so scrolling and the rows' own touch
            // handling still work.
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

    /**
     * Callbacks used by RecyclerItemClickListener; this fragment leaves onItemLongClick empty.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    /**
     * Returns the session field; the argument is not used.
     */
    private SessionManager getSession(DthPlansFragment2 dthPlansFragment2) {
        return session;
    }

}

/*
 * Shows one category of plans from a JSON payload handed to the constructor, lets the user filter
 * it by text, and returns the chosen amount to the host activity. The constructor stores the
 * payload, the category key and the operator id, and onCreateView builds the list and parses the
 * payload. parsePlans fills the plans list from the array whose key matches planKey. For an HTML
 * or failed response it shows the HTML in a text view instead of the list. SearchWatcher swaps the
 * adapter between the full list and a freshly built filteredPlans list on each edit. The click
 * handler picks which of the two lists to index by whether the search box is empty.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.R;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.PlansIconAdapter;

import app.model.PlanItem;

import session.SessionManager;

public class PlanSearchFragment extends Fragment {
    /**
     * Null until the first non-empty search, after which each search replaces it with a new list.
     */
    List<PlanItem> filteredPlans;
    RecyclerView plansRecyclerView;
    EditText searchPlan;
    private PlansIconAdapter plansAdapter;
    /**
     * Holds the full parsed set of plans. Filtering never removes items from it, so clearing the
     * search restores everything.
     */
    private List<PlanItem> plans;
    private SessionManager session;
    ProgressDialog progressDialog;

    TextView plansText;
    /**
     * Chooses which array under the response's "plans" object is shown.
     */
    private String planKey;
    private String plansJson = "";
    private String opId;
    String mobile;
    String opName;

    /**
     * The system recreates the fragment through this constructor; the empty payload then shows no
     * plans until the host loads them again.
     */
    public PlanSearchFragment() {
    }

    /**
     * Only stores the values; parsing waits for onCreateView, when the views exist.
     */
    public PlanSearchFragment(String planKey, String plansJson, String opId) {
        this.planKey = planKey;
        this.plansJson = plansJson;
        this.opId = opId;
        Log.d("TAG", "ViewPlanDynamicFragment: " + planKey);
        Log.d("TAG", "ViewPlanDynamicFragment: opID" + opId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dynamic_fragment_plans, container, false);


        searchPlan = rootView.findViewById(R.id.search_plan);
        plansRecyclerView = rootView.findViewById(R.id.plansRecyclerView);
        plans = new ArrayList<>();
        session = new SessionManager(getContext());
        plansText = rootView.findViewById(R.id.plansText);


        plansAdapter = new PlansIconAdapter(this, plans, opId);
        LinearLayoutManager plansLayoutManager = new LinearLayoutManager(requireActivity());
        plansRecyclerView.setLayoutManager(plansLayoutManager);
        progressDialog = new ProgressDialog(requireActivity());
        plansRecyclerView.setAdapter(plansAdapter);

        // The watcher uses the key only in its log messages.
        searchPlan.addTextChangedListener(new SearchWatcher(searchPlan, planKey));

        plansRecyclerView.addOnItemTouchListener(new PlanSearchFragment.ItemTouchListener(requireActivity(),
                plansRecyclerView, new PlanSearchFragment.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.hideKeyboard(getActivity());
                String Amount;
                // Positions refer to whichever list the adapter currently shows. For example, if
                // typing "199" leaves filteredPlans holding one plan, tapping row 0 returns that
                // plan's amount, not the first entry of plans.
                if (searchPlan.getText().toString().equals("")) {
                    Amount = getPlans().get(position).getAmount();

                } else {
                    if (filteredPlans == null) {
                        // The amount "0" is returned when text is present but no filtered list has
                        // been built.
                        Amount = "0";
                    } else {
                        Amount = filteredPlans.get(position).getAmount();
                    }
                }

                Intent returnIntent = new Intent();
                Log.d("TAG", "onClick: amount " + Amount);
                returnIntent.putExtra("amount", Amount);

                // The caller receives result code 5 with the "amount" extra, the same contract as
                // PlanListFragment.
                requireActivity().setResult(5, returnIntent);
                requireActivity().finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // The mobile number and operator name come from the host activity's intent, not from
        // fragment arguments.
        Bundle bundle = requireActivity().getIntent().getExtras();
        if (bundle != null) {
            mobile = bundle.getString("mobile");
            opName = bundle.getString("op_name");
        }

        if (!Objects.equals(plansJson, "")) {
            // Parsing runs again on each onCreateView against the newly created plans list.
            parsePlans(plansJson, planKey);
        }
        return rootView;
    }


    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The list is cleared first, so parsing the same payload twice does not duplicate rows.
     */
    private void parsePlans(String text, String key) {
        Log.d("TAG", "prepareTopup: " + text);
        plans.clear();
        progressDialog.setMessage("Getting Plans Details");
        showProgress();
        try {
            hideProgress();
            JSONObject resObject = new JSONObject(text);
            // optString returns "" for a missing key, so a response without "status" or "type"
            // fails both checks and ends at the "No Response" toast.
            String status = resObject.optString("status");
            String type = resObject.optString("type");
            if ("success".equals(status) && "json".equals(type)) {
                JSONObject plansObject = (JSONObject) resObject.get("plans");
                // Each key is compared to the requested one. For example, with
                // {"TOPUP":[…],"DATA":[…]} and key "DATA", only the DATA array is read.
                Iterator iterator = plansObject.keys();
                while (iterator.hasNext()) {
                    String listKey = (String) iterator.next();
                    if (listKey.equals(key)) {
                        JSONArray jsonArray = (JSONArray) plansObject.get(listKey);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String amount = jsonObject.getString("amount");
                            String desc = jsonObject.getString("desc");
                            String opid = jsonObject.getString("opid");
                            // "notes" is optional and gives "" when absent, while "amount", "desc"
                            // and "opid" are required. A missing one throws and ends the parse,
                            // keeping the rows already added.
                            String validity = jsonObject.optString("notes");
                            Log.d("TAG", "prepareTopup: amount: " + amount);
                            Log.d("TAG", "prepareTopup: desc: " + desc);
                            // The argument order is amount, validity (taken from notes),
                            // description, the fixed "0.0", then opid.
                            PlanItem item = new PlanItem(amount, validity, desc, "0.0", opid);
                            plans.add(item);
                        }
                        // The adapter is notified once per matching array, after all of its rows
                        // are added.
                        plansAdapter.notifyDataSetChanged();
                    }
                }
            } else {

                // For an HTML response or a "failed" status, "plans" holds an HTML string. The
                // list is hidden and the string is rendered in plansText instead.
                if ("success".equals(status) && "html".equals(type)) {
                    String html = resObject.getString("plans");
                    plansText.setText(Html.fromHtml(html));
                    plansRecyclerView.setVisibility(View.GONE);
                    plansText.setVisibility(View.VISIBLE);
                } else if ("failed".equals(status)) {
                    String html = resObject.getString("plans");
                    plansText.setText(Html.fromHtml(html));
                    plansRecyclerView.setVisibility(View.GONE);
                    plansText.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(requireActivity(), "No Response", Toast.LENGTH_LONG).show();
                }
            }


        } catch (JSONException e) {
            hideProgress();
            e.printStackTrace();
        }
    }

    /**
     * This static forwarder and applySearch are what SearchWatcher calls to reach this fragment.
     */
    private static void resetPlanList(PlanSearchFragment fragment) {
        fragment.showAllPlans();
    }

    private static void applySearch(PlanSearchFragment fragment, String query) {
        fragment.filterPlans(query);
    }

    /**
     * Builds a new adapter over the full list. Setting a new adapter redraws the list from the
     * top.
     */
    private void showAllPlans() {
        plansAdapter = new PlansIconAdapter(this, plans);
        plansRecyclerView.setAdapter(plansAdapter);
        plansAdapter.notifyDataSetChanged();
    }


    /**
     * Matches plans whose amount, validity or opId contains the query, ignoring case. For example,
     * "28" matches amount "289" and validity "28 days". Each call starts again from the full plans
     * list, not from the previous results.
     */
    private void filterPlans(String query) {
        Log.d("TAG", "searchNow: " + query);
        filteredPlans = new ArrayList<>();
        for (int i = 0; i < plans.size(); i++) {

            if (plans.get(i).getAmount().toLowerCase().contains(query.toLowerCase()) ||
                    plans.get(i).getValidity().toLowerCase().contains(query.toLowerCase()) ||
                    plans.get(i).getOpId().toLowerCase().contains(query.toLowerCase())) {
                filteredPlans.add(plans.get(i));

            }
        }
        plansAdapter = new PlansIconAdapter(PlanSearchFragment.this, filteredPlans);
        plansRecyclerView.setAdapter(plansAdapter);
        plansAdapter.notifyDataSetChanged();
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Acts only after each edit is complete. An empty box restores the full list, and any other
     * text filters it.
     */
    private class SearchWatcher implements TextWatcher {
        private EditText editText;
        String key;

        public SearchWatcher(EditText editText, String key) {
            this.editText = editText;
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editText.getText().toString().equals("")) {
                Log.d("TAG", "afterTextChanged: if " + editText.getText().toString() + " key : " + key);
                PlanSearchFragment.resetPlanList(PlanSearchFragment.this);
            } else {
                Log.d("TAG", "afterTextChanged: else " + editText.getText().toString());
                PlanSearchFragment.applySearch(PlanSearchFragment.this, editText.getText().toString());
            }
        }
    }

    /**
     * Guarded so that a second call does not show the dialog again while it is already up.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Taps and long presses are found the same way as in PlanListFragment.PlanItemTouchListener
     * and reported through ItemClickListener.
     */
    public static class ItemTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ItemClickListener listener;

        public ItemTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
            this.listener = listener;

            gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true marks the end of a tap, which is what makes
                    // onInterceptTouchEvent call onItemClick.
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                public void onLongPress(MotionEvent e) {
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && listener != null) {
                        listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // This and the two handlers below return false so that scrolls, flings and
                    // finger-down events never count as a tap.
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
            // The row is found from the raw touch coordinates, and its adapter position indexes
            // the adapter's current list.
            if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
            }

            // Returning false leaves scrolling and child touch handling to the RecyclerView.
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }
    }


    private List<PlanItem> getPlans() {
        return plans;
    }


}

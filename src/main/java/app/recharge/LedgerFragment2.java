/*
 * Lists account ledger entries for the logged-in user, with pull-to-refresh and a search box.
 * fetchLedger POSTs the session's user name with process type "acc_list" and marks the list as
 * refreshing. parseLedgerResponse replaces the contents of ledgerEntries, the list shared with
 * AccountsListAdapter, and stops the spinner in every branch; onLedgerError stops it too. Typing
 * filters ledgerEntries into a new list that is handed to the adapter, and clearing the box
 * fetches the full list again. While a refresh runs, touches on the list are consumed.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.AccountsListAdapter;
import api.ApiUrls;
import model.AccountListItem;
import theme.ThemePreferences;
import session.SessionManager;
import app.util.AppUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.VolleyLog;

public class LedgerFragment2 extends Fragment {

    // UI
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private AccountsListAdapter adapter;
    private NavigationView navigationView;
    private ProgressDialog progressDialog;
    private ThemePreferences appHelper;
    private ProgressBar progressBar;
    EditText searchField;
    private  ImageView swipeHandle;

    // Data
    private SessionManager session;
    /**
     * Holds the full server result. Search results are separate lists, so filtering never removes
     * entries from here.
     */
    private List<AccountListItem> ledgerEntries;
    private String userName;
    private String statusFilter = "All";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ledgerView = inflater.inflate(R.layout.fragment_accounts_list, container, false);

        swipeHandle = ledgerView.findViewById(R.id.swipehanda);

        appHelper = new ThemePreferences(requireActivity().getApplicationContext());

        progressBar = ledgerView.findViewById(R.id.item_progress_bar);
        AppUtils.hideKeyboard(requireActivity());

        recyclerView = ledgerView.findViewById(R.id.usersListRecycler);
        refreshLayout = ledgerView.findViewById(R.id.swipeRefresh);
        // Looked up in the activity's layout, not in this fragment's view.
        navigationView = requireActivity().findViewById(R.id.navigation);
        session = new SessionManager(requireActivity());
        progressDialog = new ProgressDialog(requireActivity());

        // Read once here and reused by every fetch, including refreshes and the fetch after a
        // cleared search.
        userName = session.getUserName();

        // setup the list data
        ledgerEntries = new ArrayList<>();
        adapter = new AccountsListAdapter(this, ledgerEntries);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


        // create a search field
        EditText searchBox = ledgerView.findViewById(R.id.search_acc_name);
        searchField = searchBox;

        // slide the handle
        slideOutHandle(swipeHandle);

        // List Listener
        refreshLayout.setOnRefreshListener(this::onRefresh);
        // Touches are swallowed only while the list is refreshing, as in the other report lists.
        recyclerView.setOnTouchListener(this::onListTouch);
        // SearchBox Watcher
        searchField.addTextChangedListener(new SearchWatcher(searchBox));

        fetchLedger(userName, "acc_list");
        return ledgerView;
    }

    private class SearchWatcher implements TextWatcher {
        View view;
        public SearchWatcher(View view) { this.view = view; }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable s) {
            // The watcher is attached only to search_acc_name, so this check passes for every
            // edit.
            if (view.getId() == R.id.search_acc_name) applySearch(LedgerFragment2.this);
        }
    }

    private void applySearchFilter() {
        List<AccountListItem> mItemsCopy;

        String searchText = searchField.getText().toString();

        // Filtering always starts from the full list, so narrowing and then widening a search
        // brings matches back without a fetch.
        mItemsCopy = filterEntries(ledgerEntries, searchText);

        adapter.updateItems(mItemsCopy);
        recyclerView.scrollToPosition(0);

        // An empty search matches every entry, since every string contains "", and then also
        // refetches from the server.
        if (searchText.isEmpty()) {
            fetchLedger(userName, "acc_list");
        }
    }

    private List<AccountListItem> filterEntries(List<AccountListItem> entries, String searchText) {

        // Name and agency name are lowercased for a case-insensitive match, while the mobile is
        // compared as it is. Example: typing "RA" becomes "ra" and matches an entry named "Ravi";
        // typing "98" matches any mobile containing 98.
        searchText = searchText.toLowerCase();
        List<AccountListItem> filteredEntries = new ArrayList<>();

        // Do search on the collected ledger list from the server
        for (AccountListItem ledgerEntry : entries) {
            String userName = ledgerEntry.getName().toLowerCase();
            String userMobile = ledgerEntry.getMobile();
            String userAgencyName = ledgerEntry.getAgencyName().toLowerCase();

            // An entry is kept if any one of the three fields contains the text.
            if (userName.contains(searchText) || userMobile.contains(searchText) || userAgencyName.contains(searchText))
                filteredEntries.add(ledgerEntry);
        }
        return filteredEntries;
    }

    private void fetchLedger(final String userName, final String processType) {
        // The spinner is cleared in every branch of parseLedgerResponse and in onLedgerError.
        refreshLayout.setRefreshing(true);
        fadeOutView(swipeHandle);

        Log.d("Ledger", "Report");
        StringRequest ledgerRequest = new StringRequest(Request.Method.POST,
                new ApiUrls().ledgerUrl,
                this::parseLedgerResponse,
                this::onLedgerError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("process_type", processType);
                // Add the required the parameters
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", getSession(LedgerFragment2.this).getUserMobile());
                return params;
            }
        };

        // The tag "req_ledger" groups this request for cancellation.
        AppController.getInstance().addRequestWithTag(ledgerRequest, "req_ledger");
    }

    private void parseLedgerResponse(String response) {
        Log.d("LedgerFragment", "getLedger: " + response);

        try {
            JSONObject responseJSON = new JSONObject(response);
            String status = responseJSON.getString("status");
            if (status.equals("success")) {

                // Old entries are cleared only once a success status is read, so a network error
                // or an unknown status leaves the previous list on screen.
                ledgerEntries.clear();
                refreshLayout.setRefreshing(false);

                // On success "message" is an array of account objects; on failure it is a plain
                // string shown in a toast.
                JSONArray resultArray = (JSONArray) responseJSON.get("message");

                for (int a = 0; a < resultArray.length(); a++) {
                    JSONObject account = resultArray.getJSONObject(a);

                    String name = account.getString("name");
                    String agencyName = account.getString("agency_name");
                    String mobile = account.getString("mobile");
                    String transferred_due = account.getString("transferred_due");
                    String paid_due = account.getString("paid_due");
                    String toId = account.getString("to_id");
                    // Every field is read with getString, so a missing key throws JSONException
                    // and ends the loop.
                    String totalDue = account.getString("Total_due");


                    // The constructor order is name, agency, mobile, transferred due, paid due,
                    // total due, and then the to_id value last.
                    AccountListItem ledgerEntry =
                            new AccountListItem(name, agencyName, mobile, transferred_due, paid_due,totalDue, toId);

                    ledgerEntries.add(ledgerEntry);
                }

                adapter.notifyDataSetChanged();
            } else {
                Toast toast = null;

                // "failed" empties the list and shows the server's message; any other status keeps
                // the list and shows a generic connection message.
                if (status.equals("failed")) {
                    refreshLayout.setRefreshing(false);
                    String message = responseJSON.getString("message");

                    ledgerEntries.clear();
                    adapter.notifyDataSetChanged();

                    toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT);
                } else {
                    refreshLayout.setRefreshing(false);
                    toast = Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT);
                }

                toast.show();

            }
        } catch (JSONException e) {
            // A parse error only stops the spinner; the list keeps whatever entries were present
            // or added before the error.
            refreshLayout.setRefreshing(false);
            e.printStackTrace();
        }
    }

    /**
     * Network failures are only logged, so the user sees the spinner stop and the list unchanged.
     */
    private void onLedgerError(VolleyError volleyError) {
        refreshLayout.setRefreshing(false);

        VolleyLog.e("volleyErr", String.valueOf(volleyError));
    }

    private boolean onListTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes the event, and returning false lets the list scroll normally.
        return refreshLayout.isRefreshing();
    }

    private void onRefresh() {
        fetchLedger(userName, "acc_list");
    }

    /**
     * The view is set invisible right after the fade starts, so it stays hidden once the fade
     * ends.
     */
    public void fadeOutView(View button) {
        Animation anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out);
        button.startAnimation(anim);
        button.setVisibility(View.INVISIBLE);
    }

    public void showSwipeHandle() {
        swipeHandle.setVisibility(View.VISIBLE);
    }

    /**
     * Made visible first, so the slide still plays when an earlier fade has left the handle
     * invisible.
     */
    public void slideOutHandle(View handle) {
        showSwipeHandle();

        Animation anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_down);
        handle.startAnimation(anim);
    }


    /**
     * Returns the session field; the argument is not used.
     */
    private SessionManager getSession(LedgerFragment2 ledgerFragment) { return session; }

    /**
     * Called from SearchWatcher after each edit; the argument is not used.
     */
    private void applySearch(LedgerFragment2 ledgerFragment) { applySearchFilter(); }
}

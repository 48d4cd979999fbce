/*
 * Runs a screen where the logged-in user picks a downline account, enters an amount and remarks,
 * and either adds funds to it or reverses funds from it, with a list of recent fund movements
 * below. onCreateView binds views and checks connectivity on a background thread. When that check
 * passes, a user-list request fills three parallel lists and builds the searchable spinner.
 * Picking an entry records its child id, reloads recent funds and installs the submit handler. A
 * confirmed submit runs a balance request, then the transfer request, then a wallet-balance
 * refresh and another recent-funds load. All requests are form POSTs through the shared Volley
 * queue, and those that show progress share one ProgressDialog, opened and closed only through the
 * guarded helpers.
 */
package app.recharge;

import model.LedgerEntry;
import model.SessionHelper;
import model.UserItem;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiUrls;

import app.adapters.LedgerReportAdapter;
import app.db.DataHelper;
import app.db.UserDbHelper;
import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import theme.ThemePreferences;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import session.SessionManager;

import com.android.volley.toolbox.StringRequest;

public class FundTransferFragment2 extends Fragment {

    private static String LOG_TAG;

    RadioButton addRadioButton, reverseRadioButton;
    SegmentedGroup segmentedGroup;
    Button submitFundButton, recentFundButton;
    /**
     * Set only by the segmented group listener, to "addRG" or "reverseRG". The submit handler maps
     * "addRG" to type 1, "reverseRG" to type 22, and anything else, including this initial
     * "select", to type 3, which only raises a toast.
     */
    String transferMode = "select";
    TextView userIdText, amountText, rechargeBalanceText, navBalanceText, remarksText, errorMessageText;
    SearchableSpinner userSpinner;
    /**
     * One dialog reused by every request that shows progress; its message and cancelable flag are
     * reset before each show.
     */
    ProgressDialog progressDialog;
    UserItem userItem;
    /**
     * Child id sent with recent-fund requests. It is written on each spinner selection and again
     * on submit, and stays empty until the first selection.
     */
    String selectedChildId = "";
    SessionManager userSession;
    String userType;
    DataHelper dataHelper;
    SessionHelper sessionHelper;
    NavigationView navigationView;
    ThemePreferences preferenceStore;
    /**
     * userLabels, userIds and usernames are appended in step for each user, so one spinner
     * position indexes the same user in all three.
     */
    ArrayList<String> agencyNames, usernames, userLabels, userIds;
    /**
     * Holds one UserItem per loaded user, with only the agency name and uid set.
     */
    ArrayList<UserItem> users;
    /**
     * The logged-in user's name, read from the session in onCreateView; it is sent as user_name
     * for the user list and for both transfer modes.
     */
    String userName;
    private View rootView;
    TextInputLayout amountInputLayout;
    RecyclerView recentFundRecycler;
    /**
     * Backing list handed to LedgerReportAdapter. It is cleared and refilled in place and never
     * reassigned after onCreateView, so the adapter always sees the same instance.
     */
    private List<LedgerEntry> transactionItems;
    private LedgerReportAdapter transactionAdapter;
    UserDbHelper localDatabase;

    /**
     * Called from the connectivity thread, so the toast is posted to the UI thread. If the
     * fragment has no activity by then, getActivity returns null and nothing is shown.
     */
    private void showConnectionError() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Moves from the connectivity thread back to the UI thread before loadUserList, which touches
     * the ProgressDialog; it is skipped when the fragment has no activity.
     */
    private void reloadUserList() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> loadUserList(userName));
        }
    }

    /**
     * First step of a confirmed transfer. It posts the user's name to the balance endpoint and
     * passes the original transfer arguments to onBalanceCheckResponse, which alone decides
     * whether transferFunds runs. A network error closes the dialog and is only logged.
     */
    private void requestBalanceBeforeTransfer(
            String name, int type, String amount, String childID, String remarks) {

        Log.d("Get", "balance");
        progressDialog.setMessage("Checking Balance");
        progressDialog.setCancelable(false);
        // The dialog is made non-cancelable here. On a JSON error onBalanceCheckResponse never
        // dismisses it.
        showProgressDialog();
        Request<String> request = new StringRequest(Request.Method.POST,
                new ApiUrls().balanceUrl,
                response -> onBalanceCheckResponse(name, type, amount, childID, remarks,
                        response),
                error -> {
                    dismissProgressDialog();
                    logVolleyError(error);
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Each request here sends the same four common fields (token, version_code,
                // app_token, user_mob) besides its own. getParams runs when Volley builds the
                // body, so requireActivity and getResources need the fragment to still be attached
                // at that moment.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", name);
                params.put("token", AppController.fallbackTag);
                params.put("version_code",
                        AppUtils.getFixedCode(requireActivity()));
                params.put("app_token",
                        getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                return params;
            }
        };
        // A 20 second timeout with zero retries and backoff multiplier 1: Volley sends this POST
        // once and reports a timeout as an error rather than resending it.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        AppController.getInstance().

                addRequestWithTag(request, "req_balance");
    }

    /**
     * When the theme preference string equals "true", tints the segmented group and submit button
     * from the first entry of a color array resource; otherwise the fixed colors set in
     * onCreateView stay.
     */
    private void applyThemeColors() {

        String APP_THEME = preferenceStore.getThemeEnabled();
        String APP_THEME_COLOR = preferenceStore.getThemeColor();

        if (Boolean.TRUE.toString().equals(APP_THEME)) {
            // Resolve array resource for selected theme
            android.content.res.Resources res = getResources();
            android.content.res.TypedArray colorTypeArray = null;
            // The stored name is lowercased, so "Blue" and "BLUE" both match "blue". A name
            // matching no case leaves the array null and nothing is tinted.
            String color = APP_THEME_COLOR.toLowerCase();
            switch (color) {
                case "blue":
                    colorTypeArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    colorTypeArray = res.obtainTypedArray(R.array.green);
                    break;
                case "pink":
                    colorTypeArray = res.obtainTypedArray(R.array.pink);
                    break;
                case "orange":
                    colorTypeArray = res.obtainTypedArray(R.array.orange);
                    break;
                case "purple":
                    colorTypeArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "grey":
                    colorTypeArray = res.obtainTypedArray(R.array.grey);
                    break;
                case "light":
                    colorTypeArray = res.obtainTypedArray(R.array.light);
                    break;
                case "brown":
                    colorTypeArray = res.obtainTypedArray(R.array.brown);
                    break;
                case "red":
                    colorTypeArray = res.obtainTypedArray(R.array.red);
                    break;
                case "lime":
                    colorTypeArray = res.obtainTypedArray(R.array.lime);
                    break;
                case "dark":
                    colorTypeArray = res.obtainTypedArray(R.array.dark);
                    break;
            }
            if (colorTypeArray != null) {
                // Only index 0 of the chosen array is read; it must be a string Color.parseColor
                // accepts, or parsing throws IllegalArgumentException.
                String colorString = colorTypeArray.getString(0);
                int tint = Color.parseColor(colorString);
                // Tint segmented group and button
                segmentedGroup.setTintColor(tint);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(colorString));
                segmentedGroup.setTintColor(tint);
                submitFundButton.setBackgroundColor(tint);
                // Recycled once its value has been read; the TypedArray must not be touched after
                // this.
                colorTypeArray.recycle();
                // Checked/unchecked color list; built but not applied
                int[][] radiostates = new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked},
                };
                int[] radiocolors = new int[]{
                        Color.parseColor("#cccccc"),
                        Color.parseColor(colorString)
                };
                ColorStateList radioList = new ColorStateList(radiostates, radiocolors);

            }
        }
    }

    /**
     * Called right after a confirmed submit queues the balance check. The amount and remarks were
     * already captured as strings, so clearing the fields does not change what gets sent.
     */
    private void clearTransferInputs() {
        amountText.setText("");
        remarksText.setText("");
    }

    /**
     * Posts the actual add or reverse, with type 1 for add and 22 for reverse as mapped by the
     * submit handler; only type 22 changes the dialog text. onTransferResponse and onTransferError
     * handle the outcome.
     */
    private void transferFunds(
            String userName,
            int type,
            String amount,
            String childId,
            String remarks) {

        Log.d("Fund", "Transfer");
        if (type == 22) {
            progressDialog.setMessage("Fund Reversing...");
        } else {
            progressDialog.setMessage("Fund Transferring...");
        }
        progressDialog.setCancelable(false);
        showProgressDialog();
        // Spaces in the configured URL are replaced by %20 before the request is built.
        Request<String> request = new StringRequest(Request.Method.POST,
                new ApiUrls().fundTransferUrl.replaceAll(" ", "%20"),
                this::onTransferResponse,
                this::onTransferError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("type", String.valueOf(type));
                params.put("amount", amount);
                params.put("child_id", childId);
                params.put("remarks", remarks);
                params.put("token", AppController.fallbackTag);
                params.put("version_code",
                        AppUtils.getFixedCode(requireActivity()));
                params.put("app_token",
                        getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                return params;
            }
        };
        // Same one-shot policy as the balance check: with zero retries a slow transfer is never
        // resent by Volley, and it fails after 20 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        AppController.getInstance().addRequestWithTag(
                request, "req_fund");
    }


    /**
     * Fetches the latest fund movements for selectedChildId into the recycler. It is called on
     * each spinner selection, from the recent-fund button, and after each successful transfer.
     */
    private void loadRecentFunds() {
        progressDialog.setMessage("Getting recent fund details...");
        progressDialog.setCancelable(false);
        showProgressDialog();
        Log.d("Ledger", "Report");
        StringRequest request = new StringRequest(Request.Method.POST, new ApiUrls().recentFundUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissProgressDialog();
                        Log.d(LOG_TAG, "onResponse: " + response);
                        JSONObject jsonResponseObject = null;
                        try {
                            jsonResponseObject = new JSONObject(response);
                            String jsonResponse = jsonResponseObject.getString("status");
                            // Three outcomes: "success" refills the list, "failed" empties it and
                            // shows the server's message, and any other status leaves both as they
                            // were and shows a toast.
                            if ("success".equals(jsonResponse)) {
                                errorMessageText.setVisibility(View.GONE);
                                //clearing prev data
                                transactionItems.clear();
                                JSONArray message = (JSONArray) jsonResponseObject.get("message");

                                for (int i = 0; i < message.length(); i++) {
                                    JSONObject recentFundObject = message.getJSONObject(i);
                                    String id = recentFundObject.getString("id");
                                    String type = recentFundObject.getString("type");
                                    String comment = recentFundObject.getString("comment");
                                    String debit = recentFundObject.getString("debit");
                                    String credit = recentFundObject.getString("credit");
                                    String date = recentFundObject.getString("date");
                                    String balance = recentFundObject.getString("balance");
                                    // LedgerEntry takes its fields in the order id, date, type,
                                    // balance, comment, credit, debit, which differs from the
                                    // order they are read above.
                                    LedgerEntry ledgerItem = new LedgerEntry(id, date, type, balance,
                                            comment, credit, debit);
                                    transactionItems.add(ledgerItem);
                                }
                                // A single notify after the whole batch, so the list redraws once
                                // per response.
                                transactionAdapter.notifyDataSetChanged();
                            } else if ("failed".equals(jsonResponse)) {
                                String errorMessage = jsonResponseObject.getString("message");
                                //clearing prev data
                                transactionItems.clear();
                                // The adapter is told about the emptied list so rows from an
                                // earlier user disappear while the message shows.
                                transactionAdapter.notifyDataSetChanged();
                                errorMessageText.setText(errorMessage);
                                errorMessageText.setVisibility(View.VISIBLE);
                            } else
                                Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();

                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                VolleyLog.e("volleyErr", String.valueOf(error));
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userSession.getUserName());
                params.put("from", "");
                params.put("to", "");
                // Read when Volley builds the body, so it carries whatever selectedChildId holds
                // at that moment.
                params.put("child_id", selectedChildId);
                params.put("token", AppController.fallbackTag);
                params.put("version_code",
                        AppUtils.getFixedCode(requireActivity()));
                params.put("app_token",
                        getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                Log.d(LOG_TAG, "getParams: " + params.keySet());
                return params;
            }
        };

        AppController.getInstance().addRequestWithTag(request, "request_recent");
    }

    /**
     * Posts name to the user-list endpoint; onUserListResponse turns the reply into spinner
     * entries. An error response only closes the dialog, so the spinner stays unfilled.
     */
    private void loadUserList(final String name) {
        progressDialog.setMessage("Retrieving Datas...");
        progressDialog.setCancelable(false);
        showProgressDialog();
        Log.d("Get", "Userlists");

        StringRequest systemUserRequest = new StringRequest(Request.Method.POST,
                new ApiUrls().userListUrl,
                this::onUserListResponse,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        dismissProgressDialog();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> loginParameters = new HashMap<String, String>();

                loginParameters.put("user_name", name);
                loginParameters.put("token", AppController.fallbackTag);
                loginParameters.put("version_code",
                        AppUtils.getFixedCode(requireActivity()));
                loginParameters.put("app_token",
                        getResources().getString(R.string.def_token));
                loginParameters.put("user_mob", userSession.getUserMobile());

                return loginParameters;
            }
        };

        // Adding request to request queue
        AppController.getInstance().

                addRequestWithTag(systemUserRequest, "req_user_list");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The isShowing check lets several callbacks call this on the shared dialog without acting on
     * one that is already closed.
     */
    private void dismissProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Second step of a transfer. On "success" the returned balance is written to the session and
     * transferFunds is called with the same arguments; the balance is not compared with the amount
     * here. Any other status ends the chain with a toast.
     */
    private void onBalanceCheckResponse(
            String name,
            int type,
            String amount,
            String childID,
            String remarks,
            String response) {

        Log.d("Response", response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            Log.d("Status :", status);
            // On a non-success status the "Checking Balance" dialog is dismissed before the toast.
            if (status.equals("success")) {
                dismissProgressDialog();
                String balance = jsonObject.getString("message");
                Log.d("Balance :", balance);
                userSession.setBalance(balance);
                transferFunds(name, type, amount, childID, remarks);
            } else {
                dismissProgressDialog();
                Toast.makeText(requireActivity(), "Problem in Authentication or Server Maintenance", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs only the error's message text, which can be null for a VolleyError created without one.
     */
    private static void logVolleyError(VolleyError error) {
        VolleyLog.e("volleyErr", error.getMessage());
    }

    private static void onSuccessSnackbarOkay(View v) {
        // The action only dismisses the snackbar.
    }

    private static void onFailureSnackbarOkay(View v) {
        // The action only dismisses the snackbar.
    }

    /**
     * Final step of a transfer; the dialog is closed on every path. On success it also refreshes
     * the wallet balance and reloads recent funds, which reopens the shared dialog with the
     * recent-funds message.
     */
    private void onTransferResponse(String response) {
        Log.d("Fund", "Response");
        Log.d(LOG_TAG, "doFundTransfer: " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                dismissProgressDialog();
                // Html.fromHtml parses any markup and toString keeps only the text, so a message
                // like "<b>Done</b>" is shown as "Done".
                String message = Html.fromHtml(jsonObject.getString("message")).toString();
                //GET Balance after Fund Transfer
                fetchWalletBalance(userSession.getUserName());
                // Anchored to userIdText, which setupUserSpinner rebinds from the fragment layout;
                // LENGTH_INDEFINITE keeps it up until its action is pressed.
                Snackbar.make(userIdText, message, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Okay", FundTransferFragment2::onSuccessSnackbarOkay).show();
                //refresh the recent fund when there is a fund transfer
                loadRecentFunds();
            } else {
                dismissProgressDialog();
                String message = Html.fromHtml(jsonObject.getString("message")).toString();
                Snackbar.make(userIdText, message, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Okay", FundTransferFragment2::onFailureSnackbarOkay).show();
            }
        } catch (JSONException e) {
            // Reached when the reply is not JSON or lacks status or message; the dialog is closed
            // and a generic toast is shown.
            e.printStackTrace();
            dismissProgressDialog();
            Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Network failure or timeout of the transfer POST. Because the policy allows no retry, this
     * fires at most once per submit.
     */
    private void onTransferError(VolleyError error) {
        Log.d(LOG_TAG, "doFundTransfer: " + error.getMessage());
        Toast.makeText(requireActivity(), "Error in Network", Toast.LENGTH_LONG).show();
        dismissProgressDialog();
    }

    /**
     * Builds the spinner data from a "success" reply whose message is an array of users with uid,
     * type, name, agency_name and username, plus an optional mobile. Any other status shows the
     * server's message as a toast.
     */
    private void onUserListResponse(String response) {
        Log.d("Response", response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                dismissProgressDialog();
                JSONArray message = (JSONArray) jsonObject.get("message");

                for (int i = 0; i < message.length(); i++) {
                    JSONObject userObject = message.getJSONObject(i);
                    String uid = userObject.getString("uid");
                    String type = userObject.getString("type");
                    String name = userObject.getString("name");
                    String agencyName = userObject.getString("agency_name");
                    String userName = userObject.getString("username");
                    // optString yields an empty string when mobile is absent, so such a user still
                    // loads. A missing uid, type, name, agency_name or username throws and ends
                    // the loop.
                    String mobile = userObject.optString("mobile");

                    userItem = new UserItem();
                    userItem.setAgencyName(agencyName);
                    userItem.setUid(uid);

                    users.add(userItem);
                    // Label shows: "Name - Agency - Mobile - UserName" but id is available in userIds
                    String idInfo = name + " - " + agencyName + " - " + mobile + " - " + userName;
                    userLabels.add(idInfo);
                    userIds.add(uid);
                    usernames.add(userName);
                    if (userLabels.isEmpty()) {
                        dismissProgressDialog();
                        userLabels.add("No User Loaded");
                        userIds.add("0");
                    } else {
                        dismissProgressDialog();
                    }
                }
                // Called once after every entry has been appended; it also binds userIdText and
                // amountText from the fragment layout.
                setupUserSpinner();
            } else {
                String message = jsonObject.getString("message");
                dismissProgressDialog();
                Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onRecentFundClick(View view) {
        loadRecentFunds();
    }

    /**
     * Handles the balance refresh after a transfer. On "success" the message is the balance: it is
     * stored in the session and shown in the navigation header and in the recharge balance view.
     * Other statuses are ignored. Example: "1500.00" shows "Wallet Balance: LKR 1500.00" and "LKR
     * 1500.00".
     */
    private void onBalanceResponse(String response) {
        Log.d("Response", response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            Log.d("Status :", status);
            if (status.equals("success")) {
                String balance = jsonObject.getString("message");
                Log.d("Balance :", balance);
                userSession.setBalance(balance);
                navBalanceText.setText("Wallet Balance: LKR " + balance);
                rechargeBalanceText.setText("LKR " + balance);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the input views, fills the spinner from userLabels and wires selection. Each selection
     * replaces the submit button's click listener with one that closes over that selection's
     * position, so a submit acts on the latest selection.
     */
    private void setupUserSpinner() {
        // Bind views from layout
        userIdText = rootView.findViewById(R.id.userIDText);
        amountText = rootView.findViewById(R.id.amountFund);
        userSpinner = rootView.findViewById(R.id.spinner1);
        // Create and set adapter for SearchableSpinner using the hosting activity
        FragmentActivity context = requireActivity();
        if (context != null) {
            ArrayAdapter<String> userAdapter =
                    new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, userLabels);
            userAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            userSpinner.setAdapter(userAdapter);
        }
        // Set click listener for spinner selection
        userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                Log.d(LOG_TAG, "onItemSelected: ");
                // userIds was filled at the same index as userLabels, so position picks the uid of
                // the label shown.
                selectedChildId = userIds.get(position);
                // Selecting a user immediately loads that user's recent funds.
                loadRecentFunds();
                submitFundButton.setOnClickListener(view -> {
                    AppUtils.hideKeyboard(requireActivity());
                    // The full label text and the bare username are both shown in the confirmation
                    // message.
                    String userNameSelected = userSpinner.getSelectedItem().toString();
                    String userNameClicked = usernames.get(position);
                    int type;
                    String childId = userIds.get(position);
                    selectedChildId = childId;
                    String transferMode = FundTransferFragment2.this.transferMode;
                    String amount = amountText.getText().toString();
                    // Example: with add checked, transferMode is "addRG", type becomes 1 and the
                    // Transfer dialog opens. With reverse checked it is "reverseRG", type 22 and
                    // the Reverse dialog. With neither mode set, type is 3 and only "Choose Fund
                    // Transaction Type" appears.
                    if (transferMode.equals("addRG")) {
                        type = 1;
                    } else if (transferMode.equals("reverseRG")) {
                        type = 22;
                    } else {
                        type = 3;
                    }
                    String remarks = remarksText.getText().toString();
                    // Blank remarks are replaced by "App Fund Transfer" before sending.
                    String transferRemarks = remarks.equals("") ? "App Fund Transfer" : remarks;
                    // Only an empty amount is rejected; the text is sent as typed, with no other
                    // check before sending.
                    if (!amount.equals("")) {
                        // Copied to a final local so the dialog lambdas can capture it.
                        final int transferType = type;
                        if (type != 22 && type != 3) {
                            AlertDialog.Builder transferAlertDialog = new AlertDialog.Builder(requireActivity());
                            transferAlertDialog.setTitle("Confirm?");
                            transferAlertDialog.setMessage("Are you sure for Fund Transfer to " + userNameSelected + " (" + userNameClicked + ")");
                            transferAlertDialog.setPositiveButton("Transfer", (dialog, which) -> {
                                // Runs only when Transfer is pressed. The inputs are cleared right
                                // after the balance check is queued, not after the transfer
                                // finishes.
                                requestBalanceBeforeTransfer(FundTransferFragment2.this.userName,
                                        transferType,
                                        amount,
                                        childId,
                                        transferRemarks);
                                clearTransferInputs();
                            });

                            // Cancel only closes the dialog; no request is sent.
                            transferAlertDialog.setNegativeButton("Cancel", (dialog, which) -> {
                            });
                            transferAlertDialog.show();
                        } else if (type == 22) {
                            AlertDialog.Builder reverseAlertDialog = new AlertDialog.Builder(requireActivity());
                            reverseAlertDialog.setTitle("Confirm?");
                            reverseAlertDialog.setMessage("Are you sure want to Reverse Amount From " + userNameSelected + " (" + userNameClicked + ")");
                            reverseAlertDialog.setPositiveButton("Reverse", (dialog, which) -> {
                                // Here userName resolves to the fragment's field, the same
                                // logged-in name the add branch passes explicitly.
                                requestBalanceBeforeTransfer(userName, transferType, amount, childId, transferRemarks);
                                clearTransferInputs();
                            });

                            reverseAlertDialog.setNegativeButton("Cancel", (dialog, which) -> {
                            });

                            reverseAlertDialog.show();
                        } else {
                            Toast.makeText(requireActivity(), "Choose Fund Transaction Type", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(requireActivity(), "Enter the Amount", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Shows the shared dialog only if it is hidden, so back-to-back requests reuse one visible
     * dialog.
     */
    private void showProgressDialog() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Refreshes the wallet balance after a successful transfer without showing progress. A failure
     * is only logged and leaves the displayed balance unchanged.
     */
    private void fetchWalletBalance(String userName) {

        Log.d("Get", "balance");
        StringRequest request = new StringRequest(Request.Method.POST, new ApiUrls().balanceUrl,
                FundTransferFragment2.this::onBalanceResponse,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        VolleyLog.e("volleyErr", volleyError.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> getBalParams = new HashMap<String, String>();
                getBalParams.put("user_name", userName);
                getBalParams.put("token", AppController.fallbackTag);
                getBalParams.put("version_code",
                        AppUtils.getFixedCode(requireActivity()));
                getBalParams.put("app_token",
                        getResources().getString(R.string.def_token));
                getBalParams.put("user_mob", userSession.getUserMobile());
                return getBalParams;
            }
        };

        // Uses the same "req_balance" tag as the balance check before a transfer.
        AppController.getInstance().addRequestWithTag(request, "req_balance");
    }

    /**
     * Builds the screen: it binds views and helpers, sets up the recent-funds recycler, starts the
     * connectivity check that leads to the user list, and registers the mode listener before the
     * add button is checked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fundtransfer, container, false);
        rootView = view;

        // rechargeBalanceText, amountInputLayout, userIdText and navBalanceText are looked up in
        // the hosting activity's views, not in this fragment's layout.
        rechargeBalanceText = requireActivity().findViewById(R.id.rechargeBalanceTextView);
        sessionHelper = new SessionHelper();
        dataHelper = new DataHelper();
        userSession = new SessionManager(requireActivity());
        preferenceStore = new ThemePreferences(requireActivity().getApplicationContext());
        userType = userSession.getUserType();
        progressDialog = new ProgressDialog(requireActivity());
        amountInputLayout = requireActivity().findViewById(R.id.amountInputLayout);
        submitFundButton = view.findViewById(R.id.submitFund);
        recentFundButton = view.findViewById(R.id.recentFund);
        errorMessageText = view.findViewById(R.id.errorMessage);
        recentFundRecycler = view.findViewById(R.id.recentFundRecycler);
        transactionItems = new ArrayList<>();
        transactionAdapter =
                new LedgerReportAdapter(this, (ArrayList<LedgerEntry>) transactionItems);
        RecyclerView.LayoutManager feedLayout = new LinearLayoutManager(requireActivity());
        recentFundRecycler.setLayoutManager(feedLayout);
        recentFundRecycler.setAdapter(transactionAdapter);
        remarksText = rootView.findViewById(R.id.remarksText);
        recentFundButton.setOnClickListener(this::onRecentFundClick);


        segmentedGroup = view.findViewById(R.id.radiobtnrecharge);
        addRadioButton = view.findViewById(R.id.addRG);
        reverseRadioButton = view.findViewById(R.id.reverseRG);


        // Fixed default tint; applyThemeColors, run at the end of this method, may set another
        // tint.
        segmentedGroup.setTintColor(Color.parseColor("#A62828"),
                Color.parseColor("#FFFFFF"));

        navigationView = requireActivity().findViewById(R.id.navigation);
        // The wallet balance label lives in the navigation view's first header.
        View headerView = navigationView.getHeaderView(0);
        navBalanceText = headerView.findViewById(R.id.rechargebalance);

        localDatabase = new UserDbHelper(requireActivity());

        agencyNames = new ArrayList<>();
        usernames = new ArrayList<>();
        userLabels = new ArrayList<>();
        users = new ArrayList<>();
        userIds = new ArrayList<>();
        userIdText = requireActivity().findViewById(R.id.userIDText);


        Log.d("Reading Name", " from Database");
        // Read before the worker thread starts, so it is set by the time loadUserList runs.
        userName = userSession.getUserName();


        // Load the user list only when the server is reachable
        FragmentActivity hostActivity = requireActivity();
        // The activity is captured on the main thread. The worker only uses it for the network
        // checks and passes results back through helpers that check the fragment is still
        // attached.
        new Thread(() -> {
            boolean isNetworkAvailable = AppUtils.isNetworkConnected(hostActivity);
            int pingStatus = AppUtils.pingServer(hostActivity);

            // The user list is requested only when a network is connected and the ping reports
            // 200; any other result shows the connection toast and leaves the spinner unfilled.
            if (isNetworkAvailable && pingStatus == 200) {
                reloadUserList();
            } else {
                showConnectionError();
            }
        }).start();

        //user type
        if ("distributor".equals(userType)) {
            // Distributors get no reverse option, so for them transferMode can only become
            // "addRG".
            reverseRadioButton.setVisibility(View.GONE);
        }

        //Switch Between Add and Reverse
        segmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {


            // Any other checked id leaves transferMode unchanged.
            switch (checkedId) {
                case R.id.addRG:
                    transferMode = "addRG";
                    break;
                case R.id.reverseRG:
                    transferMode = "reverseRG";
                    break;
            }

        });

        // Set the default checked radio button
        addRadioButton.setChecked(true);

        // The add button was checked just above, after the listener was registered, so the
        // listener has already set transferMode to "addRG". This runs last so a theme tint
        // replaces the fixed colors set earlier.
        applyThemeColors();
        return view;
    }

}

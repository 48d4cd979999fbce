/*
 * Lets the logged-in user move money to, or take it back from, a user picked from a list fetched
 * from the server. On creation a worker thread checks the network and pings the server. Only when
 * both pass does it post the user-list request on the UI thread, and the reply fills parallel
 * lists that back a searchable spinner. Picking a spinner entry installs the submit handler, which
 * maps the chosen segment to a type code, asks for confirmation, fetches the caller's money
 * balance and, if the amount fits, posts the transfer. A successful transfer then triggers a
 * balance refresh for the activity's balance views, and one progress dialog is shared by every
 * request.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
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

import api.ApiUrls;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import app.db.DataHelper;
import app.db.UserDbHelper;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.SessionHelper;
import model.UserItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import app.util.AppUtils;

/**
 * Several of its views are found in the host activity rather than in its own layout, so the
 * activity must provide the balance, user ID, amount, spinner and navigation views.
 */
public class FundTransferFragment extends Fragment {

    Button submitButton;
    TextView userIdText;
    TextView amountText;
    SessionManager session;

    /**
     * Becomes addMoney or reverseMoney when a segment is checked. The initial select value maps to
     * type code 3 on submit, which only shows a prompt to choose a type.
     */
    String transactionType = "select";


    TextView rechargeBalanceHeader;
    String userRole;
    NavigationView navigationView;
    DataHelper prefsHelper;
    SessionHelper summaryHelper;


    /**
     * Read once in onCreateView. It is sent as user_name in the user-list request and as the
     * caller in the balance check before each transfer.
     */
    String loggedUserId;

    // Method required for creating a new instance of this fragment
    public FundTransferFragment() {
    }

    UserItem currentUser;
    UserDbHelper database;
    ArrayList<UserItem> users;


    SegmentedGroup transferTypeGroup;
    RadioButton addMoneyButton, reverseMoneyButton;


    TextView dmrBalanceText;
    TextView balanceText;

    TextInputLayout amountLayout;
    /**
     * Shared by the list, balance-check and transfer requests. Each request only swaps the
     * message, and showProgress and hideProgress check isShowing, so repeated calls do not stack
     * dialogs.
     */
    ProgressDialog progressDialog;
    ArrayList<String> typeList;
    /**
     * usernames, agencyNames and userIds are parallel lists: index i in each refers to the same
     * server row, and the spinner position indexes all three.
     */
    ArrayList<String> usernames;
    ArrayList<String> agencyNames;
    ArrayList<String> userIds;
    SearchableSpinner userSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_money_fundtransfer, container, false);


        // Found through requireActivity because it lives in the host activity; loadBalance writes
        // the refreshed balance into it.
        balanceText = requireActivity().findViewById(R.id.rechargeBalanceTextView);
        summaryHelper = new SessionHelper();
        prefsHelper = new DataHelper();
        navigationView = requireActivity().findViewById(R.id.navigation);
        // Header view 0 of the navigation drawer holds this balance label.
        rechargeBalanceHeader = navigationView.getHeaderView(0).findViewById(R.id.rechargebalance);


        session = new SessionManager(requireActivity());
        userRole = session.getUserType();


        progressDialog = new ProgressDialog(requireActivity());


        amountLayout = requireActivity().findViewById(R.id.amountInputLayout);
        submitButton = (Button) view.findViewById(R.id.submitFund);
        transferTypeGroup = (SegmentedGroup) view.findViewById(R.id.radiobtnmoney);
        addMoneyButton = (RadioButton) view.findViewById(R.id.addMoney);
        reverseMoneyButton = (RadioButton) view.findViewById(R.id.reverseMoney);
        transferTypeGroup.setTintColor(Color.parseColor("#391856"), Color.parseColor("#FFFFFF"));


        database = new UserDbHelper(requireActivity());
        typeList = new ArrayList<>();
        usernames = new ArrayList<>();
        agencyNames = new ArrayList<>();
        users = new ArrayList<>();
        userIds = new ArrayList<>();

        // Looked up here and again in setupSpinner; the Snackbars in the request callbacks are
        // anchored to it.
        userIdText = requireActivity().findViewById(R.id.userIDText);
        Log.d("Reading Name", " from Database");
        loggedUserId = session.getUserId();


        // Captured on the UI thread before the worker starts, so the worker's checks have a
        // context without calling requireActivity from another thread.
        final FragmentActivity activity = requireActivity();
        new Thread(
                () -> {

                    // Both checks run on this worker thread. The list loads only when the network
                    // is connected and the ping returns 200; otherwise a toast is posted.
                    boolean isOnline = AppUtils.isNetworkConnected(activity);
                    int serverStatus = AppUtils.pingServer(activity);

                    if (isOnline && serverStatus == 200) {

                        // Moves to the UI thread, because loadUserList shows the progress dialog
                        // and its listeners update views.
                        loadUserListOnUi();
                    } else {

                        showConnectionError();
                    }


                }).start();


        // With the button hidden, transactionType cannot become reverseMoney for this role, so
        // type 22 is never sent from here.
        if ("distributor".equals(userRole)) {
            // Distributors cannot reverse money
            reverseMoneyButton.setVisibility(View.GONE);
        }


        // Only these two ids change transactionType. The submit handler reads the field at click
        // time, so switching segments after choosing a user still takes effect.
        transferTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.addMoney:
                    transactionType = "addMoney";
                    break;
                case R.id.reverseMoney:
                    transactionType = "reverseMoney";
                    break;
            }
        });


        return view;
    }


    /**
     * First step of every transfer or reversal. It posts the caller's identity to the balance URL,
     * stores the returned balance in the session and calls transferFunds only when the amount
     * fits. type, childId and remarks are passed through unchanged.
     */
    private void checkBalanceAndTransfer(final String userview, final int type, final String amount, final String childId, final String remarks) {

        Log.d("Get", "Money balance");

        String url = new ApiUrls().moneyBalanceUrl;

        progressDialog.setMessage("Checking Money Transfer Balance");
        progressDialog.setCancelable(false);
        showProgress();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    Log.d("Status :", status);
                    if (status.equals("success")) {
                        hideProgress();

                        String bal = jObj.getString("message");
                        Log.d("Money Balance :", bal);
                        // The balance is stored in the session and read back, so the comparison
                        // uses the session's value and other screens see the fresh figure.
                        session.setMoneyBalance(bal);
                        String balance = session.getMoneyBalance();


                        // Example: amount 250 against balance 1000 passes because 250 < 1000.
                        // Amount 1500 against 1000 fails and shows the insufficient-balance
                        // Snackbar. An exact string match such as 1000 and 1000 also passes.
                        if (amount.equals(balance) || Float.parseFloat(amount) < Float.parseFloat(balance)) {

                            // The progress dialog was hidden above; transferFunds reopens it with
                            // its own message.
                            transferFunds(userview, type, amount, childId, remarks);

                        } else {

                            // LENGTH_INDEFINITE keeps the message up until Okay is tapped. The
                            // empty handler relies on the Snackbar dismissing itself when its
                            // action is clicked.
                            Snackbar.make(userIdText, "Insufficient Balance in your Wallet", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Okay", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                        }
                                    }).show();


                        }


                    } else {
                        hideProgress();
                        Toast.makeText(requireActivity(), "Problem in Authentification or Server Maintainance", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed balance request is logged here, and the progress dialog opened for
                // this check is dismissed.
                hideProgress();
                VolleyLog.e("volleyErr", error.getMessage());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {


                // Posting parameters
                Map<String, String> params = new HashMap<>();
                // Carries whatever user_name the caller passed, which the submit handler sets to
                // the logged-in user's id.
                params.put("user_name", userview);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());


                return params;
            }

        };


        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(stringRequest, "req_money_balance");
    }

    /**
     * amountText is assigned in setupSpinner, and the only callers are dialogs opened from the
     * handler installed there.
     */
    private void clearAmount() {

        amountText.setText("");
    }

    /**
     * Posts the transfer itself. type 22 selects the reversing message and any other value the
     * transferring message. The submit handler sends 1 for adding money.
     */
    private void transferFunds(final String userview, final int type, final String amount, final String childId, final String remarks) {

        Log.d("Fund", "Transfer");

        // Spaces in the configured URL are percent-encoded as %20 before the request is built.
        String url = new ApiUrls().fundTransferUrl.replaceAll(" ", "%20");

        if (type==22) {
            progressDialog.setMessage("Fund Reversing...");
        }else{
            progressDialog.setMessage("Fund Transferring...");
        }

        progressDialog.setCancelable(false);
        showProgress();

        // making fresh volley request and getting json
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
                @Override
            public void onResponse(String response) {
                Log.d("Money Fund", "Response");
                try {
                    JSONObject jObj = new JSONObject(response);
                    String msg;
                    String status = jObj.getString("status");
                    if (status.equals("success")) {
                        hideProgress();

                        // The server message may carry HTML markup; fromHtml turns it into plain
                        // text for the Snackbar.
                        Spanned result = Html.fromHtml(jObj.getString("message"));
                        msg = result.toString();

                        // The displayed balance is refreshed only after a successful transfer; a
                        // failure leaves the views as they were.
                        loadBalance(session.getUserId());


                        Snackbar.make(userIdText, msg, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                }).show();


                    } else {
                        hideProgress();

                        Spanned result = Html.fromHtml(jObj.getString("message"));
                        msg = result.toString();


                        Snackbar.make(userIdText, msg, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                }).show();

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
                @Override
            public void onErrorResponse(VolleyError error) {

                hideProgress();
                // A network or timeout error shows Volley's message in a long toast after closing
                // the dialog.
                Toast.makeText(requireActivity(), error.getMessage(), Toast.LENGTH_LONG)
                        .show();
            }
        }) {
                @Override
            protected Map<String, String> getParams() {

                // Posting parameters
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userview);
                // The numeric type code is sent as text, e.g. 22 becomes "22".
                params.put("type", String.valueOf(type));
                params.put("amount", amount);
                // child_id is the uid of the spinner entry selected when submit was tapped.
                params.put("child_id", childId);
                params.put("remarks", "Hello");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());


                return params;
            }

        };
        // Sets a 20 second timeout with zero retries and a multiplier of 1.0, so Volley does not
        // resend this transfer POST after a timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(stringRequest, "req_fund");
    }

    //Get User List

    private void loadUserList(final String assignedUser) {

        // Fetches the users under assignedUser and fills the parallel lists. It is called once,
        // from the connectivity check, with the logged-in user's id.
        progressDialog.setMessage("Retrieving Datas...");
        progressDialog.setCancelable(false);
        showProgress();


        Log.d("Get", "Money Userlists");
        String url = new ApiUrls().userListUrl;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    if (status.equals("success")) {
                        hideProgress();
                        // On success, message holds an array of user objects. Each must have uid,
                        // type, name, agency_name and username, or getString throws JSONException,
                        // which is only printed, and the remaining rows are not added.
                        JSONArray userLists = (JSONArray) jObj.get("message");

                        for (int i = 0; i < userLists.length(); i++) {

                            JSONObject jsonObj = userLists.getJSONObject(i);


                            String userId = jsonObj.getString("uid");
                            String type = jsonObj.getString("type");
                            String name = jsonObj.getString("name");
                            String agencyName = jsonObj.getString("agency_name");
                            String username = jsonObj.getString("username");
                            currentUser = new UserItem();
                            currentUser.setAgencyName(agencyName);
                            currentUser.setUserId(userId);
                            // All four lists are appended in the same iteration, which keeps
                            // spinner position i aligned with userIds and usernames.
                            users.add(currentUser);
                            agencyNames.add(agencyName);
                            userIds.add(userId);
                            usernames.add(username);


                            if (agencyNames.isEmpty()) {
                                hideProgress();

                                //If no users are fetched, show a message or take necessary action
                                agencyNames.add("No User Loaded");
                                userIds.add("0");
                                setupSpinner();
                            } else {
                                hideProgress();
                                // setupSpinner runs after each row, so the adapter is rebuilt per
                                // row and the last call covers the whole list.
                                setupSpinner();

                            }


                        }


                    } else {

                        // When status is not success, the server's message is shown as a long
                        // toast.
                        String messg = jObj.getString("message");
                        hideProgress();
                        Toast.makeText(requireActivity(), messg, Toast.LENGTH_LONG)
                                .show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network error only closes the dialog. The spinner is never set up, so submit
                // keeps no click handler.
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                params.put("user_name", assignedUser);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());

                return params;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(stringRequest, "req_user_list");
    }

    /**
     * Dismisses only when the dialog is showing, so callers need not track whether it is open.
     */
    private void hideProgress() {


        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }


    /**
     * Binds the agency names to the searchable spinner and wires submit through the selection
     * listener. It also resolves amountText, which the submit handler and clearAmount rely on.
     */
    private void setupSpinner() {


        userIdText = requireActivity().findViewById(R.id.userIDText);
        amountText = requireActivity().findViewById(R.id.amountFund);
        userSpinner = requireActivity().findViewById(R.id.spinner1);


        // Create a new adapter for the Spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, agencyNames);

        // Set the layout for the dropdown items
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        // Set the adapter to the Spinner
        userSpinner.setAdapter(adapter);

        // Set the OnItemSelectedListener to handle item selection
        userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Get the selected user ID
                String id2 = userIds.get(position);

                // Set the onClickListener for the submitButton after selecting an item in the spinner
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The spinner text is the agency name. It is shown in the confirmation
                        // together with the username at the same position in parentheses.
                        String username = userSpinner.getSelectedItem().toString();
                        String userview = usernames.get(position);
                        String galiId = userIds.get(position);
                        String transactionTypeString = transactionType;
                        // 3 means no type has been chosen; addMoney maps to 1 and reverseMoney to
                        // 22. Example: with the reverse segment checked, type becomes 22 and the
                        // reverse dialog opens.
                        int type = 3;

                        final String amount = amountText.getText().toString();
                        // Get the selected transaction type

                        if (transactionTypeString.equals("addMoney")) {
                            type = 1;
                        } else if (transactionTypeString.equals("reverseMoney")) {
                            type = 22;
                        }

                        // Only an empty field is rejected here; the amount is compared as a number
                        // with the balance later, in checkBalanceAndTransfer.
                        if (amount.equals("")) {

                            Toast.makeText(requireActivity(), "Enter the Amount", Toast.LENGTH_SHORT).show();
                        } else {


                            // Copied into a final local so the dialog's click listener can capture
                            // it.
                            final int finalType = type;
                            if (finalType == 22) {

                                AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity());
                                dialog.setTitle("Confirm?");
                                dialog
                                        .setMessage("Are you sure want to Reverse Amount From " + username + " (" + userview + ")").setPositiveButton("Reverse", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {


                                                // The caller's id goes as user_name and the selected
                                                // user's uid as childId. The caller's own balance is
                                                // checked before a reversal too.
                                                checkBalanceAndTransfer(loggedUserId, finalType, amount, galiId, "");

                                                // The field is cleared as soon as the request is
                                                // queued, before any reply arrives; the entered
                                                // amount is already held in the final local.
                                                clearAmount();
                                            }
                                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                            } else if (finalType == 3) {

                                // Reached while transactionType is still select, because no
                                // segment has been checked.
                                Toast.makeText(requireActivity(), "Choose Money Transaction Type", Toast.LENGTH_SHORT).show();
                            } else {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity());
                                dialog.setTitle("Confirm?");
                                dialog
                                        .setMessage("Are you sure want to Fund Transfer to " + username + " (" + userview + ")").setPositiveButton("Transfer", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {


                                                // Same call as the reverse path, with type 1; the
                                                // balance check decides whether transferFunds runs.
                                                checkBalanceAndTransfer(loggedUserId, finalType, amount, galiId, "");


                                                clearAmount();
                                            }
                                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                            }

                        }


                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows only when the dialog is hidden, so back-to-back requests reuse one visible dialog.
     */
    private void showProgress() {

        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Fetches the balance for assignedUser without the progress dialog and writes it to the
     * session and the balance views. Errors are only logged.
     */
    private void loadBalance(final String assignedUser) {


        Log.d("Get", "balance");

        String url = new ApiUrls().moneyBalanceUrl;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    Log.d("Status :", status);
                    if (status.equals("success")) {


                        String mb = jObj.getString("message");
                        Log.d("Moneybal:", mb);
                        session.setMoneyBalance(mb);
                        // Guarded because this view is only written when it has been set.
                        if (dmrBalanceText != null) {
                            dmrBalanceText.setText("DMR Balance : LKR " + mb);
                        }
                        // Example: a message of 1000 is displayed as LKR 1000 in the activity's
                        // balance view.
                        balanceText.setText("LKR " + mb);


                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                VolleyLog.e("volleyErr", error.getMessage());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {


                // Posting parameters
                Map<String, String> params = new HashMap<>();
                params.put("user_name", assignedUser);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());


                return params;
            }

        };


        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(stringRequest, "req_balance");
    }

    /**
     * Skipped entirely when getActivity() returns null. The callback runs on the background thread and may
     * finish after that.
     */
    private void showConnectionError() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {

                Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();

            });
        }
    }

    /**
     * Called from the worker thread, which can finish after the fragment detaches, so it checks
     * for a null activity. The request must also be issued on the UI thread.
     */
    private void loadUserListOnUi() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {

                loadUserList(loggedUserId);
            });
        }
    }


}

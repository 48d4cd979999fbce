/*
 * Drives a bill-payment screen in three server steps: load utility types, then the operators of
 * the chosen type, then the parameters of the chosen operator. Each step is a form POST to the
 * same hub URL, and its reply either fills a spinner or reveals form fields. Spinner picks chain
 * the steps, so choosing a type loads its operators and choosing an operator loads its parameters;
 * row 0 of each spinner is a placeholder that hides the form instead. Type names and three
 * parallel operator lists are shared state read by spinner position. Payment and bill-info
 * requests post the form fields with the selected operator id and type name, and every request
 * carries the same user, token, version, app token and mobile fields. One progress dialog serves
 * all requests except the balance refresh, and each reply or error handler closes it.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.util.AppUtils;

import api.ApiUrls;

import com.android.volley.VolleyLog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import session.SessionManager;

import com.b2b.tmobiling.Activities.CommonWebActivity;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.b2b.tmobiling.helper.CustomSearchableSpinner;
import com.developer.kalert.KAlertDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilityHubFragment extends Fragment {
    private final String TAG = UtilityHubFragment.class.getSimpleName();
    /**
     * Holds the isfetch value from the last successful parameters reply; it is empty until an
     * operator's parameters have loaded.
     */
    private String fetchFlag = "";
    Button payBillButton;
    Button viewInfoButton;
    SessionManager session;
    ProgressDialog progressDialog;
    /**
     * Extras of the hosting activity's intent, set in onCreateView; the operators reply reads its
     * operator entry to preselect an operator.
     */
    Bundle intentExtras;
    String userName;
    /**
     * Utility type names with the "Choose" placeholder at index 0, indexed by the type spinner's
     * position; the selected entry is also sent as utilid.
     */
    ArrayList<String> typeNames;
    /**
     * Operator names, descriptions and ids are parallel lists: entry i of each describes spinner
     * row i, and row 0 holds the placeholder whose id is "0". All three are cleared together when
     * operators are requested and refilled together from the reply.
     */
    ArrayList<String> operatorNames;
    /**
     * The description at an index is the key sent as biller_id_ops when the operator at that index
     * is picked.
     */
    ArrayList<String> operatorDescriptions;
    /**
     * Ids are sent as service_provider and opID, and the number watcher compares them with fixed
     * values.
     */
    ArrayList<String> operatorIds;
    TextView rechargeBalanceView, walletBalanceView, utilityTitleView, utilityOpTypeView;
    EditText consumerNoInput, amountInput, optionalInput, mobileInput;
    TextInputLayout consumerNoLayout, amountLayout, optionalLayout, mobileLayout;
    CustomSearchableSpinner utilityTypeSpinner;
    CustomSearchableSpinner operatorSpinner;
    private ArrayAdapter<String> typeAdapter;
    private ArrayAdapter<String> operatorAdapter;

    /**
     * Builds a new adapter over operatorNames and installs it, so the spinner shows the list as
     * refilled by the latest operators reply, placeholder first.
     */
    private void setOperatorAdapter() {
        operatorAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, operatorNames);
        operatorAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        operatorSpinner.setAdapter(operatorAdapter);
    }

    /**
     * The isShowing check lets back-to-back requests share one dialog without calling show a
     * second time.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * Refreshes the balance after a successful payment. A success reply's message is stored in the
     * session and shown in two places; for example, message "150.00" gives "LKR 150.00" in the
     * activity's balance view. Any other status, bad JSON or network error leaves the old figures
     * and shows the user nothing.
     */
    private void fetchWalletBalance(final String user) {
        Log.d("Get", "balance");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().balanceUrl, res -> {
            Log.d("Response", res);
            try {
                JSONObject jObj = new JSONObject(res);
                String status = jObj.getString("status");
                Log.d("Status :", status);
                if (status.equals("success")) {
                    String balance = jObj.getString("message");
                    Log.d("Balance :", balance);
                    session.setBalance(balance);
                    // walletBalanceView is looked up only when the balance is not hidden, so the
                    // same check guards its use here.
                    if (!session.isWalletBalanceHidden()) {
                        walletBalanceView.setText("Wallet Balance: LKR " + balance);
                    }
                    rechargeBalanceView.setText("LKR " + balance);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, UtilityHubFragment::onBalanceError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }

    /**
     * Rejects blank or whitespace-only text and the exact text "0", setting the error on the
     * layout; any other text, such as "00" or "5", clears the error and passes. The text is never
     * parsed as a number.
     */
    private boolean validateAmount() {
        if (amountInput.getText().toString().trim().isEmpty() || "0".equals(amountInput.getText().toString())) {
            amountLayout.setError(getString(R.string.fill_amount));
            return false;
        } else {
            amountLayout.setError(null);
            return true;
        }
    }

    /**
     * Empties the four inputs but leaves spinner selections, field visibility and layout errors as
     * they are, so the default mobile is gone too.
     */
    private void clearFields() {
        consumerNoInput.setText("");
        amountInput.setText("");
        optionalInput.setText("");
        mobileInput.setText("");
    }

    /**
     * Runs from the confirm dialog after validation. The operator id and type name are fixed from
     * the spinner positions when this method runs, while the amount, number, reference and opt1
     * are read inside getParams when Volley builds the body.
     */
    private void payBill() {
        progressDialog.setMessage("Paying Bill...");
        progressDialog.setCancelable(false);
        showProgress();
        final String operatorId = operatorIds.get(operatorSpinner.getSelectedItemPosition());
        final String utilId = typeNames.get(utilityTypeSpinner.getSelectedItemPosition());
        Request<String> strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().billPayUrl, this::onRechargeResponse, this::onRechargeError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("req_type", "get_params");
                params.put("service_provider", operatorId);
                params.put("amount", amountInput.getText().toString());
                params.put("recharge_number", consumerNoInput.getText().toString());
                // ref_no carries the customer mobile field.
                params.put("ref_no", mobileInput.getText().toString());
                params.put("from_bbps", "1");
                params.put("utilid", utilId);
                params.put("opt1", optionalInput.getText().toString());
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                Log.d(TAG, "getParams: rechargeparam" + params.keySet());
                return params;
            }

        };
        // Sets a 120 second timeout, zero retries and a backoff multiplier of 1. Volley posts the
        // payment once, and a reply that is too slow goes to onRechargeError instead of a second
        // post.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                0,
                1));
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "doRecharge");

    }

    /**
     * Asks the hub for the operators of one type name. The three operator lists are emptied before
     * the request, so the reply rebuilds them from scratch with the placeholder first. On error
     * they stay empty and only the log records the failure.
     */
    private void loadOperatorList(final String category) {
        Log.d(TAG, "getOperators: ");

        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgress();
        Log.d("Get", "balance");
        operatorNames.clear();
        operatorDescriptions.clear();
        operatorIds.clear();
        Request<String> strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().utilityHubUrl, res -> onOperatorsResponse(category, res),
                err -> { hideProgress(); onOperatorsError(err); }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("req_type", "get_operators");
                params.put("category", category);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                Log.d(TAG, "getOps: " + params.keySet());
                return params;
            }

        };
        // 30 second timeout with no retries.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                1));
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }

    /**
     * Requests the input parameters of one operator, keyed by its description text (the full_text
     * from the operators reply) rather than its id. The reply decides which form fields appear.
     */
    private void loadOperatorParamsForOps(final String operator) {
        progressDialog.setMessage("Getting Operators...");
        progressDialog.setCancelable(false);
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().utilityHubUrl, this::onParamsResponse,
                err -> { hideProgress(); onParamsError(err); }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("req_type", "get_params");

                params.put("biller_id_ops", operator);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                Log.d(TAG, "getParams: params " + params.keySet());
                return params;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }

    /**
     * First request of the chain, sent at the end of initViews; its reply fills the type spinner.
     * It keeps Volley's default retry policy.
     */
    private void loadTypes() {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgress();
        Log.d("Get", "balance");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().utilityHubUrl, this::onTypesResponse,
                err -> { hideProgress(); onTypesError(err); }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("req_type", "get_types");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                Log.d(TAG, "getTypes: " + params.keySet());
                return params;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }

    /**
     * Dismisses only when the dialog is showing, so the repeated calls in the reply handlers have
     * no effect after the first.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Binds the views, then sets up the session, progress dialog, lists and spinner listeners, and
     * starts loadTypes last. The watcher and click listeners read session and the lists only when
     * they fire, which is after these are set.
     */
    private void initViews(View fragView) {
        // Found in the activity's layout, not the fragment view.
        rechargeBalanceView = requireActivity().findViewById(R.id.rechargeBalanceTextView);
        utilityTitleView = fragView.findViewById(R.id.utility_title);
        utilityOpTypeView = fragView.findViewById(R.id.utility_optype);
        consumerNoInput = fragView.findViewById(R.id.bill_consumer_no);
        consumerNoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The guard stops the get below from running while no operators have loaded and
                // the list is empty.
                if (!operatorIds.isEmpty() && operatorIds.size() > 0) {
                    String consumerNo = consumerNoInput.getText().toString();
                    String operatorId = operatorIds.get(operatorSpinner.getSelectedItemPosition());
                    Log.d(TAG, "onTextChanged: " + operatorId);
                    // The bill info button is only offered for operators 29 and 31 with a 10 or 12 digit number
                    if ((consumerNo.length() == 12 || consumerNo.length() == 10) && ("29".equals(operatorId) || "31".equals(operatorId))) {
                        viewInfoButton.setVisibility(View.VISIBLE);
                        Log.d(TAG, "onTextChanged: if " + operatorId);
                    } else {
                        viewInfoButton.setVisibility(View.GONE);
                        Log.d(TAG, "onTextChanged: else " + operatorId);
                    }
                    // Example: with operator "31", typing the twelfth character hides the
                    // keyboard, and with "29" the tenth does. A 12-character number under "29"
                    // still shows the button but keeps the keyboard open.
                    if (consumerNo.length() == 12 && "31".equals(operatorId)) {
                        AppUtils.hideKeyboard(getActivity());
                        Log.d(TAG, "onTextChanged: if " + operatorId);
                    }
                    if (consumerNo.length() == 10 && "29".equals(operatorId)) {
                        AppUtils.hideKeyboard(getActivity());
                        Log.d(TAG, "onTextChanged: if " + operatorId);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        amountInput = fragView.findViewById(R.id.bill_amount);
        optionalInput = fragView.findViewById(R.id.optional1);
        mobileInput = fragView.findViewById(R.id.billing_cus_mob);
        consumerNoLayout = fragView.findViewById(R.id.consumer_no_layout);
        amountLayout = fragView.findViewById(R.id.bill_amount_layout);
        optionalLayout = fragView.findViewById(R.id.optional1_layout);
        mobileLayout = fragView.findViewById(R.id.customer_mob_layout);
        utilityTypeSpinner = fragView.findViewById(R.id.utility_type_select);
        operatorSpinner = fragView.findViewById(R.id.utility_operator_select);
        payBillButton = fragView.findViewById(R.id.pay_bill);
        viewInfoButton = fragView.findViewById(R.id.view_info);
        viewInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a web activity intent with the info page URL and a form-encoded body,
                // then sends the bill-info request to the API.
                Intent i = new Intent(requireActivity(), CommonWebActivity.class);
                i.putExtra("url", new ApiUrls().billInfoPageUrl);
                try {
                    // Each value is URL-encoded as UTF-8 and joined as key=value pairs with &.
                    // Every Java platform must support UTF-8, so the catch is there only for the
                    // checked exception.
                    String postData = "user_name=" + URLEncoder.encode(session.getUserName(), "UTF-8") +
                            "&opID=" + URLEncoder.encode(operatorIds.get(operatorSpinner.getSelectedItemPosition()), "UTF-8") +
                            "&number=" + URLEncoder.encode(consumerNoInput.getText().toString(), "UTF-8") +
                            "&request_from=" + URLEncoder.encode("APP", "UTF-8") +
                            "&token=" + URLEncoder.encode(AppController.fallbackTag, "UTF-8") +
                            "&version_code=" + URLEncoder.encode(AppUtils.getFixedCode(getActivity()), "UTF-8") +
                            "&user_mob=" + URLEncoder.encode(session.getUserMobile(), "UTF-8");
                    i.putExtra("post_data", postData);
                    i.putExtra("is_scroll", "false");
                    requestBillInfo();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        // Created here, before the default mobile is read on the next line; the listeners above
        // read it only when they fire.
        session = new SessionManager(requireActivity());
        mobileInput.setText(session.getDefaultMobile());
        // Runs both when the field gains focus and when it loses focus. Whenever the field still
        // holds the stored default mobile, it is emptied.
        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (session.getDefaultMobile().equals(mobileInput.getText().toString())) {
                    mobileInput.setText("");
                }
            }
        });
        // One dialog shared by every request on this screen.
        progressDialog = new ProgressDialog(requireActivity());
        rechargeBalanceView = requireActivity().findViewById(R.id.rechargeBalanceTextView);
        if (!session.isWalletBalanceHidden()) {
            // Header view 0 of the navigation drawer holds the wallet label. It is looked up only
            // when the balance is shown, and fetchWalletBalance checks the same flag before using
            // it.
            walletBalanceView = ((NavigationView) requireActivity().findViewById(R.id.navigation)).getHeaderView(0).findViewById(R.id.rechargebalance);
        }
        userName = session.getUserName();
        // New empty lists; the reply handlers add each placeholder row.
        typeNames = new ArrayList<>();
        operatorNames = new ArrayList<>();
        operatorDescriptions = new ArrayList<>();
        operatorIds = new ArrayList<>();
        utilityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the "Choose" placeholder.
                if (i > 0) {
                    utilityTitleView.setText(typeNames.get(i));
                    // Only the "Insurance" type gets text input; every other type gets numeric
                    // input.
                    if ("Insurance".equals(typeNames.get(i)))
                        consumerNoInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    else
                        consumerNoInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    viewInfoButton.setVisibility(View.GONE);
                    // Sending the type name starts the operator load, and its reply shows the
                    // operator spinner.
                    loadOperatorList(typeNames.get(i));

                } else {
                    // Back at the placeholder: the operator spinner returns to row 0 and is hidden
                    // along with the whole form.
                    viewInfoButton.setVisibility(View.GONE);
                    utilityTitleView.setText("Bill Payment");
                    operatorSpinner.setSelection(0);
                    operatorSpinner.setVisibility(View.GONE);
                    amountLayout.setVisibility(View.GONE);
                    consumerNoLayout.setVisibility(View.GONE);
                    mobileLayout.setVisibility(View.GONE);
                    optionalLayout.setVisibility(View.GONE);
                    payBillButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any change of operator hides the info button until the number watcher fires
                // again.
                viewInfoButton.setVisibility(View.GONE);
                if (i > 0) {
                    utilityOpTypeView.setText(operatorNames.get(i));
                    // The description at the same index is the key the parameters request sends.
                    loadOperatorParamsForOps(operatorDescriptions.get(i));
                } else {
                    utilityOpTypeView.setText("");
                    amountLayout.setVisibility(View.GONE);
                    consumerNoLayout.setVisibility(View.GONE);
                    mobileLayout.setVisibility(View.GONE);
                    optionalLayout.setVisibility(View.GONE);
                    payBillButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // loadTypes comes last, after every list and listener it feeds is in place.
        payBillButton.setOnClickListener(this::onPayClick);
        loadTypes();
    }

    /**
     * Handles the payment reply. Progress is closed before the detached check, so it closes even
     * when the screen has gone. On success the form is cleared, the balance refreshed and the
     * server message shown as plain text taken from its HTML; any other status shows that message
     * in an error dialog. Both dialogs have a single Okay button.
     */
    private void onRechargeResponse(String res) {
        hideProgress();
        // A reply that comes after the screen has gone has nowhere to show.
        if (getActivity() == null) {
            return;
        }
        Log.d("recharge Response", res);
        try {
            JSONObject jObj = new JSONObject(res);
            String status = jObj.getString("status");
            Log.d("Status :", status);
            if (status.equals("success")) {
                clearFields();
                KAlertDialog alertDialog;
                hideProgress();
                fetchWalletBalance(userName);
                // Html.fromHtml(...).toString() drops the markup and keeps only the text.
                String msg = Html.fromHtml(jObj.getString("message")).toString();
                alertDialog = new KAlertDialog(requireActivity(), KAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Recharge")
                        .setContentText(msg);
                alertDialog.setConfirmText("Okay");
                alertDialog.setConfirmClickListener(alertDialog1 -> alertDialog.dismiss());
                alertDialog.confirmButtonColor(R.color.main_green_color);
                alertDialog.show();
            } else {
                hideProgress();
                String msg = Html.fromHtml(jObj.getString("message")).toString();
                KAlertDialog alertDialog;
                alertDialog = new KAlertDialog(requireActivity(), KAlertDialog.ERROR_TYPE)
                        .setTitleText("Recharge")
                        .setContentText(msg);
                alertDialog.setConfirmText("Okay");
                alertDialog.setConfirmClickListener(alertDialog12 -> alertDialog.dismiss());
                alertDialog.confirmButtonColor(R.color.main_green_color);
                alertDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as the amount check: blank text or exactly "0" fails with a generic error.
     */
    public boolean validateConsumerNo() {
        if (consumerNoInput.getText().toString().trim().isEmpty() || "0".equals(consumerNoInput.getText().toString())) {
            consumerNoLayout.setError("Enter valid detail");
            return false;
        } else {
            consumerNoLayout.setError(null);
            return true;
        }
    }

    /**
     * Blank text or "0" fails first, then anything shorter than 10 characters fails with the digit
     * message. Example: a 9-character entry fails, while any entry of 10 or more characters
     * passes; the characters are not checked to be digits.
     */
    public boolean validateMobile() {
        if (mobileInput.getText().toString().trim().isEmpty() || "0".equals(mobileInput.getText().toString())) {
            mobileLayout.setError("Enter valid detail");
            return false;
        } else if (mobileInput.getText().toString().length() < 10) {
            mobileLayout.setError("Number Should be 10 digits");
            return false;
        } else {
            mobileLayout.setError(null);
            return true;
        }
    }

    /**
     * Any network error here, including a timeout, clears the form. A missing connection is told
     * as not sent; any other error tells the user the payment was submitted and to check the
     * report.
     */
    private void onRechargeError(VolleyError err) {
        VolleyLog.e("volleyErr", err.getMessage());
        hideProgress();
        // Cleared before the detached check, so the form empties even when no dialog can be shown.
        clearFields();
        // A reply that comes after the screen has gone has nowhere to show.
        if (getActivity() == null) {
            return;
        }
        if (err instanceof NoConnectionError) {
            AppUtils.showHtmlDialog(requireActivity(), "Recharge", "Bill payment could not be sent. No network connection. Check Report.");
            return;
        }
        AppUtils.showHtmlDialog(requireActivity(), "Recharge", "Bill payment has been Submitted Successfully.Check Report.");
    }

    /**
     * Only logs the message; the caller's lambda has already closed the progress dialog.
     */
    private static void onOperatorsError(VolleyError err) {
        VolleyLog.e("volleyErr", err.getMessage());
    }

    /**
     * Rebuilds the operator spinner for a category. The placeholder row is added before the status
     * check, so even a failed reply leaves it in the lists, but the adapter is rebuilt and the
     * spinner shown only on success. Each cat_list entry adds its name, full_text and id at the
     * same index; for example, two entries give three rows with the placeholder at 0.
     */
    private void onOperatorsResponse(final String category, String res) {
        hideProgress();
        Log.d("ops Response", res);
        String status;
        try {
            JSONObject jObj = new JSONObject(res);
            status = jObj.getString("status");
            Log.d("Status :", status);
            operatorNames.add("Choose operator");
            operatorDescriptions.add("Choose operator");
            operatorIds.add("0");
            if (status.equals("success")) {
                JSONArray typeObjects = (JSONArray) jObj.get("cat_list");
                for (int i = 0; i < typeObjects.length(); i++) {
                    JSONObject typeObject = typeObjects.getJSONObject(i);
                    final String operatorDesc = typeObject.getString("full_text");
                    final String operatorName = typeObject.getString("name");
                    final String operatorId = typeObject.getString("id");
                    Log.d(TAG, "onResponse: type:" + operatorDesc);
                    operatorNames.add(operatorName);
                    operatorDescriptions.add(operatorDesc);
                    operatorIds.add(operatorId);
                }
                setOperatorAdapter();
                // An operator extra from the launching intent preselects that operator by name and
                // locks the spinner against changes.
                String operator = intentExtras.getString("operator");
                Log.d(TAG, "getOperators: " + operator);
                if (operator != null) {
                    int selOperatorIndex = operatorNames.indexOf(operator);
                    operatorSpinner.setSelection(selOperatorIndex);
                    operatorSpinner.setClickable(false);
                    operatorSpinner.setEnabled(false);
                }
                operatorSpinner.setVisibility(View.VISIBLE);
                // For FASTag the consumer field's hint becomes Vehicle number; other categories
                // leave the hint unchanged.
                if ("FASTag".equals(category)) consumerNoLayout.setHint("Vehicle number");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the form for the picked operator. On success the amount, number and mobile fields and
     * the pay button appear, and the optional field appears only when opt1 is non-empty, using
     * opt1 as its hint. isfetch is stored in fetchFlag, and "FALSE" adds a toast. Any other status
     * hides the pay button and shows the server message.
     */
    private void onParamsResponse(String res) {
        hideProgress();
        Log.d("types Response", res);
        String status;
        try {
            JSONObject jObj = new JSONObject(res);
            status = jObj.getString("status");
            Log.d("Status :", status);
            if (status.equals("success")) {
                // An absent opt1 reads as "" and hides the optional field.
                final String optional1Hint = jObj.optString("opt1", "");
                fetchFlag = jObj.optString("isfetch", "");
                if("FALSE".equals(fetchFlag)) {
                    payBillButton.setText("Pay Bill");
                    Toast.makeText(requireActivity(),"Bill fetch not available for this operator.",Toast.LENGTH_SHORT).show();
                } else payBillButton.setText("Pay Bill");
                if (!"".equals(optional1Hint)) {
                    optionalLayout.setVisibility(View.VISIBLE);
                    optionalLayout.setHint(optional1Hint);
                } else optionalLayout.setVisibility(View.GONE);
                amountLayout.setVisibility(View.VISIBLE);
                consumerNoLayout.setVisibility(View.VISIBLE);
                mobileLayout.setVisibility(View.VISIBLE);
                payBillButton.setVisibility(View.VISIBLE);
            } else {
                payBillButton.setVisibility(View.GONE);
                AppUtils.showHtmlDialog(requireActivity(), "", jObj.optString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs; the caller's lambda closes the progress dialog.
     */
    private static void onParamsError(VolleyError err) {
        VolleyLog.e("volleyErr", err.getMessage());
    }

    /**
     * Fills the type spinner. "Choose" goes in at index 0 before the status check, each cats_list
     * entry's type follows, and the adapter is set only on success. An op_type extra preselects
     * that type by name, locks the spinner and sets the title; without it the type spinner is
     * shown and the operator spinner hidden until a type is picked.
     */
    private void onTypesResponse(String res) {
        hideProgress();
        Log.d("types Response", res);
        String status;
        try {
            JSONObject jObj = new JSONObject(res);
            status = jObj.getString("status");
            Log.d("Status :", status);
            typeNames.add("Choose");
            if (status.equals("success")) {
                JSONArray typeObjects = (JSONArray) jObj.get("cats_list");
                for (int i = 0; i < typeObjects.length(); i++) {
                    JSONObject typeObject = typeObjects.getJSONObject(i);
                    final String type = typeObject.getString("type");
                    Log.d(TAG, "onResponse: type:" + type);
                    typeNames.add(type);
                }
                setTypeAdapter();
                // Read from the activity intent directly rather than from intentExtras.
                Bundle bundle = requireActivity().getIntent().getExtras();
                String operatorType = bundle.getString("op_type");
                Log.d(TAG, "onResponse: op_type" + operatorType);
                if (operatorType != null) {
                    int selType = typeNames.indexOf(operatorType);
                    utilityTypeSpinner.setSelection(selType);
                    utilityTypeSpinner.setEnabled(false);
                    utilityTypeSpinner.setClickable(false);
                    utilityTitleView.setText(operatorType);
                    if ("FASTag".equals(operatorType)) consumerNoLayout.setHint("Vehicle number");
                } else {
                    utilityTypeSpinner.setVisibility(View.VISIBLE);
                    operatorSpinner.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs; the caller's lambda closes the progress dialog.
     */
    private static void onTypesError(VolleyError err) {
        VolleyLog.e("volleyErr", err.getMessage());
    }

    /**
     * The checks short-circuit in order, so only the first failing field gets its error updated.
     * The confirm dialog repeats the number and amount in enlarged text; only its Recharge button
     * calls payBill, and Cancel just closes it.
     */
    private void onPayClick(View v) {
        if (validateConsumerNo() && validateAmount() && validateMobile()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle("Verify This on Customer Side");
            builder.setMessage(Html.fromHtml("Are you sure want to Recharge?"
                    + "\nNumber : <big><big><big>" + consumerNoInput.getText().toString() + "</big></big></big>"
                    + "\nAmount :<big><big><big> " + amountInput.getText().toString() + "</big></big></big>"));
            builder.setPositiveButton("Recharge", (dialog, which) -> payBill());
            builder.setNegativeButton("Cancel", (dialog, which) -> {
            });
            builder.show();
        }
    }

    /**
     * On success the reply's text field becomes the dialog content. Pay copies total_due into the
     * amount field and closes the dialog without sending anything, so the payment still goes
     * through the pay button and its checks. Example: total_due "2450.00" puts 2450.00 in the
     * amount field. Any other status shows the message in an error dialog titled Recharge.
     */
    private void onBillInfoResponse(String res) {
        hideProgress();
        Log.d("recharge Response", res);
        try {
            JSONObject jObj = new JSONObject(res);
            String status = jObj.getString("status");
            Log.d("Status :", status);
            if (status.equals("success")) {
                KAlertDialog alertDialog;
                String amount = jObj.optString("message");
                String info = jObj.optString("text");
                String totalDue = jObj.optString("total_due");
                String msg = Html.fromHtml(amount).toString();
                alertDialog = new KAlertDialog(getActivity(), KAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Bill Info")
                        .setContentText(info);
                alertDialog.setConfirmText("Pay");
                alertDialog.setConfirmClickListener(alertDialog1 -> {
                    amountInput.setText(totalDue);
                    alertDialog.dismiss();
                });
                alertDialog.setCancelText("Cancel");
                alertDialog.confirmButtonColor(R.color.main_green_color);
                alertDialog.setCancelClickListener(new KAlertDialog.KAlertClickListener() {
                    @Override
                    public void onClick(KAlertDialog sweetAlertDialog) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            } else {
                hideProgress();
                String msg = Html.fromHtml(jObj.optString("message", "")).toString();
                KAlertDialog alertDialog;
                alertDialog = new KAlertDialog(requireActivity(), KAlertDialog.ERROR_TYPE)
                        .setTitleText("Recharge")
                        .setContentText(msg);
                alertDialog.setConfirmText("Okay");
                alertDialog.setConfirmClickListener(alertDialog12 -> alertDialog.dismiss());
                alertDialog.confirmButtonColor(R.color.main_green_color);
                alertDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other lookups, a bill-info error clears the whole form and tells the user.
     */
    private void onBillInfoError(VolleyError err) {
        VolleyLog.e("volleyErr", err.getMessage());
        hideProgress();
        clearFields();
        AppUtils.showHtmlDialog(requireActivity(), "Info", "Error in loading info.");
    }

    /**
     * Only logs; the old balance figures stay on screen.
     */
    private static void onBalanceError(VolleyError err) {
        VolleyLog.e("volleyErr", err.getMessage());
    }

    /**
     * Posts the payment fields plus opID, number and request_from to the bill-info URL. The
     * operator id goes in both service_provider and opID, and the consumer number in both number
     * and recharge_number. It uses the same 120 second, no-retry policy and doRecharge tag as
     * payBill.
     */
    private void requestBillInfo() {
        progressDialog.setMessage("Loading info...");
        progressDialog.setCancelable(false);
        showProgress();
        // Fixed from the spinner position when the request is built.
        final String operatorId = operatorIds.get(operatorSpinner.getSelectedItemPosition());
        final String utilId = typeNames.get(utilityTypeSpinner.getSelectedItemPosition());
        Request<String> strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().billInfoUrl, this::onBillInfoResponse, this::onBillInfoError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("req_type", "get_params");
                params.put("service_provider", operatorId);
                params.put("opID", operatorIds.get(operatorSpinner.getSelectedItemPosition()));
                params.put("number", consumerNoInput.getText().toString());
                params.put("request_from", "APP");
                params.put("amount", amountInput.getText().toString());
                params.put("recharge_number", consumerNoInput.getText().toString());
                params.put("ref_no", mobileInput.getText().toString());
                params.put("from_bbps", "1");
                params.put("utilid", utilId);
                params.put("opt1", optionalInput.getText().toString());
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                Log.d(TAG, "getParams: rechargeparam" + params.keySet());
                return params;
            }

        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                0,
                1));
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "doRecharge");

    }

    /**
     * Mirrors setOperatorAdapter for the type list, which keeps "Choose" at row 0.
     */
    private void setTypeAdapter() {
        typeAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, typeNames);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        utilityTypeSpinner.setAdapter(typeAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_utilityhub, container, false);
        initViews(v);
        // Set after initViews has queued the types request; the operators reply that reads it
        // arrives later, on the main thread, once a type is chosen.
        intentExtras = requireActivity().getIntent().getExtras();
        Log.d(TAG, "onCreateView: bundle  " + intentExtras.getString("request_type"));
        return v;
    }
}

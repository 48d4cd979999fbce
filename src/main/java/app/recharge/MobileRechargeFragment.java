/*
 * Fragment for prepaid, postpaid, DTH and card top-ups. A segmented radio group picks the type,
 * reloads the operator spinner from the local provider database, and swaps between the mobile and
 * DTH number fields. Typing a full mobile number posts an operator lookup whose answer selects the
 * spinner entry. Picking an operator reveals a pulsing plans button, and the amount chosen on the
 * plans screen comes back through onActivityResult. Proceed runs the per-type validators, then a
 * confirmation dialog, then the recharge POST, after which the wallet balance is refreshed.
 * Requests that show progress share one ProgressDialog, every request goes through AppController's
 * Volley queue, and most read the shared rechargeType, operatorCode and input fields at send time.
 */
package app.recharge;

import model.OperatorItem;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import api.ApiUrls;
import app.adapters.BillerIconAdapter;
import app.db.ServiceProviderDbHelper;
import app.db.ZoneDbHelper;
import theme.ThemePreferences;
import app.util.AppUtils;
import com.android.volley.VolleyLog;
import session.SessionManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.Activities.PlanActivity;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.developer.kalert.KAlertDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileRechargeFragment extends Fragment  {

    /**
     * The log tag is HomeActivity's simple name, so this fragment logs under that class's tag.
     * getLogTag hands it to the inner watcher classes.
     */
    private static String TAG = HomeActivity.class.getSimpleName();

    Button dthDetailsButton;
    NavigationView navigationView;
    TextView navBalanceView;
    TextView balanceView;
    TextView heavyRefreshView;
    /**
     * Holds the saved theme settings that getThemeColor and applyTheme read to choose colors.
     */
    private ThemePreferences themePrefs;

    CoordinatorLayout coordinatorLayout;
    EditText mobileNumberInput;
    Spinner operatorSpinner;
    EditText amountInput;
    EditText dthNumberInput;
    Button proceedButton;
    RadioButton prepaidRadio;
    RadioButton postpaidRadio;
    RadioButton cardRadio;
    RadioButton dthRadio;
    SegmentedGroup segmentedGroup;
    Animation blinkAnimation;
    Button viewPlansButton;
    /**
     * Set from the operator lookup's message field through setOperatorMessage.
     */
    private String operatorMessage;
    /**
     * Circle text from the operator lookup, which is also written into operatorLayout's error
     * text. It is blanked when the mobile field is emptied or the DTH number has fewer than eight
     * characters.
     */
    String circle;
    /**
     * The contact picked in the phone picker. onActivityResult sets it before readContactNumber
     * queries it.
     */
    private Uri contactUri;
    SessionManager userPrefs;
    /**
     * One dialog shared by every request that shows progress. showProgress and dismissProgress
     * both check isShowing, so overlapping requests never stack dialogs. Each request sets its own
     * message and cancelable flag, and a cancel listener stays attached until a later call
     * replaces it.
     */
    ProgressDialog progressDialog;
    /**
     * Rows last loaded for the current type. The spinner adapter is built from this list, so
     * spinner positions line up with operatorIds and with the per-type name lists.
     */
    List<OperatorItem> operators;
    /**
     * Operator names per type, filled in the same order as operators. checkOperator turns a
     * returned name into a spinner position with indexOf, and showConfirmDialog reads the card
     * name by position.
     */
    ArrayList<String> prepaidOperators, postpaidOperators, dthOperators, cardOperators;
    ZoneDbHelper localStore;
    ServiceProviderDbHelper operatorDb;
    /**
     * Operator ids in spinner order, rebuilt together with the adapter by every load method.
     * OperatorSelectionListener maps the selected position to an id through this list.
     */
    List<String> operatorIds;
    List<Integer> operatorIntIds;
    BillerIconAdapter spinnerAdapter;
    TextInputLayout mobileNumberLayout, operatorLayout, amountLayout, dthNumberLayout;
    TextView circleView;
    ImageButton contactButton;
    /**
     * rechargeType is prepaid, postpaid, dth or card, and starts as prepaid to match the list
     * loaded in onCreateView. rechargeNumber is the number fixed by onProceedClicked. After a
     * selection, selectedOperatorId and operatorCode both hold the chosen operator id.
     */
    String selectedOperatorId, rechargeType = "prepaid", rechargeNumber, planCode = null, dthNumber;
    /**
     * Result of the DTH number-length rule in the operator switch. onProceedClicked resets it to
     * true before rerunning that rule, and operators without a length rule leave it true.
     */
    Boolean numberValid = true;
    private boolean suppressLookup = false; // set once a DTH operator is picked, cleared when the DTH number changes

    /**
     * opMasterId, plansApi and circleMasterId are read by openPlans. Both the lookup response and
     * the operator switch write opMasterId, so whichever ran last wins.
     */
    int opMasterId;
    String plansApi;
    String circleMasterId;
    String[] emptyItems = {};
    /**
     * validateAmount stores the amount text in userName, card mode blanks it, and submitRecharge
     * receives it as its amount argument. userNameValue is the session user name sent as
     * user_name, and operatorCode is the selected operator id.
     */
    String userName, userNameValue, operatorCode;

    /**
     * Delay for the DTH debounce, replaced by the session value in onCreateView. lastTypedMillis
     * records when the DTH field last held six or more characters.
     */
    long debounceMillis = 1000;
    long lastTypedMillis = 0;
    /**
     * Handler bound to the looper of the thread that creates the fragment. DthNumberWatcher posts
     * refreshRunnable on it after debounceMillis, and edits or selections remove any pending post.
     */
    Handler handler = new Handler();

    private Runnable refreshRunnable;

    /**
     * First of two heavy-refresh steps: posts heavy_refresh_com for the DTH number and the
     * selected operator. showHeavyRefreshDialog turns a success reply into a confirmation whose
     * Okay button sends heavy_refresh through RefreshClickListener. The progress dialog can't be
     * cancelled, so it stays until a reply or an error arrives.
     */
    private void requestHeavyRefreshCom() {
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Heavy refresh loading...");
        showProgress();
        Request<String> stringRequest = new StringRequest(
                Request.Method.POST,
                new ApiUrls().mainUrl,
                this::showHeavyRefreshDialog,
                this::showRefreshComError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("req_type", "heavy_refresh_com");
                params.put("mobile", dthNumberInput.getText().toString());
                params.put("operator_id", operatorCode);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userPrefs.getUserMobile());
                return params;
            }
        };
        // A 20 s timeout with 4 retries. With the default multiplier of 1, each retry doubles the
        // timeout: 20, 40, 80, 160 and 320 s, up to 620 s before the error toast.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        20000,
                        4,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequestWithTag(stringRequest, "tag_string_req");
    }

    /**
     * Posts the recharge with the given user name, operator id, number and amount; rvalue is read
     * from rechargeType when Volley builds the body. The form is cleared before queuing, which
     * leaves the body unchanged because the values arrive as arguments. Emptying the number fields
     * still runs both text watchers.
     */
    private void submitRecharge(String userName, String serviceProvider, String rechargeNumber, String amount) {
        progressDialog.setMessage("Processing your Recharge to" + rechargeNumber);
        progressDialog.setCancelable(false);
        showProgress();
        clearFields();
        final Request<String> stringRequest = new StringRequest(
                Request.Method.POST,
                new ApiUrls().rechargeUrl,
                response -> handleRechargeResponse(userName, response),
                this::handleRechargeError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("service_provider", serviceProvider);
                params.put("amount", amount);
                params.put("recharge_number", rechargeNumber);
                params.put("rvalue", rechargeType);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userPrefs.getUserMobile());
                Log.d(TAG, "getParams: " + params.keySet());

                return params;
            }
        };
        // The timeout comes from the session. With zero retries Volley sends the recharge once,
        // and a timeout goes to handleRechargeError instead of a second post.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(userPrefs.getRequestTimeout(),
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequestWithTag(stringRequest, "req_recharge");
    }

    /**
     * Opens the plans screen for DTH with the operator id and DTH number, and plansApi fixed to
     * dth. Request code 5 makes onActivityResult treat the result exactly like the one from
     * openPlans.
     */
    private void openDthPlans() {
        Intent intent = new Intent(requireActivity(), PlanActivity.class);
        intent.putExtra("op_name", operatorCode);
        intent.putExtra("mobile", dthNumberInput.getText().toString());
        intent.putExtra("plansApi", "dth");
        startActivityForResult(intent, 5);
    }

    /**
     * Returns the first entry of the color array named by the saved theme, or #A62828 when theming
     * is off or the name isn't one of the twelve cases. The name is lower-cased first, so Red and
     * red both match. The result is the selected-text color passed to the spinner adapters.
     */
    private int getThemeColor() {
        String isThemeEnabled = themePrefs.getThemeEnabled();
        String theme = themePrefs.getThemeColorName();
        int parsedColor;
        if ("true".equals(isThemeEnabled)) {
            TypedArray colorsArray = null;
            Resources res = getResources();
            switch (theme.toLowerCase()) {
                case "red":
                    colorsArray = res.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    colorsArray = res.obtainTypedArray(R.array.green);
                    break;
                case "blue":
                    colorsArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "skyblue":
                    colorsArray = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "pink":
                    colorsArray = res.obtainTypedArray(R.array.pink);
                    break;
                case "dark":
                    colorsArray = res.obtainTypedArray(R.array.dark);
                    break;
                case "brown":
                    colorsArray = res.obtainTypedArray(R.array.brown);
                    break;
                case "purple":
                    colorsArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "light":
                    colorsArray = res.obtainTypedArray(R.array.light);
                    break;
                case "grey":
                    colorsArray = res.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    colorsArray = res.obtainTypedArray(R.array.lime);
                    break;
                case "orange":
                    colorsArray = res.obtainTypedArray(R.array.orange);
                    break;

            }

            // An unlisted theme name leaves colorsArray null, which falls back to the same default
            // as theming off.
            if (null != colorsArray) {
                String hexColor = colorsArray.getString(0);
                // The string is read before the TypedArray is recycled, since a recycled array
                // must not be read again.
                colorsArray.recycle();
                parsedColor = Color.parseColor(hexColor);

            } else {
                parsedColor = Color.parseColor("#A62828");

            }
        } else {
            parsedColor = Color.parseColor("#A62828");
        }
        return parsedColor;
    }

    /**
     * Rebuilds the card names and ids from the getServiceProvidersOfType6 rows, then sets an
     * adapter built with the extra card argument. It does not call refreshOperatorSpinner, unlike
     * the other loaders.
     */
    private void loadCardOperators() {
        cardOperators.clear();
        operatorIds.clear();
        operators = operatorDb.getServiceProvidersOfType6();
        for (OperatorItem operator : operators) {
            String name = operator.getName();
            String suspensionCode = operator.getSmsCode();
            String opCode = operator.getId();
            cardOperators.add(name);
            operatorIds.add(opCode);
            name.isEmpty();
        }

        int selectedTextColor= getThemeColor();
        // The cast needs the db helper to return an ArrayList; any other List type would throw
        // ClassCastException here.
        BillerIconAdapter cardOperatorAdapter = new BillerIconAdapter(requireActivity(),R.layout.sp_spinner_layout,R.id.txt,(ArrayList<OperatorItem>) operators,"recharge",selectedTextColor,"card");

        operatorSpinner.setAdapter(cardOperatorAdapter);
    }

    /**
     * Rebuilds the DTH names and ids from the getServiceProvidersOfType3 rows and resets the
     * spinner through refreshOperatorSpinner.
     */
    private void loadDthOperators() {
        dthOperators.clear();
        operatorIds.clear();
        operators = operatorDb.getServiceProvidersOfType3();
        for (OperatorItem operator : operators) {
            String name = operator.getName();
            String suspensionCode = operator.getSmsCode();
            String opCode = operator.getId();
            dthOperators.add(name);
            operatorIds.add(opCode);
            name.isEmpty();
        }
        refreshOperatorSpinner();
    }

    /**
     * Posts dth_info for the current DTH number and operator; handleDthUserResponse shows the
     * answer. Cancelling the progress dialog drops every request tagged req_dth_info. The error
     * listener is empty, so after a failure the dialog stays until the user cancels it.
     */
    private void fetchDthUserDetails() {
        String mobileNumber = dthNumberInput.getText().toString();
        showProgress();

        Log.d(TAG, "getDTHUserDetails");
        progressDialog.setMessage("Getting user details for " + mobileNumber);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(di -> cancelDthRequest(di));

        final Request<String> stringRequest = new StringRequest(
                Request.Method.POST,
                new ApiUrls().mainUrl,
                response -> handleDthUserResponse(response),
                error -> {
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the URL
                Map<String, String> params = new HashMap<>();
                params.put("req_type", "dth_info");
                params.put("mobile", mobileNumber);
                params.put("operator_id", operatorCode);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userPrefs.getUserMobile());
                return params;
            }
        };
        // A 20 s timeout with one retry, so the waits are 20 s and then 40 s at the default
        // multiplier.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(20000,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequestWithTag(stringRequest, "req_dth_info");
    }

    /**
     * Rebuilds the postpaid names and ids from the getServiceProvidersOfType2 rows and resets the
     * spinner.
     */
    private void loadPostpaidOperators() {
        postpaidOperators.clear();
        operatorIds.clear();
        operators = operatorDb.getServiceProvidersOfType2();
        for (OperatorItem operator : operators) {
            String name = operator.getName();
            String suspensionCode = operator.getSmsCode();
            String opCode = operator.getId();
            postpaidOperators.add(name);
            operatorIds.add(opCode);
            name.isEmpty();
        }
        refreshOperatorSpinner();
    }

    /**
     * Rebuilds the prepaid names and ids from the getServiceProvidersOfType1 rows. This is also
     * the list shown first by onCreateView and the list reloaded after a provider download.
     */
    private void loadPrepaidOperators() {
        prepaidOperators.clear();
        operatorIds.clear();
        operators = operatorDb.getServiceProvidersOfType1();
        int count = Integer.parseInt(operatorDb.countServiceProviders());
        Log.d(TAG, "getPrepaidLists: count : " + operators.size());
        for (OperatorItem operator : operators) {
            String name = operator.getName();
            Log.d(TAG, "getPrepaidLists: name : " + name);

            String suspensionCode = operator.getSmsCode();
            String opCode = operator.getId();
            prepaidOperators.add(name);
            operatorIds.add(opCode);
            name.isEmpty();
        }
        Log.d(TAG, "getPrepaidLists: count 2: " + operators.size());
        // A result of exactly one row starts fetchProviders. Its success handler refills the table
        // and calls this method again.
        if (1 == operators.size()) {
            fetchProviders();
        } else {
            Log.d(TAG, "getPrepaidLists: count 3: " + operators.size());

        }
        // The spinner is set from the current rows right away; a download started above replaces
        // the adapter when its reply arrives.
        refreshOperatorSpinner();
    }

    /**
     * Downloads the full provider list with only the common session fields, and
     * handleProvidersResponse rewrites the local table. The request is queued without a tag and
     * its errors are ignored, so cancelling the dialog only hides it.
     */
    private void fetchProviders() {

        Log.d("Get Providers", "method");
        progressDialog.setMessage("Getting providers");
        progressDialog.setCancelable(true);
        showProgress();
        final Request<String> stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().providersUrl,
                response -> handleProvidersResponse(response), error -> ignoreProvidersError(error)) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the URL
                Map<String, String> params = new HashMap<>();
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userPrefs.getUserMobile());
                return params;
            }
        };
        // A 20 s timeout with no retries.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(20000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequest(stringRequest);
    }

    /**
     * Second heavy-refresh step, reached through RefreshClickListener once the user confirms. It
     * posts heavy_refresh for the current DTH number and operator, shows the reply's message as
     * HTML, or shows a toast on error. The timeout is 10 s with no retries.
     */
    private void requestHeavyRefresh() {
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Heavy refresh loading...");
        showProgress();
        Request<String> stringRequest = new StringRequest(
                Request.Method.POST,
                new ApiUrls().mainUrl,
                this::showHeavyRefreshMessage,
                error -> {
                    showHeavyRefreshError(error);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("req_type", "heavy_refresh");
                params.put("mobile", dthNumberInput.getText().toString());
                params.put("operator_id", operatorCode);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userPrefs.getUserMobile());
                return params;
            }
        };
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequestWithTag(stringRequest, "tag_string_req");
    }

    /**
     * The isShowing guard lets handlers call this twice, as handleRechargeResponse and
     * handleProvidersResponse do, without acting on a closed dialog.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Cancel listener for the lookup's progress dialog. Cancelling drops queued and in-flight
     * requests tagged req_operator, so Volley never delivers their replies to the spinner.
     */
    private static void cancelOperatorRequest(DialogInterface dialogInterface) {
        AppController.getInstance().cancelAll("req_operator");
    }

    /**
     * A lookup error only closes progress; the spinner keeps its current selection.
     */
    private void handleOperatorError(VolleyError error) {
        dismissProgress();
    }

    /**
     * Handles the heavy_refresh_com reply. On success it shows the server's HTML message with
     * Okay, which sends heavy_refresh, and Cancel, which does nothing. On failed it shows the
     * message in an HTML dialog, and any other status shows nothing. A missing status key throws
     * JSONException, which is only logged.
     */
    private void showHeavyRefreshDialog(String response) {
        dismissProgress();
        Log.d("doHeavyRefresh", "Response" + response);
        try {
            // Parsing response
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.getString("status");
            if ("success".equals(status)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle("Confirmation");
                builder.setMessage(Html.fromHtml(jsonResponse.optString("message")));
                builder.setPositiveButton("Okay", new RefreshClickListener(this));
                builder.setNegativeButton("Cancel", new CancelClickListener(this));
                builder.show();
            } else if ("failed".equals(status)) {
                // Showing HTML message
                AppUtils.showHtmlDialog(requireActivity(),
                        "Heavy refresh",
                        jsonResponse.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes progress and shows the Volley error text as a long toast for the first heavy-refresh
     * step.
     */
    private void showRefreshComError(VolleyError error) {
        dismissProgress();
        Toast.makeText(requireActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Any reply that has a status field marks a recharge as pending in the session before the
     * status is compared. On success it refreshes the wallet balance and shows a success alert
     * with the server's HTML message as plain text. Any other status shows the raw message in an
     * error alert. A reply that isn't JSON, or has no status, falls back to the submitted message.
     */
    private void handleRechargeResponse(String userName, String response) {
        dismissProgress();
        // A reply that comes after the screen has gone has nowhere to show.
        if (getActivity() == null) {
            return;
        }
        Log.d(TAG, "doRecharge: " + response);
        try {
            // Parsing response
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            userPrefs.setRechargePending(true);
            if (status.equals("success")) {
                dismissProgress();
                fetchWalletBalance(userName);

                String office = Html.fromHtml(jsonObject.getString("message")).toString();
                // Any exception while building or showing the alert is caught and logged, so the
                // balance request above still goes out.
                try {
                    // type 2: success dialog
                    KAlertDialog sDialog = new KAlertDialog(requireActivity(), 2)
                            .setTitleText("Recharge")
                            .setContentText(office);
                    sDialog.setConfirmText("Okay");
                    sDialog.setConfirmClickListener(new DismissSuccessListener(this, sDialog));
                    sDialog.confirmButtonColor(R.color.main_green_color);
                    sDialog.show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

            } else {
                dismissProgress();
                String officev = jsonObject.getString("message");
                try {
                    // type 1: error dialog
                    KAlertDialog sDialog = new KAlertDialog(requireActivity(), 1).setTitleText("Recharge")
                            .setContentText(officev);
                    sDialog.setConfirmText("Okay");
                    sDialog.setConfirmClickListener(new DismissFailureListener(this, sDialog));
                    sDialog.confirmButtonColor(R.color.main_green_color);
                    sDialog.show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
            AppUtils.showHtmlDialog(requireActivity(),
                    "Recharge", "Your Recharge has been Submitted Successfully.Check Report.");
        }
    }

    /**
     * Any network error other than a missing connection, including a timeout, shows the submitted
     * message and points the user to the report, not a failure.
     */
    private void handleRechargeError(VolleyError error) {
        dismissProgress();
        VolleyLog.e("Recharge Err", String.valueOf(error));
        // A reply that comes after the screen has gone has nowhere to show.
        if (getActivity() == null) {
            return;
        }
        if (error instanceof NoConnectionError) {
            AppUtils.showHtmlDialog(requireActivity(), "Recharge", "Your Recharge could not be sent. No network connection. Check Report.");
            return;
        }
        AppUtils.showHtmlDialog(requireActivity(),
                "Recharge", "Your Recharge has been Submitted Successfully.Check Report.");
    }

    /**
     * Cancel listener for the DTH details progress dialog; it drops requests tagged req_dth_info.
     */
    private static void cancelDthRequest(DialogInterface dialogInterface) {
        AppController.getInstance().cancelAll("req_dth_info");
    }

    /**
     * Shows customer_info for success and for any status except failed, including a missing
     * status, because optString then returns an empty string. failed shows the server's message
     * instead. Text that isn't JSON is only logged after progress closes.
     */
    private void handleDthUserResponse(String response) {
        dismissProgress();
        Log.d("getDTHUserDetails", "Response" + response);
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.optString("status");
            if (status.equals("success")) {
                AppUtils.showHtmlDialog(requireActivity(),
                        "Customer Details",
                        jsonResponse.optString("customer_info"));
            } else if ("failed".equals(status)) {
                AppUtils.showHtmlDialog(requireActivity(),
                        "Customer Details",
                        jsonResponse.optString("message"));
            } else {
                AppUtils.showHtmlDialog(requireActivity(),
                        "Customer Details",
                        jsonResponse.optString("customer_info"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, saves the reply's version, empties the provider table, and inserts nine
     * placeholder rows, one per type 1 through 9. It then inserts one row per entry of the message
     * array and reloads the prepaid list. Each entry needs id, type, name and smscode. A missing
     * key throws JSONException, which stops the loop with the rows inserted so far and skips the
     * reload. A non-success status is only logged.
     */
    private void handleProvidersResponse(String response) {
        try {
            dismissProgress();
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.getString("status");
            dismissProgress();
            if (status.equals("success")) {
                String version = jsonResponse.getString("version");
                userPrefs.saveVersion(version);
                JSONArray providersArray = (JSONArray) jsonResponse.get("message");
                operatorDb.deleteAllServiceProviders();
                // Placeholders go in before the server rows, each with a prompt label as its name
                // and nosms as its code.
                operatorDb.insertServiceProvider(new OperatorItem("200", "1", "Select Prepaid Operator", "nosms"));
                operatorDb.insertServiceProvider(new OperatorItem("300", "2", "Select Postpaid Operator", "nosms"));
                operatorDb.insertServiceProvider(new OperatorItem("400", "3", "Select DTH Operator", "nosms"));
                operatorDb.insertServiceProvider(new OperatorItem("500", "4", "Select Operator", "nosms"));
                operatorDb.insertServiceProvider(new OperatorItem("600", "5", "Select Operator", "nosms"));
                operatorDb.insertServiceProvider(new OperatorItem("700", "6", "Select Card", "nosms"));
                operatorDb.insertServiceProvider(new OperatorItem("800", "7", "Select Utility Operator", "nosms"));
                operatorDb.insertServiceProvider(new OperatorItem("900", "8", "Select Fasttag Operator", "nosms"));
                operatorDb.insertServiceProvider(new OperatorItem("1000", "9", "Select Area", "nosms"));

                for (int i = 0; i < providersArray.length(); i++) {

                    JSONObject operatorObject = providersArray.getJSONObject(i);
                    String id = operatorObject.getString("id");
                    String type = operatorObject.getString("type");
                    String operatorName = operatorObject.getString("name");
                    String sms = operatorObject.getString("smscode");
                    OperatorItem operatorItem = new OperatorItem(id, type, operatorName, sms);
                    operatorDb.insertServiceProvider(new OperatorItem(id, type, operatorName, sms));
                }
                // Rebuilds the prepaid spinner and operatorIds from the rewritten table.
                loadPrepaidOperators();

            } else {

                Log.d("Get SP", "Failed");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Download errors are dropped. The progress dialog opened by fetchProviders stays up until the
     * user cancels it, which is possible because it was made cancelable.
     */
    private static void ignoreProvidersError(VolleyError error) {
    }

    /**
     * Shows the heavy_refresh reply's message in an HTML dialog for success or failed. Any other
     * status only closes progress, and JSON errors are logged.
     */
    private void showHeavyRefreshMessage(String response) {
        dismissProgress();
        Log.d("doHeavyRefresh", "Response" + response);
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.getString("status");
            if ("success".equals(status)) {
                AppUtils.showHtmlDialog(requireActivity(),
                        "Heavy refresh",
                        jsonResponse.getString("message"));
            } else if ("failed".equals(status)) {

                AppUtils.showHtmlDialog(requireActivity(),
                        "Heavy refresh",
                        jsonResponse.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes progress and shows the Volley error text as a long toast for the second heavy-refresh
     * step.
     */
    private void showHeavyRefreshError(VolleyError error) {
        dismissProgress();
        Toast.makeText(requireActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * prepaid and postpaid open the plans screen using lookup data; every other type takes the DTH
     * plans request. Card mode hides this button, so in practice that means DTH.
     */
    private void onViewPlansClicked(View v) {
        AppUtils.hideKeyboard(requireActivity());
        if ("prepaid".equals(rechargeType) || "postpaid".equals(rechargeType)) {
            openPlans();
        } else {
            openDthPlans();

        }
    }

    /**
     * Focusing the amount field hides the soft keyboard, as onCreateView also does for the mobile
     * field.
     */
    private void onAmountFocusChanged(View v, boolean hasFocus) {
        AppUtils.hideKeyboard(requireActivity());
    }

    private void onContactClicked(View v) {
        pickContact();
    }

    /**
     * Starts heavy refresh with the confirmation request, not the refresh itself.
     */
    private void onHeavyRefreshClicked(View v) {
        requestHeavyRefreshCom();
    }

    /**
     * Requests DTH customer details for the current number and the selected operator.
     */
    private void onDthDetailsClicked(View v) {
        fetchDthUserDetails();
    }

    /**
     * Validates the form for the current type, then fixes rechargeNumber and opens the
     * confirmation dialog. Each failed check shows its own field error or toast and returns. The
     * validators also store what the dialog sends: validateAmount puts the amount text in
     * userName, and card mode blanks it.
     */
    private void onProceedClicked(View v) {
        Log.d(TAG, "onCreateView: " + rechargeType);
        AppUtils.hideKeyboard(requireActivity());
        // An empty amount is rejected first, for every type but card, with its own message rather
        // than validateAmount's range message.
        if (amountInput.getText().toString().trim().isEmpty() && !"card".equals(rechargeType)) {
            Log.d(TAG, "onCreateView: if" + rechargeType);
            amountLayout.setError(getString(R.string.fill_amount));
            focusView(amountInput);
            return;
        }

        // The selected item's text is stored here; for DTH the listener rerun below replaces it
        // with the operator id.
        selectedOperatorId = operatorSpinner.getSelectedItem().toString();
        Log.d(TAG, "onCreateView: " + selectedOperatorId);

        if (rechargeType.equals("dth")) {
            Log.d(TAG, "onCreateView: if0" + selectedOperatorId);
            // Reset so that a DTH operator without a length rule passes the check.
            numberValid = true;
            // Reruns the selection listener by hand so the length rule checks the DTH number as it
            // is now, not as it was when the operator was picked. Position 0 skips the rerun, and
            // validateOperatorSelected rejects that case.
            if (operatorSpinner.getSelectedItemPosition() > 0) {
                new OperatorSelectionListener().onItemSelected(operatorSpinner, null, operatorSpinner.getSelectedItemPosition(), 0);
            }
            // The checks stop at the first failure, so only one error is shown at a time.
            // isNumberValid reflects the length check rerun just above for the current number.
            if (!validateDthNumber() || !validateOperatorSelected() || !validateAmount() || !isNumberValid()) {
                Log.d(TAG, "onCreateView: else0" + selectedOperatorId);
                return;
            }
            Log.d(TAG, "onCreateView: if1" + selectedOperatorId);
            rechargeNumber = dthNumberInput.getText().toString();
        } else if (rechargeType.equals("card")) {
            // Card needs a 10-character number and a chosen operator, with no amount check.
            if (!validateMobile() || !validateOperatorSelected()) {
                return;
            }
            // Card sends no amount: userName, which showConfirmDialog passes as the amount, is
            // blanked.
            userName = "";
            Log.d(TAG, "onCreateView: elseif" + selectedOperatorId);
            rechargeNumber = mobileNumberInput.getText().toString();
        } else if (!validateMobile() || !validateOperatorSelected() || !validateAmount()) {
            Log.d(TAG, "onCreateView: else " + rechargeType);
            Log.d(TAG, "onCreateView: else " + selectedOperatorId);
            return;
        } else {
            Log.d(TAG, "onCreateView: elseif" + selectedOperatorId);
            rechargeNumber = mobileNumberInput.getText().toString();
        }

        showConfirmDialog();
    }

    /**
     * Balance request errors are only logged; the shown balance keeps its old value.
     */
    private static void logVolleyError(VolleyError error) {
        VolleyLog.e("volleyErr", error.getMessage());
    }

    /**
     * When plansApi equals the value tested below, sends opMasterID and circleMasterID; every
     * other value, including null, gets the operator id and mobile number. plansApi is passed
     * either way and stays null until a lookup succeeds. Request code 5 routes the picked amount
     * back to onActivityResult.
     */
    private void openPlans() {
        Intent intent = new Intent(requireActivity(), PlanActivity.class);
        if ("freecharge".equals(plansApi)) {
            intent.putExtra("opMasterID", opMasterId);
            intent.putExtra("circleMasterID", circleMasterId);
        } else {
            intent.putExtra("op_name", operatorCode);
            intent.putExtra("mobile", mobileNumberInput.getText().toString());
        }
        intent.putExtra("plansApi", plansApi);
        startActivityForResult(intent, 5);
    }

    /**
     * Forces the soft keyboard visible for the window only when focus is granted. This undoes the
     * hideKeyboard call made at the start of onProceedClicked, so the flagged field can be edited
     * at once.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * This and the other static helpers give the inner classes and the package listener classes
     * access to one fragment instance's private members.
     */
    static Runnable getRefreshRunnable(MobileRechargeFragment fragment) {
        return fragment.refreshRunnable;
    }

    /**
     * Reads the picked contact's number: strips whitespace, *, # and -, and rewrites +94 to a
     * leading 0. The result is accepted only at exactly 10 characters. Example: '+94 11 222 3333'
     * becomes '+94112223333' after whitespace, then '0112223333', which has 10 characters and
     * fills the field. Any other length empties the field and shows a toast. If the cursor has no
     * row, the field is left unchanged.
     */
    private void readContactNumber(Context context) {
        String[] whatPhoneNumToWant = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = context.getContentResolver().query(contactUri, whatPhoneNumToWant, null, null, null);
        if (cursor.moveToFirst()) {
            int indexPhoneNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number = cursor.getString(indexPhoneNum);
            number = number.replaceAll("\\s+", "");
            number = number.replace("+94", "0");
            number = number.replace("*", "");
            number = number.replace("#", "");
            number = number.replace("-", "");
            number = number.replaceFirst("^+(?!$)", "");
            cursor.close();
            // Length is checked after all the rewrites, so a number with dashes or spaces counts
            // only its remaining characters.
            if (number.length() == 10) {
                mobileNumberInput.setText(number);
                Log.d(TAG, "Contact Phone Number: " + number);
            } else {
                mobileNumberInput.setText("");
                Toast.makeText(requireActivity(), "Selected Contact has Invalid Mobile number", Toast.LENGTH_SHORT).show();

            }
        }
    }

    static void setOperatorMessage(MobileRechargeFragment fragment, String operatorMessage) {
        fragment.operatorMessage = operatorMessage;
    }

    /**
     * Builds an HTML confirmation that shows the number in enlarged text, plus either the card
     * operator's name or the amount. Recharge submits with the session user name, operatorCode,
     * rechargeNumber and userName as the amount. Only DTH gets a third button, which requests
     * customer details instead of recharging.
     */
    private void showConfirmDialog() {
        Log.d(TAG, "sendSms: " + rechargeType);
        Log.d(TAG, "sendSms: " + operatorCode);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("Verify This on Customer Side");
        StringBuilder messageBuilder = new StringBuilder();

        if ("card".equals(rechargeType)) {
            // The card name is read by spinner position from cardOperators, which
            // loadCardOperators fills in adapter order.
            messageBuilder.append("Are you sure want to Card Recharge for ")
                    .append(cardOperators.get(operatorSpinner.getSelectedItemPosition()))
                    .append("?\nNumber : <big><big><big>")
                    .append(rechargeNumber);
        } else {
            messageBuilder.append("Are you sure want to Recharge?\nNumber : <big><big><big>")
                    .append(rechargeNumber).append("</big></big></big>\nAmount : <big><big><big>")
                    .append(amountInput.getText().toString());
        }
        // Closes the enlarged-text tags for either branch; the card branch opens them before the
        // number and relies on this line to close them.
        messageBuilder.append("</big></big></big>");

        builder.setMessage(Html.fromHtml(messageBuilder.toString()));

        builder.setPositiveButton("Recharge", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Fields are read when the button is tapped, so they hold what onProceedClicked
                // set just before the dialog opened.
                submitRecharge(userNameValue, operatorCode, rechargeNumber, userName);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if ("dth".equals(rechargeType)) {
            builder.setNeutralButton("User details", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fetchDthUserDetails();
                }
            });
        }
        builder.show();
    }

    static void setSuppressLookup(MobileRechargeFragment fragment, boolean suppressLookup) {
        fragment.suppressLookup = suppressLookup;
    }

    /**
     * Builds a fresh adapter over the current operators list with the theme's selected-text color.
     * Setting it moves the spinner back to the first row, which triggers the selection listener
     * again.
     */
    private void refreshOperatorSpinner() {
        int selectedTextColor = getThemeColor();
        BillerIconAdapter serviceProvider = new BillerIconAdapter(requireActivity(), R.layout.sp_spinner_layout, R.id.txt,(ArrayList<OperatorItem>) operators, "recharge",selectedTextColor);
        operatorSpinner.setAdapter(serviceProvider);
    }

    static void triggerOperatorCheck(MobileRechargeFragment fragment, String mobileNumber) {
        fragment.checkOperator(mobileNumber);
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    static void submitRechargeFromDialog(MobileRechargeFragment fragment, String userName, String serviceProvider, String rechargeNumber, String amount) {
        fragment.submitRecharge(userName, serviceProvider, rechargeNumber, amount);
    }

    /**
     * Fades the plans button from transparent to opaque over 600 ms after a 20 ms offset,
     * reversing without end, so it pulses until stopBlink cancels it. Each call replaces the
     * previous animation object.
     */
    private void startBlink() {
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(600);
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        viewPlansButton.startAnimation(blinkAnimation);
    }

    static void reloadCardOperators(MobileRechargeFragment fragment) {
        fragment.loadCardOperators();
    }

    /**
     * Cancels the current pulse and hides the button. blinkAnimation is null until startBlink has
     * run once, so before then this throws NullPointerException. Every caller wraps it in
     * try/catch and hides the button itself first.
     */
    private void stopBlink() {
        blinkAnimation.cancel();
        viewPlansButton.setVisibility(View.GONE);
    }

    static void reloadDthOperators(MobileRechargeFragment fragment) {
        fragment.loadDthOperators();
    }

    /**
     * Fetches the user's balance after a successful recharge. On success it saves the balance to
     * the session and updates the on-screen balance, and also the navigation header when the
     * balance isn't hidden. It uses Volley's default retry policy and only logs failures.
     */
    private void fetchWalletBalance(String userName) {
        Log.d("Get", "balance");
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().balanceUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("Response", response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            String status = jsonResponse.getString("status");
                            Log.d("Status :", status);

                            if (status.equals("success")) {

                                String walletAmount = jsonResponse.getString("message");
                                Log.d("Balance :", walletAmount);
                                userPrefs.saveWalletBalance(walletAmount);

                                // navBalanceView is only looked up in onCreateView when the
                                // balance isn't hidden, so this check also keeps it from being
                                // used while unset.
                                if (!userPrefs.isBalanceHidden()) {
                                    navBalanceView.setText("Wallet Balance: LKR " + walletAmount);
                                }
                                balanceView.setText("LKR " + walletAmount);


                            }

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                },
                error -> logVolleyError(error)) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the URL
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userPrefs.getUserMobile());
                return params;
            }
        };

        AppController.getInstance().addRequestWithTag(stringRequest, "req_balance");
    }

    static void openDthUserDetails(MobileRechargeFragment fragment) {
        fragment.fetchDthUserDetails();
    }

    /**
     * Stores the raw text as rechargeNumber, then needs non-blank text of exactly 10 characters,
     * counting any spaces. Two spaces fail as empty, nine digits fail with the digit-count
     * message, and success clears the field error.
     */
    public boolean validateMobile() {
        rechargeNumber = mobileNumberInput.getText().toString();
        if (mobileNumberInput.getText().toString().trim().isEmpty()) {
            mobileNumberLayout.setError(getString(R.string.emptymobilenumber));
            focusView(mobileNumberInput);
            return false;
        } else {
            if (mobileNumberInput.length() != 10) {
                mobileNumberLayout.setError(getString(R.string.mobilenumberdigit));
                focusView(mobileNumberInput);
                return false;
            } else {
                mobileNumberLayout.setError(null);
                return true;

            }
        }
    }

    static void reloadPostpaidOperators(MobileRechargeFragment fragment) {
        fragment.loadPostpaidOperators();
    }

    /**
     * Inclusive limits per type: prepaid 5 to 20000, postpaid 50 to 50000, DTH 10 to 25000. Any
     * other type returns false without setting an error; onProceedClicked never calls this for
     * card. Example: postpaid 40 fails and 50 passes; '12a' parses to -1 and fails.
     */
    public boolean validateAmount() {
        userName = amountInput.getText().toString();

        // The literal text null becomes 0, which is below every minimum and so still fails.
        if ("null".equals(userName)) {
            userName = "0";
        }
        // Decimal, non-digit or out-of-int text counts as out of range. onProceedClicked rejects
        // empty text before this call. Plan results reach the field with everything from the
        // first '.' removed, so "199.00" becomes "199".
        int amount;
        try {
            amount = Integer.parseInt(userName);
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if (rechargeType.equals("prepaid")) {
            if (amount > 20000 || amount < 5) {
                amountLayout.setError(getString(R.string.prepaidamnt));
                focusView(amountInput);
                return false;
            }
        } else if (rechargeType.equals("postpaid")) {
            if (amount > 50000 || amount < 50) {
                focusView(amountInput);
                amountLayout.setError(getString(R.string.postpaidamnt));
                return false;
            }
        } else if (rechargeType.equals("dth")) {
            if (amount > 25000 || amount < 10) {
                focusView(amountInput);
                amountLayout.setError(getString(R.string.dthamnt));
                return false;
            }
        } else {
            return false;
        }

        amountLayout.setError(null);
        return true;
    }

    static void reloadPrepaidOperators(MobileRechargeFragment fragment) {
        fragment.loadPrepaidOperators();
    }

    /**
     * Stores the text as dthNumber and needs at least 6 characters. Operator-specific lengths are
     * checked separately by OperatorSelectionListener and reported through isNumberValid.
     */
    public boolean validateDthNumber() {
        dthNumber = dthNumberInput.getText().toString();
        if (dthNumberInput.getText().toString().trim().isEmpty()) {
            dthNumberLayout.setError(getString(R.string.DTHnumberempty));
            focusView(dthNumberInput);
            return false;
        } else {
            if (dthNumber.length() < 6) {
                dthNumberLayout.setError(getString(R.string.dthnumber));
                focusView(dthNumberInput);
                return false;
            } else {
                dthNumberLayout.setError(null);
                return true;

            }
        }
    }

    static void refreshHeavyFromDialog(MobileRechargeFragment fragment) {
        fragment.requestHeavyRefresh();
    }

    public boolean isNumberValid() {
        return numberValid;
    }

    static void dismissProgressFromCallback(MobileRechargeFragment fragment) {
        fragment.dismissProgress();
    }

    /**
     * Spinner position 0 counts as no operator chosen and shows a short toast.
     */
    public boolean validateOperatorSelected() {
        if (operatorSpinner.getSelectedItemPosition() == 0) {

            Toast.makeText(requireActivity(), "Select Operator", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    static void startBlinkFromCallback(MobileRechargeFragment fragment) {
        fragment.startBlink();
    }

    static void stopBlinkFromCallback(MobileRechargeFragment fragment) {
        fragment.stopBlink();
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * Posts a lookup for the given number, with a req_type chosen from rechargeType; no branch
     * adds one for card. On success it stores the plan source and master ids and writes the circle
     * into the operator field's error text. It then selects the returned operator name in the
     * type's list, falling back to position 0 when the name isn't listed.
     */
    private void checkOperator(String mobileNumber) {
        // Lookup is suppressed after a DTH operator was picked
        if (suppressLookup) return;

        String enteredNumber = mobileNumberInput.getText().toString();

        progressDialog.setMessage("Getting Provider for " + mobileNumber);
        progressDialog.setCancelable(true);
        // Cancelling the dialog drops this request through its req_operator tag.
        progressDialog.setOnCancelListener(di -> cancelOperatorRequest(di));
        showProgress();

        final Request<String> stringRequest = new StringRequest(
                Request.Method.POST,
                new ApiUrls().mainUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissProgressFromCallback(MobileRechargeFragment.this);
                        Log.d(TAG, "checkOperatorReal : " + response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            String status = jsonResponse.getString("status");
                            // Non-success replies stop here, leaving the previous selection,
                            // circle and plan data as they were.
                            if (!"success".equals(status)) return;

                            // Set Freecharge-related info
                            if ("freecharge".equals(jsonResponse.optString("api"))) {
                                opMasterId = jsonResponse.getInt("opMasterID");
                                circleMasterId = jsonResponse.getString("circleMasterId");
                            }

                            // Overwritten even when the reply lacks an api field, which leaves an
                            // empty string that openPlans treats like any other source.
                            plansApi = jsonResponse.optString("api");

                            // Operator message
                            String op = jsonResponse.optString("message");
                            setOperatorMessage(MobileRechargeFragment.this, op);

                            // Circle info, shown in the operator field's error text
                            circle = jsonResponse.optString("circle");
                            operatorLayout.setError(circle);

                            // Figure out index by type
                            int position = 0;
                            Log.d(TAG, "onResponse: op:" + op);
                            if (rechargeType.equals("prepaid")) {
                                position = prepaidOperators.indexOf(op);
                            }
                            if (rechargeType.equals("postpaid")) {
                                position = postpaidOperators.indexOf(op);
                            } else if (rechargeType.equals("dth")) {
                                position = dthOperators.indexOf(op);
                            }

                            // Select the matching operator
                            if (position >= 0) {
                                // An index past the adapter's count is ignored instead of being
                                // passed to setSelection.
                                if (position < operatorSpinner.getAdapter().getCount()) {
                                    operatorSpinner.setSelection(position);
                                }
                            } else {
                                // Unknown operator: reset the selection
                                operatorSpinner.setSelection(0);
                            }

                            // Hides the plans button after a lookup; OperatorSelectionListener
                            // shows it again when it sees a chosen operator.
                            viewPlansButton.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        // Kept in its own try because stopBlink throws until a pulse has started,
                        // and that must not be handled as a parse failure.
                        try {
                            stopBlinkFromCallback(MobileRechargeFragment.this);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                error -> handleOperatorError(error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the URL
                Map<String, String> params = new HashMap<>();
                params.put("mobile", mobileNumber);
                if (rechargeType.equals("prepaid")) {
                    params.put("req_type", "check_operator");
                } else if (rechargeType.equals("dth")) {
                    params.put("req_type", "check_dth_operator");
                } else if (rechargeType.equals("postpaid")) {
                    params.put("req_type", "postpaid_operator");
                }
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userPrefs.getUserMobile());
                Log.d(TAG, "getParams: " + params.keySet());
                return params;
            }
        };
        // A 50 s timeout with two retries, giving waits of 50, 100 and 200 s at the default
        // multiplier.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(50000,
                        2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequestWithTag(stringRequest, "req_operator");
    }

    /**
     * Asks for READ_CONTACTS through Dexter, always continuing past the rationale prompt. When
     * granted, it opens the phone-number picker with request code 1, and onActivityResult reads
     * the pick. A permanent denial shows the dialog that leads to the app settings.
     */
    private void pickContact() {
        Dexter.withContext(requireActivity()).withPermissions(new String[]
                        {Manifest.permission.READ_CONTACTS}).
                withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        permissionToken.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            Intent contactIntent;
                            contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            // Restricting the type to phone entries returns a phone row URI, which
                            // readContactNumber queries for its NUMBER column.
                            contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                            startActivityForResult(contactIntent, 1);
                        }
                        // check for permanent denial of permission
                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            AppUtils.showAppSettingsDialog(requireActivity());
                        }
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError dexterError) {
                        Toast.makeText(requireActivity().getApplicationContext(), "Error occurred! ", Toast.LENGTH_SHORT).show();
                    }
                })
                .onSameThread()
                .check();
    }

    /**
     * Tints the type selector, the mobile and amount inputs, three hint colors and the proceed
     * button with the first color of the saved theme. With theming off or an unlisted name nothing
     * changes, and the default tint set in onCreateView stays.
     */
    private void applyTheme() {
        String isThemeEnabled = themePrefs.getThemeEnabled();
        String theme = themePrefs.getThemeColorName();
        int parsedColor = 0;
        if ("true".equals(isThemeEnabled)) {
            TypedArray colorsArray = null;
            Resources res = getResources();
            switch (theme.toLowerCase()) {
                case "red":
                    colorsArray = res.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    colorsArray = res.obtainTypedArray(R.array.green);
                    break;
                case "blue":
                    colorsArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "skyblue":
                    colorsArray = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "pink":
                    colorsArray = res.obtainTypedArray(R.array.pink);
                    break;
                case "dark":
                    colorsArray = res.obtainTypedArray(R.array.dark);
                    break;
                case "brown":
                    colorsArray = res.obtainTypedArray(R.array.brown);
                    break;
                case "purple":
                    colorsArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "light":
                    colorsArray = res.obtainTypedArray(R.array.light);
                    break;
                case "grey":
                    colorsArray = res.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    colorsArray = res.obtainTypedArray(R.array.lime);
                    break;
                case "orange":
                    colorsArray = res.obtainTypedArray(R.array.orange);
                    break;

            }

            if (null != colorsArray) {
                String hexColor = colorsArray.getString(0);
                parsedColor = Color.parseColor(hexColor);
                segmentedGroup.setTintColor(parsedColor);
                ColorStateList colorsList = ColorStateList.valueOf(Color.parseColor(hexColor));
                ViewCompat.setBackgroundTintList(mobileNumberInput, colorsList);
                ViewCompat.setBackgroundTintList(amountInput, colorsList);
                mobileNumberLayout.setDefaultHintTextColor((ColorStateList) colorsList);
                amountLayout.setDefaultHintTextColor((ColorStateList) colorsList);
                dthNumberLayout.setDefaultHintTextColor((ColorStateList) colorsList);
                proceedButton.setBackgroundColor(parsedColor);
                colorsArray.recycle();

                int colors[] = new int[]{
                        Color.parseColor("#cccccc"),
                        Color.parseColor(hexColor),
                };
                int states[][] = new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                };
                ColorStateList stateList = new ColorStateList(states, colors);

            }


        }
    }

    /**
     * Empties both number fields and the amount and selects the first operator. These changes run
     * MobileNumberWatcher and DthNumberWatcher just as typing would.
     */
    private void clearFields() {
        mobileNumberInput.setText("");
        amountInput.setText("");
        dthNumberInput.setText("");
        operatorSpinner.setSelection(0);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent cdata) {
        super.onActivityResult(reqCode, resultCode, cdata);
        // Request 1 is the contact picker and is read only on RESULT_OK. Request 5 comes from
        // either plans screen and is handled whenever data comes back.
        if (reqCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Response: " + cdata.toString());
                contactUri = cdata.getData();
                readContactNumber(getContext());
            }

        } else if (reqCode == 5) {
            if (cdata != null) {
                Log.d(TAG, "Response: " + cdata.toString());
                String amount = cdata.getStringExtra("amount");

                try {
                    // The amount is cut at its first '.', so '249.5' becomes '249'. A missing
                    // amount extra throws inside this try and leaves the field unchanged.
                    int value2 = amount.indexOf(".");
                    if (value2 != -1) {
                        amount = amount.substring(0, value2);
                    }

                    amountInput.setText(amount);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Inflates the form, wires the views and listeners, and loads the prepaid list to match the
     * default rechargeType. The theme is applied last, once every tinted view has been found. The
     * balance, coordinator and navigation views come from the hosting activity, so its layout must
     * contain them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mobile_recharge, container, false);
        // Looked up in the activity's views, not in this fragment's layout.
        balanceView = (TextView) requireActivity().findViewById(R.id.rechargeBalanceTextView);
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        userPrefs = new SessionManager(requireActivity());
        // Replaces the field's initial one-second debounce with the session's value.
        debounceMillis = userPrefs.getDebounceMillis();
        userNameValue = userPrefs.getUserName();
        spinnerAdapter = new BillerIconAdapter(requireActivity(), 1);
        // The header balance is bound and shown only when the session allows it;
        // fetchWalletBalance checks the same flag before writing to it.
        if (!userPrefs.isBalanceHidden()) {
            navigationView = (NavigationView) requireActivity().findViewById(R.id.navigation);
            navBalanceView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.rechargebalance);
            navBalanceView.setVisibility(View.VISIBLE);
        }
        heavyRefreshView = (TextView) view.findViewById(R.id.heavyRefresh);
        coordinatorLayout = (CoordinatorLayout) requireActivity().findViewById(R.id.coord);
        mobileNumberInput = (EditText) view.findViewById(R.id.mobileNumberInput);
        circleView = (TextView) view.findViewById(R.id.textView3);
        localStore = new ZoneDbHelper(requireActivity());
        operatorSpinner = (Spinner) view.findViewById(R.id.operatorInput);
        // Attached before later fields are found; it only runs on edits, and by then every view it
        // touches is set.
        mobileNumberInput.addTextChangedListener(new MobileNumberWatcher(mobileNumberInput));
        amountInput = (EditText) view.findViewById(R.id.amountRechargeInput);
        operatorDb = new ServiceProviderDbHelper(requireActivity());
        progressDialog = new ProgressDialog(requireActivity());
        operatorIds = new ArrayList<>();
        operatorIntIds = new ArrayList<>();
        prepaidOperators = new ArrayList<>();
        postpaidOperators = new ArrayList<>();
        dthOperators = new ArrayList<>();
        cardOperators = new ArrayList<>();
        userPrefs = new SessionManager(requireActivity());
        mobileNumberLayout = (TextInputLayout) view.findViewById(R.id.mobileNumberLayout);
        amountLayout = (TextInputLayout) view.findViewById(R.id.amountRechargeLayout);
        operatorLayout = (TextInputLayout) view.findViewById(R.id.operatorLayout);
        contactButton = (ImageButton) view.findViewById(R.id.contact);
        dthNumberLayout = (TextInputLayout) view.findViewById(R.id.DTHNumberLayout);
        dthNumberInput = (EditText) view.findViewById(R.id.DTHNumberInput);
        proceedButton = (Button) view.findViewById(R.id.proceedRechargeBtn);
        // Selections update operatorCode, plan data and the DTH buttons through this listener.
        operatorSpinner.setOnItemSelectedListener(new OperatorSelectionListener());
        prepaidRadio = (RadioButton) view.findViewById(R.id.prepaid);
        postpaidRadio = (RadioButton) view.findViewById(R.id.postpaid);
        dthRadio = (RadioButton) view.findViewById(R.id.dth);
        cardRadio = (RadioButton) view.findViewById(R.id.cardRadio);
        dthNumberInput.addTextChangedListener(new DthNumberWatcher(dthNumberInput));
        dthDetailsButton = (Button) view.findViewById(R.id.userdetailsdth);
        mobileNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AppUtils.hideKeyboard(requireActivity());
            }
        });
        viewPlansButton = (Button) view.findViewById(R.id.viewPlans);
        // Starts hidden; the selection listener shows it once an operator is chosen.
        viewPlansButton.setVisibility(View.GONE);
        // blinkAnimation is still null here, so this call throws and the exception is caught. The
        // button was already hidden just above.
        try {
            stopBlink();
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewPlansButton.setOnClickListener(this::onViewPlansClicked);
        amountInput.setOnFocusChangeListener(this::onAmountFocusChanged);
        segmentedGroup = (SegmentedGroup) view.findViewById(R.id.radiobtnrchrg);
        // Default checked and text colors for the type selector; applyTheme at the end may replace
        // them.
        segmentedGroup.setTintColor(Color.parseColor("#A62828"), Color.parseColor("#FFFFFF"));
        userNameValue = userPrefs.getUserName();
        // rechargeType starts as prepaid, so the prepaid list is shown before any radio change.
        loadPrepaidOperators();
        // -1 means no radio in the group is checked.
        if (segmentedGroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(requireActivity(), "Nothing selected", Toast.LENGTH_SHORT).show();
        }
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Attached only in card mode, where tapping the prefilled default number clears it.
            private void clearMobileNumber(View v) {
                mobileNumberInput.setText("");
            }

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Shown by default and hidden again just below for card, which sends no amount.
                amountLayout.setVisibility(View.VISIBLE);
                if (checkedId == R.id.cardRadio) {
                    amountLayout.setVisibility(View.GONE);
                    viewPlansButton.setVisibility(View.GONE);
                    try {
                        stopBlinkFromCallback(MobileRechargeFragment.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    amountInput.setHint(getResources().getString(R.string.Enter_Amount));
                    amountLayout.setHint(getResources().getString(R.string.Enter_Amount));
                    // Card mode prefills the session's default number instead of clearing the
                    // field.
                    mobileNumberInput.setText(userPrefs.getDefaultRechargeNumber());
                    amountInput.setText("");
                    dthNumberInput.setText("");
                    rechargeType = "card";
                    reloadCardOperators(MobileRechargeFragment.this);
                    mobileNumberInput.setOnClickListener(v -> clearMobileNumber(v));
                } else if (checkedId == R.id.dth) {
                    viewPlansButton.setText("View Plan");
                    amountInput.setHint(getResources().getString(R.string.Enter_Amount_inr));
                    amountLayout.setHint(getResources().getString(R.string.Enter_Amount_inr));
                    mobileNumberInput.setText("");
                    amountInput.setText("");
                    rechargeType = "dth";
                    reloadDthOperators(MobileRechargeFragment.this);
                    amountLayout.setError(null);
                    mobileNumberLayout.setError(null);
                    dthNumberInput.setVisibility(View.VISIBLE);
                    dthNumberLayout.setVisibility(View.VISIBLE);
                    mobileNumberInput.setVisibility(View.INVISIBLE);
                    mobileNumberLayout.setVisibility(View.INVISIBLE);
                    contactButton.setVisibility(View.INVISIBLE);
                    // Returns before the shared reset below, which would hide the DTH field again.
                    return;
                } else if (checkedId == R.id.postpaid) {
                    viewPlansButton.setVisibility(View.GONE);
                    try {
                        stopBlinkFromCallback(MobileRechargeFragment.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    amountInput.setHint(getResources().getString(R.string.Enter_Amount));
                    amountLayout.setHint(getResources().getString(R.string.Enter_Amount));
                    viewPlansButton.setText("Check bill");
                    mobileNumberInput.setText("");
                    amountInput.setText("");
                    dthNumberInput.setText("");
                    rechargeType = "postpaid";
                    reloadPostpaidOperators(MobileRechargeFragment.this);
                } else if (checkedId == R.id.prepaid) {
                    viewPlansButton.setVisibility(View.GONE);
                    try {
                        stopBlinkFromCallback(MobileRechargeFragment.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    amountInput.setHint(getResources().getString(R.string.Enter_Amount));
                    amountLayout.setHint(getResources().getString(R.string.Enter_Amount));
                    viewPlansButton.setText("View Plan");
                    rechargeType = "prepaid";
                    mobileNumberInput.setText("");
                    amountInput.setText("");
                    dthNumberInput.setText("");
                    reloadPrepaidOperators(MobileRechargeFragment.this);
                } else {
                    return;
                }
                // Reached only for card, postpaid and prepaid: clears errors, shows the mobile
                // field and contact button, and hides the DTH-only views.
                amountLayout.setError(null);
                mobileNumberLayout.setError(null);
                dthNumberLayout.setError(null);
                dthNumberInput.setVisibility(View.INVISIBLE);
                dthNumberLayout.setVisibility(View.INVISIBLE);
                mobileNumberInput.setVisibility(View.VISIBLE);
                mobileNumberLayout.setVisibility(View.VISIBLE);
                contactButton.setVisibility(View.VISIBLE);
                heavyRefreshView.setVisibility(View.GONE);
                dthDetailsButton.setVisibility(View.GONE);
            }
        });
        contactButton.setOnClickListener(this::onContactClicked);
        heavyRefreshView.setOnClickListener(this::onHeavyRefreshClicked);
        dthDetailsButton.setOnClickListener(this::onDthDetailsClicked);
        proceedButton.setOnClickListener(this::onProceedClicked);
        applyTheme();
        return view;
    }

    /**
     * On every edit, hides the plans button. In prepaid or postpaid mode, a 10-character number
     * starts an operator lookup, and an emptied field clears the circle and the operator
     * selection. Example: typing the tenth digit posts a lookup, and so does replacing a digit
     * while the number stays at 10 characters. Deleting one digit does nothing more until the text
     * reaches 10 again or is empty.
     */
    private class MobileNumberWatcher implements TextWatcher {
        private View view;

        public MobileNumberWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Not implemented
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String enteredNumber = mobileNumberInput.getText().toString();
            viewPlansButton.setVisibility(View.GONE);
            try {
                stopBlinkFromCallback(MobileRechargeFragment.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Objects.equals(rechargeType, "prepaid") || Objects.equals(rechargeType, "postpaid")) {
                if (enteredNumber.length() == 10) {
                    // Trigger operator lookup
                    triggerOperatorCheck(MobileRechargeFragment.this, enteredNumber);
                } else if (enteredNumber.length() == 0) {
                    operatorLayout.setError("");
                    circle = "";
                    operatorSpinner.setSelection(0);
                    circleView.setText("");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Not implemented
        }
    }

    /**
     * Runs on each spinner selection, and by hand from onProceedClicked. It records the operator
     * id and shows the pulsing plans button when an operator is chosen in prepaid, postpaid or DTH
     * mode. It then handles the DTH-only buttons and sets planCode, opMasterId or numberValid by
     * operator id.
     */
    private class OperatorSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Throws if position is past operatorIds, so operatorIds must be rebuilt whenever the
            // adapter is. Every load method rebuilds both from the same rows.
            selectedOperatorId = operatorIds.get(position);

            // Uses the spinner's current position; this matches the position argument both in
            // normal callbacks and in the manual call from onProceedClicked.
            if ("prepaid".equals(rechargeType)  && operatorSpinner.getSelectedItemPosition() > 0) {
                viewPlansButton.setVisibility(View.VISIBLE);
                try {
                    startBlinkFromCallback(MobileRechargeFragment.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("postpaid".equals(rechargeType) && operatorSpinner.getSelectedItemPosition() > 0) {
                viewPlansButton.setVisibility(View.VISIBLE);
                try {
                    startBlinkFromCallback(MobileRechargeFragment.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("dth".equals(rechargeType)  && operatorSpinner.getSelectedItemPosition() > 0) {
                viewPlansButton.setVisibility(View.VISIBLE);
                try {
                    startBlinkFromCallback(MobileRechargeFragment.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                viewPlansButton.setVisibility(View.GONE);
                try {
                    stopBlinkFromCallback(MobileRechargeFragment.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            operatorCode = operatorIds.get(position);
            Log.d(TAG, "onItemSelected: " + operatorCode);
            // For DTH, choosing an operator turns off mobile lookups until the DTH number changes.
            // The heavy refresh and details buttons appear only when an operator is chosen and the
            // number has six or more characters.
            if ("dth".equals(rechargeType)) {
                if (operatorSpinner.getSelectedItemPosition() > 0) {
                    suppressLookup = true;
                }
                // Removes any pending delayed run, so a selection replaces one that was scheduled
                // by typing.
                handler.removeCallbacks(getRefreshRunnable(MobileRechargeFragment.this));
                if (operatorSpinner.getSelectedItemPosition() > 0 && dthNumberInput.getText().length() > 5) {
                    heavyRefreshView.setVisibility(View.VISIBLE);
                    dthDetailsButton.setVisibility(View.VISIBLE);
                    viewPlansButton.setVisibility(View.VISIBLE);
                    try {
                        startBlinkFromCallback(MobileRechargeFragment.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    dthDetailsButton.setVisibility(View.GONE);
                }
            }
            // Plan code and plan-provider operator id per operator; DTH operators check the number length
            switch (selectedOperatorId) {
                // Ids 1 and 6 use the operator id itself as planCode, while the other listed ids
                // use fixed codes.
                case "1":
                    planCode = operatorCode;
                    opMasterId = 2;
                    break;
                case "2":
                    planCode = "VD";
                    opMasterId = 14;
                    break;
                case "3":
                    planCode = "BS";
                    opMasterId = 3;
                    break;
                case "4":
                    planCode = "RC";
                    opMasterId = 10;
                    break;
                case "5":
                    planCode = "RG";
                    opMasterId = 11;
                    break;
                case "6":
                    planCode = operatorCode;
                    opMasterId = 1;
                    break;
                case "7":
                    planCode = "ID";
                    opMasterId = 6;
                    break;
                case "8":
                    planCode = "TI";
                    opMasterId = 42;
                    break;
                // Sets no opMasterId, so the value from the previous selection or lookup stays.
                case "9":
                    planCode = "LP";
                    break;
                case "10":
                    planCode = "TD";
                    opMasterId = 5;
                    break;
                case "12":
                    planCode = "MT";
                    opMasterId = 22;
                    break;
                case "16":
                    planCode = "BV";
                    opMasterId = 3;
                    break;
                case "17":
                    planCode = "ML";
                    opMasterId = 54;
                    break;
                case "19":
                    planCode = "DS";
                    opMasterId = 5;
                    break;
                // These DTH length checks run when an operator is selected, and onProceedClicked
                // reruns them, so isNumberValid reflects the current number at proceed time.
                case "28":
                    // Exact-length rule: a 9- or 11-character number fails and only 10 passes.
                    // Failures also show a long toast naming the expected length.
                    if (dthNumberInput.getText().toString().length() != 10) {
                        numberValid = false;
                        Toast.makeText(requireActivity(), "Airtel DTH Number Length is 10 ", Toast.LENGTH_LONG).show();
                    } else {
                        numberValid = true;
                    }
                    break;
                case "29":
                    if (dthNumberInput.getText().toString().length() != 11) {
                        numberValid = false;
                        Toast.makeText(requireActivity(), "DISH TV Number Length is 11 ", Toast.LENGTH_LONG).show();
                    } else {
                        numberValid = true;
                    }
                    break;
                case "30":
                    if (dthNumberInput.getText().toString().length() != 12) {
                        numberValid = false;
                        Toast.makeText(requireActivity(), "Reliance BIG TV Number Length is 12 ", Toast.LENGTH_LONG).show();
                    } else {
                        numberValid = true;
                    }
                    break;
                case "31":
                    if (dthNumberInput.getText().toString().length() != 11) {
                        numberValid = false;
                        Toast.makeText(requireActivity(), "Sun Direct DTH Number Length is 11 ", Toast.LENGTH_LONG).show();
                    } else {
                        numberValid = true;
                    }
                    break;
                case "32":

                    if (dthNumberInput.getText().toString().length() != 10) {
                        numberValid = false;
                        Toast.makeText(requireActivity(), "TATA SKY Number Length is 10 ", Toast.LENGTH_LONG).show();

                    } else {
                        numberValid = true;
                    }
                    break;
                // Range rule: 5 characters fail, 6 through 9 pass, and 10 fail.
                case "33":
                    if (dthNumberInput.getText().toString().length() < 6 || dthNumberInput.getText().toString().length() > 9) {
                        numberValid = false;
                        Toast.makeText(requireActivity(), "Videocon D2H Number Length is 6 to 9 ", Toast.LENGTH_LONG).show();
                    } else {
                        numberValid = true;
                    }
                    break;
                // Placeholder ids clear planCode. Any id not listed in this switch leaves
                // planCode, opMasterId and numberValid unchanged.
                case "200":
                case "300":
                case "400":
                    planCode = null;

                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Not implemented
        }
    }

    /**
     * Each DTH edit re-enables mobile lookups, removes any pending delayed run and hides the
     * details button. Numbers shorter than 8 characters also reset the operator and the plans
     * button. Once the text is longer than 5 characters, it posts refreshRunnable after
     * debounceMillis.
     */
    private class DthNumberWatcher implements TextWatcher {
        private View view;

        public DthNumberWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            suppressLookup = false;
            handler.removeCallbacks(getRefreshRunnable(MobileRechargeFragment.this));
            String enteredNumber = dthNumberInput.getText().toString();
            // Heavy refresh hides for a number under six characters, or whenever an operator is
            // already chosen. After any edit it only comes back through the selection listener.
            if (enteredNumber.length() < 6 || operatorSpinner.getSelectedItemPosition() > 0) {
                heavyRefreshView.setVisibility(View.GONE);
            }
            dthDetailsButton.setVisibility(View.GONE);

            // True exactly for lengths below 8: typing the seventh character resets the operator
            // to row 0, while edits at 8 or more keep it.
            if (enteredNumber.length() != 8 && enteredNumber.length() <= 8) {
                circle = "";
                operatorSpinner.setSelection(0);
                circleView.setText("");
                viewPlansButton.setVisibility(View.GONE);
                try {
                    stopBlinkFromCallback(MobileRechargeFragment.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(getLogTag(), "afterTextChanged: " + s);

            // Only text of six or more characters posts the delayed run. Each edit's earlier post
            // was removed in onTextChanged, so only the last edit within debounceMillis leads to a
            // run.
            if (s.length() > 5) {
                lastTypedMillis = System.currentTimeMillis();
                handler.postDelayed(getRefreshRunnable(MobileRechargeFragment.this), debounceMillis);
            }
        }
    }
}

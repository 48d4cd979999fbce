/*
 * Runs a "challon" payment screen inside a host activity. The user picks an operator from service
 * providers stored locally under type 9, enters a consumer number, an amount and a name, and
 * confirms in a dialog. That sends a single Volley POST to the recharge URL, and a success reply
 * triggers a second POST that refreshes the wallet balance. onCreateView calls bindViews, then
 * loadOperators; bindViews must come first because it creates the lists, database helper and theme
 * preferences that loadOperators and the spinner setup read. The validators and the spinner
 * listener fill the amount, consumerNumber, consumerName and operatorCode fields that the request
 * later sends.
 */
package app.recharge;

import model.OperatorItem;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.AppController;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import theme.ThemePreferences;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import api.ApiUrls;

import app.util.AppUtils;

import app.db.ServiceProviderDbHelper;

import app.adapters.BillerIconAdapter;

/**
 * Implements View.OnClickListener so the proceed button, registered in bindViews with this, routes
 * its taps to onClick.
 */
public class ChallonRechargeFragment extends Fragment implements View.OnClickListener {
    String serviceType = "eb";
    /**
     * Set by the validators (amount, consumerNumber, consumerName) and by OperatorSelectedListener
     * (operatorCode), then read by confirmRecharge and postRecharge, so they only hold current
     * form values after a click has passed validation.
     */
    String operatorName, operatorCode, amount, consumerNumber, consumerName;
    Spinner operatorSpinner;
    EditText consumerNameInput, amountInput, consumerNumberInput;
    TextInputLayout mobileNumberLayout, amountLayout, operatorLayout, consumerNameLayout;
    SessionManager session;
    Button rechargeButton;
    ProgressDialog progressDialog;
    RadioButton radioButton;
    SegmentedGroup segmentedGroup;
    ArrayList<String> operatorNames;
    List<String> operatorCodes;
    List<OperatorItem> operators;
    NavigationView navigationView;
    TextView walletBalance,rechargeBalance;
    final String logTag = HomeActivity.class.getSimpleName();
    ServiceProviderDbHelper db;
    private ThemePreferences themePrefs;
    /**
     * Filled from session.getUserName() in bindViews and sent as user_name by confirmRecharge.
     */
    String userToken;

    /**
     * Inflates with attachToRoot false because the fragment manager attaches the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.b2b.tmobiling.R.layout.fragment_challon_recharge, container, false);

        // Must run before loadOperators, which uses operatorNames, operatorCodes, db and
        // themePrefs, all created inside bindViews.
        bindViews(view);
        loadOperators();

        return view;
    }

    /**
     * When the theme preference is exactly "true" and its name matches one of the eleven cases,
     * reads the first entry of that colour array and uses it to tint the segmented group, the
     * three inputs' backgrounds, the hints of three layouts (not operatorLayout) and the proceed
     * button. In any other case the defaults set in bindViews stay.
     */
    private void applyTheme() {
        // Whether a theme is enabled ("true") and the theme's name
        String isTheme = themePrefs.getThemeEnabled();
        String themeColor = themePrefs.getThemeName();

        // Apply theme if enabled
        if ("true".equals(isTheme)) {
            // Apply theme color to SegmentedGroup
            TypedArray colors = null;
            // Lower-casing makes the match case-insensitive, so "Blue" selects the blue array. A
            // name outside these cases leaves colors null and skips all tinting.
            switch (themeColor.toLowerCase()) {
                case "red":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.red);
                    break;
                case "blue":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.blue);
                    break;
                case "green":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.green);
                    break;
                case "purple":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.purple);
                    break;
                case "grey":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.grey);
                    break;
                case "brown":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.brown);
                    break;
                case "pink":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.pink);
                    break;
                case "orange":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.orange);
                    break;
                case "lime":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.lime);
                    break;
                case "light":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.light);
                    break;
                case "dark":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.dark);
                    break;
            }

            if (colors != null) {
                // Entry 0 must be a string Color.parseColor accepts, such as "#RRGGBB" or a named
                // colour; anything else throws IllegalArgumentException.
                String selectedColor = colors.getString(0);
                int themeColorValue = Color.parseColor(selectedColor);
                segmentedGroup.setTintColor(themeColorValue);

                // Apply theme color to the text inputs' background tint
                ColorStateList tintList = ColorStateList.valueOf(Color.parseColor(selectedColor));
                ViewCompat.setBackgroundTintList(consumerNumberInput, tintList);
                ViewCompat.setBackgroundTintList(amountInput, tintList);
                ViewCompat.setBackgroundTintList(consumerNameInput, tintList);

                // Set hint color for TextInputLayouts
                mobileNumberLayout.setDefaultHintTextColor(tintList);
                amountLayout.setDefaultHintTextColor(tintList);
                consumerNameLayout.setDefaultHintTextColor(tintList);

                // Apply theme color to proceed button
                rechargeButton.setBackgroundColor(themeColorValue);

                // Recycled only after every read of the array, since a TypedArray must not be used
                // once returned to the pool.
                colors.recycle(); // Recycle the array to free up resources

                // Checked/unchecked color list built from the theme color (not applied anywhere)
                int switchColor = Color.parseColor("#cccccc"); // Grey for unchecked state
                int checkedColor = Color.parseColor(selectedColor); // Use theme color for checked state

                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_checked}, // Unchecked state
                        new int[]{android.R.attr.state_checked} // Checked state
                };

                int[] thumbColors = new int[]{
                        switchColor,
                        checkedColor
                };

                new ColorStateList(states, thumbColors);
            }
        }
    }

    /**
     * Resets the three inputs and moves the spinner back to position 0, which validateOperator
     * treats as no choice. The consumerName field is a String copy, so clearing its EditText does
     * not change what postRecharge later sends.
     */
    private void clearFields() {
        consumerNumberInput.setText("");
        amountInput.setText("");
        operatorSpinner.setSelection(0);
        consumerNameInput.setText("");
    }

    /**
     * Shows a non-cancelable progress dialog, empties the form and queues a POST tagged
     * "req_recharge". The reply is JSON with "status" and "message". A "success" status refreshes
     * the balance and shows the message in an indefinite Snackbar and a dialog. Any other status
     * shows the message in a dialog. A parse failure or a network error shows a generic dialog
     * that points to the recharge history.
     */
    private void postRecharge(final String userName, final String serviceProvider, final String rechargeNumber, final String amount) {

        progressDialog.setMessage("Processing your Recharge to" + rechargeNumber);
        progressDialog.setCancelable(false);
        showProgress();
        // The form is cleared before the request goes out; the values to send are already held in
        // this method's parameters and in the consumerName field.
        clearFields();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().rechargeUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(logTag, "onResponse: Recharge" + response);
                dismissProgress();
                // A reply that comes after the screen has gone has nowhere to show.
                if (getActivity() == null) {
                    return;
                }

                try {

                    // getString throws JSONException when "status" or "message" is absent, so such
                    // a reply ends in the catch block's generic dialog.
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    Dialog alertDialog;

                    // The comparison is exact and case-sensitive: "Success" or "failed" both take
                    // the else branch and show the server's message as an error.
                    if (status.equals("success")) {

                        dismissProgress();
                        // Starts the second request; its reply updates the session balance and the
                        // balance text views independently of the dialogs below.
                        fetchBalance(userName);
                        // Html.fromHtml drops markup, so a message of "<b>Done</b>" is shown as
                        // "Done".
                        String msg= Html.fromHtml(jObj.getString("message")).toString();
                        // LENGTH_INDEFINITE keeps the Snackbar up until its action is pressed; the
                        // empty listener exists so the action button appears, and tapping it
                        // dismisses the bar.
                        Snackbar snack = Snackbar.make(requireActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
                        snack.setAction("Okay", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                        snack.show();
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(requireActivity());
                        dlgAlert.setMessage(msg);

                        dlgAlert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        // Each branch assigns alertDialog, so the single show call after the if
                        // displays whichever dialog was built.
                        alertDialog = dlgAlert.create();

                    } else {
                        dismissProgress();

                        String msg= Html.fromHtml(jObj.getString("message")).toString();

                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(requireActivity());
                        dlgAlert.setMessage(msg);

                        dlgAlert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialog = dlgAlert.create();
                    }

                    alertDialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // requireActivity is reached only after the getActivity() check above has
                    // passed.
                    new AlertDialog.Builder(requireActivity())
                            .setMessage("Could not get the recharge result. Please check your recharge history before trying again.")
                            .setPositiveButton("Okay", null)
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is dismissed before the activity check so it never stays on
                // screen. With no retries set below, a timeout also lands here even though the
                // server may have processed the payment, which is why the message sends the user
                // to the history.
                dismissProgress();
                VolleyLog.e("Recharge Err", String.valueOf(error));
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Could not get the recharge result. Please check your recharge history before trying again.")
                            .setPositiveButton("Okay", null)
                            .show();
                }
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so consumerName, the
                // session mobile and the resources are read at send time, not when postRecharge
                // was called.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("service_provider", serviceProvider);
                params.put("amount", amount);
                params.put("recharge_number", rechargeNumber);
                params.put("eb_name", consumerName);
                params.put("request_type", "challon");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(com.b2b.tmobiling.R.string.def_token));
                params.put("user_mob", session.getMobile());

                return params;
            }
        };
        // A 20000 ms timeout with 0 retries and backoff 1.0 means the POST is sent once and a slow
        // reply never causes a second submission.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        AppController.getInstance().addRequestWithTag(strReq, "req_recharge");
    }

    /**
     * Uses the same theme lookup as applyTheme but returns the colour as an int, recycling the
     * array before returning. It falls back to #391856, the same default bindViews gives the
     * segmented group, when theming is off or the name is unknown. setupOperatorSpinner passes the
     * result to the adapter.
     */
    private int getThemeColor() {
        String isTheme = themePrefs.getThemeEnabled(); // "true" when a theme is enabled
        String themeColor = themePrefs.getThemeName(); // Theme name

        // Look up the theme color if a theme is enabled
        if ("true".equals(isTheme)) {
            TypedArray colors = null;
            switch (themeColor.toLowerCase()) {
                case "red":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.red);
                    break;
                case "blue":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.blue);
                    break;
                case "green":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.green);
                    break;
                case "purple":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.purple);
                    break;
                case "grey":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.grey);
                    break;
                case "brown":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.brown);
                    break;
                case "pink":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.pink);
                    break;
                case "orange":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.orange);
                    break;
                case "lime":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.lime);
                    break;
                case "light":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.light);
                    break;
                case "dark":
                    colors = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.dark);
                    break;
            }
            if (colors != null) {
                String selectedColor = colors.getString(0);
                colors.recycle();
                return Color.parseColor(selectedColor);
            }
        }
        return Color.parseColor("#391856"); // Default color

    }


    /**
     * Clears both lists first, so a reload triggered by the segment listener does not duplicate
     * entries. Fills them from the same operators list the spinner adapter shows, which keeps
     * index i of operatorCodes matched to spinner position i.
     */
    private void loadOperators() {
        int type = 9;
        operatorNames.clear();
        operatorCodes.clear();
        // Type 9 is passed to the database helper as the string "9". setupOperatorSpinner casts
        // this list to ArrayList, so the helper must return one.
        operators = db.getServiceProvidersByType(String.valueOf(type));
        for (OperatorItem provider : operators) {
            String name = provider.getName();
            String code = provider.getCode();
            operatorNames.add(name);
            operatorCodes.add(code);
        }

        // Set up the spinner with the adapter
        setupOperatorSpinner();
    }

    /**
     * The isShowing guard makes repeated calls harmless; the success path calls this twice.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Binds the fragment's views, and also two views that belong to the host activity (the
     * recharge balance text and the navigation header), so that activity must contain those ids.
     * It then registers listeners, creates the helpers and applies the theme last, because
     * applyTheme needs both the views and themePrefs.
     */
    private void bindViews(View view) {

        // Looked up on the activity rather than the fragment view; fetchBalance writes the new
        // balance into it.
        rechargeBalance = (TextView) requireActivity().findViewById(com.b2b.tmobiling.R.id.rechargeBalanceTextView);
        consumerNameInput = view.findViewById(com.b2b.tmobiling.R.id.consumerName);
        operatorSpinner = view.findViewById(com.b2b.tmobiling.R.id.operatorInput);
        segmentedGroup = view.findViewById(com.b2b.tmobiling.R.id.radiobtnutirchrg);
        // Default tint. applyTheme replaces it later in this method when a known theme is enabled.
        segmentedGroup.setTintColor(Color.parseColor("#391856"), Color.parseColor("#FFFFFF"));
        radioButton = view.findViewById(com.b2b.tmobiling.R.id.prepaid);
        radioButton = view.findViewById(com.b2b.tmobiling.R.id.eb);
        rechargeButton = view.findViewById(com.b2b.tmobiling.R.id.proceedRechargeBtn);
        rechargeButton.setOnClickListener(this);
        amountInput = view.findViewById(com.b2b.tmobiling.R.id.utility_amount);
        consumerNumberInput = view.findViewById(com.b2b.tmobiling.R.id.consumerNumber);
        mobileNumberLayout = view.findViewById(com.b2b.tmobiling.R.id.mobileNumberLayout);
        amountLayout = view.findViewById(com.b2b.tmobiling.R.id.amountRechargeLayout);
        operatorLayout = view.findViewById(com.b2b.tmobiling.R.id.operatorLayout);
        consumerNameLayout = view.findViewById(com.b2b.tmobiling.R.id.consumerNameLayout);

        consumerNumberInput.addTextChangedListener(new ConsumerNumberWatcher(consumerNumberInput));
        operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener());
        progressDialog = new ProgressDialog(requireActivity());
        session = new SessionManager(requireActivity());

        // walletBalance is assigned only when the wallet is shown; fetchBalance checks the same
        // flag before writing to it.
        if (!session.isWalletHidden()) {
            navigationView = (NavigationView) requireActivity().findViewById(com.b2b.tmobiling.R.id.navigation);
            View header = navigationView.getHeaderView(0);

            walletBalance = (TextView) header.findViewById(com.b2b.tmobiling.R.id.rechargebalance);
            walletBalance.setVisibility(View.VISIBLE);
        }

        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        operatorNames = new ArrayList<>();
        operatorCodes = new ArrayList<>();
        db = new ServiceProviderDbHelper(requireActivity());
        session = new SessionManager(requireActivity());
        userToken = session.getUserName();

        // Any segment change clears the three inputs and their errors. Only the eb button reloads
        // operators, and loadOperators always queries type 9.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                consumerNumberInput.setText("");
                amountInput.setText("");
                consumerNameInput.setText("");
                amountLayout.setError(null);
                mobileNumberLayout.setError(null);
                consumerNameLayout.setError(null);
                // Reload operators when the EB option is selected
                if (i == com.b2b.tmobiling.R.id.eb) {
                    loadOperators();
                }
            }
        });

        applyTheme();
    }

    /**
     * Sets the soft-input mode on the whole activity window, and does so only when the view
     * actually takes focus; the mode stays in effect for that window.
     */
    private void requestFocusWithKeyboard(View view) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Shows the number and the amount text for the user to check. "Recharge" sends the fields
     * captured at that moment to postRecharge. "Cancel" only closes the dialog, leaving the form
     * as it was.
     */
    private void confirmRecharge() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
        alertDialogBuilder.setTitle("Verify This on Customer Side");
        alertDialogBuilder.setMessage("Are you sure want to Recharge?" +
                "\nNumber : " + consumerNumber + "\nAmount : " + amountInput.getText().toString());
        alertDialogBuilder.setPositiveButton("Recharge", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                postRecharge(userToken, operatorCode, consumerNumber, amount);
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });
        alertDialogBuilder.show();

    }

    /**
     * Builds the icon adapter over the operators list with the current theme colour. With a
     * non-empty list the spinner selects position 0, which OperatorSelectedListener records into
     * operatorCode.
     */
    private void setupOperatorSpinner() {
        int color = getThemeColor(); // Get the theme color
        BillerIconAdapter adapter = new BillerIconAdapter(requireActivity(), com.b2b.tmobiling.R.layout.sp_spinner_layout, com.b2b.tmobiling.R.id.txt, (ArrayList<OperatorItem>) operators, "utility", color);
        operatorSpinner.setAdapter(adapter);
    }

    /**
     * The guard keeps a second show call from acting on a dialog that is already visible.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * Posts the user and session identifiers to the balance URL. On a "success" status the balance
     * comes back in "message" and is saved to the session and written to the balance views. Any
     * other status is ignored, a network error is only logged, and this request keeps Volley's
     * default retry policy.
     */
    private void fetchBalance(final String userName) {
        Log.d("Get", "balance");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().balanceUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Response", response);

                try {

                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    Log.d("Status :", status);

                    if (status.equals("success")) {
                        String balance = jObj.getString("message");
                        Log.d("Balance :", balance);
                        session.setBalance(balance);

                        // Same wallet-hidden check as in bindViews, so walletBalance is only
                        // written when it was looked up.
                        if (!session.isWalletHidden())
                            walletBalance.setText("Wallet Balance: LKR " + balance);

                        // A message of "1500.00" displays as "LKR 1500.00".
                        rechargeBalance.setText("LKR " + balance);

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

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(com.b2b.tmobiling.R.string.def_token));
                params.put("user_mob", session.getMobile());

                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }


    /**
     * Stores the untrimmed text in consumerNumber. Text that is empty after trimming sets the
     * empty-number error and falls through to the focus call at the end; fewer than four
     * characters sets the digit error. For example, "123" fails and "1234" passes.
     */
    public boolean validateNumber() {
        consumerNumber = consumerNumberInput.getText().toString();
        if (consumerNumberInput.getText().toString().trim().isEmpty()) {
            mobileNumberLayout.setError(getString(com.b2b.tmobiling.R.string.emptycomonnumber));
        } else if (!(consumerNumberInput.length() >= 4)) {
            mobileNumberLayout.setError(getString(com.b2b.tmobiling.R.string.comonnumberdigit));
            requestFocusWithKeyboard(consumerNumberInput);
            return false;
        } else {
            mobileNumberLayout.setError(null);
            return true;
        }
        // Reached only from the empty-input branch, which returns nothing itself.
        requestFocusWithKeyboard(consumerNumberInput);
        return false;
    }


    /**
     * Any non-empty text passes, including spaces only, because the name is not trimmed; the raw
     * text becomes consumerName and is sent as eb_name.
     */
    public boolean validateName(){
        consumerName = consumerNameInput.getText().toString();
        if (!consumerName.isEmpty()) {
            return true;
        } else {
            consumerNameLayout.setError(getResources().getString(com.b2b.tmobiling.R.string.err_challonname));
            return false;
        }
    }

    /**
     * Accepts whole numbers from 5 to 10000 inclusive: "5" and "10000" pass, "4" and "10001" fail,
     * and so does text that is not a whole number within int range. onClick checks for an empty
     * amount before this runs.
     */
    public boolean validateAmount() {
        // The raw text is kept in amount and sent as-is, so "+50", which Integer.parseInt accepts,
        // is sent with its plus sign, while " 50" fails parsing.
        amount = amountInput.getText().toString();
        int amountValue;
        try {
            amountValue = Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            // -1 lies outside 5–10000, so unparseable text takes the error branch below.
            amountValue = -1;
        }
        if (amountValue <= 10000 && amountValue >= 5) {
            amountLayout.setError(null);
            return true;
        } else {
            amountLayout.setError(getString(com.b2b.tmobiling.R.string.prepaidamnt));
            requestFocusWithKeyboard(amountInput);
            return false;
        }
    }

    public boolean validateOperator() {
        // Position 0 is treated as "nothing chosen", so the first operator from the database can
        // never be submitted. An empty list has no selected position (-1), and is refused too.
        if (operatorSpinner.getSelectedItemPosition() <= 0) {
            Toast.makeText(requireActivity(), "Select Operator", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }
    /**
     * Hides the keyboard and checks for an empty amount before anything else. The validators then
     * run in order (number, operator, amount, name) and short-circuit, so only the first failing
     * one shows its error. The confirmation dialog opens only when all four pass.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == com.b2b.tmobiling.R.id.proceedRechargeBtn) {
            AppUtils.hideKeyboard(requireActivity());

            // Check if the amount input is empty
            if (amountInput.getText().toString().trim().isEmpty()) {
                // Set error message if amount is empty
                amountLayout.setError(getString(com.b2b.tmobiling.R.string.fill_amount));
                requestFocusWithKeyboard(amountInput);
            } else {
                // Proceed with validation and recharge
                // getSelectedItem() is null when no operator of this type is stored.
                operatorName = String.valueOf(operatorSpinner.getSelectedItem());
                if (validateNumber() && validateOperator() && validateAmount() && validateName()) {
                    consumerNumber = consumerNumberInput.getText().toString();
                    confirmRecharge();
                }
            }
        }
    }

    /**
     * Clears the number error only when the length is exactly 4, the minimum validateNumber
     * accepts. Typing a fourth character clears it, but pasting five characters at once skips past
     * 4 and leaves the error in place.
     */
    private class ConsumerNumberWatcher implements TextWatcher {

        private View view;

        public ConsumerNumberWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (consumerNumberInput.getText().toString().length() == 4) {
                mobileNumberLayout.setError(null);
            }
        }

        public void afterTextChanged(Editable s) {

        }

    }

    /**
     * Keeps operatorCode in step with the spinner. onNothingSelected leaves the last stored code
     * unchanged.
     */
    private class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {

        /**
         * The position indexes operatorCodes directly, which is valid because loadOperators builds
         * that list from the adapter's operators in the same order.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            operatorName = operatorCodes.get(position);
            operatorCode = operatorCodes.get(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}

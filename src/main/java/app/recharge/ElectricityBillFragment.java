/*
 * Collects a consumer name, account number, amount and zone for an electricity bill payment and
 * posts them to the server through Volley. Typing six or more characters into the number field
 * reveals a check-bill button; it posts the number for lookup and shows a dialog that can copy the
 * returned name and amount into the form. Proceed runs validateInputs and then submitRecharge. A
 * success reply clears the form and calls fetchWalletBalance, which saves the new balance in the
 * session and writes it into the activity's balance views. One ProgressDialog is shared by every
 * request and is opened and closed only through showProgress and dismissProgress.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import theme.ThemePreferences;

import app.db.ZoneDbHelper;
import app.util.AppUtils;

import api.ApiUrls;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references, the session and theme helpers, and the last submitted values. Most
 * view fields are assigned in onCreateView and later read by request callbacks, so nothing here
 * may run before the view has been created.
 */
public class ElectricityBillFragment extends Fragment {

    String LOG_TAG = "Fragment_EB";

    private Spinner operatorSpinner;
    private EditText nameInput, numberInput, amountInput;
    /**
     * Filled by onProceedClicked only after validation passes, then handed straight to
     * submitRecharge.
     */
    private String ebName, ebNumber, ebAmount, selectedOperator;
    private Button proceedButton;
    /**
     * Read from the session once, at view creation, and used for recharge and balance calls,
     * whereas fetchBill reads the user name from the session again on every request.
     */
    private String accountUserName;

    NavigationView navigationView;
    /**
     * Assigned only when the session does not hide the balance; otherwise it stays null, which is
     * why fetchWalletBalance checks isBalanceHidden before using it.
     */
    private TextView walletBalanceView;
    /**
     * Comes from the hosting activity's layout, not this fragment's, so it is updated even when
     * the navigation header is not.
     */
    TextView rechargeBalanceView;

    private TextInputLayout nameLayout, numberLayout, amountLayout;

    SessionManager userSession;
    ThemePreferences themeSettings;

    /**
     * Backs the spinner adapter directly, and DistrictSelectionListener indexes it by position, so
     * its order must match what the spinner shows.
     */
    private ArrayList<String> districts;

    private ZoneDbHelper localDatabase;
    private Button checkBillButton;

    /**
     * Shared by the bill check and the recharge, which is why each request sets its message first;
     * the setCancelable(false) call made by submitRecharge stays on this same instance afterwards.
     */
    ProgressDialog progressDialog;

    /**
     * Anchor for the recharge result snackbars; the bill-check failure snackbar uses the
     * activity's content view instead.
     */
    private View snackView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_eb, container, false);

        rechargeBalanceView = (TextView) requireActivity().findViewById(R.id.rechargeBalanceTextView);
        themeSettings = new ThemePreferences(requireActivity().getApplicationContext());
//        initialize session
        userSession = new SessionManager(requireActivity());
        // to get user balance
        if (!userSession.isBalanceHidden()) {
            // The wallet balance line sits in the first header of the navigation drawer, and this
            // lookup is skipped when the balance is hidden.
            navigationView = requireActivity().findViewById(R.id.navigation);
            walletBalanceView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.rechargebalance);
            walletBalanceView.setVisibility(View.VISIBLE);
        }
//        loading
        progressDialog = new ProgressDialog(requireActivity());
//        Snackbar view
        snackView = rootView.findViewById(R.id.snackView);
//        initializing objects and variables
        districts = new ArrayList<>();
        // Saved here so onProceedClicked can pass it to submitRecharge, which passes it on to
        // fetchWalletBalance after a successful payment.
        accountUserName = userSession.getUserName();
        localDatabase = new ZoneDbHelper(requireActivity());
//        finding views by ID
        nameLayout = (TextInputLayout) rootView.findViewById(R.id.errname);
        nameInput = (EditText) rootView.findViewById(R.id.eb_name);
        numberLayout = (TextInputLayout) rootView.findViewById(R.id.errno);
        numberInput = (EditText) rootView.findViewById(R.id.eb_number);
        amountLayout = (TextInputLayout) rootView.findViewById(R.id.erramount);
        amountInput = (EditText) rootView.findViewById(R.id.eb_amount);
        proceedButton = (Button) rootView.findViewById(R.id.eb_proceed);
        checkBillButton = (Button) rootView.findViewById(R.id.checkBill);
        operatorSpinner = (Spinner) rootView.findViewById(R.id.eboperatorInput);

        // Method references keep the click logic in named methods that the rest of the class can
        // reach.
        checkBillButton.setOnClickListener(view -> onCheckBillClicked(view));

        proceedButton.setOnClickListener(view -> onProceedClicked(view));

        // Must run after operatorSpinner is found, because it ends by installing the adapter;
        // applyThemeColors likewise needs the inputs, layouts and proceed button already looked
        // up.
        loadDistricts();
        applyThemeColors();

        // Visibility is recomputed on every edit. For example "123456" shows the check-bill button
        // and "12345" hides it, and a two-digit zone code written by the spinner listener also
        // hides it.
        numberInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The static accessor reaches the outer instance's field from inside the anonymous
                // watcher.
                if (getNumberInput(ElectricityBillFragment.this).length() > 5) {
                    getCheckBillButton(ElectricityBillFragment.this).setVisibility(View.VISIBLE);
                } else {
                    getCheckBillButton(ElectricityBillFragment.this).setVisibility(View.GONE);
                }
            }
        });

        return rootView;

    }

    /**
     * Appends a fixed list of labels. Each label's two-digit prefix is what
     * DistrictSelectionListener turns into a zone code. onCreateView builds a fresh list just
     * before this call, so recreating the view does not duplicate entries.
     */
    private void loadDistricts() {
        String [] listOfDistricts = {"01.chennai north","02.villupuram","03.coimbatore","04.erode","05.madurai","06.trichy","07.tirunelveli","08.vellore","09.chennai south"};
        for (String districtName : listOfDistricts) {
            districts.add(districtName);
        }
        setupOperatorSpinner();
    }

    // changing theme color
    private void applyThemeColors() {
        // Both values come from stored preferences; the theme is applied only when the enabled
        // flag is exactly the string "true".
        String themeEnabled = themeSettings.getThemeEnabled();
        String themeColorName = themeSettings.getThemeColor();
        if ("true".equals(themeEnabled)) {
            Resources res = getResources();
            TypedArray typedArray;
            int stateChecked = android.R.attr.state_checked;
            int stateStriked = -android.R.attr.state_checked;

            // The color name is lowercased first, so "Blue" and "blue" select the same resource
            // array; any unknown name leaves typedArray null, and the views keep their layout
            // colors.
            switch (themeColorName.toLowerCase()) {
                case "purple":
                    typedArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "blue":
                    typedArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "orange":
                    typedArray = res.obtainTypedArray(R.array.orange);
                    break;
                case "green":
                    typedArray = res.obtainTypedArray(R.array.green);
                    break;
                case "skyblue":
                    typedArray = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "lime":
                    typedArray = res.obtainTypedArray(R.array.lime);
                    break;
                case "dark":
                    typedArray = res.obtainTypedArray(R.array.dark);
                    break;
                case "light":
                    typedArray = res.obtainTypedArray(R.array.light);
                    break;
                case "red":
                    typedArray = res.obtainTypedArray(R.array.red);
                    break;
                case "grey":
                    typedArray = res.obtainTypedArray(R.array.grey);
                    break;
                case "pink":
                    typedArray = res.obtainTypedArray(R.array.pink);
                    break;
                case "brown":
                    typedArray = res.obtainTypedArray(R.array.brown);
                    break;
                default:
                    typedArray = null;
                    break;
            }

            if (typedArray != null) {
                // Only the first entry of the chosen array is read. Color.parseColor accepts forms
                // such as "#RRGGBB" and throws IllegalArgumentException for text it cannot parse.
                String mobColor = typedArray.getString(0);
                int primaryColor = Color.parseColor(mobColor);
                int secondaryColor = Color.parseColor(mobColor);
                // A single-color state list gives the same tint in every state to the input
                // underlines and the floating hints.
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(mobColor));
                ViewCompat.setBackgroundTintList(nameInput, colorStateList);
                nameLayout.setDefaultHintTextColor(colorStateList);
                ViewCompat.setBackgroundTintList(numberInput, colorStateList);
                numberLayout.setDefaultHintTextColor(colorStateList);
                ViewCompat.setBackgroundTintList(amountInput, colorStateList);
                amountLayout.setDefaultHintTextColor(colorStateList);
                proceedButton.setBackgroundColor(primaryColor);
                // Recycling returns the array to the resource pool, so it must come after the last
                // read from typedArray.
                typedArray.recycle();
                ColorStateList myColorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{stateStriked},
                                new int[]{stateChecked}
                        },
                        new int[]{
                                Color.parseColor("#cccccc"),
                                secondaryColor
                        }
                );
            }
        }
    }

    /**
     * Posts the typed number for a bill lookup. A "success" status opens a dialog built from the
     * reply's html text, a "failed" status shows the reply's message in a snackbar, and any other
     * status or network error only closes the progress dialog.
     */
    private void fetchBill() {

        progressDialog.setMessage("Checking valid bill");

        // Cancelling the dialog cancels every request tagged "request_eb_bill", and Volley
        // delivers no response for a cancelled request.
        progressDialog.setOnCancelListener(dialog -> cancelBillRequest(dialog));

        showProgress();

        Request<String> request = new StringRequest(Request.Method.POST, new ApiUrls().fetchBillUrl
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgress();

                Log.d(LOG_TAG, "onResponse: " + response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString with an empty default sends a missing status past both branches
                    // silently, while the getString calls below throw JSONException when a field
                    // is absent, which the catch handles.
                    String regStatus = jsonObject.optString("status", "");
                    if (regStatus.equals("success")) {
                        String name = jsonObject.getString("name");
                        String amount = jsonObject.getString("amount");
                        String message = jsonObject.getString("message");
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(requireActivity());
                        String htmlBillInfo = jsonObject.optString("html", "");
                        alertBuilder.setMessage(Html.fromHtml(htmlBillInfo));
                        String displayMessage = "";
                        // With amount "1250" the button reads "Paying LKR 1250"; an empty amount
                        // leaves it reading "Paying " alone.
                        if (!amount.equals("")) displayMessage = "LKR " + amount;
                        // Choosing the positive button copies the looked-up amount and name into
                        // the form, ready for proceed.
                        alertBuilder.setPositiveButton("Paying " + displayMessage,(dialogInterface, i) -> fillFields(amount,name,dialogInterface,i));

                        alertBuilder.setNegativeButton("Close", (dialogInterface, i) -> ignoreDialog(dialogInterface,i));
                        //display dialog box
                        alertBuilder.show();
                    } else if (regStatus.equals("failed")) {
                        String message = jsonObject.getString("message");
                        // The indefinite snackbar stays on screen until its "Okay" action is
                        // tapped; tapping an action dismisses it even though the click body is
                        // empty.
                        Snackbar.make(requireActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                })
                                .show();
                    }

                } catch (JSONException e) {
                    // The progress dialog was already closed at the start of onResponse, so a bad
                    // reply leaves only the stack trace.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Network errors only close the progress dialog, and the user sees no message.
                dismissProgress();

            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userSession.getUserName());
                // The number is read when Volley builds the request body, not when fetchBill was
                // called, so it reflects the field at send time.
                params.put("mobile", getNumberInput(ElectricityBillFragment.this).getText().toString());
                params.put("service_provider", "56");
                params.put("req_type", "tneb_info");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                // Only the key set is logged, so parameter values are never written to the log.
                Log.d(LOG_TAG, "getParams: " + params.keySet());
                return params;
            }

        };

//        Adding retry policy to prevent multiple calling
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));

//         Adding request to request queue
        AppController.getInstance().addRequestWithTag(request, "request_eb_bill");
    }

    /**
     * Empty on purpose: an AlertDialog button closes its dialog after the listener returns.
     */
    private static void ignoreDialog(DialogInterface dialogInterface, int i) {
    }

    /**
     * Only the amount and name are used; the dialog and button index are unused because the button
     * click already closes the dialog.
     */
    private void fillFields(String finalOtherAmount, String name, DialogInterface dialogInterface, int i) {
        getAmountInput(ElectricityBillFragment.this).setText(finalOtherAmount);
        getNameInput(ElectricityBillFragment.this).setText(name);
    }

    /**
     * Cancels every queued or running request with this tag, not only the latest one.
     */
    private static void cancelBillRequest(DialogInterface dialog) {
        AppController.getInstance().cancelAll("request_eb_bill");
    }

    /**
     * Guarded because several callbacks may call this, and it should close the dialog only when it
     * is showing.
     */
    private void dismissProgress() {
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    // while clicking on proceed button
    private void onProceedClicked(View view) {
        // validateInputs stops at the first bad field, sets its error and focuses it, so nothing
        // is sent until all three fields pass.
        if (validateInputs()) {
            ebName = nameInput.getText().toString();
            ebNumber = numberInput.getText().toString();
            ebAmount = amountInput.getText().toString();
            // Sends the full label, for example "03.coimbatore", not the two-digit code;
            // submitRecharge posts it as eb_zone.
            selectedOperator = operatorSpinner.getSelectedItem().toString();
            submitRecharge(accountUserName,ebName,ebNumber,ebAmount,selectedOperator);
        }
    }

    // submit function
    private void submitRecharge(final String user_name, final String eb_name, final String recharge_number, final String amount, final String operator) {

        // The dialog is made non-cancelable so the user cannot dismiss it while the payment is in
        // flight.
        progressDialog.setMessage("Processing your Recharge to" + recharge_number);
        progressDialog.setCancelable(false);
        showProgress();

        // Only spaces in the URL are encoded, as %20; no other characters are escaped.
        Request<String> request = new StringRequest(Request.Method.POST, new ApiUrls().rechargeUrl.replaceAll(" ", "%20")
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // handleRechargeResponse closes the progress dialog itself on every branch,
                // including a parse failure.
                handleRechargeResponse(user_name, response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissProgress();
                // A reply that comes after the screen has gone has nowhere to show.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(requireActivity(), volleyError.getMessage(), Toast.LENGTH_LONG).show();
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("eb_name", eb_name);
                // eb_zone carries the spinner label as selected, not a derived code.
                params.put("eb_zone", operator);
                params.put("recharge_number", recharge_number);
                params.put("amount", amount);
                params.put("service_provider", "56");
                params.put("request_type", "utility");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                Log.d(LOG_TAG, "getParams: " + params.keySet());
                return params;
            }
        };


//        	Adding retry policy to prevent multiple calling
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));

//        	 Adding request to request queue
        AppController.getInstance().addRequestWithTag(request, "req_fund");

    }

    // after proceed , response
    private void handleRechargeResponse(String user_name, String response) {
        // Assigned on both branches before show, so the branch only decides the message text and
        // the action handler.
        Snackbar snackBar;
        Log.d("EB", " EB Response " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getString throws when status is missing, which sends control to the catch block and
            // its toast.
            String responseStatus = jsonObject.getString("status");
            if (responseStatus.equals("success")) {
                // The form is cleared only on success. setSelection(0) can fire the spinner
                // listener when the selection changes, and that writes "01" into the number field
                // afterwards.
                clearForm();
                dismissProgress();
                // Refreshes the stored and displayed balance only after a successful payment;
                // failures leave the balance views as they were.
                fetchWalletBalance(user_name);
                // Html.fromHtml followed by toString strips any markup, so the snackbar shows
                // plain text.
                String message = Html.fromHtml(jsonObject.getString("message")).toString();
                snackBar = Snackbar.make(snackView, message, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Okay", view -> onSuccessOkayClick(view));

            } else {
                dismissProgress();
                String message = Html.fromHtml(jsonObject.getString("message")).toString();
                snackBar = Snackbar.make(snackView, message, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Okay", view -> onFailureOkayClick(view));
            }
            snackBar.show();
        } catch (JSONException e) {
            e.printStackTrace();
            dismissProgress();
            // Reached when the reply is not JSON or lacks status or message, after the progress
            // dialog is closed.
            Toast.makeText(requireActivity(), "Unable to read the payment response", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty on purpose: a snackbar is dismissed when its action is tapped.
     */
    private static void onFailureOkayClick(View view) {
    }

    /**
     * Resets every input and returns the spinner to its first zone.
     */
    private void clearForm() {
        nameInput.setText("");
        numberInput.setText("");
        amountInput.setText("");
        operatorSpinner.setSelection(0);
    }

    /**
     * Empty on purpose, like the failure handler; the tap only dismisses the snackbar.
     */
    private static void onSuccessOkayClick(View view) {
    }

    /**
     * Runs the bill lookup for whatever the number field currently holds.
     */
    private void onCheckBillClicked(View view) {
        fetchBill();
    }

    // get user wallet balance
    private void fetchWalletBalance( String user_name) {

        // Posts the user name. A "success" reply carries the balance in its message field, which
        // is saved to the session before any view is touched.
        Log.d("Get", "balance");

        StringRequest request = new StringRequest(Request.Method.POST, new ApiUrls().balanceUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // response
                Log.d("Response", response);
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    String balanceStatus = jsonObject.getString("status");
                    Log.d("Status :", balanceStatus);

                    if (balanceStatus.equals("success")) {

                        // With message "1500.00" the drawer reads "Wallet Balance: LKR 1500.00"
                        // and the activity view reads "LKR 1500.00".
                        String balance = jsonObject.getString("message");
                        Log.d("Balance :", balance);
                        userSession.saveWalletBalance(balance);
                        // Checked because walletBalanceView is null when the balance is hidden.
                        if (!userSession.isBalanceHidden())
                            getWalletBalanceView(ElectricityBillFragment.this).setText("Wallet Balance: LKR " + balance);
                        // The activity's balance view is updated whether or not the drawer balance
                        // is shown.
                        rechargeBalanceView.setText("LKR" + " " + balance);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, error -> logVolleyError(error)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                return params;
            }
        };

//         Adding request to request queue
        AppController.getInstance().addRequestWithTag(request, "req_balance");

    }

    /**
     * Static because it needs no fragment state; it passes only the error's message to VolleyLog.
     */
    private static void logVolleyError(VolleyError error) {
        VolleyLog.e("volleyErr", error.getMessage());
    }

    // set up the spinner layout and listener for the zone selection.
    private void setupOperatorSpinner() {
        // Creating an ArrayAdapter to populate the spinner with zone options.
        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, districts);

        // Setting the dropdown list view resource for the adapter.
        operatorAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        // Setting the adapter to the operator spinner.
        operatorSpinner.setAdapter(operatorAdapter);

        // listener for spinner item selection.
        operatorSpinner.setOnItemSelectedListener(new DistrictSelectionListener());
    }

    /**
     * Maps the chosen label to its two-digit zone code and replaces the number field with it; for
     * example "05.madurai" gives "05".
     */
    private class DistrictSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The accessor returns a raw ArrayList, hence the cast; position always indexes the
            // same list the adapter shows.
            String selectedItem = (String) getDistricts(ElectricityBillFragment.this).get(position);
            // The keyboard is hidden so the dropdown choice is not covered when the field text
            // changes.
            AppUtils.hideKeyboard(requireActivity());

            String zoneCode;

            switch (selectedItem) {
                case "01.chennai north":
                    zoneCode = "01";
                    break;
                case "02.villupuram":
                    zoneCode = "02";
                    break;
                case "03.coimbatore":
                    zoneCode = "03";
                    break;
                case "04.erode":
                    zoneCode = "04";
                    break;
                case "05.madurai":
                    zoneCode = "05";
                    break;
                case "06.trichy":
                    zoneCode = "06";
                    break;
                case "07.tirunelveli":
                    zoneCode = "07";
                    break;
                case "08.vellore":
                    zoneCode = "08";
                    break;
                case "09.chennai south":
                    zoneCode = "09";
                    break;
                // A label not listed above clears the number field.
                default:
                    zoneCode = "";
                    break;
            }
            // This overwrites any typed number, and the two-character result hides the check-bill
            // button through the text watcher.
            getNumberInput(ElectricityBillFragment.this).setText(zoneCode);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    /**
     * Guarded so a second request does not call show on a dialog that is already visible.
     */
    private void showProgress() {
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }


    /**
     * Requires a name of at least 3 characters, a number of at least 4 characters and a numeric
     * amount of at least 9. Each failure clears the other two errors, sets its own error and
     * focuses its field.
     */
    public boolean validateInputs() {

        View focusView = null;

        String name = nameInput.getText().toString();
        String number = numberInput.getText().toString();
        String amount = amountInput.getText().toString();



        //minimum length check for username
        if (name.isEmpty() || name.length() < 3) {
            nameLayout.setError("Enter Valid Name");
            numberLayout.setError(null);
            amountLayout.setError(null);
            focusView = nameInput;
            focusAndShowKeyboard(focusView);
            return false;
        }

        //minimum length check for number
        else if (number.isEmpty() || number.length() < 4) {
            nameLayout.setError(null);
            numberLayout.setError("Enter more than 4 values");
            amountLayout.setError(null);
            focusView = numberInput;
            focusAndShowKeyboard(focusView);
            return false;
        }

        //minimum value check for amount
        else if (amount.isEmpty() || isAmountTooLow(amount)) {
            nameLayout.setError(null);
            numberLayout.setError(null);
            amountLayout.setError("Enter Amount More than 10");
            focusView = amountInput;
            focusAndShowKeyboard(focusView);
            return false;
        }

        return true;
    }

    /**
     * Double.parseDouble accepts values such as "12.50". A NumberFormatException returns true, so
     * non-numeric input fails validation instead of throwing.
     */
    private static boolean isAmountTooLow(String amount) {
        try {
            return Double.parseDouble(amount) < 9;
        } catch (NumberFormatException e) {
            return true;
        }
    }



    /**
     * The keyboard mode is set on the activity's window, so it stays in force after this fragment,
     * and only when the view actually takes focus.
     */
    private void focusAndShowKeyboard(final View view) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Static accessors let the anonymous watcher and inner listener read the outer instance's
     * fields by passing the instance explicitly.
     */
    static ArrayList getDistricts(ElectricityBillFragment instance) {
        return instance.districts;
    }

    static EditText getNumberInput(ElectricityBillFragment instance) {
        return instance.numberInput;
    }

    static EditText getNameInput(ElectricityBillFragment instance) {
        return instance.nameInput;
    }

    static EditText getAmountInput(ElectricityBillFragment instance) {
        return instance.amountInput;
    }

    static Button getCheckBillButton(ElectricityBillFragment instance) {
        return instance.checkBillButton;
    }

    static void dismissProgressFor(ElectricityBillFragment instance) {
        instance.dismissProgress();
    }

    static TextView getWalletBalanceView(ElectricityBillFragment instance) {
        return instance.walletBalanceView;
    }

}

/*
 * Collects a consumer number, an operator and an amount, checks them, asks for confirmation and
 * posts a recharge to the server, then refreshes the wallet balance when the server reports
 * success. onCreateView calls bindViews, which binds views and listeners and creates the session,
 * theme settings and operator repository, and only then loadOperators, which fills the spinner
 * from providers of type "8" in the local database. The proceed button runs the validators, which
 * copy the inputs into the consumerNumber and amount fields, while the spinner listener keeps
 * operatorCode in step with the selection. The confirm dialog passes these fields and userName to
 * submitRecharge. Both server calls are Volley string POSTs whose JSON replies carry "status" and
 * "message" keys.
 */
package app.recharge;

import model.OperatorItem;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import com.android.volley.toolbox.StringRequest;
import session.SessionManager;
import api.ApiUrls;
import app.util.AppUtils;
import app.db.ServiceProviderDbHelper;
import app.adapters.BillerIconAdapter;

public class FastTagRechargeFragment extends Fragment implements View.OnClickListener {

    /**
     * Tag for the recharge reply log line; it takes HomeActivity's simple name, so those entries
     * appear under that activity's tag rather than this fragment's.
     */
    final String logTag = HomeActivity.class.getSimpleName();
    /**
     * These are set as side effects: userName in bindViews from the session, consumerNumber and
     * amount by the validators, so they hold the last checked input rather than the live text.
     */
    String userName, consumerNumber, amount;
    Spinner operatorSpinner;
    EditText consumerNumberInput;
    EditText amountInput;
    SegmentedGroup segmentedGroup;
    Button proceedButton;
    /**
     * operatorNames and operatorCodes run parallel to operators: loadOperators fills all three in
     * the same order, so one spinner position indexes each of them alike.
     */
    ArrayList<String> operatorNames;
    List<OperatorItem> operators;
    List<String> operatorCodes;
    ServiceProviderDbHelper operatorRepository;
    SessionManager userSession;
    RadioButton fastTagRadio;
    String defaultRechargeType = "eb";
    TextInputLayout mobileNumberLayout;
    TextInputLayout amountLayout;
    TextInputLayout operatorLayout;
    TextView balanceText;
    TextView walletBalanceText;
    NavigationView navigationView;
    /**
     * operatorCode is what submitRecharge sends as service_provider and is set only by
     * OperatorSelectedListener; selectedOperator is written there and again in onClick.
     */
    String operatorCode, selectedOperator;
    /**
     * Created in bindViews; showProgress and dismissProgress guard every show and dismiss.
     */
    ProgressDialog progressDialog;
    private ThemePreferences themeSettings;

    /**
     * Recolours the segmented group, both text inputs, their hint labels and the proceed button
     * with the first entry of the chosen theme's colour array. It acts only when the stored flag
     * is exactly "true" and the lowercased name matches a case, so "Blue" picks R.array.blue,
     * while an unknown name leaves typedArray null and keeps the fixed colours bindViews set.
     */
    private void applyThemeColor() {

        String themeStatus = themeSettings.getThemeEnabled();
        String themeName = themeSettings.getThemeName();
        if ("true".equals(themeStatus)) {
            //apply theme color
            Resources resources = getResources();
            TypedArray typedArray = null;
            switch (themeName.toLowerCase()) {
                case "light":
                    typedArray = resources.obtainTypedArray(R.array.light);
                    break;
                case "blue":
                    typedArray = resources.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    typedArray = resources.obtainTypedArray(R.array.green);
                    break;
                case "purple":
                    typedArray = resources.obtainTypedArray(R.array.purple);
                    break;
                case "dark":
                    typedArray = resources.obtainTypedArray(R.array.dark);
                    break;
                case "red":
                    typedArray = resources.obtainTypedArray(R.array.red);
                    break;
                case "brown":
                    typedArray = resources.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    typedArray = resources.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    typedArray = resources.obtainTypedArray(R.array.lime);
                    break;
                case "pink":
                    typedArray = resources.obtainTypedArray(R.array.pink);
                    break;

                case "orange":
                    typedArray = resources.obtainTypedArray(R.array.orange);
                    break;
            }

            if (typedArray != null) {
                // Entry 0 must be a colour string Color.parseColor accepts, such as a #RRGGBB
                // value, or parseColor throws IllegalArgumentException.
                String primaryColor = typedArray.getString(0);
                int themeColor = Color.parseColor(primaryColor);
                segmentedGroup.setTintColor(themeColor);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(primaryColor));
                ViewCompat.setBackgroundTintList(consumerNumberInput, colorStateList);
                ViewCompat.setBackgroundTintList(amountInput, colorStateList);
                mobileNumberLayout.setDefaultHintTextColor(colorStateList);
                amountLayout.setDefaultHintTextColor(colorStateList);
                proceedButton.setBackgroundColor(themeColor);
                // The array can be recycled here because primaryColor has already been copied out
                // as a String.
                typedArray.recycle();
                ColorStateList colorAccent = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{
                                Color.parseColor("#cccccc"),
                                Color.parseColor(primaryColor),  // when radio selected
                        }
                );
            }

        }

    }

    /**
     * Empties both inputs and moves the spinner back to position 0; when that changes the
     * selection, OperatorSelectedListener then sets operatorCode to the code at position 0.
     */
    private void clearFields() {
        consumerNumberInput.setText("");
        amountInput.setText("");
        operatorSpinner.setSelection(0);
    }

    /*
    submit recharge to server
    first parameter - user name
    second parameter - operator code
    third parameter - consumer number
    fourth parameter - amount
     */
    private void submitRecharge(final String userName, final String operatorCode, final String consumerNumber, final String amount) {
        // Post params to be sent to the server

        progressDialog.setMessage("Processing your Recharge to" + consumerNumber);
        // Not cancelable, so the dialog stays up until one of the two Volley callbacks calls
        // dismissProgress.
        progressDialog.setCancelable(false);
        showProgress();
        // The inputs are cleared before the request is queued. The values it needs arrived as
        // final parameters, which shadow the fields, so clearing here and any reset of
        // operatorCode do not change what getParams sends.
        clearFields();
        StringRequest req = new StringRequest(Request.Method.POST,
                new ApiUrls().rechargeUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(logTag, "onResponse: Recharge" + response);
                        dismissProgress();
                        // A reply that comes after the screen has gone has nowhere to show.
                        if (getActivity() == null) {
                            return;
                        }
                        try {

                            // A reply that is not a JSON object makes the constructor throw
                            // JSONException, which ends in the same catch as a missing key.
                            JSONObject jsonObject = new JSONObject(response);

                            Dialog alertDialog;
                            // getString throws JSONException when "status" or "message" is
                            // missing. The catch below then tells the user to check the history.
                            if (jsonObject.getString("status").equals("success")) {
                                // dismissProgress already ran above; the isShowing guard makes
                                // this second call do nothing.
                                dismissProgress();
                                // A successful recharge starts a separate balance request, whose
                                // own reply updates the balance views.
                                fetchBalance(userName);
                                // Html.fromHtml turns the server's message into plain text, used
                                // for both the snackbar and the dialog.
                                String message2 = Html.fromHtml(jsonObject.getString("message")).toString();
                                // The message is shown twice: as an indefinite snackbar on the
                                // activity's content view, which stays until its Okay action is
                                // tapped, and in the dialog built below.
                                Snackbar.make(requireActivity().findViewById(android.R.id.content), message2,
                                        Snackbar.LENGTH_INDEFINITE)
                                        .setAction("Okay", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        }).show();

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FastTagRechargeFragment.this.requireActivity());
                                alertDialogBuilder.setMessage(message2);
                                alertDialogBuilder.setPositiveButton("Okay",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {

                                            }
                                        });

                                alertDialog = alertDialogBuilder.create();
                            } else {
                                // Any status other than "success" shows the server's message in a
                                // dialog and starts no balance request.
                                dismissProgress();
                                String message2 = Html.fromHtml(jsonObject.getString("message")).toString();
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FastTagRechargeFragment.this.requireActivity());

                                alertDialogBuilder.setMessage(message2);
                                alertDialogBuilder.setPositiveButton("Okay",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {

                                            }
                                        });
                                alertDialog = alertDialogBuilder.create();
                            }
                            // show it
                            alertDialog.show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The same advice text as the network-error path, so a malformed reply
                            // and a failed request look alike to the user.
                            AppUtils.showHtmlDialog(requireActivity(), "Recharge",
                                    "Could not get the recharge result. Please check your recharge history before trying again.");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the progress dialog is closed and the user is told to check
                // the history. The inputs stay empty because clearFields has already run.
                dismissProgress();
                VolleyLog.e("Recharge Err", String.valueOf(error));
                if (getActivity() != null) {
                    AppUtils.showHtmlDialog(getActivity(), "Recharge",
                            "Could not get the recharge result. Please check your recharge history before trying again.");
                }
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so session values such
                // as the mobile number are read when the request is sent, not when submitRecharge
                // was called.
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("service_provider", operatorCode);
                params.put("amount", amount);
                params.put("recharge_number", consumerNumber);
                params.put("request_type", "fast_tag");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(FastTagRechargeFragment.this.requireActivity()));
                params.put("app_token", FastTagRechargeFragment.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getMobile());

                return params;
            }

        };
        // 20000 ms timeout, zero retries and a backoff multiplier of 1.0: a timed-out recharge
        // POST goes to the error listener instead of being sent again.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(req, "req_recharge");
    }

    /**
     * Rebuilds the spinner from the providers stored with type "8". The two string lists are
     * cleared first so a reload from the segmented group listener does not append duplicates, and
     * operators is replaced by the repository's list, which is the list the adapter shows.
     */
    private void loadOperators() {
        operatorNames.clear();
        operatorCodes.clear();
        operators = operatorRepository.getServiceProvidersByType("8");
        for (OperatorItem operatorItem : operators) {

            String operatorName = operatorItem.getName();
            String operatorCode = operatorItem.getCode();
            operatorNames.add(operatorName);
            operatorCodes.add(operatorCode);
        }
        setupOperatorAdapter();
    }

    /**
     * The isShowing checks let this helper and showProgress be called more than once, as the
     * success path does, without a second dismiss or show.
     */
    private void dismissProgress() {

        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Must run before loadOperators, because it creates operatorNames, operatorCodes,
     * operatorRepository and themeSettings, which loadOperators and setupOperatorAdapter read.
     * balanceText is looked up in the hosting activity's layout, not in viewx, so that activity
     * must contain rechargeBalanceTextView.
     */
    private void bindViews(View viewx) {
        balanceText = (TextView) requireActivity().findViewById(R.id.rechargeBalanceTextView);
        operatorSpinner = (Spinner) viewx.findViewById(R.id.operatorInput);
        segmentedGroup = (SegmentedGroup) viewx.findViewById(R.id.radiobtnutirchrg);
        // Fixed starting colours; applyThemeColor at the end of this method replaces the tint when
        // a known theme is enabled.
        segmentedGroup.setTintColor(Color.parseColor("#391856"), Color.parseColor("#FFFFFF"));
        fastTagRadio = (RadioButton) viewx.findViewById(R.id.fasttag);
        proceedButton = (Button) viewx.findViewById(R.id.proceedRechargeBtn);
        proceedButton.setOnClickListener(this);
        amountInput = (EditText) viewx.findViewById(R.id.utility_amount);
        consumerNumberInput = (EditText) viewx.findViewById(R.id.consumerNumber);
        mobileNumberLayout = (TextInputLayout) viewx.findViewById(R.id.mobileNumberLayout);
        amountLayout = (TextInputLayout) viewx.findViewById(R.id.amountRechargeLayout);
        operatorLayout = (TextInputLayout) viewx.findViewById(R.id.operatorLayout);

        consumerNumberInput.addTextChangedListener(new MobileNumberWatcher(consumerNumberInput));
        operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener());

        progressDialog = new ProgressDialog(requireActivity());
        userSession = new SessionManager(requireActivity());
        // walletBalanceText is bound only when isLoggedIn() is false, and fetchBalance writes to
        // it only under the same condition. The activity must then hold a NavigationView with id
        // navigation whose first header has rechargebalance.
        if (!userSession.isLoggedIn()) {
            navigationView = (NavigationView) requireActivity().findViewById(R.id.navigation);
            walletBalanceText = navigationView.getHeaderView(0)
                    .findViewById(R.id.rechargebalance);
            walletBalanceText.setVisibility(View.VISIBLE);

        }

        // Set before applyThemeColor and before getThemeColor is reached through loadOperators,
        // since both read it.
        themeSettings = new ThemePreferences(requireActivity().getApplicationContext());
        //initialize string lists
        operatorNames = new ArrayList<>();
        operatorCodes = new ArrayList<>();
        // initialize operator repository
        operatorRepository = new ServiceProviderDbHelper(requireActivity());
        userSession = new SessionManager(requireActivity());
        userName = userSession.getUserName();
        // Any change of segment clears both inputs and their errors; only the segment with id eb
        // reloads the operator list.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

                consumerNumberInput.setText("");
                amountInput.setText("");
                amountLayout.setError(null);
                mobileNumberLayout.setError(null);
                if (checkedId == R.id.eb) {
                    loadOperators();
                }
            }
        });
        // Runs last because it tints views that are all bound above.
        applyThemeColor();

    }

    /**
     * requestFocus returns false when the view cannot take focus; only when it succeeds is the
     * activity window's soft input mode set to always visible.
     */
    private void focusView(View view) {


        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        }
    }

    /**
     * Shows the number saved by onClick and the amount field's current text. Recharge passes the
     * stored userName, operatorCode, consumerNumber and amount to submitRecharge; Cancel closes
     * the dialog and sends nothing.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());

        alertDialogBuilder.setTitle("Verify This on Customer Side");
        alertDialogBuilder.setMessage("Are you sure want to Recharge?"
                + "\n" + "Number : " + consumerNumber + "\n"
                + "Amount : " + amountInput.getText().toString());
        alertDialogBuilder.setPositiveButton("Recharge",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        submitRecharge(userName, operatorCode, consumerNumber, amount);
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // show it
        alertDialogBuilder.show();
    }

    /**
     * Binds operators, not operatorNames, to a BillerIconAdapter tinted with the current theme
     * colour; the raw cast requires the repository to return an ArrayList.
     */
    private void setupOperatorAdapter() {
        int themeColor = getThemeColor();
        BillerIconAdapter operatorListAdapter = new BillerIconAdapter(requireActivity(),
                R.layout.sp_spinner_layout,
                R.id.txt, (ArrayList) operators, "utility", themeColor);

        operatorSpinner.setAdapter(operatorListAdapter);
    }

    /**
     * Same lookup as applyThemeColor, but it returns a colour instead of applying it: entry 0 of
     * the matched theme array, or the fixed default when themes are off or the name matches no
     * case, so a name such as "teal" gives the default.
     */
    private int getThemeColor() {
        String themeStatus = themeSettings.getThemeEnabled();
        String themeName = themeSettings.getThemeName();
        if ("true".equals(themeStatus)) {
            Resources resources = getResources();
            TypedArray typedArray = null;
            switch (themeName.toLowerCase()) {
                case "light":
                    typedArray = resources.obtainTypedArray(R.array.light);
                    break;
                case "blue":
                    typedArray = resources.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    typedArray = resources.obtainTypedArray(R.array.green);
                    break;
                case "purple":
                    typedArray = resources.obtainTypedArray(R.array.purple);
                    break;
                case "dark":
                    typedArray = resources.obtainTypedArray(R.array.dark);
                    break;
                case "red":
                    typedArray = resources.obtainTypedArray(R.array.red);
                    break;
                case "brown":
                    typedArray = resources.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    typedArray = resources.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    typedArray = resources.obtainTypedArray(R.array.lime);
                    break;
                case "pink":
                    typedArray = resources.obtainTypedArray(R.array.pink);
                    break;

                case "orange":
                    typedArray = resources.obtainTypedArray(R.array.orange);
                    break;
            }

            if (typedArray != null) {
                String primaryColor = typedArray.getString(0);
                typedArray.recycle();
                return Color.parseColor(primaryColor);
            }
            return Color.parseColor("#391856");
        }
        return Color.parseColor("#391856");
    }

    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Posts the user name and session details to balanceUrl with Volley's default retry policy. On
     * status "success" the "message" value is the balance: it is saved to the session and shown,
     * so "250.00" becomes "LKR 250.00" in the activity's balance view and, when not logged in, in
     * the drawer header. Other statuses, malformed JSON and network errors only log.
     */
    private void fetchBalance(final String userName) {
        Log.d("Get", "balance");

        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().balanceUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d("Response", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String status = jsonObject.getString("status");
                    Log.d("Status :", status);

                    if (status.equals("success")) {

                        String balance = jsonObject.getString("message");
                        Log.d("Balance :", balance);
                        userSession.saveBalance(balance);
                        if (!userSession.isLoggedIn()) {
                            walletBalanceText.setText("Wallet Balance: LKR " + balance);

                        }
                        balanceText.setText("LKR " + balance);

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

                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(FastTagRechargeFragment.this.requireActivity()));
                params.put("app_token", FastTagRechargeFragment.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getMobile());
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }

    /**
     * Stores the raw text in consumerNumber first, even when the check then fails. The emptiness
     * test trims but the length test counts untrimmed text: "ABC" fails, "AB12" passes, and " AB1"
     * with a leading space passes as well.
     */
    public boolean validateConsumerNumber() {
        consumerNumber = consumerNumberInput.getText().toString();
        if (consumerNumberInput.getText().toString().trim().isEmpty()) {
            mobileNumberLayout.setError(getString(R.string.emptyvehiclenumber));
            focusView(consumerNumberInput);
            return false;
        }


        if (consumerNumberInput.length() < 4) {
            mobileNumberLayout.setError(getString(R.string.comonvehicledigit));
            focusView(consumerNumberInput);
            return false;

        } else {
            mobileNumberLayout.setError(null);
            return true;
        }
    }

    public boolean validateAmount() {
        // amount keeps the exact text, which submitRecharge sends unchanged. parseInt does not
        // trim, so " 50" falls to -1 and fails.
        amount = amountInput.getText().toString();
        // Both bounds are inclusive. For example, 5 and 10000 pass, while 4 and 10001 fail; text
        // that is not a whole number within int range fails too.
        int amntToCheck;
        try {
            amntToCheck = Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            amntToCheck = -1;
        }
        if (amntToCheck > 10000 || amntToCheck < 5) {
            amountLayout.setError(getString(R.string.prepaidamnt));
            focusView(amountInput);
            return false;
        } else {
            amountLayout.setError(null);
            return true;
        }

    }

    public boolean validateOperator() {
        // Position 0 is the "Select Fasttag Operator" placeholder, stored before the operators of
        // type "8", so it counts as "no operator chosen". An empty list has no selected position
        // (-1), and is refused too.
        if (operatorSpinner.getSelectedItemPosition() <= 0) {
            // Only shows a toast; unlike the other two validators it sets no field error and moves
            // no focus.
            Toast.makeText(requireActivity(), "Select Operator", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the proceed button is registered with this listener, in bindViews.
        if (v.getId() == R.id.proceedRechargeBtn) {

            AppUtils.hideKeyboard(requireActivity());

            // An empty amount is caught here, with its own message, before validateAmount checks
            // the range.
            if (amountInput.getText().toString().trim().isEmpty()) {
                amountLayout.setError(getString(R.string.fill_amount));
                focusView(amountInput);


            } else {
                // getSelectedItem() is null when no provider of type "8" is stored.
                selectedOperator = String.valueOf(operatorSpinner.getSelectedItem());
                // && stops at the first failure, so the checks run number, operator, amount and
                // only one problem is reported per tap.
                if (validateConsumerNumber() && validateOperator() && validateAmount()) {
                    consumerNumber = consumerNumberInput.getText().toString();
                    showConfirmDialog();
                }
            }

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // Inflated without attaching, since the fragment manager adds the returned view to
        // container; bindViews must come before loadOperators.
        View viewx = inflater.inflate(R.layout.fragment_fast_recharge, container, false);
        bindViews(viewx);
        loadOperators();
        return viewx;
    }

    /**
     * Clears the number error when the length becomes exactly 4, the minimum
     * validateConsumerNumber accepts. A change that skips over 4, such as pasting "ABCDEF" into an
     * empty box, leaves an earlier error showing until the next validation.
     */
    private class MobileNumberWatcher implements TextWatcher {

        private View view;

        public MobileNumberWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int text_length = consumerNumberInput.getText().toString().length();
            if (text_length == 4) {
                mobileNumberLayout.setError(null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * position comes from the adapter built on operators, and operatorCodes was filled in the same
     * order, so get(position) is the chosen operator's code. Both fields get the code, but onClick
     * later overwrites selectedOperator with the item's string form, so only operatorCode reaches
     * the request.
     */
    private class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedOperator = operatorCodes.get(position);
            operatorCode = operatorCodes.get(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}

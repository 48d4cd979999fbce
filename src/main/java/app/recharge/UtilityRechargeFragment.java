/*
 * Runs a utility bill payment screen. The user picks a bill type and an operator, enters a
 * consumer number, name and amount, confirms, and the form is posted to the recharge endpoint;
 * after a successful payment the wallet balance is fetched again. onCreateView calls initViews,
 * which finds the views, creates the lists, repository, session and theme store, and wires the
 * listeners, and only then loads the first bill type's operators, because the loaders need those
 * objects. Switching the segmented control reloads providers from the local database and rebuilds
 * the spinner. The proceed button runs the validators, which copy input into fields that the
 * confirm dialog and sendRechargeRequest read later.
 */
package app.recharge;

import model.OperatorItem;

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

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.adapters.BillerIconAdapter;
import app.db.ServiceProviderDbHelper;
import app.util.AppUtils;

import api.ApiUrls;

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

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.Response;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import com.android.volley.toolbox.StringRequest;

public class UtilityRechargeFragment extends Fragment implements View.OnClickListener {
    EditText consumerNumberInput;
    /**
     * Filled by validateNumber and again by onClick. It is shown in the confirm dialog and sent as
     * recharge_number.
     */
    String consumerNumber;
    EditText amountInput;
    Button proceedButton;
    /**
     * Raw amount text saved by validateAmount; sendRechargeRequest posts this string, not the
     * parsed int.
     */
    String amountText;
    String selectedOperator;
    ProgressDialog progressDialog;
    NavigationView navigationView;
    SegmentedGroup radioGroup;
    RadioButton ebRadio;
    RadioButton gasRadio;
    RadioButton landlineRadio;
    RadioButton otherRadio;
    Spinner operatorSpinner;
    TextInputLayout mobileNumberLayout;
    TextInputLayout amountLayout;
    TextInputLayout operatorLayout;
    TextInputLayout consumerNameLayout;

    /**
     * Set by validateConsumerName and read inside getParams when the request is built, so clearing
     * the name input afterwards does not change what is posted.
     */
    String consumerName;
    EditText consumerNameInput;
    /**
     * Display name of the chosen provider, kept current by OperatorSelectedListener; this name,
     * not a product code, is sent as service_provider.
     */
    String operatorName;

    /**
     * Product codes of the providers for each bill type, rebuilt by the matching loader on every
     * switch.
     */
    ArrayList<String> ebOperators;
    ArrayList<String> gasOperators;
    ArrayList<String> landlineOperators;
    ArrayList<String> otherOperators;
    /**
     * Names for the bill type now shown, in the same order as providers, so one spinner position
     * indexes both lists.
     */
    List<String> operatorNames;

    private ThemePreferences settingsStore;
    /**
     * Provider rows of the bill type loaded last; setOperatorAdapter builds the spinner from this
     * list.
     */
    List<OperatorItem> providers;
    TextView walletBalanceNav;
    TextView rechargeBalanceText;
    ServiceProviderDbHelper providerRepository;
    SessionManager session;
    String userName;
    String billType="eb";

    /**
     * Log tag for recharge replies; it takes the simple name of HomeActivity rather than of this
     * class.
     */
    final String logTag = HomeActivity.class.getSimpleName();

    /**
     * Tints the segmented control, the three input fields, their hints and the proceed button with
     * the first colour of the chosen theme array. When theming is off or the stored name matches
     * no case, nothing changes and the default tint set in initViews stays. It reads the bound
     * views, so it must run after they are found.
     */
    private void applyTheme() {
        String isThemeEnabled = settingsStore.getThemeEnabled();
        String themeColor = settingsStore.getThemeColor();
        if ("true".equals(isThemeEnabled)) {
            Resources resources = getResources();
            TypedArray colors = null;
            // Matching is case-insensitive, so a stored "Blue" picks the blue array.
            switch (themeColor.toLowerCase()) {
                case "red":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.red);
                    break;
                case "pink":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.pink);
                    break;
                case "purple":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.purple);
                    break;
                case "blue":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.blue);
                    break;
                case "orange":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.orange);
                    break;
                case "brown":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.brown);
                    break;
                case "grey":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.grey);
                    break;
                case "light":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.light);
                    break;
                case "dark":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.dark);
                    break;
                case "green":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.green);
                    break;
                case "lime":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.lime);
                    break;
            }

            if (colors != null) {
                // Entry 0 of each theme array is the primary colour string that Color.parseColor
                // reads.
                String primaryColor = colors.getString(0);
                int color = Color.parseColor(primaryColor);

                radioGroup.setTintColor(color);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(primaryColor));

                ViewCompat.setBackgroundTintList(consumerNumberInput, colorStateList);
                ViewCompat.setBackgroundTintList(amountInput, colorStateList);
                ViewCompat.setBackgroundTintList(consumerNameInput, colorStateList);
                mobileNumberLayout.setDefaultHintTextColor(colorStateList);
                amountLayout.setDefaultHintTextColor(colorStateList);
                consumerNameLayout.setDefaultHintTextColor(colorStateList);
                proceedButton.setBackgroundColor(color);

                // The TypedArray goes back to the system once its colour has been read and must
                // not be used after this.
                colors.recycle();

                ColorStateList mParriyRippleState = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked},
                        },
                        new int[]{Color.parseColor("#cccccc"),
                                Color.parseColor(primaryColor)}
                );

            }
        }
    }

    /**
     * Empties the three inputs and moves the spinner back to position 0, which validateOperator
     * treats as no choice, so the next payment needs a fresh operator pick.
     */
    private void clearForm() {
        consumerNumberInput.setText("");
        amountInput.setText("");
        operatorSpinner.setSelection(0);
        consumerNameInput.setText("");
    }

    /**
     * Posts one utility payment and reports its outcome in a dialog. Its arguments are fixed
     * before the form is cleared, so clearing cannot change the request; on success the balance is
     * refreshed through fetchBalance.
     */
    private void sendRechargeRequest(final String userName, final String serviceProvider, final String rechargeNumber, final String amount) {
        progressDialog.setMessage("Processing your Recharge to" + rechargeNumber);
        progressDialog.setCancelable(false);
        showProgress();
        // Clearing resets the spinner, which fires OperatorSelectedListener and changes
        // operatorName, but the provider for this request is already held in the serviceProvider
        // parameter.
        clearForm();
        final ApiUrls api = new ApiUrls();
        StringRequest strReq = new StringRequest(Request.Method.POST, api.rechargeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(logTag, "onResponse: Recharge" + response);
                dismissProgress();
                // A reply that comes after the screen has gone has nowhere to show.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response);
                    // Only a status of exactly "success" counts; any other status shows the
                    // server's message as a failure.
                    if (object.getString("status").equals("success")) {
                        dismissProgress();
                        fetchBalance(userName);
                        // Html.fromHtml turns the server's markup into plain text for the snackbar
                        // and the dialog.
                        String message = Html.fromHtml(object.getString("message")).toString();
                        // The same message goes to an indefinite snackbar as well as the dialog,
                        // so it stays on screen after the dialog is closed.
                        Snackbar snackbar = Snackbar
                                .make(requireActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                });
                        snackbar.show();
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(requireActivity());
                        builder1.setMessage(message);
                        builder1.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        AlertDialog alert1 = builder1.create();
                        alert1.show();
                    } else {
                        dismissProgress();
                        String message = Html.fromHtml(object.getString("message")).toString();
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(requireActivity());
                        builder1.setMessage(message);
                        builder1.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        AlertDialog alert1 = builder1.create();
                        alert1.show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks "status" or "message" tells the user to
                    // check the history, as a network error does.
                    e.printStackTrace();
                    AppUtils.showHtmlDialog(requireActivity(), "Recharge",
                            "Could not get the recharge result. Please check your recharge history before trying again.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is closed before the activity check, so it goes away even
                // when no message can be shown.
                dismissProgress();
                VolleyLog.e("Recharge Err", String.valueOf(error));
                if (getActivity() != null) {
                    AppUtils.showHtmlDialog(getActivity(), "Recharge",
                            "Could not get the recharge result. Please check your recharge history before trying again.");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("service_provider", serviceProvider);
                params.put("amount", amount);
                params.put("recharge_number", rechargeNumber);
                // The consumer name goes under eb_name for every bill type, not only for
                // electricity.
                params.put("eb_name", consumerName);
                // Every request from this screen is marked "utility", whatever bill type is
                // chosen.
                params.put("request_type", "utility");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(com.b2b.tmobiling.R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                return params;
            }
        };
        // A 20000 ms timeout with 0 retries means a slow server never sees the recharge twice from
        // this client; a timeout goes to onErrorResponse, which tells the user to check the
        // history.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));
        AppController.getInstance().addRequestWithTag(strReq, "req_recharge");
    }

    /**
     * Looks up the same theme arrays as applyTheme but returns the primary colour as an int. When
     * theming is off or the name is unknown, it returns the same fixed colour that initViews gives
     * the segmented control. setOperatorAdapter passes the result to the spinner adapter.
     */
    private int getThemeColor() {
        String isThemeEnabled = settingsStore.getThemeEnabled();
        String themeColor = settingsStore.getThemeColor();
        if ("true".equals(isThemeEnabled)) {
            Resources resources = getResources();
            TypedArray colors = null;
            switch (themeColor.toLowerCase()) {
                case "red":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.red);
                    break;
                case "pink":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.pink);
                    break;
                case "purple":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.purple);
                    break;
                case "blue":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.blue);
                    break;
                case "orange":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.orange);
                    break;
                case "brown":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.brown);
                    break;
                case "grey":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.grey);
                    break;
                case "light":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.light);
                    break;
                case "dark":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.dark);
                    break;
                case "green":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.green);
                    break;
                case "lime":
                    colors = resources.obtainTypedArray(com.b2b.tmobiling.R.array.lime);
                    break;
            }

            if (colors != null) {
                String primaryColor = colors.getString(0);
                // Recycling before parsing is fine here, because the colour string has already
                // been read out.
                colors.recycle();
                return Color.parseColor(primaryColor);
            }
        }
        return Color.parseColor("#A62828");
    }


    /**
     * Loads the providers stored under type "5", used for the eb button and for the first screen.
     * The name list is cleared together with the code list, so names from another type never stay
     * behind. An empty result gives an empty spinner, which validateOperator refuses.
     */
    private void loadEbOperators() {
        ebOperators.clear();
        operatorNames.clear();
        providers = providerRepository.getServiceProvidersByType("5");
        for (OperatorItem operator : providers) {
            String productCode = operator.getProductCode();
            String productName = operator.getProductName();
            ebOperators.add(productCode);
            operatorNames.add(productName);
        }
        setOperatorAdapter();
    }

    /**
     * Works like loadEbOperators, for the gas button and type "6".
     */
    private void loadGasOperators() {
        gasOperators.clear();
        operatorNames.clear();
        providers = providerRepository.getServiceProvidersByType("6");
        for (OperatorItem operator : providers) {
            String productCode = operator.getProductCode();
            String productName = operator.getProductName();
            gasOperators.add(productCode);
            operatorNames.add(productName);
        }
        setOperatorAdapter();
    }

    /**
     * Works like loadEbOperators, for the landline button and type "4".
     */
    private void loadLandlineOperators() {
        landlineOperators.clear();
        operatorNames.clear();
        providers = providerRepository.getServiceProvidersByType("4");
        for (OperatorItem operator : providers) {
            String productCode = operator.getProductCode();
            String productName = operator.getProductName();
            landlineOperators.add(productCode);
            operatorNames.add(productName);
        }
        setOperatorAdapter();
    }

    /**
     * Works like loadEbOperators, for the other button and type "7".
     */
    private void loadOtherOperators() {
        otherOperators.clear();
        operatorNames.clear();
        providers = providerRepository.getServiceProvidersByType("7");
        for (OperatorItem operator : providers) {
            String productCode = operator.getProductCode();
            String productName = operator.getProductName();
            otherOperators.add(productCode);
            operatorNames.add(productName);
        }
        setOperatorAdapter();
    }

    /**
     * Checks isShowing first, so the second call on the success path has no further effect.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Binds the views and creates the fragment's helpers. The lists, repository, session and theme
     * store must exist before any loader runs, and applyTheme runs last because it tints views
     * found here.
     */
    private void initViews(View view) {
        // The balance text lives in the host activity's layout, not in this fragment's view.
        rechargeBalanceText = (TextView) requireActivity().findViewById(com.b2b.tmobiling.R.id.rechargeBalanceTextView);
        consumerNameInput = (EditText) view.findViewById(com.b2b.tmobiling.R.id.consumerName);
        operatorSpinner = (Spinner) view.findViewById(com.b2b.tmobiling.R.id.operatorInput);
        radioGroup = (SegmentedGroup) view.findViewById(com.b2b.tmobiling.R.id.radiobtnutirchrg);
        radioGroup.setTintColor(Color.parseColor("#A62828"), Color.parseColor("#FFFFFF"));
        ebRadio = (RadioButton) view.findViewById(com.b2b.tmobiling.R.id.prepaid);
        ebRadio = (RadioButton) view.findViewById(com.b2b.tmobiling.R.id.eb);
        gasRadio = (RadioButton) view.findViewById(com.b2b.tmobiling.R.id.gas);
        landlineRadio = (RadioButton) view.findViewById(com.b2b.tmobiling.R.id.landline);
        otherRadio = (RadioButton) view.findViewById(com.b2b.tmobiling.R.id.other);
        proceedButton = (Button) view.findViewById(com.b2b.tmobiling.R.id.proceedRechargeBtn);
        proceedButton.setOnClickListener(this);
        amountInput = (EditText) view.findViewById(com.b2b.tmobiling.R.id.utility_amount);
        consumerNumberInput = (EditText) view.findViewById(com.b2b.tmobiling.R.id.consumerNumber);
        mobileNumberLayout = (TextInputLayout) view.findViewById(com.b2b.tmobiling.R.id.mobileNumberLayout);
        amountLayout = (TextInputLayout) view.findViewById(com.b2b.tmobiling.R.id.amountRechargeLayout);
        operatorLayout = (TextInputLayout) view.findViewById(com.b2b.tmobiling.R.id.operatorLayout);
        consumerNameLayout = (TextInputLayout) view.findViewById(com.b2b.tmobiling.R.id.consumerNameLayout);
        // The watcher only clears the number error; the error itself is set by validateNumber.
        consumerNumberInput.addTextChangedListener(new ConsumerNumberWatcher(consumerNumberInput));
        operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener());

        progressDialog = new ProgressDialog(requireActivity());
        session = new SessionManager(requireActivity());

        // The nav header balance view is looked up only when the balance is shown. fetchBalance
        // checks the same flag before writing to walletBalanceNav, which is not set otherwise.
        if (!session.isBalanceHidden()) {
            navigationView = (NavigationView) requireActivity().findViewById(com.b2b.tmobiling.R.id.navigation);
            walletBalanceNav = (TextView) navigationView.getHeaderView(0).findViewById(com.b2b.tmobiling.R.id.rechargebalance);
            walletBalanceNav.setVisibility(View.VISIBLE);
        }
        settingsStore = new ThemePreferences(requireActivity().getApplicationContext());

        ebOperators = new ArrayList<>();
        gasOperators = new ArrayList<>();
        landlineOperators = new ArrayList<>();
        otherOperators = new ArrayList<>();
        operatorNames = new ArrayList<>();
        providerRepository = new ServiceProviderDbHelper(requireActivity());
        session = new SessionManager(requireActivity());
        userName = session.getUserName();
        // A new bill type clears all three inputs and their errors before loading its providers,
        // so values typed for one type never carry into another.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                consumerNumberInput.setText("");
                amountInput.setText("");
                consumerNameInput.setText("");
                amountLayout.setError(null);
                mobileNumberLayout.setError(null);
                consumerNameLayout.setError(null);
                switch (checkedId) {
                    case com.b2b.tmobiling.R.id.eb:
                        loadEbOperators();
                        break;
                    case com.b2b.tmobiling.R.id.gas:
                        loadGasOperators();
                        break;
                    case com.b2b.tmobiling.R.id.landline:

                        loadLandlineOperators();
                        break;
                    case com.b2b.tmobiling.R.id.other:

                        loadOtherOperators();
                        break;
                }

            }
        });
        applyTheme();
    }

    /**
     * Clears the consumer number error once the text is exactly four characters long, the shortest
     * length validateNumber accepts. For example, typing the fourth digit of "1234" removes a
     * too-short error without waiting for the next submit.
     */
    private class ConsumerNumberWatcher implements TextWatcher {
        private View view;

        public ConsumerNumberWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (consumerNumberInput.getText().toString().length() == 4) {
                mobileNumberLayout.setError(null);
            }
        }

        public void afterTextChanged(Editable editable) {

        }
    }


    /**
     * Moves focus to a field that failed and, only if focus was granted, asks the window to keep
     * the soft keyboard shown.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Asks for confirmation, showing the number and amount. Only the Recharge button sends, using
     * the fields the validators filled; Cancel leaves the form as typed.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("Verify This on Customer Side");
        builder.setMessage("Are you sure want to Recharge?" +
                "\nNumber : " + consumerNumber +
                "\nAmount : " + amountInput.getText().toString());
        builder.setPositiveButton("Recharge", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // operatorName holds the last spinner pick, and amountText holds the text
                // validateAmount read during the click that opened this dialog.
                sendRechargeRequest(userName, operatorName, consumerNumber, amountText);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Keeps operatorName in step with the spinner. The position works as an index into
     * operatorNames because the adapter and that list are both built from the same providers
     * query, in the same order.
     */
    private class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedOperator = operatorNames.get(position);
            operatorName = operatorNames.get(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Builds the spinner from providers, tinted with the theme colour. The cast needs the
     * repository's result to be an ArrayList; otherwise a ClassCastException is thrown.
     */
    private void setOperatorAdapter() {
        int themeColor = getThemeColor();
        BillerIconAdapter adapter = new BillerIconAdapter(requireActivity(), com.b2b.tmobiling.R.layout.sp_spinner_layout, com.b2b.tmobiling.R.id.txt, (ArrayList<OperatorItem>) providers, "utility", themeColor);
        operatorSpinner.setAdapter(adapter);
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Requests the current wallet balance. When the status is "success", the message is taken as
     * the balance, saved in the session and written to the activity's balance text and, unless the
     * balance is hidden, to the nav header. Other statuses, bad JSON and network errors are only
     * logged, so the screen keeps its old figure.
     */
    private void fetchBalance(String userName) {
        Log.d("Get", "balance");
        final ApiUrls api = new ApiUrls();
        StringRequest strReq = new StringRequest(Request.Method.POST, api.balanceUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    Log.d("Status :", status);
                    if (status.equals("success")) {
                        String balance = jObj.getString("message");
                        Log.d("Balance :" , balance);
                        session.setBalance(balance);
                        if (!session.isBalanceHidden())
                            walletBalanceNav.setText("Wallet Balance: LKR " + balance);
                        rechargeBalanceText.setText("LKR " + balance);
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
                params.put("user_mob", session.getUserMobile());
                return params;
            }
        };

        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }

    /**
     * Rejects an empty or blank number and any text shorter than four characters, showing the
     * error on the number layout and focusing the field. For example, "123" fails and "1234"
     * passes. consumerNumber is saved before the checks, even when they fail.
     */
    public boolean validateNumber() {
        consumerNumber = consumerNumberInput.getText().toString();
        if (consumerNumberInput.getText().toString().trim().isEmpty()) {
            mobileNumberLayout.setError(getString(com.b2b.tmobiling.R.string.emptycomonnumber));
            focusView(consumerNumberInput);
            return false;
        } else if (consumerNumberInput.length() < 4) {
            mobileNumberLayout.setError(getString(com.b2b.tmobiling.R.string.comonnumberdigit));
            focusView(consumerNumberInput);
            return false;
        } else {
            mobileNumberLayout.setError(null);
        }
        return true;
    }

    /**
     * Only an empty name fails, and unlike the other checks this one does not move focus. The
     * value saved here is what getParams later posts as eb_name.
     */
    public boolean validateConsumerName() {
        consumerName = consumerNameInput.getText().toString();
        if (consumerName.isEmpty()) {
            consumerNameLayout.setError(getResources().getString(com.b2b.tmobiling.R.string.err_consumername));
            return false;
        }
        return true;
    }

    /**
     * Accepts whole amounts from 5 to 500000 inclusive, so both 5 and 500000 pass, and keeps the
     * raw text for sending.
     */
    public boolean validateAmount() {
        amountText = amountInput.getText().toString();
        // For example "4" fails the lower bound and "500001" the upper one; text that is not a
        // whole number within int range is treated as out of range.
        int amount;
        try {
            amount = Integer.parseInt(amountText);
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if ((amount > 500000) || (amount < 5)) {
            amountLayout.setError(getString(com.b2b.tmobiling.R.string.prepaidamnt));
            focusView(amountInput);
            return false;
        } else {
            amountLayout.setError(null);
        }
        return true;
    }


    public boolean validateOperator() {
        // Position 0 counts as "no operator chosen", so the first entry of the adapter can never
        // be submitted; this depends on the provider list for each bill type having a placeholder
        // or unused first row. An empty list has no selected position (-1), and is refused too.
        if (operatorSpinner.getSelectedItemPosition() <= 0) {
            Toast.makeText(requireActivity(), "Select Operator", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * An empty amount is caught first, with its own message. Otherwise the checks run in the order
     * number, operator, amount, name and stop at the first failure, so each tap raises at most one
     * field error.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.b2b.tmobiling.R.id.proceedRechargeBtn:
                AppUtils.hideKeyboard(requireActivity());
                if (amountInput.getText().toString().trim().isEmpty()) {
                    amountLayout.setError(getString(com.b2b.tmobiling.R.string.fill_amount));
                    focusView(amountInput);
                } else {
                    // getSelectedItem() is null when the spinner has no items, for example when
                    // the database returns no providers for the chosen type. String.valueOf keeps
                    // that from throwing, and validateOperator then refuses the empty list.
                    selectedOperator = String.valueOf(operatorSpinner.getSelectedItem());
                    if (validateNumber() && validateOperator() && validateAmount() && validateConsumerName()) {
                        consumerNumber = consumerNumberInput.getText().toString();
                        showConfirmDialog();
                    }
                }
                break;
        }
    }

    /**
     * Inflates the layout. initViews must run before loadEbOperators, because the loader needs the
     * lists, repository and theme store that initViews creates. The eb list is loaded directly so
     * the spinner is filled before any bill type button is pressed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.b2b.tmobiling.R.layout.fragment_utility_recharge, container, false);

        initViews(view);
        loadEbOperators();
        return view;
    }
}

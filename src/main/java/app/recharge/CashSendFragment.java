/*
 * Runs a cash-withdraw request screen that can also switch to postpaid and DTH modes, posting each
 * request to a server and reporting the reply in dialogs. onCreateView binds the views and fills
 * the operator spinner from the local provider table, refilling that table from the server when it
 * holds only a placeholder row. Proceed runs the validators, which also store recipientNumber and
 * amountText, and a confirmation dialog then passes those values to submitRecharge.
 * transactionType, operatorIds and operatorId are shared by the validators, the spinner listener
 * and the requests. Every request goes through AppController's queue, and one shared
 * progressDialog shows their progress.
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
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.Activities.HomeActivity;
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

import theme.ThemePreferences;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiUrls;
import app.adapters.BillerIconAdapter;
import app.db.ServiceProviderDbHelper;
import app.db.ZoneDbHelper;
import app.util.AppUtils;
import session.SessionManager;

public class CashSendFragment extends Fragment {
    /**
     * Logs from this fragment use HomeActivity's simple name as their tag.
     */
    private static String TAG = HomeActivity.class.getSimpleName();
    Spinner operatorSpinner;
    RadioButton prepaidRadio;
    TextInputLayout dthLayout, mobileLayout, amountLayout, operatorLayout;
    BillerIconAdapter spinnerAdapter;
    ImageButton contactButton;
    Button proceedButton;
    EditText amountInput, mobileInput;
    /**
     * Picks the amount range in validateAmount, which number field is shown and read, and which
     * provider type fills the spinner; only the segmented group's listener changes it, to
     * "cashwithdraw", "postpaid" or "dth".
     */
    String transactionType = "cashwithdraw";
    List<OperatorItem> operators;
    /**
     * Set by validateAmount and sent as the amount from the confirmation dialog, so it keeps the
     * text from when Proceed was pressed even after clearInputs empties the field.
     */
    String amountText;
    CoordinatorLayout coordinatorLayout;
    ProgressDialog progressDialog;
    ServiceProviderDbHelper operatorRepository;
    String dthNumber;
    String[] emptyArray = {};
    ZoneDbHelper localStore;
    EditText dthInput;
    /**
     * Starts false and is set only by OperatorSelectedListener for operator ids 28 to 33, from the
     * DTH number length at selection time; any other selection leaves the previous value.
     */
    Boolean dthValid = false;
    String lastLookupNumber;
    private Uri contactUri;
    String recipientNumber;
    String selectedOperatorName;
    /**
     * Ids of the rows in operators, index for index, so a spinner position maps straight to an id;
     * each load method clears and refills it together with the list.
     */
    List<String> operatorIds;
    List<Integer> operatorIntIds;
    ArrayList<String> prepaidNames;
    ArrayList<String> postpaidNames;
    ArrayList<String> dthNames;
    TextView infoTextView;
    String operatorId;
    Button viewPlansButton;
    int serviceCodeId;
    String serviceCode = null;
    TextView balanceView, heavyRefreshView, walletBalanceView;
    /**
     * Delay in milliseconds before refreshTask runs after a DTH number edit; onCreateView replaces
     * it with the session value.
     */
    long delayMs = 1000;
    long lastEditTime = 0;
    Handler handler = new Handler();
    NavigationView navigationView;
    SessionManager session;
    RadioButton postpaidRadio, dthRadio;
    String userMobile;
    private boolean fetchPending = false;
    /**
     * Becomes true once a providers reply has been stored, which stops loadPrepaidOperators from
     * fetching again when the stored list is still only the placeholder.
     */
    private boolean providersLoaded = false;
    private ThemePreferences themePrefs;
    private Runnable refreshTask;
    SegmentedGroup operatorSegmentedGroup;

    /**
     * Error listener for fetchProviders; it does not hide the progress dialog, which
     * fetchProviders makes cancelable so the user can close it.
     */
    static private void ignoreError(VolleyError error) {
    }

    /**
     * Cancel listener for the DTH details dialog; it cancels every queued request tagged
     * "req_dth_info", the tag fetchDthUserDetails uses.
     */
    private static void cancelDthInfoRequest(DialogInterface dialog) {
        AppController.getInstance().cancelAll("req_dth_info");
    }

    /**
     * Error listener for fetchBalance; it only logs, so the shown balance keeps its last value.
     */
    private static void logVolleyError(VolleyError error) {
        VolleyLog.e("volleyErr", error.getMessage());
    }

    /**
     * hasFocus is not read, so the keyboard is hidden both when the amount field gains focus and
     * when it loses it.
     */
    private void onAmountFocusChanged(View v, boolean hasFocus) {
        AppUtils.hideKeyboard(requireActivity());
    }

    private void onContactClick(View view1) {
        this.pickContact();
    }

    private void onHeavyRefreshClick(View view1) {
        this.doHeavyRefresh();
    }

    /**
     * The amount is checked for emptiness first, so that it gets its own message rather than
     * validateAmount's range message. The && chains stop at the first failing check, so
     * only one field shows an error and takes focus at a time.
     */
    private void onProceedClick(View view1) {
        AppUtils.hideKeyboard(requireActivity());

        if (this.amountInput.getText().toString().trim().isEmpty()) {
            amountLayout.setError(getString(R.string.fill_amount));
            requestFocusAndShowKeyboard(amountInput);
            return;
        } else {
            // Replaces the operator id stored by OperatorSelectedListener with the spinner item's
            // text; the id switch has already run by then, and operatorId, not this field, goes
            // into the request.
            selectedOperatorName = (String) operatorSpinner.getSelectedItem().toString();
            if (transactionType.equals("dth")) {
                // isDthValid is checked last and sets no field error, so a wrong DTH length shows
                // nothing here; its only message is the toast shown when the operator was picked.
                if (validateDthNumber() && validateOperatorSelected() && validateAmount() && isDthValid()) {
                    recipientNumber = dthInput.getText().toString();
                    showConfirmDialog();
                }
            } else {
                if (validateMobileNumber() && validateOperatorSelected() && validateAmount()) {
                    recipientNumber = mobileInput.getText().toString();
                    showConfirmDialog();
                }
            }
        }

    }

    /**
     * Only when focus is granted is the activity window's soft input mode set to always visible,
     * and that mode stays on the window for later focus changes too.
     */
    private void requestFocusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Reads the number of the contact picked in onActivityResult and copies it into mobileInput
     * only if it is exactly 10 characters after cleanup. Example: "+94 77-123 4567" loses its
     * spaces and dash, and "+94" becomes "0", giving "0771234567". query() may return null, and
     * that case is not checked.
     */
    private void readContactNumber(Context context) {


        int phoneIdx = 0;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor =
                context.getContentResolver().query(contactUri, projection, null, null, null);
        if (cursor.moveToFirst()) {
            int column = cursor.getColumnIndex(projection[phoneIdx]);
            String rawNumber = cursor.getString(column);

            String number = rawNumber.replaceAll("\\s+", "");

            // replace() turns every "+94" in the string into "0", not only a leading one. It runs
            // after whitespace removal, so "+94 77..." still matches.
            String cleanNumber = number.replace("+94", "0");
            String cleanNumber2 = cleanNumber.replace("*", "");
            String cleanNumber3 = cleanNumber2.replace("#", "");

            String cleanNumber4 = cleanNumber3.replace("-", "");
            String newnumber = cleanNumber4.replaceFirst("^+(?!$)", "");

            cursor.close();

            // Any length other than 10 empties the field, so a number typed earlier is lost as
            // well.
            if (newnumber.length() != 10) {
                mobileInput.setText("");
                Toast.makeText(requireActivity(), "Selected Contact has Invalid Mobile number", Toast.LENGTH_SHORT).show();
            } else {
                mobileInput.setText(newnumber);
                Log.d(TAG, "Contact Phone Number: " + newnumber);
            }
        }

    }

    private void showConfirmDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
        alertDialogBuilder.setTitle("Verify This on Customer Side");
        // The HTML parser treats the "\n" parts as plain spaces, so the text runs together; the
        // triple big tags enlarge the number and the amount.
        alertDialogBuilder.setMessage(Html.fromHtml("Are you sure want to Cash withdraw?" + "\nNumber : <big><big><big>" + recipientNumber + "</big></big></big>" + "\nAmount : <big><big><big>" + amountInput.getText().toString() + "</big></big></big>"));
        alertDialogBuilder.setPositiveButton("Send Request", (dialog, which) -> {
            // Sends the values the validators stored rather than the field text, because
            // submitRecharge clears the fields before the request is built.
            submitRecharge(userMobile, operatorId, recipientNumber, amountText);
        });

        alertDialogBuilder.setNegativeButton("Cancel", (dialog, which) -> {
        });

        // Only DTH mode gets a third button; pressing it closes the confirmation and looks up the
        // subscriber through fetchDthUserDetails instead of sending.
        if ("dth".equals(transactionType)) {
            alertDialogBuilder.setNeutralButton("User details", (dialog, which) -> {

                fetchDthUserDetails();

            });
        }
        alertDialogBuilder.show();
    }

    /**
     * Stores recipientNumber before checking, so it holds the field text even when validation
     * fails. The empty check trims spaces but the length check counts the raw text, so exactly 10
     * characters are needed; "077123456", with 9, fails with the digit-count message.
     */
    public boolean validateMobileNumber() {
        recipientNumber = mobileInput.getText().toString();

        if (mobileInput.getText().toString().trim().isEmpty()) {
            mobileLayout.setError(getString(R.string.emptymobilenumber));
            requestFocusAndShowKeyboard(mobileInput);
            return false;
        } else {
            if (mobileInput.length() != 10) {
                mobileLayout.setError(getString(R.string.mobilenumberdigit));
                requestFocusAndShowKeyboard(mobileInput);
                return false;
            } else
                mobileLayout.setError(null);
        }
        return true;
    }

    /**
     * Range checks are inclusive per mode: cashwithdraw 5..50000, postpaid 50..25000, dth
     * 10..25000. Example: 4 fails in cashwithdraw mode, while 5 and 50000 pass. Text that is not
     * a number or is larger than int fails every range; onProceedClick guards against an empty
     * field.
     */
    public boolean validateAmount() {
        amountText = amountInput.getText().toString();
        // This matches only the literal text "null"; other non-numeric text fails the parse below.
        if ("null".equals(amountText)) {
            amountText = "0";
        }

        int recharge_limit;
        try {
            recharge_limit = Integer.parseInt(amountText);
        } catch (NumberFormatException e) {
            recharge_limit = -1;
        }

        if (transactionType.equals("cashwithdraw")) {
            if (recharge_limit > 50000 || recharge_limit < 5) {
                amountLayout.setError(getString(R.string.cashsend_limit));
                requestFocusAndShowKeyboard(amountInput);
                return false;
            } else {
                amountLayout.setError(null);
                return true;
            }
        } else if (transactionType.equals("postpaid")) {
            if (recharge_limit > 25000 || recharge_limit < 50) {
                requestFocusAndShowKeyboard(amountInput);
                amountLayout.setError(getString(R.string.postpaidamnt));
                return false;
            } else {
                amountLayout.setError(null);
                return true;
            }

        } else if (transactionType.equals("dth")) {

            if (recharge_limit > 25000 || recharge_limit < 10) {
                requestFocusAndShowKeyboard(amountInput);
                amountLayout.setError(getString(R.string.dthamnt));
                return false;
            } else {
                amountLayout.setError(null);
                return true;
            }
        }
        // Reached only for an unknown transactionType; it fails without setting any error message.
        return false;
    }


    /**
     * Needs at least 6 characters and sets no upper limit; exact lengths per operator are checked
     * in OperatorSelectedListener. Example: "12345" fails here and "123456" passes.
     */
    public boolean validateDthNumber() {
        dthNumber = dthInput.getText().toString();

        if (dthInput.getText().toString().trim().isEmpty()) {
            dthLayout.setError(getString(R.string.DTHnumberempty));
            requestFocusAndShowKeyboard(dthInput);
            return false;
        } else {
            if (dthNumber.length() < 6) {
                dthLayout.setError(getString(R.string.dthnumber));
                requestFocusAndShowKeyboard(dthInput);
                return false;
            } else {
                dthLayout.setError(null);
            }
        }
        return true;
    }

    public boolean isDthValid() {

        // Returns the flag computed when the operator was selected; it is not recomputed from the
        // current DTH number.
        return this.dthValid;
    }

    public boolean validateOperatorSelected() {
        // Position 0 counts as no choice; only a toast is shown, with no field error or focus
        // change.
        if (operatorSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(requireActivity(), "Select Operator", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the contact picker started by pickContact; code 5 carries an "amount" extra.
        switch (requestCode) {
            case 1:
                // Only RESULT_OK is handled for the picker, so a cancelled pick leaves the field
                // unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "Response: " + data.toString());
                    contactUri = data.getData();

                    readContactNumber(getContext());
                }

                break;

            case 5:
                if (data != null) {
                    Log.d(TAG, "Response: " + data.toString());
                    String number = data.getStringExtra("amount");
                    // Keeps the text before the first '.', so "150.00" becomes "150"; the extra
                    // must contain a '.', since indexOf returns -1 otherwise and substring then
                    // throws.
                    number = number.substring(0, number.indexOf("."));

                    amountInput.setText(number);
                }
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cash_send, container, false);

        // Looked up in the host activity's layout, not in rootView, so the activity must contain
        // this view.
        this.balanceView = (TextView) requireActivity().findViewById(R.id.rechargeBalanceTextView);
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());

        session = new SessionManager(requireActivity());
        // Session-supplied debounce delay for DTH number edits, replacing the 1000 ms default.
        this.delayMs = session.getDthLookupDelay();

        userMobile = session.getUserName();
        // DthNumberWatcher posts this task delayMs after each DTH edit longer than 5 characters
        // and removes it on the next keystroke or operator selection, so at most the latest edit's
        // run stays pending.
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long lastEdit = lastEditTime;
                long delay = delayMs;
            }
        };


        this.spinnerAdapter = new BillerIconAdapter(requireActivity(), 1);
        // The navigation header balance is looked up only when the session shows it, and
        // fetchBalance checks the same flag before writing to walletBalanceView.
        if (!session.isNavBalanceHidden()) {
            this.navigationView = (NavigationView) requireActivity().findViewById(R.id.navigation);
            this.walletBalanceView = (TextView) this.navigationView.getHeaderView(0).findViewById(R.id.rechargebalance);
            this.walletBalanceView.setVisibility(View.VISIBLE);
        }
        this.heavyRefreshView = (TextView) rootView.findViewById(R.id.heavyRefresh);
        this.coordinatorLayout = (CoordinatorLayout) requireActivity().findViewById(R.id.coord);
        mobileInput = (EditText) rootView.findViewById(R.id.mobileNumberInput);

        this.infoTextView = (TextView) rootView.findViewById(R.id.textView3);
        this.localStore = new ZoneDbHelper(requireActivity());
        operatorSpinner = rootView.findViewById(R.id.operatorInput);

        mobileInput.addTextChangedListener(new MobileNumberWatcher(mobileInput));
        amountInput = (EditText) rootView.findViewById(R.id.amountRechargeInput);
        operatorRepository = new ServiceProviderDbHelper(requireActivity());
        progressDialog = new ProgressDialog(requireActivity());
        operatorIds = new ArrayList<>();
        operatorIntIds = new ArrayList<>();
        prepaidNames = new ArrayList<>();
        postpaidNames = new ArrayList<>();
        dthNames = new ArrayList<>();
        session = new SessionManager(requireActivity());
        mobileLayout = rootView.findViewById(R.id.mobileNumberLayout);
        amountLayout = rootView.findViewById(R.id.amountRechargeLayout);
        operatorLayout = rootView.findViewById(R.id.operatorLayout);
        contactButton = rootView.findViewById(R.id.contact);
        dthLayout = rootView.findViewById(R.id.DTHNumberLayout);
        dthInput = rootView.findViewById(R.id.DTHNumberInput);
        proceedButton = rootView.findViewById(R.id.proceedRechargeBtn);
        // The listener reads operatorIds, which is created above and first filled by the load call
        // further down.
        operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener());
        prepaidRadio = rootView.findViewById(R.id.prepaid);
        postpaidRadio = rootView.findViewById(R.id.postpaid);
        dthRadio = rootView.findViewById(R.id.dth);
        dthInput.addTextChangedListener(new DthNumberWatcher(dthInput));
        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AppUtils.hideKeyboard(requireActivity());
            }
        });


        this.viewPlansButton = (Button) rootView.findViewById(R.id.viewPlans);
        // View Plan starts hidden; the spinner listener shows it only in postpaid or DTH mode with
        // an operator chosen and a long enough number.
        viewPlansButton.setVisibility(View.GONE);
        amountInput.setOnFocusChangeListener((view1, z) -> onAmountFocusChanged(view1, z));

        operatorSegmentedGroup = (SegmentedGroup) rootView.findViewById(R.id.radiobtnrchrg);
        // The mode group is hidden, so the user cannot tap a mode and transactionType keeps
        // "cashwithdraw" unless a button gets checked in code.
        operatorSegmentedGroup.setVisibility(View.GONE);
        operatorSegmentedGroup.setTintColor(Color.parseColor("#A62828"), Color.parseColor("#FFFFFF"));

        userMobile = session.getUserName();
        // Loads the list for the initial "cashwithdraw" mode before the mode listener is attached,
        // so this first load does not wait for a checked button.
        loadPrepaidOperators();


        if (operatorSegmentedGroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(requireActivity(), "Nothing selected", Toast.LENGTH_SHORT).show();
        }

        // change listener

        operatorSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each mode clears the inputs and reloads operatorIds and the spinner for its
                // provider type; switching to DTH keeps the DTH number.
                switch (checkedId) {
                    case R.id.prepaid:
                        viewPlansButton.setText("View Plan");
                        transactionType = "cashwithdraw";
                        mobileInput.setText("");
                        amountInput.setText("");
                        dthInput.setText("");
                        loadPrepaidOperators();

                        break;

                    case R.id.postpaid:
                        viewPlansButton.setText("Check bill");
                        mobileInput.setText("");
                        amountInput.setText("");
                        dthInput.setText("");
                        transactionType = "postpaid";
                        loadPostpaidOperators();

                        break;

                    case R.id.dth:
                        viewPlansButton.setText("View Plan");
                        mobileInput.setText("");
                        amountInput.setText("");
                        transactionType = "dth";
                        loadDthOperators();
                        break;

                    // Any other id returns here, skipping the error reset and visibility changes
                    // below.
                    default:
                        return;
                }
                amountLayout.setError(null);
                mobileLayout.setError(null);

                // INVISIBLE keeps each hidden field's space in the layout, so the form does not
                // shift when the mode changes.
                if ("dth".equals(transactionType)) {
                    dthInput.setVisibility(View.VISIBLE);
                    dthLayout.setVisibility(View.VISIBLE);
                    mobileInput.setVisibility(View.INVISIBLE);
                    mobileLayout.setVisibility(View.INVISIBLE);
                    contactButton.setVisibility(View.INVISIBLE);
                } else {

                    dthLayout.setError(null);
                    dthInput.setVisibility(View.INVISIBLE);
                    dthLayout.setVisibility(View.INVISIBLE);
                    mobileInput.setVisibility(View.VISIBLE);
                    mobileLayout.setVisibility(View.VISIBLE);
                    contactButton.setVisibility(View.VISIBLE);
                    heavyRefreshView.setVisibility(View.GONE);
                }
            }
        });


        contactButton.setOnClickListener((view1) -> onContactClick(view1));
        heavyRefreshView.setOnClickListener((view1) -> onHeavyRefreshClick(view1));
        proceedButton.setOnClickListener((view1) -> onProceedClick(view1));
        this.applyThemeColors();
        return rootView;
    }

    /**
     * Asks for contact read permission through Dexter and, once it is granted, opens the
     * phone-number picker with request code 1, which onActivityResult reads. A permanently denied
     * permission leads to a settings dialog instead, and onSameThread makes Dexter call back on
     * this thread.
     */
    private void pickContact() {

        Dexter.withContext(requireActivity())
                .withPermissions(Manifest.permission.READ_CONTACTS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            Intent startActivityForResultIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResultIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                            startActivityForResult(startActivityForResultIntent, 1);
                        }
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            AppUtils.showSettingsDialog(requireActivity());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system permission prompt without a rationale
                        // of its own.
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        Toast.makeText(requireActivity().getApplicationContext(), "Error occurred! ", Toast.LENGTH_SHORT).show();
                    }
                })
                .onSameThread()
                .check();

    }

    /**
     * Tints the mode group, the inputs, the hints and the Proceed button with the first colour in
     * the chosen theme's array, and only when the theme status is "true". The theme name is
     * matched in lower case; an unknown name leaves the default tint set in onCreateView.
     */
    private void applyThemeColors() {
        String status = themePrefs.getStatus();
        String theme = themePrefs.getTheme();

        if ("true".equals(status)) {

            Resources res = getResources();
            TypedArray ta = null;

            switch (theme.toLowerCase()) {
                case "green":
                    ta = res.obtainTypedArray(R.array.green);
                    break;
                case "dark":
                    ta = res.obtainTypedArray(R.array.dark);
                    break;

                case "light":
                    ta = res.obtainTypedArray(R.array.light);
                    break;
                case "skyblue":
                    ta = res.obtainTypedArray(R.array.skyblue);

                    break;
                case "grey":
                    ta = res.obtainTypedArray(R.array.grey);
                    break;

                case "purple":
                    ta = res.obtainTypedArray(R.array.purple);
                    break;

                case "red":
                    ta = res.obtainTypedArray(R.array.red);
                    break;

                case "orange":
                    ta = res.obtainTypedArray(R.array.orange);
                    break;

                case "brown":
                    ta = res.obtainTypedArray(R.array.brown);
                    break;

                case "pink":
                    ta = res.obtainTypedArray(R.array.pink);
                    break;
                case "blue":
                    ta = res.obtainTypedArray(R.array.blue);
                    break;
                case "lime":
                    ta = res.obtainTypedArray(R.array.lime);
                    break;
                default:
                    break;

            }
            if (ta != null) {
                String colorString = ta.getString(0);
                int color = Color.parseColor(colorString);
                operatorSegmentedGroup.setTintColor(color);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(colorString));
                ViewCompat.setBackgroundTintList(mobileInput, colorStateList);
                ViewCompat.setBackgroundTintList(amountInput, colorStateList);
                mobileLayout.setDefaultHintTextColor(colorStateList);
                amountLayout.setDefaultHintTextColor(colorStateList);
                dthLayout.setDefaultHintTextColor(colorStateList);
                proceedButton.setBackgroundColor(color);
                // A TypedArray must be recycled after use; here that happens only once its colour
                // string has been read.
                ta.recycle();
                new ColorStateList(new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}},
                        new int[]{Color.parseColor("#cccccc"), Color.parseColor(colorString)});
            }
        }
    }

    /**
     * Called by submitRecharge before the request is queued; the request uses the method arguments
     * captured at that point, so emptying the fields does not change what is sent. Position 0
     * returns the spinner to its placeholder row.
     */
    private void clearInputs() {
        mobileInput.setText("");
        amountInput.setText("");
        dthInput.setText("");
        operatorSpinner.setSelection(0);
    }

    /**
     * Asks the server for a heavy refresh of the DTH number under operatorId. The number is read
     * inside getParams when the body is built, not at the click, and the dialog is not cancelable,
     * so it stays until one of the two handlers hides it.
     */
    private void doHeavyRefresh() {
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Heavy refresh loading...");
        this.showProgress();

        Request<String> stringRequest_reqactq = new StringRequest(Request.Method.POST, new ApiUrls().dthServiceUrl, response -> handleHeavyRefreshResponse(response), error -> handleHeavyRefreshError(error)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("req_type", "heavy_refresh");
                params.put("mobile", dthInput.getText().toString());
                params.put("operator_id", operatorId);


                // Every request in this class sends the same four identity fields: fallback token,
                // version code, app token and user mobile.
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                return params;
            }
        };

        // 10 second timeout with no retries; the backoff multiplier of 1 has no effect without
        // retries.
        stringRequest_reqactq.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                1));

        AppController.getInstance().addRequestWithTag(stringRequest_reqactq, "tag_string_req");
    }

    /**
     * Both "success" and "failed" show the server message; any other status only closes the
     * progress dialog, and a reply that is not JSON is only printed.
     */
    private void handleHeavyRefreshResponse(String response) {
        this.hideProgress();
        Log.d("doHeavyRefresh", "Response" + response);
        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            if ("success".equals(status)) {
                AppUtils.showHtmlDialog(requireActivity(), "Heavy refresh", obj.getString("message"));
            } else if ("failed".equals(status)) {
                AppUtils.showHtmlDialog(requireActivity(), "Heavy refresh", obj.getString("message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleHeavyRefreshError(VolleyError error) {
        hideProgress();
        Toast.makeText(requireActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a new adapter over the current operators list, tinted with getThemeColor; the cast
     * needs the repository to return an ArrayList.
     */
    private void setOperatorAdapter() {

        int themeColor = getThemeColor();

        BillerIconAdapter customAdapter = new BillerIconAdapter(requireActivity(), R.layout.sp_spinner_layout, R.id.txt, (ArrayList<OperatorItem>) operators, "recharge", themeColor);

        operatorSpinner.setAdapter(customAdapter);

    }

    /**
     * Loads the type-5 providers into operators, operatorIds and prepaidNames, clearing the old
     * ids first so positions match the new list.
     */
    private void loadPrepaidOperators() {
        prepaidNames.clear();
        operatorIds.clear();
        operators = this.operatorRepository.getServiceProvidersOfType5();
        operatorRepository.countServiceProviders();
        Log.d(TAG, "getPrepaidLists: count : " + operators.size());
        for (OperatorItem op : operators) {

            String name = op.getName().toString();
            Log.d(TAG, "getPrepaidLists: name : " + name);
            String smsCode = op.getSmsCode();
            String item = op.getId().toString();

            prepaidNames.add(name);
            operatorIds.add(item);
            if (name.isEmpty()) {


            }

        }
        Log.d(TAG, "getPrepaidLists: count 2: " + operators.size());
        // A size of exactly 1 means only the placeholder row is stored, so the list is fetched
        // from the server. handleProvidersResponse then calls this method again after refilling
        // the table. If the server returns no type-5 rows, the table keeps only the placeholder,
        // and no further fetch is made after a successful reply.
        if (1 == operators.size() && !providersLoaded) {
            this.fetchProviders();
        } else {
            Log.d(TAG, "getPrepaidLists: count 3: " + operators.size());
        }
        this.setOperatorAdapter();
    }

    /**
     * Loads the type-3 providers for DTH mode; unlike the prepaid list it never falls back to a
     * server fetch.
     */
    private void loadDthOperators() {
        dthNames.clear();
        operatorIds.clear();


        operators = this.operatorRepository.getServiceProvidersOfType3();
        for (OperatorItem op : operators) {

            String name = op.getName().toString();
            String smsCode = op.getSmsCode();
            String item = op.getId().toString();


            dthNames.add(name);
            operatorIds.add(item);

            if (name.isEmpty()) {


            }

        }
        this.setOperatorAdapter();

    }

    /**
     * Loads the type-2 providers for postpaid mode and, like the DTH list, reads only the local
     * table.
     */
    private void loadPostpaidOperators() {
        postpaidNames.clear();
        operatorIds.clear();


        operators = this.operatorRepository.getServiceProvidersOfType2();
        for (OperatorItem op : operators) {

            String name = op.getName().toString();
            String smsCode = op.getSmsCode();
            String item = op.getId().toString();
            postpaidNames.add(name);
            operatorIds.add(item);

            if (name.isEmpty()) {


            }

        }
        this.setOperatorAdapter();

    }

    /**
     * Returns the first colour of the themed array, matching names the same way as
     * applyThemeColors. When the status is not "true" or the theme name is unknown, it returns the
     * default colour that onCreateView gives the segmented group.
     */
    private int getThemeColor() {
        int color = Color.parseColor("#A62828");
        //1st check the preference
        String status = themePrefs.getStatus();
        String theme = themePrefs.getTheme();

        if ("true".equals(status)) {

            Resources res = getResources();
            TypedArray ta = null;

            switch (theme.toLowerCase()) {
                case "green":
                    ta = res.obtainTypedArray(R.array.green);
                    break;
                case "dark":
                    ta = res.obtainTypedArray(R.array.dark);
                    break;

                case "light":
                    ta = res.obtainTypedArray(R.array.light);
                    break;
                case "skyblue":
                    ta = res.obtainTypedArray(R.array.skyblue);

                    break;
                case "grey":
                    ta = res.obtainTypedArray(R.array.grey);
                    break;

                case "purple":
                    ta = res.obtainTypedArray(R.array.purple);
                    break;

                case "red":
                    ta = res.obtainTypedArray(R.array.red);
                    break;

                case "orange":
                    ta = res.obtainTypedArray(R.array.orange);
                    break;

                case "brown":
                    ta = res.obtainTypedArray(R.array.brown);
                    break;

                case "pink":
                    ta = res.obtainTypedArray(R.array.pink);
                    break;
                case "blue":
                    ta = res.obtainTypedArray(R.array.blue);
                    break;
                case "lime":
                    ta = res.obtainTypedArray(R.array.lime);
                    break;
                default:
                    break;

            }
            if (ta != null)
                color = Color.parseColor(ta.getString(0));

            if (ta != null) {
                ta.recycle();
            }
        } else {
            return Color.parseColor("#A62828");
        }
        return color;
    }


    /**
     * Posts the user name and, on a "success" status, stores the balance from "message" in the
     * session and writes it to both balance views; other statuses change nothing. Called after a
     * successful recharge.
     */
    private void fetchBalance(final String userName) {
        Log.d("Get", "balance");
        StringRequest stringRequest_bal = new StringRequest(Request.Method.POST, new ApiUrls().balanceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                try {
                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("status");

                    Log.d("Status :", status);

                    if (status.equals("success")) {
                        String balance = obj.getString("message");
                        Log.d("Balance :", balance);
                        session.setBalance(balance);
                        if (!session.isNavBalanceHidden())
                            walletBalanceView.setText("Wallet Balance: LKR " + balance);
                        balanceView.setText("LKR " + balance);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, volleyError -> logVolleyError(volleyError)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);

                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(stringRequest_bal, "req_balance");
    }

    /**
     * The isShowing check lets callers call this while the dialog is already open.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Shows a non-cancelable progress dialog, clears the form and posts the recharge. getParams
     * reads the captured parameters when the body is built, and the timeout comes from the session
     * with no retries, so a timeout goes to handleRechargeError without a second send.
     */
    private void submitRecharge(final String userName, final String serviceProvider, final String recipientNumber, final String amount) {

        progressDialog.setMessage("Processing your Recharge to" + recipientNumber);

        progressDialog.setCancelable(false);
        this.showProgress();
        this.clearInputs();

        Request<String> stringRequest_recharge = new StringRequest(Request.Method.POST, new ApiUrls().rechargeUrl, response -> handleRechargeResponse(userName, response), error -> handleRechargeError(error)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);

                params.put("service_provider", serviceProvider);
                params.put("amount", amount);
                params.put("recharge_number", recipientNumber);

                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                return params;
            }
        };

        stringRequest_recharge.setRetryPolicy(new DefaultRetryPolicy(session.getRechargeTimeout(), 0,
                1));

        AppController.getInstance().addRequestWithTag(stringRequest_recharge, "req_recharge");

    }

    /**
     * Both status branches show "customer_info"; a reply without that field throws JSONException,
     * which is only printed after the progress dialog has been hidden.
     */
    private void handleDthDetailsResponse(String response) {
        this.hideProgress();
        Log.d("getDTHUserDetails", "Response" + response);
        try {
            FragmentActivity activity;
            String msg;
            JSONObject obj = new JSONObject(response);

            if (obj.getString("status").equals("success")) {
                activity = requireActivity();
                msg = obj.getString("customer_info");

            } else {
                activity = requireActivity();
                msg = obj.getString("customer_info");

            }
            AppUtils.showHtmlDialog(activity, "Customer Details", msg);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the subscriber for the DTH number as it is when the button is pressed, captured in
     * dthno, while operatorId is read when the body is built. Cancelling the progress dialog drops
     * the tagged request from the queue.
     */
    private void fetchDthUserDetails() {

        final String dthno = dthInput.getText().toString();
        this.showProgress();
        Log.d(TAG, "getDTHUserDetails");
        progressDialog.setMessage("Getting user details for "+dthno);
        progressDialog.setCancelable(true);
        // The listener stays on the shared progressDialog, so cancelling that dialog later, while
        // providers load, also runs cancelDthInfoRequest.
        progressDialog.setOnCancelListener((dialog) -> cancelDthInfoRequest(dialog));



        Request<String> stringRequest_postpaid = new StringRequest(Request.Method.POST, new ApiUrls().dthServiceUrl, response -> handleDthDetailsResponse(response), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(requireActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("req_type", "dth_info");
                params.put("mobile", dthno);
                params.put("operator_id", operatorId);

                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                return params;
            }
        };

        // The "req_dth_info" tag is what cancelDthInfoRequest cancels.
        AppController.getInstance().addRequestWithTag(stringRequest_postpaid, "req_dth_info");
    }


    /**
     * Any transport error other than a missing connection, including a timeout, is reported as
     * submitted. With no retries the
     * request may or may not have reached the server, so the user is pointed at the report.
     */
    private void handleRechargeError(VolleyError volleyError) {
        this.hideProgress();
        VolleyLog.e("Recharge Err", String.valueOf(volleyError));
        // A reply that comes after the screen has gone has nowhere to show.
        if (getActivity() == null) {
            return;
        }

        if (volleyError instanceof NoConnectionError) {
            AppUtils.showHtmlDialog(requireActivity(), "Recharge", "Your Recharge could not be sent. No network connection. Check Report.");
            return;
        }
        AppUtils.showHtmlDialog(requireActivity(), "Recharge", "Your Recharge has been Submitted Successfully.Check Report.");
    }

    /**
     * Any reply that parses marks a recharge as done in the session. On "success" it refreshes the
     * balance and shows the server message; any other status shows the message in a dialog built
     * with another type. HTML in the message is reduced to plain text.
     */
    private void handleRechargeResponse(String userName, String response) {
        this.hideProgress();
        // A reply that comes after the screen has gone has nowhere to show.
        if (getActivity() == null) {
            return;
        }
        try {

            JSONObject obj = new JSONObject(response);

            final String status = obj.getString("status");
            // Set before the status is checked, so a failed reply counts too.
            session.setRechargeDone(true);
            if (status.equals("success")) {
                this.hideProgress();
                this.fetchBalance(userName);
                String message = Html.fromHtml(obj.getString("message")).toString();

                KAlertDialog successAlertDialog = (new KAlertDialog(requireActivity(), 2)).setTitleText("Recharge").setContentText(message);
                successAlertDialog.setConfirmText("Okay");
                // Each dismiss listener closes the dialog it was built with.
                successAlertDialog.setConfirmClickListener(new DismissSuccessAlertListener(this, successAlertDialog));
                successAlertDialog.confirmButtonColor(R.color.main_green_color);
                successAlertDialog.show();


            } else {
                this.hideProgress();
                String message = Html.fromHtml(obj.getString("message")).toString();
                KAlertDialog failureAlertDialog = (new KAlertDialog(requireActivity(), 1)).setTitleText("Recharge").setContentText(message);
                failureAlertDialog.setConfirmText("Okay");
                failureAlertDialog.setConfirmClickListener(new DismissFailureAlertListener(this, failureAlertDialog));
                failureAlertDialog.confirmButtonColor(R.color.main_green_color);
                failureAlertDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that cannot be parsed gets the same "submitted" text as a transport error,
            // since the server may have taken the request.
            AppUtils.showHtmlDialog(requireActivity(), "Recharge", "Your Recharge has been Submitted Successfully.Check Report.");
        }

    }

    /**
     * Requests the full provider list with a 20 second timeout and no retries. It is queued
     * without a tag, so cancelDthInfoRequest, which cancels by tag, does not reach it.
     */
    private void fetchProviders() {
        Log.d("Get Providers", "method");

        progressDialog.setMessage("Getting providers");
        progressDialog.setCancelable(true);
        this.showProgress();

        Request<String> stringRequest_providers = new StringRequest(Request.Method.POST, new ApiUrls().providersUrl, response -> handleProvidersResponse(response), error -> ignoreError(error)) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                return params;
            }
        };

        stringRequest_providers.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                1));
        AppController.getInstance().addRequest(stringRequest_providers);
    }

    /**
     * Only a "success" status replaces the provider table; other statuses leave the table and the
     * spinner as they were.
     */
    private void handleProvidersResponse(String response) {


        try {

            this.hideProgress();
            JSONObject obj = new JSONObject(response);
            final String status = obj.getString("status");
            this.hideProgress();

            if (status.equals("success")) {

                session.setProviderVersion(obj.getString("version"));

                // "message" must be a JSON array whose entries each carry "id", "type", "name" and
                // "smscode". A missing field throws JSONException inside the loop, leaving the
                // table with the placeholders and the rows stored so far.
                JSONArray jA = (JSONArray) obj.get("message");

                // replace the stored operators with the ones from the response
                operatorRepository.deleteAllServiceProviders();

                // placeholder items that head each operator type in the list
                this.operatorRepository.insertServiceProvider(new OperatorItem("200", "1", "Select Prepaid Operator", "nosms"));
                this.operatorRepository.insertServiceProvider(new OperatorItem("300", "2", "Select Postpaid Operator", "nosms"));
                this.operatorRepository.insertServiceProvider(new OperatorItem("400", "3", "Select DTH Operator", "nosms"));
                this.operatorRepository.insertServiceProvider(new OperatorItem("500", "4", "Select Operator", "nosms"));
                this.operatorRepository.insertServiceProvider(new OperatorItem("600", "5", "Select Operator", "nosms"));
                this.operatorRepository.insertServiceProvider(new OperatorItem("700", "6", "Select Card", "nosms"));
                this.operatorRepository.insertServiceProvider(new OperatorItem("800", "7", "Select Utility Operator", "nosms"));
                this.operatorRepository.insertServiceProvider(new OperatorItem("900", "8", "Select Fasttag Operator", "nosms"));
                this.operatorRepository.insertServiceProvider(new OperatorItem("1000", "9", "Select Area", "nosms"));
                // store the providers from the response

                for (int i = 0; i < jA.length(); i++) {
                    JSONObject jO_sp = jA.getJSONObject(i);
                    String spID = jO_sp.getString("id");
                    String spType = jO_sp.getString("type");
                    String spName = jO_sp.getString("name");
                    String spSmsCode = jO_sp.getString("smscode");

                    OperatorItem operator = new OperatorItem(spID, spType, spName, spSmsCode);
                    this.operatorRepository.insertServiceProvider(new OperatorItem(spID, spType, spName, spSmsCode));

                }

                // Must be set before the reload below, because loadPrepaidOperators reads it to
                // decide whether to fetch.
                providersLoaded = true;
                loadPrepaidOperators();

            } else {
                Log.d("Get SP", "Failed");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns the chosen position into an operator id through operatorIds and stores it in
     * operatorId, which every request sends. In DTH mode it also cancels the pending refreshTask
     * and shows heavy refresh and View Plan once an operator is chosen and the number has more
     * than 5 characters.
     */
    private class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            selectedOperatorName = operatorIds.get(position);
            operatorId = operatorIds.get(position);

            if ("dth".equals(transactionType)) {
                if (operatorSpinner.getSelectedItemPosition() >  0) {

                    fetchPending = true;
                }
                handler.removeCallbacks(refreshTask);
                if ((operatorSpinner.getSelectedItemPosition()) > 0 && dthInput.getText().length()> 5)
                {
                    heavyRefreshView.setVisibility(View.VISIBLE);
                    viewPlansButton.setVisibility(View.VISIBLE);
                }

            }
            if ("postpaid".equals(transactionType)) {
                // Example: with an operator chosen, 9 mobile characters show View Plan, while 8
                // hide it.
                if (!(operatorSpinner.getSelectedItemPosition() > 0) || mobileInput.getText().toString().length() <= 8) {
                    viewPlansButton.setVisibility(View.GONE);
                } else {
                    viewPlansButton.setVisibility(View.VISIBLE);
                }

            }
            // Ids 1 to 19 set serviceCode and, except for "9", serviceCodeId; ids 28 to 33 check
            // the DTH number length and set dthValid; ids not listed leave all three unchanged.
            // Example: id "33" with 7 characters sets dthValid true, and with 5 sets it false and
            // shows a toast.
            switch (selectedOperatorName) {
                case "1":

                    serviceCode = operatorId;
                    serviceCodeId = 2;
                    break;
                case "2":

                    serviceCode = "VD";
                    serviceCodeId = 14;
                    break;
                case "3":

                    serviceCode = "BS";
                    serviceCodeId = 3;

                    break;
                case "4":

                    serviceCode = "RC";
                    serviceCodeId = 10;

                    break;
                case "5":

                    serviceCode = "RG";
                    serviceCodeId = 11;

                    break;
                case "6":

                    serviceCode = operatorId;
                    serviceCodeId = 1;

                    break;
                case "7":

                    serviceCode = "ID";
                    serviceCodeId = 6;

                    break;
                case "8":

                    serviceCode = "TI";
                    serviceCodeId = 42;

                    break;
                case "9":

                    serviceCode = "LP";
                    break;
                case "10":
                    serviceCode = "TD";
                    serviceCodeId = 5;
                    break;
                case "12":

                    serviceCode = "MT";
                    serviceCodeId = 22;
                    break;
                case "16":

                    serviceCode = "BV";
                    serviceCodeId = 3;
                    break;
                case "17":

                    serviceCode = "ML";
                    serviceCodeId = 54;
                    break;
                case "19":
                    serviceCode = "DS";
                    serviceCodeId = 5;
                    break;
                case "28":
                    if (dthInput.getText().toString().length() == 10) {
                        dthValid = true;
                    } else {
                        dthValid = false;
                        Toast.makeText(requireActivity(), "Airtel DTH Number Length is 10 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                case "29":
                    if (dthInput.getText().toString().length() == 11) {
                        dthValid = true;
                    } else {
                        dthValid = false;
                        Toast.makeText(requireActivity(), "DISH TV Number Length is 11 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                case "30":
                    if (dthInput.getText().toString().length() == 12) {
                        dthValid = true;
                    } else {
                        dthValid = false;
                        Toast.makeText(requireActivity(), "Reliance BIG TV Number Length is 12 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                case "31":
                    if (dthInput.getText().toString().length() == 11) {
                        dthValid = true;
                    } else {
                        dthValid = false;
                        Toast.makeText(requireActivity(), "Sun Direct DTH Number Length is 11 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                case "32":
                    if (dthInput.getText().toString().length() == 10) {
                        dthValid = true;
                    } else {
                        dthValid = false;
                        Toast.makeText(requireActivity(), "TATA SKY Number Length is 10 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                case "33":
                    if (dthInput.getText().toString().length() >= 6 && dthInput.getText().toString().length() <= 9) {
                        dthValid = true;
                    } else {
                        dthValid = false;
                        Toast.makeText(requireActivity(), "Videocon D2H Number Length is 6 to 9 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                // Placeholder ids stored by handleProvidersResponse clear serviceCode.
                case "200":
                case "300":
                case "400":
                    serviceCode = null;
                    break;

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Any edit of the mobile number hides View Plan; the spinner listener shows it again only on
     * the next selection.
     */
    private class MobileNumberWatcher implements TextWatcher {
        private View watchedView;

        public MobileNumberWatcher(View view) {

            this.watchedView = view;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }


        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {


            String number = mobileInput.getText().toString();

            viewPlansButton.setVisibility(View.GONE);


        }
    }

    /**
     * For each edit onTextChanged runs before afterTextChanged, so the previous refreshTask is
     * removed first and a new one is posted only when the number is longer than 5 characters.
     */
    private class DthNumberWatcher implements TextWatcher {
        private View watchedView;

        public DthNumberWatcher(View view) {

            this.watchedView = view;
        }

        @Override
        public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged: " + s);

            if(s.length()>5){

                // Records the time of this edit just before refreshTask is scheduled delayMs
                // later.
                lastEditTime = System.currentTimeMillis();
                handler.postDelayed(refreshTask, delayMs);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }


        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

            fetchPending = false;
            handler.removeCallbacks(refreshTask);

                String dthno = dthInput.getText().toString();
                // Heavy refresh is hidden whenever the number is under 6 characters or an operator
                // is already chosen; the spinner listener shows it again.
                if (dthno.length() < 6 || operatorSpinner.getSelectedItemPosition() > 0) {
                    heavyRefreshView.setVisibility(View.GONE);
                }

                // True only for lengths under 8: 7 characters reset the operator choice, the info
                // text and View Plan, while 8 or more keep them. After the reset the user must
                // pick the operator again, which recomputes dthValid against the new number.
                if (dthno.length() != 8 && dthno.length() <= 8) {

                    lastLookupNumber = "";
                    operatorSpinner.setSelection(0);

                    infoTextView.setText("");
                    viewPlansButton.setVisibility(View.GONE);
                }


        }
    }

}

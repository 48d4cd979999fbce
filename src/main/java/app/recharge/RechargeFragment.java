/*
 * Collects a recharge request (a mobile or DTH number, an amount and an operator), checks it
 * against the rules of the current mode and, after a confirmation dialog, posts it to the server
 * with Volley. The operator spinner is filled from the local service provider table through
 * operatorLists, with operatorIds kept in the same order so a spinner position maps straight to an
 * id; when the prepaid query yields exactly one row, the table is first refilled from the
 * providers endpoint. Selection and text listeners write shared fields (rechMode, operatorId,
 * dthLengthFlag, rechargeNumber, amount) that the validators and request builders read later, and
 * each mode change sets rechMode before reloading its list because the selection listener reads
 * it. One ProgressDialog is shared by every request, and a successful recharge also refreshes the
 * wallet balance shown by the host activity. Side requests fetch DTH customer details and a heavy
 * refresh for the entered DTH number.
 */
package app.recharge;

import model.OperatorItem;
import theme.ThemePreferences;
import app.util.AppUtils;
import app.db.ServiceProviderDbHelper;
import app.db.ZoneDbHelper;
import app.adapters.BillerIconAdapter;
import session.SessionManager;
import api.ApiUrls;
import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import android.Manifest;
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
import android.text.Spanned;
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

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeFragment extends Fragment {

    private static String logTag = HomeActivity.class.getSimpleName();
    Button btnViewPlans;
    Spinner opList;
    TextInputLayout amntWrapper;
    TextInputLayout operatorNoWrapper;
    TextInputLayout dthNumberWrapper;
    TextInputLayout mobileNumberLayout;
    /**
     * Operator ids in the same order as operatorLists, which backs the spinner, so
     * OperatorSelectedListener can turn a spinner position into an id; every list loader clears
     * and refills the two together.
     */
    List<String> operatorIds;
    List<Integer> operatorCodes;
    /**
     * Names gathered by the list loaders; the spinner adapter is built from operatorLists, not
     * from these lists.
     */
    ArrayList<String> prepaidList;
    ArrayList<String> postpaidList;
    ArrayList<String> dthList;
    Button btnRechargeLayout;
    List<OperatorItem> operatorLists;
    ImageButton contactBtn;
    EditText mobileNumberInput;
    EditText amountRech;
    EditText DTHNumber;
    /**
     * Number sent as recharge_number; validateMobile stores the mobile text here, and
     * onProceedClick sets it again from the field of the current mode just before the confirmation
     * dialog.
     */
    String rechargeNumber;
    /**
     * Amount text as checked by validateAmount, with non-integer text replaced by "0"; the Send
     * Cash button submits this value, not the field text.
     */
    String amount;
    /**
     * Logged-in user's mobile from the session; sent as user_name with the recharge and with the
     * balance request that follows a success.
     */
    String mobileNo;
    /**
     * Holds the selected row id while the selection listener runs, and onProceedClick overwrites
     * it with the selected item's toString() text.
     */
    String operator;
    /**
     * Id of the selected spinner row; sent as service_provider with the recharge and as
     * operator_id with the DTH detail and heavy refresh requests.
     */
    String operatorId;
    /**
     * Full DTH field text as last read by validateDTHNumber.
     */
    String dthPrefix;
    String dthInfoText;
    int operatorTypeCode;
    /**
     * One progress dialog shared by every request in this class; each request sets its own message
     * and cancelable flag before showing it.
     */
    ProgressDialog dialog;
    /**
     * Mode selector whose change listener switches rechMode, clears the inputs and reloads the
     * operator list. It is hidden right after binding.
     */
    SegmentedGroup operatorTypeSelector;
    RadioButton prepaid;
    RadioButton postpaid;
    RadioButton dth;
    ZoneDbHelper db;
    ServiceProviderDbHelper sizeOfSDB;
    BillerIconAdapter adapter;
    TextView balanceText;
    CoordinatorLayout rootview;
    NavigationView navigationView;
    TextView walletbalanceText;
    /**
     * Set by the selection switch: a fixed code for most listed ids, the id itself for ids "1" and
     * "6", and null for the rows with ids "200", "300" and "400".
     */
    String operatorCode = null;
    SessionManager session;
    /**
     * Current mode: "cashsend" for prepaid, "postpaid" or "dth". validateAmount takes its limits
     * from it and rejects any other value, and the DTH branches of the listeners key on it.
     */
    String rechMode = "cashsend";
    private ThemePreferences themePreferences;
    TextView dthInfo;
    TextView heavyRefresh;

    /**
     * Result of the last length check in the selection switch for ids "28" to "33"; any other id
     * leaves it unchanged, so until one of those runs it stays false and isDTHLength fails.
     */
    Boolean dthLengthFlag = false;
    String[] opsnames={};

    /**
     * Overwritten in onCreateView by the delay stored in the session; the default applies only
     * before that.
     */
    long debounceDelay = DEFAULT_DEBOUNCE_DELAY;
    private static final long DEFAULT_DEBOUNCE_DELAY = 1000; // Default debounce delay (milliseconds)
    /**
     * Time of the last DTH edit longer than five characters, for debounceRunnable to compare
     * against debounceDelay when it runs.
     */
    long lastTextChangeTime = 0;
    /**
     * Posted after each DTH edit that leaves more than five characters and removed on the next
     * text change or DTH operator selection, so at most one post is pending at a time.
     */
    private Runnable debounceRunnable;
    Handler handler = new Handler();
    /**
     * Content URI of the picked contact, stored by onActivityResult just before
     * retrieveContactNumber queries it.
     */
    private Uri uriContact;


    /**
     * Set when a DTH row past position 0 is chosen and cleared on every DTH edit.
     */
    private boolean isDthOpSelected = false;



    /**
     * Binds the views, reads settings from the session, wires every listener and loads the prepaid
     * operator list, so the screen starts in prepaid ("cashsend") mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_send, container, false);

        // Looked up in the host activity's layout rather than this fragment's view;
        // handleBalanceResponse writes the refreshed balance here.
        balanceText = (TextView) requireActivity().findViewById(R.id.rechargeBalanceTextView);

        themePreferences = new ThemePreferences(requireActivity().getApplicationContext());


        session = new SessionManager(requireActivity());
        // The stored delay replaces the field default before any DTH edit can schedule
        // debounceRunnable.
        debounceDelay = session.getDebounceDelay();
        mobileNo = session.getUserMobile();
        debounceRunnable = new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();

                if (currentTime - lastTextChangeTime >= debounceDelay) {
                    // no action is taken yet once the delay has passed
                }
            }
        };

        adapter = new BillerIconAdapter(requireActivity(),1);

        // Only non-guests get the navigation header balance view bound, and handleBalanceResponse
        // checks isGuest before writing to walletbalanceText.
        if (!session.isGuest()) {
            navigationView = (NavigationView) requireActivity().findViewById(R.id.navigation);

            walletbalanceText = navigationView.getHeaderView(0).findViewById(R.id.rechargebalance);
            walletbalanceText.setVisibility(View.VISIBLE);


        }

        heavyRefresh = view.findViewById(R.id.heavyRefresh);
        rootview = (CoordinatorLayout) requireActivity().findViewById(R.id.coord);
        mobileNumberInput = (EditText) view.findViewById(R.id.mobileNumberInput);
        dthInfo = (TextView) view.findViewById(R.id.textView3);
        db = new ZoneDbHelper(requireActivity());
        opList = (Spinner) view.findViewById(R.id.operatorInput);
        // Each edit of the mobile field hides View plans; the postpaid selection check can show it
        // again.
        mobileNumberInput.addTextChangedListener(new MobileNumberWatcher(mobileNumberInput));
        amountRech = (EditText) view.findViewById(R.id.amountRechargeInput);
        sizeOfSDB = new ServiceProviderDbHelper(requireActivity());
        dialog = new ProgressDialog(requireActivity());
        operatorIds = new ArrayList<>();
        operatorCodes = new ArrayList<>();
        prepaidList = new ArrayList<>();
        postpaidList = new ArrayList<>();
        dthList = new ArrayList<>();
        session = new SessionManager(requireActivity());
        mobileNumberLayout = (TextInputLayout) view.findViewById(R.id.mobileNumberLayout);
        amntWrapper = (TextInputLayout) view.findViewById(R.id.amountRechargeLayout);
        operatorNoWrapper = (TextInputLayout) view.findViewById(R.id.operatorLayout);
        contactBtn = (ImageButton) view.findViewById(R.id.contact);
        dthNumberWrapper = (TextInputLayout) view.findViewById(R.id.DTHNumberLayout);
        DTHNumber = (EditText) view.findViewById(R.id.DTHNumberInput);
        btnRechargeLayout = (Button) view.findViewById(R.id.proceedRechargeBtn);
        // Set before any list is loaded, so each adapter installed by updateOperatorAdapter
        // reports its selection to OperatorSelectedListener.
        opList.setOnItemSelectedListener(new OperatorSelectedListener());
        prepaid = (RadioButton) view.findViewById(R.id.prepaid);
        postpaid = (RadioButton) view.findViewById(R.id.postpaid);
        dth = (RadioButton) view.findViewById(R.id.dth);
        // Each DTH edit resets state tied to the operator selection and may schedule the debounce
        // post.
        DTHNumber.addTextChangedListener(new DthNumberWatcher(DTHNumber));

        // Hides the keyboard on every focus change of the field, whether it gains or loses focus.
        mobileNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                AppUtils.hideKeyboard(requireActivity());
            }
        });

        btnViewPlans = (Button) view.findViewById(R.id.viewPlans);
        // View plans starts hidden; the selection listener and the text watchers decide when it
        // appears.
        btnViewPlans.setVisibility(View.GONE);

        amountRech.setOnFocusChangeListener(this::onAmountFocusChanged);



        operatorTypeSelector = (SegmentedGroup) view.findViewById(R.id.radiobtnrchrg);

        // The selector is hidden right after binding, so the prepaid list loaded below is what the
        // user works with at start.
        operatorTypeSelector.setVisibility(View.GONE);

        //set Tint color

        operatorTypeSelector.setTintColor(Color.parseColor("#A62828"), Color.parseColor("#FFFFFF"));

        mobileNo = session.getUserMobile();
        // Loads the prepaid rows; when the table yields exactly one row this also starts
        // fetchProviders.
        getPrepaidLists();

        // -1 is the RadioGroup value for no checked button.
        if (operatorTypeSelector.getCheckedRadioButtonId() == -1) {
            Toast.makeText(requireActivity(), "Nothing selected", Toast.LENGTH_SHORT).show();
        }


        operatorTypeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // Each branch clears the inputs and errors and sets rechMode before loading its
                // list, because the new adapter's selection reaches OperatorSelectedListener,
                // which reads rechMode.
                switch (i) {
                    case R.id.postpaid:
                        btnViewPlans.setText("Check bill");
                        mobileNumberInput.setText("");
                        amountRech.setText("");
                        DTHNumber.setText("");
                        rechMode = "postpaid";
                        getPostpaidLists();
                        amntWrapper.setError(null);
                        mobileNumberLayout.setError(null);
                        dthNumberWrapper.setError(null);
                        DTHNumber.setVisibility(View.INVISIBLE);
                        dthNumberWrapper.setVisibility(View.INVISIBLE);
                        mobileNumberInput.setVisibility(View.VISIBLE);
                        mobileNumberLayout.setVisibility(View.VISIBLE);
                        contactBtn.setVisibility(View.VISIBLE);
                        heavyRefresh.setVisibility(View.GONE);
                        break;
                    case R.id.prepaid:
                        btnViewPlans.setText("View Plan");
                        rechMode = "cashsend";
                        mobileNumberInput.setText("");
                        amountRech.setText("");
                        DTHNumber.setText("");
                        getPrepaidLists();
                        amntWrapper.setError(null);
                        mobileNumberLayout.setError(null);
                        dthNumberWrapper.setError(null);
                        DTHNumber.setVisibility(View.INVISIBLE);
                        dthNumberWrapper.setVisibility(View.INVISIBLE);
                        mobileNumberInput.setVisibility(View.VISIBLE);
                        mobileNumberLayout.setVisibility(View.VISIBLE);
                        contactBtn.setVisibility(View.VISIBLE);
                        heavyRefresh.setVisibility(View.GONE);
                        break;
                    // DTH mode shows the DTH field in place of the mobile field and contact
                    // button; heavy refresh is left to the selection listener and
                    // DthNumberWatcher.
                    case R.id.dth:
                        btnViewPlans.setText("View Plan");
                        mobileNumberInput.setText("");
                        amountRech.setText("");
                        rechMode = "dth";
                        getDthLists();
                        amntWrapper.setError(null);
                        mobileNumberLayout.setError(null);
                        DTHNumber.setVisibility(View.VISIBLE);
                        dthNumberWrapper.setVisibility(View.VISIBLE);
                        mobileNumberInput.setVisibility(View.INVISIBLE);
                        mobileNumberLayout.setVisibility(View.INVISIBLE);
                        contactBtn.setVisibility(View.INVISIBLE);

                        break;

                }
            }
        });

        contactBtn.setOnClickListener(this::onContactClick);


        heavyRefresh.setOnClickListener(this::onHeavyRefreshClick);


        btnRechargeLayout.setOnClickListener(this::onProceedClick);


        // Runs after every view above is bound, since it tints several of them.
        applyTheme();



        return view;
    }

    /**
     * Proceed button handler: checks the fields of the current mode and opens the confirmation
     * dialog only when every check passes, with only the first failing field flagged.
     */
    private void onProceedClick(View view) {
        AppUtils.hideKeyboard(requireActivity());
        // An empty amount is rejected here first, with its own message rather than validateAmount's
        // range message.
        if (!(amountRech.getText().toString().trim().isEmpty())) {

            // The DTH length check of the selected operator runs again for the current number.
            if (rechMode.equals("dth") && opList.getSelectedItemPosition() > 0) {
                new OperatorSelectedListener().onItemSelected(opList, null, opList.getSelectedItemPosition(), 0);
            }
            // Display text only; the request sends operatorId, not this value.
            operator = opList.getSelectedItem().toString();

            if (rechMode.equals("dth")) {
                // The checks short-circuit left to right, so only the first failing field shows
                // its error. isDTHLength depends on the length flag, which the selection check
                // rerun above sets for the current text.
                if (validateDTHNumber() && validateOperator() && validateAmount() && isDTHLength()) {
                    // In DTH mode the DTH field is the number recharged; in the other modes it is
                    // the mobile field.
                    rechargeNumber = DTHNumber.getText().toString();

                    showConfirmDialog();

                }
            } else {
                if (validateMobile() && validateOperator() && validateAmount()) {
                    rechargeNumber = mobileNumberInput.getText().toString();

                    showConfirmDialog();
                }

            }
        } else {
            // Blank or whitespace-only amount text lands here and skips every other check.
            amntWrapper.setError(getString(R.string.fill_amount));
            requestFocusWithKeyboard(amountRech);
        }




    }

    private void onContactClick(View view) {
        requestContactPermission();
    }

    private void onHeavyRefreshClick(View view) {
        requestHeavyRefresh();
    }

    private void onAmountFocusChanged(View view, boolean hasFocus) {
        AppUtils.hideKeyboard(requireActivity());
    }

    /**
     * When the theme is enabled, tints the mode selector, the mobile and amount fields, all three
     * input hints and the proceed button with entry 0 of the named theme array; a disabled theme
     * or unknown name changes nothing.
     */
    private void applyTheme() {
        String themeEnabled = themePreferences.getThemeEnabled();
        String themeName = themePreferences.getThemeName();

        if ("true".equals(themeEnabled)) {
            Resources resources = getResources();

            // unknown theme names leave the default colors
            int themeArrayId = 0;

            // Matched after lowercasing, so a stored name of "SkyBlue" selects R.array.skyblue.
            switch (themeName.toLowerCase()) {
                case "red":
                    themeArrayId = R.array.red;
                    break;

                case "orange":
                    themeArrayId = R.array.orange;
                    break;

                case "brown":
                    themeArrayId = R.array.brown;
                    break;

                case "purple":
                    themeArrayId = R.array.purple;
                    break;

                case "blue":
                    themeArrayId = R.array.blue;
                    break;

                case "skyblue":
                    themeArrayId = R.array.skyblue;
                    break;

                case "green":
                    themeArrayId = R.array.green;
                    break;

                case "light":
                    themeArrayId = R.array.light;
                    break;

                case "dark":
                    themeArrayId = R.array.dark;
                    break;

                case "grey":
                    themeArrayId = R.array.grey;
                    break;

                case "lime":
                    themeArrayId = R.array.lime;
                    break;

                case "pink":
                    themeArrayId = R.array.pink;
                    break;

            }



            TypedArray themeArray = themeArrayId != 0 ? resources.obtainTypedArray(themeArrayId) : null;

            if (themeArray != null) {
                // Entry 0 must be a string Color.parseColor accepts, such as "#RRGGBB", or the
                // parse below throws.
                String mainColor = themeArray.getString(0);

                int intColor = Color.parseColor(mainColor);
                operatorTypeSelector.setTintColor(intColor);
                ColorStateList tintColor = ColorStateList.valueOf(Color.parseColor(mainColor));

                // Set background tint for EditText
                ViewCompat.setBackgroundTintList(mobileNumberInput, tintColor);
                ViewCompat.setBackgroundTintList(amountRech, tintColor);

                // Set hint text color for TextInputLayout
                mobileNumberLayout.setDefaultHintTextColor(tintColor);
                amntWrapper.setDefaultHintTextColor(tintColor);
                dthNumberWrapper.setDefaultHintTextColor(tintColor);

                btnRechargeLayout.setBackgroundColor(intColor);

                // Recycle the TypedArray
                themeArray.recycle();

                int[][] states = new int[][] {
                        new int[] {-android.R.attr.state_checked}, // unselected
                        new int[] {android.R.attr.state_checked}  // selected
                };

                int[] colors = new int[] {
                        Color.parseColor("#cccccc"), // unselected color
                        Color.parseColor(mainColor)   // selected color
                };

                ColorStateList tintColorList = new ColorStateList(states, colors);
            }
        }
    }



    /**
     * Handles the contact picker result and a result carrying an amount; other request codes are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the picker started in requestContactPermission and -1 is
        // Activity.RESULT_OK, so a cancelled pick does nothing.
        if (requestCode == 1 && resultCode == -1) {
            Log.d(logTag, "Response: " + data.toString());

            uriContact = data.getData();

            // getContext() is passed as the Context used for the contacts query.
            retrieveContactNumber(getContext());

        }else if(requestCode == 5 && data != null) {
            Log.d(logTag, "Response: " + data.toString());
            // Only the text before the first "." is kept, so an extra of "199.00" fills the amount
            // field with "199".
            String result = data.getStringExtra("amount");
            String amountValue = result.substring(0, result.indexOf("."));
            amountRech.setText(amountValue);
        }



    }

    /**
     * Requires non-blank text of exactly 10 characters, so "0771234567" passes and "771234567"
     * fails; on failure the layout shows the error and the field takes focus. It also stores the
     * raw text in rechargeNumber either way.
     */
    public boolean validateMobile() {
        rechargeNumber = mobileNumberInput.getText().toString();
        if (mobileNumberInput.getText().toString().trim().isEmpty()) {
            mobileNumberLayout.setError(getString(R.string.emptymobilenumber));
            requestFocusWithKeyboard(mobileNumberInput);
            return false;
        } else {
            if (mobileNumberInput.length() != 10) {
                mobileNumberLayout.setError(getString(R.string.mobilenumberdigit));
                requestFocusWithKeyboard(mobileNumberInput);
                return false;
            } else {
                mobileNumberLayout.setError(null);
            }
        }
        return true;
    }

    /**
     * Applies the limits for the current mode and stores the entered text in amount, which is the
     * value submitted. Prepaid allows 5–50000, postpaid 50–25000, and DTH 10–25000. Text that is
     * not an integer within int range counts as 0 and fails every minimum.
     */
    public boolean validateAmount() {
        amount = amountRech.getText().toString();
        // The literal text "null" is treated like a failed parse and becomes "0".
        if("null".equals(amount)){
         amount = "0";
        }
        try {
            Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            amount = "0";
        }

        // Example: prepaid with "4" fails because it is below 5, postpaid with "40" fails because
        // it is below 50, and DTH with "40" passes.
        if(rechMode.equals("cashsend")){
            if ((Integer.parseInt(amount) > 50000) || (Integer.parseInt(amount) < 5)) {
                amntWrapper.setError(getString(R.string.cashsend_limit));
                requestFocusWithKeyboard(amountRech);
                return false;
            }
        }else if(rechMode.equals("postpaid")){
            if ((Integer.parseInt(amount) > 25000) || (Integer.parseInt(amount) < 50)) {
                requestFocusWithKeyboard(amountRech);
                amntWrapper.setError(getString(R.string.postpaidamnt));
                return false;
            }
        }else if(rechMode.equals("dth")){
            if ((Integer.parseInt(amount) > 25000) || (Integer.parseInt(amount) < 10)) {
                requestFocusWithKeyboard(amountRech);
                amntWrapper.setError(getString(R.string.dthamnt));
                return false;
            }
        }else {
            // A mode other than the three returns false without showing any error.
            return false;
        }

        amntWrapper.setError(null);
        return true;
    }

    /**
     * Requires non-blank DTH text of at least 6 characters; the exact length each operator needs
     * is checked separately through isDTHLength.
     */
    public boolean validateDTHNumber() {
        dthPrefix = DTHNumber.getText().toString();
        if (DTHNumber.getText().toString().trim().isEmpty()) {
            dthNumberWrapper.setError(getString(R.string.DTHnumberempty));
            requestFocusWithKeyboard(DTHNumber);
            return false;
        } else {
            if (dthPrefix.length() < 6) {
                dthNumberWrapper.setError(getString(R.string.dthnumber));
                requestFocusWithKeyboard(DTHNumber);
                return false;
            } else {
                dthNumberWrapper.setError(null);
            }
        }

        return true;
    }

    /**
     * Reports the flag set by the last selection check and does not read the field, which is why
     * onProceedClick reruns that check first.
     */
    public boolean isDTHLength() {
        return dthLengthFlag;
    }

    /**
     * Rejects spinner position 0 with a toast; clearInputFields and DthNumberWatcher both move the
     * spinner back to that position.
     */
    public boolean validateOperator() {
        if (opList.getSelectedItemPosition() == 0) {
            Toast.makeText(requireActivity(), "Select Operator", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Shows the number and amount for the user to check before anything is sent; DTH mode adds a
     * button that fetches customer details instead of submitting.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        dialogBuilder.setTitle("Verify This on Customer Side");
        // The amount shown is the field text, which equals the amount field whenever
        // validateAmount has just passed.
        dialogBuilder.setMessage(Html.fromHtml("Are you sure want to Send Cash?" + "\nNumber : <big><big><big>" + rechargeNumber + "</big></big></big>" + "\nAmount : <big><big><big>" + amountRech.getText().toString() + "</big></big></big>"));

        // The listener reads mobileNo, operatorId, rechargeNumber and amount when the button is
        // pressed, not when the dialog is built.
        dialogBuilder.setPositiveButton("Send Cash", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                submitRecharge(mobileNo, operatorId, rechargeNumber, amount);
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        // Only DTH mode gets the User details button.
        if ("dth".equals(rechMode)) {
            dialogBuilder.setNeutralButton("User details", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    fetchDthUserDetails();

                }
            });
        }
        dialogBuilder.show();
    }


    /**
     * Posts the recharge once with the session's timeout, behind a non-cancelable progress dialog
     * that stays up until a reply or error arrives.
     */
    private void submitRecharge(final String mobile, final String operatorCode, final String rechargeNumber, final String amount) {
        final String submittingText = "Processing your Recharge to" + rechargeNumber;
        dialog.setMessage(submittingText);
        dialog.setCancelable(false);
        showProgress();

        // Inputs are cleared before sending, and getParams reads the final arguments rather than
        // the fields, so resetting the spinner, which can rewrite operatorId through the selection
        // listener, does not change what is sent.
        clearInputFields();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().rechargeUrl, response -> handleRechargeResponse(mobile, response), this::handleRechargeError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", mobile);
                params.put("service_provider", operatorCode);
                params.put("amount", amount);
                params.put("recharge_number", rechargeNumber);
                // token, version_code, app_token and user_mob go with every request this class
                // builds.
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getRegisteredMobile());
                return params;
            }
        };


        // Create a new retry policy with a custom timeout and no retries
        int timeoutMillis = session.getRechargeTimeout();
        // Zero retries means the request is sent once; a timeout then reaches handleRechargeError
        // and is shown as a submission.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                timeoutMillis,
                0,
                1.0F);

        stringRequest.setRetryPolicy(retryPolicy);

        // Add the request to the RequestQueue.
        AppController.getInstance().addRequestWithTag(stringRequest, "req_recharge");
    }

    /**
     * Empties all three inputs and returns the spinner to position 0, so another recharge must be
     * entered and checked again.
     */
    private void clearInputFields() {
        mobileNumberInput.setText("");
        amountRech.setText("");
        DTHNumber.setText("");
        opList.setSelection(0);
    }


    /**
     * Parses a reply with status and message: "success" refreshes the balance and shows the
     * message in a success alert, and any other status shows it in a failure alert.
     */
    private void handleRechargeResponse(final String mobile, String response) {


        // Dismissed before the screen check so the dialog closes even when the reply has nowhere
        // to show.
        hideProgress();
        // A reply that comes after the screen has gone has nowhere to show.
        if (getActivity() == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            // Set for every reply that has a status, before the success check.
            session.setRechargePending(true);


            if (status.equals("success")) {
                hideProgress();
                // The balance request uses the same user_name the recharge was sent with.
                fetchBalance(mobile);
                // The message is read as HTML and shown as plain text with the tags removed.
                Spanned strHTML = Html.fromHtml(jsonObject.getString("message"));
                KAlertDialog dialog = new KAlertDialog(requireActivity(), 2).setTitleText("Recharge").setContentText(strHTML.toString());
                dialog.setConfirmText("Okay");
                dialog.setConfirmClickListener(new SuccessDismissListener(this, dialog));
                dialog.confirmButtonColor(R.color.main_green_color);
                dialog.show();

            } else {
                hideProgress();

                String bll = Html.fromHtml(jsonObject.getString("message")).toString();
                KAlertDialog dialog = new KAlertDialog(requireActivity(), 1).setTitleText("Recharge").setContentText(bll);
                dialog.setConfirmText("Okay");
                dialog.setConfirmClickListener(new FailureDismissListener(this, dialog));
                dialog.confirmButtonColor(R.color.main_green_color);
                dialog.show();


            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not JSON or lacks status or message is still shown as a submission,
            // pointing the user to the report.
            AppUtils.showHtmlDialog(requireActivity(), "Recharge", "Your Recharge has been Submitted Successfully.Check Report.");
        }
    }

    /**
     * A network error other than a missing connection, or a timeout, is shown as a submission, not
     * a failure. With no retries the request may still have reached the server, and the report
     * holds the actual outcome.
     */
    private void handleRechargeError(VolleyError volleyError) {
        hideProgress();
        VolleyLog.d("Recharge Err", String.valueOf(volleyError));
        // A reply that comes after the screen has gone has nowhere to show.
        if (getActivity() == null) {
            return;
        }
        if (volleyError instanceof NoConnectionError) {
            AppUtils.showHtmlDialog(requireActivity(), "Recharge", "Your Recharge could not be sent. No network connection. Check Report.");
            return;
        }
        final String message = "Your Recharge has been Submitted Successfully.Check Report.";
        AppUtils.showHtmlDialog(requireActivity(), "Recharge", message);
    }


    /**
     * Reloads the DTH rows into operatorLists and operatorIds index for index, then rebuilds the
     * spinner.
     */
    private void getDthLists() {
        dthList.clear();
        operatorIds.clear();

        operatorLists = sizeOfSDB.getServiceProvidersOfType3();

        for (OperatorItem op : operatorLists) {

            String operatorName = op.getName();
            String operator_id = op.getId();
            String smsCode = op.getSmsCode();
            dthList.add(operatorName);

            operatorIds.add(operator_id);

            if (operatorName.isEmpty()) continue;
        }

        updateOperatorAdapter();
    }

    /**
     * Same as getDthLists for the postpaid rows.
     */
    private void getPostpaidLists() {
        postpaidList.clear();

        operatorIds.clear();

        operatorLists = sizeOfSDB.getServiceProvidersOfType2();

        for (OperatorItem op : operatorLists) {
            String operatorName = op.getName();
            String smsCode = op.getSmsCode();
            String opId = op.getId();
            postpaidList.add(operatorName);

            operatorIds.add(opId);

            if (operatorName.isEmpty()) continue;
        }

        updateOperatorAdapter();
    }

    /**
     * Loads the prepaid rows the same way; exactly one row starts fetchProviders, whose success
     * handler refills the table and calls back into this method.
     */
    private void getPrepaidLists() {
        prepaidList.clear();
        operatorIds.clear();

        operatorLists = sizeOfSDB.getServiceProvidersOfType4();
        // Parsed as an int, so countServiceProviders must return only digits.
        int sp_size = Integer.parseInt(sizeOfSDB.countServiceProviders());
        Log.d(logTag, "getPrepaidLists: count : " + operatorLists.size());
        for (OperatorItem op : operatorLists) {
            String operatorName = op.getName();
            Log.d(logTag, "getPrepaidLists: name : " + operatorName);
            String smsCode = op.getSmsCode();
            String opId = op.getId();
            prepaidList.add(operatorName);

            operatorIds.add(opId);

            if (operatorName.isEmpty()) continue;

        }
        Log.d(logTag, "getPrepaidLists: count 2: " + operatorLists.size());

        // Example: a table holding a single prepaid row triggers the refetch; two or more rows are
        // used as they are.
        if (1 == operatorLists.size()) {
            fetchProviders();  //Lets update data from API
        } else {
            Log.d(logTag, "getPrepaidLists: count 3: " + operatorLists.size());

        }
        updateOperatorAdapter();

    }

    /**
     * Requests the full provider list with a 20 second timeout and no retries, behind a cancelable
     * progress dialog; the reply goes to handleProviderList.
     */
    private void fetchProviders() {
        Log.d("Get Providers", "method");
        dialog.setMessage("Getting providers");
        dialog.setCancelable(true);
        showProgress();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().providersUrl, response -> handleProviderList(response), ignored -> RechargeFragment.ignoreVolleyError(ignored)) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getRegisteredMobile());

                return params;
            }
        };

        // Adding request to request queue
        int timeoutMillis = 20000; // Set the desired timeout value

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                timeoutMillis,
                0,
                1.0F);


        stringRequest.setRetryPolicy(retryPolicy);

        AppController.getInstance().addRequest(stringRequest);

    }

    /**
     * On "success" stores the reported app version and replaces the whole provider table with nine
     * fixed rows followed by every server entry, then reloads the prepaid list; other statuses
     * leave the table unchanged.
     */
    private void handleProviderList(String response) {
        try {
            hideProgress();

            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");

            hideProgress();

            if (status.equals("success")) {
                String app_version = jsonObject.getString("version");
                session.setAppVersion(app_version);

                // message must be a JSON array of objects, each with id, type, name and smscode
                // strings.
                JSONArray msgArray = (JSONArray) jsonObject.get("message");
                // Rows are deleted first, so a JSONException part-way through the loop leaves the
                // fixed rows plus only the entries parsed before it.
                sizeOfSDB.deleteAllServiceProviders();
                // Fixed rows take ids "200" to "1000" and types "1" to "9" in this order; the
                // selection switch clears operatorCode for ids "200", "300" and "400".
                sizeOfSDB.insertServiceProvider(new OperatorItem("200", "1", "Select Prepaid Operator", "nosms"));
                sizeOfSDB.insertServiceProvider(new OperatorItem("300", "2", "Select Postpaid Operator", "nosms"));
                sizeOfSDB.insertServiceProvider(new OperatorItem("400", "3", "Select DTH Operator", "nosms"));
                sizeOfSDB.insertServiceProvider(new OperatorItem("500", "4", "Select Operator", "nosms"));
                sizeOfSDB.insertServiceProvider(new OperatorItem("600", "5", "Select Operator", "nosms"));
                sizeOfSDB.insertServiceProvider(new OperatorItem("700", "6", "Select Card", "nosms"));
                sizeOfSDB.insertServiceProvider(new OperatorItem("800", "7", "Select Utility Operator", "nosms"));
                sizeOfSDB.insertServiceProvider(new OperatorItem("900", "8", "Select Fasttag Operator", "nosms"));
                sizeOfSDB.insertServiceProvider(new OperatorItem("1000", "9", "Select Area", "nosms"));
                // Parsing all service providers
                for (int j = 0; j < msgArray.length(); j++) {
                    JSONObject sp = msgArray.getJSONObject(j);

                    String spId = sp.getString("id");
                    String spType = sp.getString("type");
                    String spName = sp.getString("name");
                    String spSmsCode = sp.getString("smscode");
                    new OperatorItem(spId, spType, spName, spSmsCode);
                    sizeOfSDB.insertServiceProvider(new OperatorItem(spId, spType, spName, spSmsCode));

                }

                // Reloads from the refreshed table, so the one-row check there runs again on the
                // new rows.
                getPrepaidLists();

            } else {
                Log.d("Get SP", "Failed");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter over operatorLists, tinted with the current theme color, and sets it on
     * the spinner.
     */
    private void updateOperatorAdapter() {
        int themeColor = getThemeColor();

        // The cast requires the provider helper to return an ArrayList.
        BillerIconAdapter adapter = new BillerIconAdapter(requireActivity(), R.layout.sp_spinner_layout, R.id.txt,(ArrayList<OperatorItem>) operatorLists,"recharge",themeColor);

        opList.setAdapter(adapter);
    }

    /**
     * Uses the same theme lookup as applyTheme and returns entry 0 of the theme array as a color;
     * a disabled theme or unknown name gives the fallback color at the end.
     */
    private int getThemeColor() {
        String themeEnabled = themePreferences.getThemeEnabled();
        String themeName = themePreferences.getThemeName();

        if ("true".equals(themeEnabled)) {
            Resources resources = getResources();

            // unknown theme names fall back to the default color
            int themeArrayId = 0;

            switch (themeName.toLowerCase()) {
                case "red":
                    themeArrayId = R.array.red;
                    break;

                case "orange":
                    themeArrayId = R.array.orange;
                    break;

                case "brown":
                    themeArrayId = R.array.brown;
                    break;

                case "purple":
                    themeArrayId = R.array.purple;
                    break;

                case "blue":
                    themeArrayId = R.array.blue;
                    break;

                case "skyblue":
                    themeArrayId = R.array.skyblue;
                    break;

                case "green":
                    themeArrayId = R.array.green;
                    break;

                case "light":
                    themeArrayId = R.array.light;
                    break;

                case "dark":
                    themeArrayId = R.array.dark;
                    break;

                case "grey":
                    themeArrayId = R.array.grey;
                    break;

                case "lime":
                    themeArrayId = R.array.lime;
                    break;

                case "pink":
                    themeArrayId = R.array.pink;
                    break;

            }

            TypedArray themeArray = themeArrayId != 0 ? resources.obtainTypedArray(themeArrayId) : null;

            if (themeArray != null) {
                String mainColor = themeArray.getString(0);



                int intColor = Color.parseColor(mainColor);
                themeArray.recycle();
                return intColor;
            }

        }

        return Color.parseColor("#A62828");
    }

    /**
     * Asks for READ_CONTACTS and, once granted, opens a phone number picker with request code 1,
     * handled by onActivityResult; a permanent denial shows the settings dialog instead.
     */
    private void requestContactPermission() {

        Dexter.withContext(requireActivity())
                .withPermissions(
                        Manifest.permission.READ_CONTACTS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if (report.areAllPermissionsGranted()) {
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            // The phone_v2 type makes the picker return a phone data row, which
                            // retrieveContactNumber queries for Phone.NUMBER.
                            intent.setType("vnd.android.cursor.dir/phone_v2");
                            startActivityForResult(intent, 1);

                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // permission is denied permanently, navigate user to app settings
                            AppUtils.showSettingsDialog(requireActivity());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system prompt without showing an explanation
                        // first.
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
     * Reads the first Phone.NUMBER of uriContact, strips formatting and fills the mobile field
     * only when exactly 10 characters remain, the same length validateMobile demands.
     */
    private void retrieveContactNumber(Context context) {

        String contactNumber = "";

        // only the phone number column is needed
        String[] projections = {ContactsContract.CommonDataKinds.Phone.NUMBER};

        // querying contact data store
        Cursor cursor = context.getContentResolver().query(uriContact, projections, null, null, null);

        // A query that returns no row leaves the field unchanged.
        if (cursor.moveToFirst()) {

            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            contactNumber = cursor.getString(numberIndex);

            // Example: "077 123-4567" becomes "077123-4567" here and "0771234567" once "-" is
            // removed below.
            String formatted_mobile = contactNumber.replaceAll("\\s+", "");
            // A "+94" prefix becomes "0", so "+94 77 123 4567" becomes "0771234567", which has 10
            // characters and is accepted.
            formatted_mobile = formatted_mobile.replace("+94", "0");
            formatted_mobile = formatted_mobile.replace("*", "");
            formatted_mobile = formatted_mobile.replace("#", "");
            formatted_mobile = formatted_mobile.replace("-", "");
            formatted_mobile = formatted_mobile.replaceFirst("^+(?!$)", "");

            cursor.close();

            // Anything else, such as an 11-character result, clears the field and shows a toast.
            if (formatted_mobile.length() == 10) {
                mobileNumberInput.setText(formatted_mobile);
                Log.d(logTag, "Contact Phone Number: " + formatted_mobile);
            } else {
                mobileNumberInput.setText("");
                Toast.makeText(requireActivity(), "Selected Contact has Invalid Mobile number", Toast.LENGTH_SHORT).show();
            }


        }

    }

    /**
     * Handles every spinner selection: records the selected id, updates the View plans and heavy
     * refresh buttons for DTH and postpaid, and runs the id switch that sets operatorCode,
     * operatorTypeCode and, for DTH ids, dthLengthFlag. onProceedClick also calls it directly with
     * a null view.
     */
    private class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // position indexes operatorIds, which the list loaders fill in the same order as the
            // adapter's operatorLists.
            operator = operatorIds.get(position);

            operatorId = operatorIds.get(position);

            // In DTH mode the buttons appear only with an operator chosen and more than 5
            // characters typed; this branch never hides them, DthNumberWatcher does.
            if ("dth".equals(rechMode)) {
                if (opList.getSelectedItemPosition() > 0)
                    isDthOpSelected = true;
                 // A new selection drops any pending debounce post.
                 handler.removeCallbacks(debounceRunnable);
                if (opList.getSelectedItemPosition() > 0 && DTHNumber.getText().length() > 5) {
                    heavyRefresh.setVisibility(View.VISIBLE);
                    btnViewPlans.setVisibility(View.VISIBLE);
                }

            }
            if ("postpaid".equals(rechMode)) {
                // Shows View plans for a chosen operator and more than 8 characters in the mobile
                // field, such as 9 or 10, and hides it otherwise.
                if (opList.getSelectedItemPosition() > 0 && mobileNumberInput.getText().toString().length() > 8) {
                    btnViewPlans.setVisibility(View.VISIBLE);
                }else{
                    btnViewPlans.setVisibility(View.GONE);
                }

            }


            // Switches on the selected row id, so the case taken depends on the ids stored in the
            // provider table.
            switch (operator) {
                case "1":
                    operatorCode = operatorId;
                    operatorTypeCode = 2;


                    break;
                case "2":
                    operatorCode = "VD";
                    operatorTypeCode = 14;


                    break;
                case "3":
                    operatorCode = "BS";
                    operatorTypeCode = 3;


                    break;
                case "4":
                    operatorCode = "RC";
                    operatorTypeCode = 10;


                    break;
                case "5":
                    operatorCode = "RG";
                    operatorTypeCode = 11;


                    break;
                case "6":
                    operatorCode = operatorId;
                    operatorTypeCode = 1;


                    break;
                case "7":
                    operatorCode = "ID";
                    operatorTypeCode = 6;


                    break;
                case "8":
                    operatorCode = "TI";
                    operatorTypeCode = 42;


                    break;
                // Id "9" sets only the code and keeps operatorTypeCode from the previous
                // selection.
                case "9":
                    operatorCode = "LP";


                    break;

                case "10":
                    operatorCode = "TD";
                    operatorTypeCode = 5;


                    break;

                case "12":
                    operatorCode = "MT";
                    operatorTypeCode = 22;


                    break;

                case "16":
                    operatorCode = "BV";
                    operatorTypeCode = 3;


                    break;

                case "17":
                    operatorCode = "ML";
                    operatorTypeCode = 54;


                    break;

                case "19":
                    operatorCode = "DS";
                    operatorTypeCode = 5;


                    break;

                // The length checks for each DTH id are made at selection time and again when
                // the user proceeds, and read the DTH text as it is then.
                // DthNumberWatcher also resets the selection for lengths below 8.
                case "28":
                    String dishAirTxt = DTHNumber.getText().toString();
                    // Example: id "28" with "1234567890" sets the flag; with "123456789" it clears
                    // the flag and shows a toast.
                    if (dishAirTxt.length() == 10) {
                        dthLengthFlag = true;
                    } else {
                        dthLengthFlag = false;
                        Toast.makeText(requireActivity(), "Airtel DTH Number Length is 10 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                case "29":
                    String dishLtXt = DTHNumber.getText().toString();
                    if (dishLtXt.length() == 11) {
                        dthLengthFlag = true;
                    } else {
                        dthLengthFlag = false;
                        Toast.makeText(requireActivity(), "DISH TV Number Length is 11 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                case "30":
                    String txt = DTHNumber.getText().toString();
                    if (txt.length() == 12) {
                        dthLengthFlag = true;

                    } else {
                        dthLengthFlag = false;
                        Toast.makeText(requireActivity(), "Reliance BIG TV Number Length is 12 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                case "31":
                    String suntxt = DTHNumber.getText().toString();
                    if (suntxt.length() == 11) {
                        dthLengthFlag = true;
                    } else {
                        dthLengthFlag = false;
                        Toast.makeText(requireActivity(), "Sun Direct DTH Number Length is 11 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                case "32":
                    String txt1 = DTHNumber.getText().toString();
                    if (txt1.length() == 10) {
                        dthLengthFlag = true;
                    } else {
                        dthLengthFlag = false;
                        Toast.makeText(requireActivity(), "TATA SKY Number Length is 10 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                case "33":
                    String vidLtXt = DTHNumber.getText().toString();
                    // Id "33" accepts a range: 6, 7, 8 or 9 characters.
                    if (vidLtXt.length() >= 6 && vidLtXt.length() <= 9) {
                        dthLengthFlag = true;

                    } else {
                        dthLengthFlag = false;
                        Toast.makeText(requireActivity(), "Videocon D2H Number Length is 6 to 9 ", Toast.LENGTH_LONG).show();
                    }

                    break;

                // These ids clear operatorCode and leave operatorTypeCode and dthLengthFlag as
                // they were.
                case "200":
                case "300":
                case "400":
                    operatorCode = null;


                    break;

                // Unlisted ids change none of operatorCode, operatorTypeCode or dthLengthFlag.
                default:


                    break;
            }


        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }

    }

    /**
     * The isShowing guards keep repeated shows and dismisses from stacking, since several requests
     * share the dialog.
     */
    private void showProgress() {
        if (!dialog.isShowing()) dialog.show();
    }

    private void hideProgress() {
        if (dialog.isShowing()) dialog.dismiss();
    }

    // errors of the providers request are ignored
    private static void ignoreVolleyError(VolleyError ignored) {

    }

    private static void logVolleyError(VolleyError error) {
        VolleyLog.d("volleyErr", error.getMessage());
    }

    /**
     * Posts user_name and the shared fields to the balance endpoint; handleBalanceResponse applies
     * the reply, and errors are only logged.
     */
    private void fetchBalance(final String user) {

        Log.d("Get", "balance");
        StringRequest balanceReq = new StringRequest(Request.Method.POST, new ApiUrls().balanceUrl, response -> handleBalanceResponse(response), RechargeFragment::logVolleyError) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("user_name", user);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getRegisteredMobile());

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(balanceReq, "req_balance");
    }

    /**
     * On "success" the message is the balance: it goes to the session, to the navigation header
     * for non-guests (the only case where walletbalanceText is bound) and to the activity's
     * balance text. Other statuses and unparseable replies change nothing.
     */
    private void handleBalanceResponse(String response) {
        Log.d("Response", response);
        try {
            JSONObject jObj = new JSONObject(response);
            String status = jObj.getString("status");
            Log.d("Status :", status);
            // Update the user balance in the session
            if (status.equals("success")) {
                String bal = jObj.getString("message");
                Log.d("Balance :", bal);

                session.setBalance(bal);

                if (!session.isGuest()) {
                    walletbalanceText.setText("Wallet Balance: LKR " + bal);
                }

                balanceText.setText("LKR " + bal);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the window's soft input mode only when the view took focus, and that mode stays on the
     * window afterwards.
     */
    private void requestFocusWithKeyboard(View focusedView) {
        if (focusedView.requestFocus()) {
            // Keep the soft keyboard visible
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        }
    }

    /**
     * Posts a heavy_refresh request for the DTH number and operatorId with a 10 second timeout and
     * no retries, behind a non-cancelable progress dialog.
     */
    private void requestHeavyRefresh() {
        dialog.setCancelable(false);
        final String sending = "Heavy refresh loading...";
        dialog.setMessage(sending);
        showProgress();

        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().serviceUrl, response -> handleHeavyRefreshResponse(response), error -> handleHeavyRefreshError(error)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("req_type", "heavy_refresh");
                // Read when Volley builds the request body, so it is the DTH text at send time.
                params.put("mobile", DTHNumber.getText().toString());
                params.put("operator_id", operatorId);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getRegisteredMobile());
                return params;
            }

        };

        int timeoutMillis = 10000; // Set the desired timeout value
        strReq.setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, 1.0F));

        AppController.getInstance().addRequestWithTag(strReq, "tag_string_req");
    }

    /**
     * Shows the server message for "success" or "failed"; any other status and any unparseable
     * reply only close the progress dialog.
     */
    private void handleHeavyRefreshResponse(String response) {
        hideProgress();
        Log.d("doHeavyRefresh", "Response" + response);
        JSONObject obj;
        try {
            obj = new JSONObject(response);
            final String status = obj.getString("status");
            if ("success".equals(status)) {
                AppUtils.showHtmlDialog(requireActivity(), "Heavy refresh", obj.getString("message"));
            } else if ("failed".equals(status)) {
                AppUtils.showHtmlDialog(requireActivity(), "Heavy refresh", obj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the progress dialog and shows the Volley error message as a toast.
     */
    private void handleHeavyRefreshError(final VolleyError error) {
        hideProgress();
        Toast.makeText(requireActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks for dth_info for the DTH number captured at call time and the current operatorId,
     * behind a cancelable progress dialog; cancelling it cancels requests tagged "req_dth_info".
     */
    private void fetchDthUserDetails() {

        final String mobile = DTHNumber.getText().toString();

        showProgress();
        Log.d(logTag, "getDTHUserDetails");

        dialog.setMessage("Getting user details for " + mobile);
        dialog.setCancelable(true);
        // The listener stays on the shared dialog after this request, so cancelling it during a
        // later cancelable request, such as fetchProviders, also runs cancelDthRequest.
        dialog.setOnCancelListener(RechargeFragment::cancelDthRequest);

        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().serviceUrl, response -> handleDthUserDetails(response), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(requireActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("req_type", "dth_info");
                params.put("mobile", mobile);
                params.put("operator_id", operatorId);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getRegisteredMobile());
                return params;
            }

        };

        AppController.getInstance().addRequestWithTag(strReq, "req_dth_info");

    }

    /**
     * Cancels every queued or running request tagged "req_dth_info"; the dialog argument is not
     * used.
     */
    private static void cancelDthRequest(DialogInterface dialog) {
        AppController.getInstance().cancelAll("req_dth_info");
    }

    /**
     * Both statuses show customer_info; a reply that lacks status or customer_info only has its
     * exception printed.
     */
    private void handleDthUserDetails(String response) {
        hideProgress();
        Log.d("getDTHUserDetails", "Response" + response);
        JSONObject obj;
        try {
            obj = new JSONObject(response);
            final String status = obj.getString("status");
            if (status.equals("success")) {
                AppUtils.showHtmlDialog(requireActivity(), "Customer Details", obj.getString("customer_info"));
            } else {
                AppUtils.showHtmlDialog(requireActivity(), "Customer Details", obj.getString("customer_info"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Hides View plans on every edit of the mobile field, so a postpaid user must reselect the
     * operator to see it again.
     */
    private class MobileNumberWatcher implements TextWatcher {
        private View v;

        public MobileNumberWatcher(View v) {
            this.v = v;

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String mob_no = mobileNumberInput.getText().toString();
            btnViewPlans.setVisibility(View.GONE);


        }

        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * On each DTH edit clears isDthOpSelected, drops any pending debounce post, hides heavy
     * refresh where needed and, below 8 characters, resets the spinner and hides View plans;
     * afterTextChanged schedules the next debounce post.
     */
    private class DthNumberWatcher implements TextWatcher {
        private View v;

        public DthNumberWatcher(View v) {
            this.v = v;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            isDthOpSelected = false;
            handler.removeCallbacks(debounceRunnable);
            String DthPrefix = DTHNumber.getText().toString();
            // Hides heavy refresh below 6 characters or when an operator is already chosen, so any
            // edit after a selection hides it until the operator is chosen again.
            if (DthPrefix.length() < 6 || opList.getSelectedItemPosition() > 0) {
                heavyRefresh.setVisibility(View.GONE);
            }
            // Together the two checks cover lengths 0 to 7: typing the 7th character still resets
            // the spinner to position 0, and typing the 8th does not.
            if (DthPrefix.length()!=8) {

                if(DthPrefix.length()<=8) {
                    dthInfoText = "";
                    opList.setSelection(0);
                    dthInfo.setText("");
                    btnViewPlans.setVisibility(View.GONE);
                }
            }

        }
        public void afterTextChanged(Editable s) {

            Log.d(logTag, "afterTextChanged: "+s);
            // Only edits that leave more than 5 characters schedule a post.
            if (s.length() > 5) {
                lastTextChangeTime = System.currentTimeMillis();
                // Schedule the debounceRunnable after the desired debounce delay
                handler.postDelayed(debounceRunnable, debounceDelay);
            }

        }
    }
}

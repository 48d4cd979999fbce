/*
 * Collects a fund request on a form and posts it to the server with Volley. The form holds an
 * amount, a remark, a deposit date and time, a bank, a payment mode and a reference id.
 * onCreateView binds the views, fills both spinners with a placeholder first entry, prefills the
 * date field, wires the date-time pickers and the submit button, then applies the theme. A button
 * tap runs validateAndSubmit, which checks the fields in a fixed order, copies them into fields
 * and calls sendFundRequest. A progress dialog stays up until the response or error listener hides
 * it; on success the form is cleared and the server's message is shown.
 */
package app.recharge;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.Activities.ComplaintsActivity;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import api.ApiUrls;
import app.db.BankDbHelper;
import app.util.AppUtils;
import model.Bank2;
import theme.ThemePreferences;
import session.SessionManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by ComplaintsActivity, because onCreateView casts the activity to it, and that
 * activity's layout must contain the coordinator view used for snackbars.
 */
public class FundRequestFragment extends Fragment {

   /**
    * Bound in onCreateView; every method below reads these views, so none of them may run before
    * the view is created.
    */
   EditText remarkInput,refIdInput,dateInput,amountInput;
    Spinner bankSpinner,paymentModeSpinner;
    Button registerButton;
    TextInputLayout remarkLayout,refIdLayout,dateLayout,amountLayout,bankLayout,paymentModeLayout;
    /**
     * Supplies the bank names that loadBanks puts into the bank spinner.
     */
    BankDbHelper bankRepository;

    /**
     * Backing lists for the two spinners; index 0 of each holds a placeholder that the validators
     * treat as no selection.
     */
    ArrayList<String>bankNames;
    ArrayList<String>paymentModes;
    ProgressDialog progressDialog;
    SessionManager session;
    /**
     * Looked up in the host activity rather than in this fragment's view; snackbars from the
     * request callbacks are anchored here.
     */
    CoordinatorLayout coordinatorLayout;
    ThemePreferences themePrefs;
    /**
     * Filled by collectAndSubmit just before sending, so they hold the last submitted values, not
     * the live form state.
     */
    String userName, remarks,refId,date,amount,bankName,paymentMode;
    /**
     * Static bridges used from the anonymous Volley listeners to reach the private clearFields and
     * hideProgress of the given fragment.
     */
    static void callResetForm(FundRequestFragment activity) {
        activity.clearFields(); }
    static void callHideProgress(FundRequestFragment activity) {
        activity.hideProgress(); }
    public FundRequestFragment() {}

    /**
     * Tints the four text inputs, the hint colors of all six layouts and the button background
     * with the first color of the typed array named by the saved theme.
     */
    private void applyTheme(){
        String isthemeEnabled = themePrefs.getThemeEnabled();
        String selectedTheme = themePrefs.getThemeColor();
        // Theming happens only when the stored flag is the exact string "true"; any other value,
        // including null, leaves the default styling. The color name must be non-null here,
        // because it is lower-cased before the switch.
        if ("true".equals(isthemeEnabled)) {
            Resources ss = getResources();
            TypedArray ta = null;
            // Matching is case-insensitive, so "Blue" and "blue" both select R.array.blue. An
            // unknown name leaves ta null, and nothing is changed.
            switch (selectedTheme.toLowerCase()) {
                case "red":
                    ta = ss.obtainTypedArray(R.array.red);
                    break;
                case "pink":
                    ta = ss.obtainTypedArray(R.array.pink);
                    break;
                case "purple":
                    ta = ss.obtainTypedArray(R.array.purple);
                    break;
                case "blue":
                    ta = ss.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    ta = ss.obtainTypedArray(R.array.green);
                    break;
                case "lime":
                    ta = ss.obtainTypedArray(R.array.lime);
                    break;
                case "grey":
                    ta = ss.obtainTypedArray(R.array.grey);
                    break;
                case "dark":
                    ta = ss.obtainTypedArray(R.array.dark);
                    break;
                case "orange":
                    ta = ss.obtainTypedArray(R.array.orange);
                    break;
                case "brown":
                    ta = ss.obtainTypedArray(R.array.brown);
                    break;
                case "light":
                    ta = ss.obtainTypedArray(R.array.light);
                    break;
            }
            // Item 0 must be a string that Color.parseColor accepts, such as "#RRGGBB". Otherwise
            // parseColor throws IllegalArgumentException before the array is recycled.
            if (ta != null) {
                String color = ta.getString(0);
                int intColor = Color.parseColor(color);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                ViewCompat.setBackgroundTintList(remarkInput, colorStateList);
                remarkLayout.setDefaultHintTextColor(colorStateList);

                ViewCompat.setBackgroundTintList(refIdInput, colorStateList);
                refIdLayout.setDefaultHintTextColor(colorStateList);

                ViewCompat.setBackgroundTintList(dateInput, colorStateList);
                dateLayout.setDefaultHintTextColor(colorStateList);

                ViewCompat.setBackgroundTintList(amountInput, colorStateList);
                amountLayout.setDefaultHintTextColor(colorStateList);

                // The two spinner layouts get only the hint color; the spinners themselves are not
                // tinted.
                bankLayout.setDefaultHintTextColor(colorStateList);

                paymentModeLayout.setDefaultHintTextColor(colorStateList);

                registerButton.setBackgroundColor(intColor);
                // Returns the typed array to the resource system, so ta must not be read after
                // this line.
                ta.recycle();
                new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}},
                        new int[]{Color.parseColor("#CCCCCC"), Color.parseColor(color)});
            }
        }
    }
    /**
     * Leaves the date field as it was, so a follow-up request keeps the previous date and time.
     */
    private void clearFields() {
        remarkInput.setText("");
        refIdInput.setText("");
        amountInput.setText("");
        // Index 0 is the placeholder, so both spinners return to the unselected state that the
        // validators reject.
        bankSpinner.setSelection(0);
        paymentModeSpinner.setSelection(0);
    }


    /**
     * Called from collectAndSubmit after validation has passed. The bank argument is the spinner's
     * display text, not a database id.
     */
    private void sendFundRequest(final String userName, final String remarks, final String refId,String date, String amount,String bank,String paymentMode) {

        progressDialog.setMessage("Sending Fund Request...");
        showProgress();
        // The user cannot dismiss the dialog, so it stays on screen until one of the listeners
        // calls hideProgress.
        progressDialog.setCancelable(false);

        // Volley delivers both listeners on the main thread after the request completes, so they
        // can touch views directly.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Comp Response", response.toString());

                try {

                    JSONObject jObj = new JSONObject(response);
                    // The reply must be a JSON object with a "status" key and, in both branches, a
                    // "message" key. A missing key or a non-JSON body lands in the catch block.
                    String status = jObj.getString("status");

                    // Only the exact value "success" counts. Any other status, such as "SUCCESS",
                    // takes the else branch and leaves the form filled so it can be corrected.
                    if (status.equals("success")) {

                        // hiding our progress dialog
                        callHideProgress(FundRequestFragment.this);
                        //resetting our edit texts to blank fields
                        callResetForm(FundRequestFragment.this);


                        String message = jObj.getString("message");

                        // LENGTH_INDEFINITE keeps the message on screen until the user taps
                        // "Okay". The empty handler is enough, because tapping a Snackbar action
                        // dismisses it.
                        Snackbar snackbar=Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                });
                        snackbar.show();
                        // requireActivity throws IllegalStateException if the fragment has been
                        // detached before the reply arrives.
                        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();

                    }
                    else{  // hiding our progress dialog
                        callHideProgress(FundRequestFragment.this);
                        String message = jObj.getString("message");
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                });

                        snackbar.show();
                    }

                } catch (
                        JSONException e)

                {
                    // The dialog is hidden here too, so a malformed reply never leaves the
                    // non-cancelable dialog on screen.
                    e.printStackTrace();
                    callHideProgress(FundRequestFragment.this);
                    Toast.makeText(requireActivity(), "Unable to process the server reply, please try again", Toast.LENGTH_SHORT).show();

                }

            }
        }, new Response.ErrorListener()

        {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and network or HTTP errors only close the dialog and log the error. The
                // form is kept, so the user can tap the button again.
                callHideProgress(FundRequestFragment.this);
                VolleyLog.e("Volley Error", error.getMessage());


            }
        }

        ) {
            // Volley calls this when it builds the POST body, so the session mobile, the resources
            // and requireActivity are read at send time and need the fragment to still be
            // attached. The seven form values come from the captured method arguments.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("our_bank",bank);
                params.put("payment_mode",paymentMode);
                params.put("date",date);
                params.put("ref_id",refId);
                params.put("remarks", remarks);
                params.put("amount",amount);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());
                return params;


            }

        };
        //small volley time out, no retries
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));

        // Adding request to request queue
        AppController.getInstance().addRequest(strReq);
    }

    /**
     * Dismisses only while the dialog is showing, so repeated calls after the first have no
     * effect.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Adds the placeholder first, then the bank names in the order getAllBanks returns them. It
     * appends to bankNames, so it must run once per freshly created list; a second call would
     * duplicate every entry.
     */
    private void loadBanks() {
        List<Bank2> banks = bankRepository.getAllBanks();
        bankNames.add("Choose Bank");
        for (Bank2 bank : banks) {
            String name = bank.getName();
            bank.getId();
            bankNames.add(name);
            if (name.isEmpty()) {

            }
        }
        setBankAdapter();
    }
    /**
     * Seven entries. "Choose Payment Mode" at index 0 must stay identical to the string that
     * validatePaymentMode compares against.
     */
    private void loadPaymentModes(){
        paymentModes.add("Choose Payment Mode");
        paymentModes.add("Cash");
        paymentModes.add("Bank Deposit");
        paymentModes.add("Credit");
        paymentModes.add("EZCash");
        paymentModes.add("MCash");
        paymentModes.add("Other");
        setPaymentModeAdapter();
    }

    /**
     * Reads the raw field text without trimming. The validators trim only for their emptiness
     * check, so an amount typed as " 50 " is sent with its spaces.
     */
    private void collectAndSubmit() {
        userName=session.getUserName();
        remarks=remarkInput.getText().toString();
        refId=refIdInput.getText().toString();
        date=dateInput.getText().toString();
        amount=amountInput.getText().toString();
        bankName=bankSpinner.getSelectedItem().toString();
        paymentMode=paymentModeSpinner.getSelectedItem().toString();
        sendFundRequest(userName,remarks,refId,date,amount,bankName,paymentMode);
    }

    /**
     * The soft input mode is set on the activity window rather than on the view, so it applies to
     * the whole window once focus succeeds.
     */
    private void focusAndShowKeyboard(View v) {
        if (v.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * simple_spinner_item renders the closed spinner and simple_dropdown_item_1line renders each
     * open row; both show the list strings unchanged.
     */
    private void setPaymentModeAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireActivity(),
                android.R.layout.simple_spinner_item, paymentModes);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        paymentModeSpinner.setAdapter(adapter);
    }

    private void setBankAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireActivity(),
                android.R.layout.simple_spinner_item, bankNames);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        bankSpinner.setAdapter(adapter);

    }

    /**
     * Shows the dialog only when it is not already visible, so a second call does not show it
     * twice.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Checks amount, remarks, date, bank, payment mode and reference id, in that order, and stops
     * at the first failure. Only one field at a time gets an error and focus, and fields later in
     * the order keep any earlier error until they are reached again.
     */
    public void validateAndSubmit() {
        if (!validateAmount()) {
            return;
        }

        if (!validateRemarks()) {
            return;
        }

        if (!validateDate()) {
            return;
        }
        if (!validateBank()) {
            return;
        }

        if (!validatePaymentMode()) {
            return;
        }

        if (!validateRefId()) {
            return;
        }

        collectAndSubmit();

    }

    /**
     * Whitespace-only input counts as empty. On failure the field is focused and the keyboard
     * requested; on success the layout's error is cleared. validateRemarks, validateDate and
     * validateRefId follow the same pattern.
     */
    public boolean validateAmount() {
        if (amountInput.getText().toString().trim().isEmpty()) {
            amountLayout.setError("enter the amount");
            focusAndShowKeyboard(amountInput);
            return false;
        } else {
            amountLayout.setError(null);
        }

        return true;}
    public boolean validateRemarks() {
        if (remarkInput.getText().toString().trim().isEmpty()) {
            remarkLayout.setError("Enter any comment");
            focusAndShowKeyboard(remarkInput);
            return false;
        } else {
            remarkLayout.setError(null);
        }

        return true;}
    public boolean validateDate() {
        if (dateInput.getText().toString().trim().isEmpty()) {
            dateLayout.setError("enter the depositeddate");
            focusAndShowKeyboard(dateInput);
            return false;
        } else {
            dateLayout.setError(null);
        }

        return true;
    }
    /**
     * A null selection covers an empty adapter. Otherwise the placeholder text "Choose Bank" from
     * loadBanks counts as no choice. Unlike the text checks, this one requests no focus.
     */
    public boolean validateBank() {
        if (bankSpinner.getSelectedItem() == null) {
            bankLayout.setError("Choose the bank");
            return false;
        }
        String bank = bankSpinner.getSelectedItem().toString();
        if (bank == null || "Choose Bank".equals(bank)) {
            bankLayout.setError("Choose the bank");
            return false;
        } else {
            bankLayout.setError(null);
        }
        return true;
    }
    /**
     * Has the same shape as validateBank, but matches against the placeholder from
     * loadPaymentModes and also requests focus on the spinner.
     */
    public boolean validatePaymentMode() {
        if (paymentModeSpinner.getSelectedItem() == null) {
            paymentModeLayout.setError("Choose the payment mode");
            return false;
        }

        String payment_mode = paymentModeSpinner.getSelectedItem().toString();
        if (payment_mode == null || "Choose Payment Mode".equals(payment_mode)) {
            paymentModeLayout.setError("Enter the Payment mode");
            focusAndShowKeyboard(paymentModeSpinner);
            return false;
        } else {
            paymentModeLayout.setError(null);
        }
        return true;
    }
    public boolean validateRefId() {
        if (refIdInput.getText().toString().trim().isEmpty()) {
            refIdLayout.setError("enter the Id");
            focusAndShowKeyboard(refIdInput);
            return false;
        } else {
            refIdLayout.setError(null);
        }

        return true;
    }

    /**
     * Order matters: the views must be bound before loadBanks and loadPaymentModes set adapters,
     * and themePrefs must be set before applyTheme runs at the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fundrequest, container, false);
        session = new SessionManager(requireActivity());

        // Toolbar Settings
        ((ComplaintsActivity) requireActivity()).setToolbarTitle("Fund Request");
        // Created once per view; sendFundRequest and the show and hide helpers all reuse it.
        progressDialog = new ProgressDialog(requireActivity());
        bankRepository = new BankDbHelper(requireActivity().getApplicationContext());
        bankNames = new ArrayList<String>();
        paymentModes=new ArrayList<String>();
        remarkInput = (EditText)rootView.findViewById(R.id.remark);
        refIdInput=(EditText)rootView.findViewById(R.id.referenceid);
        dateInput=(EditText)rootView.findViewById(R.id.date1);
        amountInput=(EditText)rootView.findViewById(R.id.dep_bank);
        bankSpinner=(Spinner)rootView.findViewById(R.id.payeebank);
        paymentModeSpinner=(Spinner)rootView.findViewById(R.id.paymentmode);
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        registerButton=(Button)rootView.findViewById(R.id.registerBtn);
        coordinatorLayout = (CoordinatorLayout)requireActivity().findViewById(R.id.coord);


        remarkLayout=(TextInputLayout)rootView.findViewById(R.id.remarkTextLayout);
        refIdLayout=(TextInputLayout)rootView.findViewById(R.id.referenceidTextLayout);
        dateLayout=(TextInputLayout)rootView.findViewById(R.id.dateTextLayout);
        amountLayout=(TextInputLayout)rootView.findViewById(R.id.amountTextLayout);
        bankLayout=(TextInputLayout)rootView.findViewById(R.id.payeebankTextLayout);
        paymentModeLayout=(TextInputLayout)rootView.findViewById(R.id.paymentmodeTextLayout);


        // Both lists are created new on each onCreateView, so a recreated view gets a fresh
        // placeholder and no duplicates.
        loadBanks();
        loadPaymentModes();

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });


        // current date time updation

        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();
        System.out.println("currentDate => " + currentDate);

        System.out.println("Current time => " + calendar.getTime());
        // The prefilled value uses an unpadded month and 24-hour time. For example, day 5 of month
        // index 2 at 14:07 yields "05-3-" followed by the year and " 14:07".
        DateFormat dateFormat = new SimpleDateFormat("dd-M-yyyy HH:mm");
        String formattedDate = dateFormat.format(calendar.getTime());
        String currentDatetime = dateFormat.format(calendar.getTime());
        dateInput.setText(currentDatetime);


        // Captured once here, so every date picker opens on the day the view was created, not on a
        // date picked earlier.
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        // A tap that only moves focus to the field produces no click, so this listener opens the
        // picker on that first focus. It then removes itself after the first focus change of
        // either kind, leaving later taps to the click listener below.
        dateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("TAG", "onFocusChange: " + hasFocus);
                if (hasFocus) {

                    (new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            String yr = String.valueOf(year);
                            // DatePicker months are zero-based, so adding 1 and left-padding turns
                            // month index 2 into "03". Days below 10 are padded the same way.
                            String mon = String.valueOf(monthOfYear+1);
                            String date = String.valueOf(dayOfMonth);
                            if(Integer.parseInt(mon)<10){
                                mon = "0"+mon;
                            }
                            if(Integer.parseInt(date)<10){
                                date = "0"+date;
                            }

                            // The time picker starts at the current hour and minute in 24-hour
                            // mode. The picked hour and minute are appended as plain integers.
                            Calendar mcurrentTime = Calendar.getInstance();
                            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                            int minute = mcurrentTime.get(Calendar.MINUTE);
                            String finalMon = mon;
                            String finalDate = date;
                            TimePickerDialog mTimePicker;
                            mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                 // Replaces the prefilled value with day-month-year followed by
                                 // the picked time. This text is what validateDate checks and what
                                 // sendFundRequest posts as "date".
                                 dateInput.setText(finalDate+"-"+ finalMon+"-"+yr +" "+ selectedHour + ":" + selectedMinute);
                                    Log.d("MainActivity", "Selected time: " + selectedHour + ":" + selectedMinute);
                                }
                            },hour , minute, true);
                            mTimePicker.show();

                        }
                    }, year, month, day)).show();
            }
                // trigger once, then remove
                dateInput.setOnFocusChangeListener(null);
        }
        });

        // Handles taps once the field already has focus, building the same date-then-time chain as
        // the focus listener.
        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                (new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        String yr = String.valueOf(year);
                        String mon = String.valueOf(monthOfYear+1);
                        String date = String.valueOf(dayOfMonth);
                        if(Integer.parseInt(mon)<10){
                            mon = "0"+mon;
                        }
                        if(Integer.parseInt(date)<10){
                            date = "0"+date;
                        }

                        Calendar mcurrentTime = Calendar.getInstance();
                        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                        int minute = mcurrentTime.get(Calendar.MINUTE);
                        String finalMon = mon;
                        String finalDate = date;
                        TimePickerDialog mTimePicker;
                        mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                dateInput.setText(finalDate+"-"+ finalMon+"-"+yr +" "+ selectedHour + ":" + selectedMinute);
                                Log.d("MainActivity", "Selected time: " + selectedHour + ":" + selectedMinute);
                            }
                        },hour , minute, true);
                        mTimePicker.show();

                    }
                }, year, month, day)).show();
            }
        });
        // Runs last, after every view it tints has been bound.
        applyTheme();
        return  rootView;
}
}

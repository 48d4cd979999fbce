/*
 * Collects a prepaid, postpaid or DTH recharge from the user, validates it and sends it as one SMS
 * command to a sender number picked from a spinner. The segmented recharge-type group swaps the
 * operator list, clears inputs and errors, and shows either the mobile field with its contact
 * picker or the DTH field. An item listener turns each chosen operator name into a code kept in a
 * field, which sendRecharge later puts into the message. The proceed button runs the validations
 * in order and sends only when all of them pass. A contact chosen through the picker fills the
 * mobile field via onActivityResult.
 */
package app.offline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.b2b.tmobiling.OfflineMode.OfflineActivity;
import com.b2b.tmobiling.R;
import com.google.android.material.textfield.TextInputLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

public class RechargeFragment extends Fragment {
    TextInputLayout amountLayout;
    TextInputLayout dthNumberLayout;
    TextInputLayout mobileNumberLayout;
    TextInputLayout operatorLayout;
    EditText amountInput;
    EditText dthNumberInput;
    EditText mobileNumberInput;
    String amountText;
    String senderNumber;
    String dthNumberText;
    Button proceedButton;
    private Uri contactUri;
    ImageButton contactButton;
    Spinner senderSpinner;
    RadioButton prepaidButton;
    RadioButton postpaidButton;
    RadioButton dthButton;
    Spinner operatorSpinner;
    ProgressDialog progressDialog;
    SegmentedGroup rechargeTypeGroup;
    /**
     * Both are set by the operator listener and reset to null when the recharge type changes;
     * operatorCode is null for the placeholder entries.
     */
    String operatorName = null;
    String operatorCode = null;
    /**
     * Starts as prepaid to match the button checked in onCreateView; validateAmount branches on
     * this exact string, and only the three values set by the type listener can pass it.
     */
    String rechargeType = "prepaid";
    /**
     * Set by the proceed handler from either the DTH field or the mobile field, depending on the
     * recharge type, and read by sendRecharge.
     */
    String rechargeNumber;


    private static String TAG = OfflineActivity.class.getSimpleName();

    // Maps the selected operator name to the operator code used in the SMS command
    private class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Names are compared as exact text, so these cases must match the spinner arrays in
            // onCreateView character for character; a name with no case leaves the previous
            // operatorCode unchanged.
            operatorName = parent.getItemAtPosition(position).toString();
            switch (operatorName) {
                case "Aircel":
                    operatorCode = "AC";
                    break;
                case "Airtel":
                    operatorCode = "AT";
                    break;
                case "Loop":
                    operatorCode = "LP";
                    break;
                case "BSNL Topup":
                    operatorCode = "BS";
                    break;
                case "BSNL Validity":
                    operatorCode = "BV";
                    break;
                case "Idea":
                    operatorCode = "ID";
                    break;
                case "Vodafone":
                    operatorCode = "VD";
                    break;
                case "Reliance CDMA":
                    operatorCode = "RC";
                    break;
                case "Reliance GSM":
                    operatorCode = "RG";
                    break;
                case "MTNL-Mumbai":
                    operatorCode = "ML";
                    break;
                case "TATA Docomo":
                    operatorCode = "TD";
                    break;
                case "Tata Docomo Special":
                    operatorCode = "DS";
                    break;
                case "Tata Indicom":
                    operatorCode = "TI";
                    break;
                case "MTS":
                    operatorCode = "MT";
                    break;
                //postpaid
                case "Aircel Postpaid":
                    operatorCode = "CP";
                    break;
                case "Airtel Postpaid":
                    operatorCode = "AP";
                    break;
                case "Cellone Postpaid":
                    operatorCode = "BP";
                    break;
                case "Docomo Postpaid":
                    operatorCode = "DP";
                    break;
                case "Loop Mobile Postpaid":
                    operatorCode = "LP";
                    break;
                case "Reliance Mobile Postpaid":
                    operatorCode = "RP";
                    break;
                case "TATA Indicom Postpaid":
                    operatorCode = "TP";
                    break;
                case "Vodafone Postpaid":
                    operatorCode = "VP";
                    break;
                case "Idea Postpaid":
                    operatorCode = "IP";
                    break;
                //dth
                case "Airtel DTH":
                    operatorCode = "AD";
                    break;
                case "DISH TV":
                    operatorCode = "DT";
                    break;
                case "Reliance Big TV":
                    operatorCode = "RB";
                    break;
                case "Sun Direct DTH":
                    operatorCode = "SD";
                    break;
                case "TATA SKY":
                    operatorCode = "TS";
                    break;
                case "Videocon D2H":
                    operatorCode = "VH";
                    break;
                // The placeholder at index 0 of each list clears the code, so a reset selection
                // cannot carry over an earlier operator.
                case "Select prepaid Operator":
                case "Select postpaid Operator":
                case "Select dth Operator":
                    operatorCode = null;
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    /**
     * Builds the command from the current state; for example, operator code AT, number 1234567890
     * and amount 100 give "RC AT 1234567890 100". It expects the proceed handler to have validated
     * the inputs and set rechargeNumber and operatorCode first.
     */
    protected void sendRecharge() {
        String phoneNumber = rechargeNumber;
        String message = amountInput.getText().toString();
        Log.i("Send SMS", "");
        senderNumber = senderSpinner.getSelectedItem().toString();
        // SMS command format: RC <operator code> <number> <amount>
        String smsMessage = "RC " + operatorCode + " " + phoneNumber + " " + message;
        Toast.makeText(requireActivity(), smsMessage, Toast.LENGTH_LONG).show();
        // The text is set before showProgress so the dialog names the sender; the user cannot
        // cancel it, and it closes only through dismissProgress.
        progressDialog.setMessage("Sending SMS To " + senderNumber);
        progressDialog.setCancelable(false);
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(senderNumber, null, smsMessage, null, null);
            // The dialog opens only after sendTextMessage returns without throwing, so on failure
            // the catch branch shows a toast and no dialog is left open.
            showProgress();
            // Runs on the calling thread's handler after five seconds whatever the delivery
            // outcome, since no sent or delivery intents are passed.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            // The view may be gone by then; returning early avoids touching
                            // destroyed widgets or calling requireActivity on a detached fragment.
                            if (getView() == null) {
                                return;
                            }
                            dismissProgress();
                            Toast.makeText(requireActivity(), "SMS sent.", Toast.LENGTH_LONG).show();
                            mobileNumberInput.setText("");
                            amountInput.setText("");
                            dthNumberInput.setText("");
                            // Returning the spinner to its placeholder at position 0 makes
                            // validateOperator reject a resend until an operator is chosen again.
                            operatorSpinner.setSelection(0);
                        }
                    }, 5000);
        } catch (Exception e) {
            Toast.makeText(requireActivity(), "SMS failed, please try again.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the dialog only if it is showing, so both the delayed task and onDestroyView can
     * call it without checking state first.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the dialog here keeps it from outliving the fragment's view.
        dismissProgress();
    }

    /**
     * Raises the soft keyboard only when the view actually takes focus; the window keeps that soft
     * input mode afterwards.
     */
    private void focusInput(View view) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Reads the number of the contact at contactUri from the first cursor row and normalises it.
     * Whitespace is removed, then every "+91", then leading zeros, keeping a lone zero. For
     * example, "+91 12345 67890" becomes "+911234567890" and then "1234567890", which has 10
     * characters and is accepted. "012345 67890" also ends as "1234567890".
     */
    private void fillMobileFromContact(Context context) {
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
        String contactPhoneNumber = null;
        if (cursor.moveToFirst()) {
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            contactPhoneNumber = cursor.getString(phoneIndex);
            contactPhoneNumber = contactPhoneNumber.replaceAll("\\s+", "");
            contactPhoneNumber = contactPhoneNumber.replace("+91", "");
            contactPhoneNumber = contactPhoneNumber.replaceFirst("^0+(?!$)", "");
        }
        cursor.close();
        // If the cursor had no row, contactPhoneNumber is still null here and is treated as invalid.
        if (contactPhoneNumber != null && contactPhoneNumber.length() == 10) {
            mobileNumberInput.setText(contactPhoneNumber);
            Log.d(TAG, "Contact Phone Number: " + contactPhoneNumber);
        } else {
            mobileNumberInput.setText("");
            Toast.makeText(requireActivity(), "Selected Contact has Invalid Mobile number", Toast.LENGTH_SHORT).show();
        }

    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Empty text gets the empty-number message and any length other than 10 gets the digit-count
     * message; each failure focuses the field and returns false.
     */
    public boolean validateMobile() {
        String mobile = mobileNumberInput.getText().toString().trim();
        if (mobile.isEmpty()) {
            mobileNumberLayout.setError(getString(R.string.emptymobilenumber));
            focusInput(mobileNumberInput);
            return false;
        } else if (mobileNumberInput.length() == 10) {
            mobileNumberLayout.setError(null);
        } else {
            mobileNumberLayout.setError(getString(R.string.mobilenumberdigit));
            focusInput(mobileNumberInput);
            return false;
        }
        return true;
    }

    /**
     * Keeps the raw text in amountText. Accepted ranges are inclusive: prepaid 5 to 5000, postpaid
     * 100 to 10000, DTH 10 to 25000. For example, "3" fails prepaid on the lower bound, while
     * "100" passes all three types. Any other recharge type returns false without setting an
     * error.
     */
    public boolean validateAmount() {
        amountText = amountInput.getText().toString();
        // The caller has already rejected a blank amount; non-numeric or out-of-int text is
        // treated as out of range.
        int amount;
        try {
            amount = Integer.parseInt(amountText);
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if (rechargeType.equals("prepaid")) {
            if (amount > 5000 || amount < 5) {
                amountLayout.setError(getString(R.string.prepaidamnt));
                focusInput(amountInput);
                return false;
            }
        } else if (rechargeType.equals("postpaid")) {
            if (amount > 10000 || amount < 100) {
                focusInput(amountInput);
                amountLayout.setError(getString(R.string.postpaidamnt));
                return false;
            } else {
                amountLayout.setError(null);
            }
        } else if (rechargeType.equals("dth")) {
            if (amount > 25000 || amount < 10) {
                focusInput(amountInput);
                amountLayout.setError(getString(R.string.dthamnt));
                return false;
            }
        } else {
            return false;
        }
        amountLayout.setError(null);
        return true;
    }

    /**
     * Keeps the raw text in dthNumberText; blank text fails with the empty message and text
     * shorter than 6 characters fails with the length message, so "12345" fails and "123456"
     * passes.
     */
    public boolean validateDthNumber() {
        dthNumberText = dthNumberInput.getText().toString();
        if (dthNumberInput.getText().toString().trim().isEmpty()) {
            dthNumberLayout.setError(getString(R.string.DTHnumberempty));
            focusInput(dthNumberInput);
            return false;
        } else if (dthNumberText.length() >= 6) {
            dthNumberLayout.setError(null);
        } else {
            dthNumberLayout.setError(getString(R.string.dthnumber));
            focusInput(dthNumberInput);
            return false;
        }
        return true;
    }

    /**
     * Position 0 is the placeholder in every operator list, so this rejects a missing choice; the
     * toast shows whatever name the listener last stored.
     */
    public boolean validateOperator() {
        if (operatorSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(requireActivity(), operatorName, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent response) {
        super.onActivityResult(requestCode, resultCode, response);
        // Request code 1 matches the contact picker started from the contact button; a cancelled
        // pick has a different result code and leaves the field as it was.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "Response: " + response.toString());
            contactUri = response.getData();
            // The picked URI is stored in contactUri, which fillMobileFromContact then queries.
            fillMobileFromContact(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offlinerecharge, container, false);
        mobileNumberInput = (EditText) view.findViewById(R.id.mobileNumberInput);
        operatorSpinner = (Spinner) view.findViewById(R.id.operatorInput);
        amountInput = (EditText) view.findViewById(R.id.amountRechargeInput);
        mobileNumberLayout = (TextInputLayout) view.findViewById(R.id.mobileNumberLayout);
        amountLayout = (TextInputLayout) view.findViewById(R.id.amountRechargeLayout);
        operatorLayout = (TextInputLayout) view.findViewById(R.id.operatorLayout);
        contactButton = (ImageButton) view.findViewById(R.id.contact);
        amountLayout = (TextInputLayout) view.findViewById(R.id.amountRechargeLayout);
        dthNumberLayout = (TextInputLayout) view.findViewById(R.id.DTHNumberLayout);
        dthNumberInput = (EditText) view.findViewById(R.id.DTHNumberInput);
        // One dialog per view; its message is set again before each send.
        progressDialog = new ProgressDialog(requireActivity());
        proceedButton = (Button) view.findViewById(R.id.proceedRechargeBtn);
        senderSpinner = (Spinner) view.findViewById(R.id.sendnumbr);
        operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener());
        prepaidButton = (RadioButton) view.findViewById(R.id.prepaid);
        postpaidButton = (RadioButton) view.findViewById(R.id.postpaid);
        dthButton = (RadioButton) view.findViewById(R.id.dth);
        rechargeTypeGroup = (SegmentedGroup) view.findViewById(R.id.radiobtnrchrg);
        rechargeTypeGroup.setTintColor(Color.parseColor("#9a3806"), Color.parseColor("#FFFFFF"));
        // Because prepaid is checked before the change listener is attached, the listener does not
        // run for it, so the initial prepaid list is set up separately below.
        prepaidButton.setChecked(true);
        rechargeTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ArrayAdapter<String> options_dataAdapter;
                // Each branch clears the operator choice and the inputs before swapping the list;
                // the DTH branch keeps the text already in the DTH number field.
                switch (checkedId) {
                    case R.id.prepaid:
                        rechargeType = "prepaid";
                        mobileNumberInput.setText("");
                        amountInput.setText("");
                        dthNumberInput.setText("");
                        operatorName = null;
                        operatorCode = null;
                        String[] prepaidoptions = new String[]{"Select prepaid Operator", "Airtel", "Aircel", "Vodafone", "BSNL Topup", "BSNL Validity", "Idea", "Loop", "MTNL-Mumbai", "MTS", "Reliance CDMA", "Reliance GSM", "TATA Docomo", "Tata Docomo Special", "Tata Indicom"};
                        options_dataAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, prepaidoptions);
                        break;
                    case R.id.postpaid:
                        operatorCode = null;
                        operatorName = null;
                        mobileNumberInput.setText("");
                        amountInput.setText("");
                        dthNumberInput.setText("");
                        rechargeType = "postpaid";
                        String[] postpaidOperators = new String[]{"Select postpaid Operator", "Airtel Postpaid", "Aircel Postpaid", "Vodafone Postpaid", "Cellone Postpaid", "Docomo Postpaid", "Idea Postpaid", "Loop Mobile Postpaid", "Reliance Mobile Postpaid", "TATA Indicom Postpaid"};
                        options_dataAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, postpaidOperators);
                        break;
                    case R.id.dth:
                        operatorCode = null;
                        operatorName = null;
                        mobileNumberInput.setText("");
                        amountInput.setText("");
                        rechargeType = "dth";
                        String[] dthOperators = new String[]{"Select dth Operator", "Airtel DTH", "DISH TV", "Reliance Big TV", "Sun Direct DTH", "TATA SKY", "Videocon D2H"};
                        options_dataAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, dthOperators);
                        break;
                    default:
                        // Any other id leaves the current list, errors and visibility untouched.
                        return;
                }
                options_dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                operatorSpinner.setAdapter(options_dataAdapter);
                amountLayout.setError(null);
                mobileNumberLayout.setError(null);
                // An error on the DTH field is kept when switching to DTH and cleared for the
                // other types.
                if (!rechargeType.equals("dth")) {
                    dthNumberLayout.setError(null);
                }
                // INVISIBLE rather than GONE keeps the hidden fields' space in the layout.
                if (rechargeType.equals("dth")) {
                    dthNumberInput.setVisibility(View.VISIBLE);
                    dthNumberLayout.setVisibility(View.VISIBLE);
                    mobileNumberInput.setVisibility(View.INVISIBLE);
                    mobileNumberLayout.setVisibility(View.INVISIBLE);
                    contactButton.setVisibility(View.INVISIBLE);
                } else {
                    dthNumberInput.setVisibility(View.INVISIBLE);
                    dthNumberLayout.setVisibility(View.INVISIBLE);
                    mobileNumberInput.setVisibility(View.VISIBLE);
                    mobileNumberLayout.setVisibility(View.VISIBLE);
                    contactButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Initial list for the prepaid type checked above; it must hold the same names as the
        // prepaid branch so that the operator codes resolve.
        String[] options = new String[]{"Select prepaid Operator", "Aircel", "Airtel", "Vodafone", "BSNL Topup", "BSNL Validity", "Idea", "Loop", "MTNL-Mumbai", "MTS", "Reliance CDMA", "Reliance GSM", "TATA Docomo", "Tata Docomo Special", "Tata Indicom"};
        ArrayAdapter<String> options_dataAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, options);
        options_dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        operatorSpinner.setAdapter(options_dataAdapter);
        // Destinations for the command SMS; sendRecharge sends to whichever entry is selected.
        String[] senderOptions = new String[]{"9000000001", "9000000002", "9000000003"};
        ArrayAdapter<String> sNumbers_dataAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, senderOptions);
        sNumbers_dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        senderSpinner.setAdapter(sNumbers_dataAdapter);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks a phone-number entry; the result arrives in onActivityResult under request
                // code 1.
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(i, 1);
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank amount stops here with its own message; the other checks run only once
                // some amount is present.
                if (amountInput.getText().toString().trim().isEmpty()) {
                    amountLayout.setError(getString(R.string.fill_amount));
                    focusInput(amountInput);
                } else {
                    if(rechargeType.equals("dth")){
                        rechargeNumber = dthNumberInput.getText().toString();
                        // The checks short-circuit in this order, so only the first failing field
                        // gets an error and focus; for example, a valid number with the
                        // placeholder operator never reaches the amount check.
                        if (!validateDthNumber() || !validateOperator() || !validateAmount()) {
                            return;
                        }
                    } else {
                        if (!validateMobile() || !validateOperator() || !validateAmount()) {
                            return;
                        }
                        // The mobile number is taken only after validation, while the DTH branch
                        // stores its number before validating; either way sendRecharge runs only
                        // when all three checks pass.
                        rechargeNumber = mobileNumberInput.getText().toString();
                    }
                    sendRecharge();
                }
            }
        });

        return view;
    }
}

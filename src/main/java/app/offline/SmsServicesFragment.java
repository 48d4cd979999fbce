/*
 * Offers three SMS queries: balance, last three transactions, and transaction details for a given
 * mobile number. Each is sent as a short text command to a sender number chosen from a spinner.
 * Each button sets the progress dialog's message and the shared smsText field, then calls sendSms,
 * which sends that text and shows the dialog until a delayed task or view destruction closes it.
 */
package app.offline;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.b2b.tmobiling.OfflineMode.OfflineActivity;
import com.b2b.tmobiling.R;
import app.util.AppUtils;
import com.google.android.material.textfield.TextInputLayout;

public class SmsServicesFragment extends Fragment {
    EditText transactionMobileInput;
    TextInputLayout mobileNumberLayout;
    Button balanceButton;
    Button last3TransactionsButton;
    Button transactionDetailsButton;
    String transactionMobile;
    Spinner senderSpinner;
    ProgressDialog progressDialog;
    /**
     * Command text for the next sendSms call; each button sets it just before calling, so it holds
     * only the latest command.
     */
    String smsText;
    private static String TAG =  OfflineActivity.class.getSimpleName();

    /**
     * Sends smsText to the selected sender number; the caller must set smsText and the dialog
     * message first.
     */
    protected void sendSms() {
        String phoneNumber = senderSpinner.getSelectedItem().toString();
        String message = smsText;
        Log.i("Send SMS", "");

        Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            // Reached only if sendTextMessage did not throw, so a failure shows the error toast
            // without opening the dialog.
            showProgress();
            // The dialog closes after a fixed five seconds, whatever the delivery outcome, or
            // with the view if the screen goes first.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            if (getView() == null) {
                                return;
                            }
                            dismissProgress();
                            Toast.makeText(requireActivity(), "SMS sent.", Toast.LENGTH_LONG).show();
                        }
                    }, 5000);
        } catch (Exception e) {
            Toast.makeText(requireActivity(), "SMS failed, please try again.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the dialog along with the view keeps it from outliving the screen.
        dismissProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_offline_services, container, false);
        AppUtils.hideKeyboard(requireActivity());
        balanceButton = (Button) view.findViewById(R.id.balance);
        last3TransactionsButton = (Button) view.findViewById(R.id.last3ts);
        transactionDetailsButton = (Button) view.findViewById(R.id.getts);
        senderSpinner = (Spinner) view.findViewById(R.id.spinner2);
        transactionMobileInput = (EditText) view.findViewById(R.id.gettsmobnumbr);
        mobileNumberLayout = (TextInputLayout) view.findViewById(R.id.mobileNumberLayout);
        progressDialog = new ProgressDialog(requireActivity());
        // The selected entry is the destination for every command sent from this page.
        String[] senderOptions = new String[]{"9000000001","9000000002","9000000003" };
        ArrayAdapter<String> sNumbers_dataAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, senderOptions);
        sNumbers_dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        senderSpinner.setAdapter(sNumbers_dataAdapter);

        balanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setMessage("Sending SMS To Get Balance");
                progressDialog.setCancelable(false);
                // BAL is sent as the whole message.
                smsText = "BAL";
                sendSms();
            }
        });

        last3TransactionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setMessage("Sending SMS To Get Last 3 Transactions");
                progressDialog.setCancelable(false);
                // TS on its own asks for the last three transactions; the details button adds a
                // mobile number to the same command.
                smsText = "TS";
                sendSms();
            }
        });

        transactionDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionMobile = transactionMobileInput.getText().toString();
                // The message is set before the length check, so a rejected number changes the
                // dialog text without showing the dialog.
                progressDialog.setMessage("Sending SMS To Get Transactions Details About " + transactionMobile);
                progressDialog.setCancelable(false);
                // Only the length is checked: exactly 10 characters, as in "1234567890", sends "TS
                // 1234567890", and anything else shows the error and sends nothing.
                if (transactionMobile.length() == 10) {
                    mobileNumberLayout.setError("");
                    smsText = "TS " + transactionMobile;
                    sendSms();
                } else {
                    mobileNumberLayout.setError("Please Enter 10 Digits Mobile Number");
                }
            }
        });
        return view;
    }
}

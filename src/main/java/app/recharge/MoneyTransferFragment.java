/*
 * Collects a remitter mobile and an amount for a money transfer and checks them with the server
 * before moving on to a follow-on screen. The Proceed button runs validateInputs, then
 * showConfirmDialog, whose own Proceed button calls checkAmount with the values read when the
 * dialog was built. checkAmount posts an amount check while a progress dialog shows. On success it
 * hides the form and puts MoneyTransferFragment2, 3 or 4 into dmr_containerView according to the
 * reply message, each carrying the amount and mobile. A failed status shows the server's message,
 * any other status shows a generic toast, and a network error only closes the dialog.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import api.ApiUrls;
import session.SessionManager;

public class MoneyTransferFragment extends Fragment {

    EditText etRemitMob,etDmtAmount;
    Button btnProceed;

    ProgressDialog pDialog;
    SessionManager session;
    ConstraintLayout dmrLayout;


    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;

    private void checkAmount(String amount, String mob) {
        pDialog.setMessage("Validating Remitter Mobile");
        pDialog.setCancelable(false);

        showProgress();

        StringRequest strReq=new StringRequest(Request.Method.POST, new ApiUrls().amountCheckUrl, response -> {
            Log.d(AppController.TAG, "dmr_ini " + response);

            try {
                hideProgress();
                // A reply that comes after the screen has gone has nowhere to show.
                if (getActivity() == null) {
                    return;
                }
                JSONObject jsonObject=new JSONObject(response);
                // status and message are read with getString and lowercased. A reply missing
                // either one throws JSONException, which is only logged, and the dialog is already
                // closed by then.
                String status=jsonObject.getString("status").toLowerCase();
                String msg =jsonObject.getString("message").toLowerCase();

                // For status "Success" and message "EKO", the lowercased values pick the success
                // case and MoneyTransferFragment2. "cyrusdmt" gets MoneyTransferFragment4, and
                // "yapay" or any unrecognised message gets MoneyTransferFragment3.
                switch (status) {
                    case "success":
                        // The form is hidden so only the new page shows.
                        dmrLayout.setVisibility(View.GONE);
                        // A transaction commits only once, so each successful check begins its own.
                        // The reply may come after the app went to the background, when a plain
                        // commit would throw, so it commits allowing state loss.
                        fragmentTransaction = fragmentManager.beginTransaction();

                        if (msg.equals("eko")) {
                            Fragment blankFragment2= new MoneyTransferFragment2();

                            // Every branch passes the same two arguments, amount and rem_mob, as
                            // the text the user entered.
                            Bundle bundle = new Bundle();
                            bundle.putString("amount", amount);
                            bundle.putString("rem_mob", mob);
                            blankFragment2.setArguments(bundle);

                            fragmentTransaction.replace(R.id.dmr_containerView, blankFragment2).commitAllowingStateLoss();

                        } else if (msg.equals("yapay")) {
                            Fragment blankFragment3= new MoneyTransferFragment3();

                            Bundle bundle = new Bundle();
                            bundle.putString("amount", amount);
                            bundle.putString("rem_mob", mob);
                            blankFragment3.setArguments(bundle);

                            fragmentTransaction.replace(R.id.dmr_containerView, blankFragment3).commitAllowingStateLoss();

                        } else if (msg.equals("cyrusdmt")) {
                            Fragment blankFragment4= new MoneyTransferFragment4();

                            Bundle bundle = new Bundle();
                            bundle.putString("amount", amount);
                            bundle.putString("rem_mob", mob);
                            blankFragment4.setArguments(bundle);

                            fragmentTransaction.replace(R.id.dmr_containerView, blankFragment4).commitAllowingStateLoss();
                        } else {
                            Fragment blankFragment3= new MoneyTransferFragment3();

                            Bundle bundle = new Bundle();
                            bundle.putString("amount", amount);
                            bundle.putString("rem_mob", mob);
                            blankFragment3.setArguments(bundle);

                            fragmentTransaction.replace(R.id.dmr_containerView, blankFragment3).commitAllowingStateLoss();
                        }
                        break;
                    case "failed":
                        // The toast shows the server message in lowercase, as it was read above.
                        Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(requireActivity(), "No response", Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // hide the progress dialog
            hideProgress();
        }) {

            /**
             * Request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("amount", amount);
                params.put("remitter_mob", mob);
                params.put("request_type", "amount_check");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                // only the keys are logged, the values hold tokens
                Log.d("datas : ","getParams: "+params.keySet());

                return params;
            }

        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequestWithTag(strReq,"DMR ini ");
    }

    private void hideProgress() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    private void showProgress() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    /**
     * The amount is checked first, and only for being empty. The mobile must be exactly 10
     * characters, so "98765" fails while any non-empty amount passes. Each failure sets one error,
     * clears the other and focuses the failing field.
     */
    private boolean validateInputs() {
        String remitMob = etRemitMob.getText().toString();
        String amt =  etDmtAmount.getText().toString();

        if (amt.equals("")) {
            etDmtAmount.setError("Enter Valid Amount..");
            focusAndShowKeyboard(etDmtAmount);
            etRemitMob.setError(null);
            return false;
        }
        else if (remitMob.length() != 10) {
            etDmtAmount.setError(null);
            etRemitMob.setError("Enter Valid Mobile No..");
            focusAndShowKeyboard(etRemitMob);
            return false;
        }
        return true;
    }

    private void focusAndShowKeyboard(EditText view) {
        /*
         * this is to focus the edit text view
         * */
        if (view.requestFocus()) {
            // Runs only when the field took focus. The mode applies to the whole activity window
            // and stays set after this call.
            requireActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    // alert dialoader
    private void showConfirmDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("Verify Details");
        builder.setMessage(message);

        // Read now, so edits made while the dialog is open do not change what is sent.
        String mob = etRemitMob.getText().toString();
        String amount = etDmtAmount.getText().toString();

        // button actions
        builder.setPositiveButton("Proceed", (dialog, which) -> {
            checkAmount(amount,mob);
            });

        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Do nothing
        });

        AlertDialog dialog = builder.create(); // Create AlertDialog object
        dialog.show(); // show it

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_money_trans, container, false);

        etRemitMob = rootView.findViewById(R.id.remitter_mob);
        etDmtAmount = rootView.findViewById(R.id.dmt_amount);
        btnProceed = rootView.findViewById(R.id.proceed);
        dmrLayout = rootView.findViewById(R.id.dmr_layout);

        pDialog = new ProgressDialog(requireActivity());
        session = new SessionManager(requireActivity());

        // The activity's manager, so the later replace finds dmr_containerView through the
        // activity rather than through this fragment's children.
        fragmentManager = requireActivity().getSupportFragmentManager();
        // Transaction is created up front; checkAmount begins a fresh one for each success.
        fragmentTransaction = fragmentManager.beginTransaction();

        btnProceed.setOnClickListener(view -> {
            if (validateInputs()) {
                String mob = etRemitMob.getText().toString();
                showConfirmDialog("Are You Sure want to Transfer LKR " + etDmtAmount.getText().toString() + " on " + mob + " as Sender Mobile?");
            }
        });
        return rootView;
    }
}

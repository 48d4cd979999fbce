/*
 * Runs the screen where a user adds money to their wallet. The pay button checks that an amount
 * was entered, then POSTs a commission request through Volley and shows the server's message in a
 * dialog. On a "success" reply, the dialog's Pay button opens a web activity carrying URL-encoded
 * payment post data. The fields userName, amount and paymentType are shared by the request
 * parameters and the payment post data. onCreateView must run first, because it creates the
 * progress dialog, session and views that every other method uses.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import api.ApiUrls;

import app.util.AppUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.Activities.CommonWebActivity;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.textfield.TextInputLayout;

import theme.ThemePreferences;

import session.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddWalletFragment extends Fragment implements View.OnClickListener {
    /**
     * Read once from the session in onCreateView and sent in both the commission request and the
     * payment post data.
     */
    String userName;
    ProgressDialog progressDialog;
    EditText amountInput;
    /**
     * Holds the raw text of the amount box as captured by the last validateAmount call,
     * surrounding whitespace included, because only the emptiness check trims it.
     */
    String amount;
    /**
     * No shown code changes this, so every request sends "card".
     */
    String paymentType = "card";
    SessionManager userSession;
    AppUtils versionHelper;
    TextInputLayout amountLayout, paymentTypeLayout;
    Spinner paymentTypeSpinner;
    TextView rechargeBalanceView;
    ThemePreferences themePrefs;
    Button payButton;
    String logTag = AddWalletFragment.class.getSimpleName();

    /**
     * Lets the anonymous Volley listeners close the dialog through the fragment instance they
     * capture.
     */
    static void hideProgress(AddWalletFragment addWalletFragment) {
        addWalletFragment.dismissProgress();
    }

    // Asks the server for the commission on the amount, then offers to open the payment page.
    private void requestCommission() {
        // Not cancelable, so the dialog stays until the response or error listener dismisses it.
        progressDialog.setMessage("In progress");
        progressDialog.setCancelable(false);
        showProgress();
        // The body of this POST comes from the getParams override below, which Volley calls when
        // it builds the request.
        StringRequest commissionRequest = new StringRequest(Request.Method.POST,
                new ApiUrls().commissionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String commissionResponse) {
                        // Dismissing before the activity check and the JSON parsing means the
                        // dialog closes on every reply, including one that fails to parse.
                        hideProgress(AddWalletFragment.this);
                        // A reply that comes after the screen has gone has nowhere to show.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject commissionJson = new JSONObject(commissionResponse);
                            // optString returns an empty string for a missing key, so a reply
                            // without "status" matches neither branch below and shows only the
                            // message.
                            String commissionStatus = commissionJson.optString("status");
                            String commissionMessage = commissionJson.optString("message");
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                            dialogBuilder.setMessage(commissionMessage);
                            // Only a "success" status offers Pay and Cancel; "failed" gets a
                            // single Okay button, and any other status shows the message with no
                            // buttons.
                            if ("success".equals(commissionStatus)) {
                                dialogBuilder
                                        .setPositiveButton("Pay", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent payIntent = new Intent(requireActivity(), CommonWebActivity.class);
                                                payIntent.putExtra("url", new ApiUrls().paymentUrl);
                                                try {
                                                    // Each value is URL-encoded as UTF-8 and joined as
                                                    // form fields, for example amount "1 000" becomes
                                                    // "&amount=1+000". The fields match the commission
                                                    // request except req_type is "dopayment", with
                                                    // request_from "APP" added. UTF-8 is a charset every
                                                    // Java platform must support, so the catch below
                                                    // does not run in practice.
                                                    payIntent.putExtra("post_data", "user_name=" + URLEncoder.encode(userName, "UTF-8") + "&req_type=" + URLEncoder.encode("dopayment", "UTF-8")
                                                            + "&amount=" + URLEncoder.encode(amount, "UTF-8") + "&payment_type=" + URLEncoder.encode(paymentType, "UTF-8")
                                                            + "&request_from=" + URLEncoder.encode("APP", "UTF-8") + "&token=" + URLEncoder.encode(AppController.fallbackTag, "UTF-8") + "&version_code=" + URLEncoder.encode(AppUtils.getFixedCode(getActivity()), "UTF-8") +
                                                            "&app_token=" + URLEncoder.encode(getResources().getString(R.string.def_token), "UTF-8") + "&user_mob=" + URLEncoder.encode(userSession.getUserMobile(), "UTF-8"));
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                // Runs after the try block, so the payment activity
                                                // starts with whatever extras were set.
                                                startActivity(payIntent);
                                            }
                                        });
                                // An empty listener is enough because AlertDialog dismisses itself
                                // when a button is pressed.
                                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                            } else if ("failed".equals(commissionStatus)) {
                                dialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                            }
                            dialogBuilder.create().show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a network or server error only the progress dialog closes, and no
                        // message is shown.
                        hideProgress(AddWalletFragment.this);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Built at send time, so it reads amount and userName as they are when Volley asks
                // for the body.
                Map<String, String> commissionParams = new HashMap<>();
                commissionParams.put("req_type", "calc_com");
                commissionParams.put("user_name", userName);
                commissionParams.put("amount", amount);
                commissionParams.put("payment_type", paymentType);
                commissionParams.put("token", AppController.fallbackTag);
                commissionParams.put("version_code", AppUtils.getFixedCode(requireActivity()));
                commissionParams.put("app_token", getResources().getString(R.string.def_token));
                commissionParams.put("user_mob", userSession.getUserMobile());
                // Logs only the key names, so the token and mobile number values do not reach
                // logcat.
                Log.d(logTag, "getParams: " + commissionParams.keySet());
                return commissionParams;
            }
        };
        // Queued through the app-wide controller under the tag "request_commission".
        AppController.getInstance().addRequestWithTag(commissionRequest, "request_commission");
    }

    /**
     * Recolors the pay button only when the preference string is exactly "true". The theme name is
     * lowercased before it is compared with the twelve named arrays. An unknown name leaves
     * colorArray null, so the button keeps its layout color.
     */
    private void applyTheme() {
        String themeEnabled = themePrefs.getThemeEnabled();
        String selectedTheme = themePrefs.getThemeName();
        if ("true".equals(themeEnabled)) {
            Resources res = getResources();
            TypedArray colorArray = null;
            switch (selectedTheme.toLowerCase()) {
                case "blue":
                    colorArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "red":
                    colorArray = res.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    colorArray = res.obtainTypedArray(R.array.green);
                    break;
                case "orange":
                    colorArray = res.obtainTypedArray(R.array.orange);
                    break;
                case "purple":
                    colorArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "dark":
                    colorArray = res.obtainTypedArray(R.array.dark);
                    break;
                case "light":
                    colorArray = res.obtainTypedArray(R.array.light);
                    break;
                case "skyblue":
                    colorArray = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "brown":
                    colorArray = res.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    colorArray = res.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    colorArray = res.obtainTypedArray(R.array.lime);
                    break;
                case "pink":
                    colorArray = res.obtainTypedArray(R.array.pink);
                    break;
            }
            if (colorArray != null) {
                // Index 0 of the chosen array is used as the primary color and must be a string
                // Color.parseColor accepts, such as "#RRGGBB"; any other string throws
                // IllegalArgumentException.
                String primaryColorStr = colorArray.getString(0);
                int primaryColor = Color.parseColor(primaryColorStr);
                payButton.setBackgroundColor(primaryColor);
                // Recycled once the string has been read; the later code uses the copied
                // primaryColorStr, not the array.
                colorArray.recycle();
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                };
                int[] thumbColors = new int[]{
                        Color.parseColor("#cccccc"),
                        Color.parseColor(primaryColorStr)
                };
                ColorStateList thumbTint = new ColorStateList(states, thumbColors);
            }
        }
    }

    /**
     * The isShowing guard makes repeat calls harmless.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Forces the soft keyboard open only when the view actually took focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The isShowing guard avoids showing the same dialog twice.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Stores the text in amount before checking, even if the check fails. Only emptiness after
     * trimming is checked: "  " trims to "" and fails, showing the error and focusing the box,
     * while "abc" passes. Clearing the error on success removes an earlier message.
     */
    private boolean validateAmount() {
        amount = amountInput.getText().toString();
        if (amount.trim().isEmpty()) {
            amountLayout.setError(getString(R.string.fill_amount));
            focusView(amountInput);
            return false;
        } else {
            amountLayout.setError(null);
        }
        return true;
    }

    /**
     * The commission request is sent only after the amount passes validation.
     */
    private void submitPayment() {
        if (validateAmount()) {
            requestCommission();
        }
    }

    /**
     * Each pause clears the amount and resets the spinner to its first item, so the form is empty
     * when the user comes back, for example from the payment page.
     */
    @Override
    public void onPause() {
        super.onPause();
        amountInput.setText(null);
        paymentTypeSpinner.setSelection(0);
    }

    @Override
    public void onClick(View view) {
        // Only the pay button registers this fragment as its listener, so only payBtn is handled.
        switch (view.getId()) {
            case R.id.payBtn:
                submitPayment();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View rootView = layoutInflater.inflate(R.layout.fragment_add_wallet, viewGroup, false);
        // Looked up in the host activity's layout, not in rootView, so it is null if the activity
        // has no such view.
        rechargeBalanceView = (TextView) requireActivity().findViewById(R.id.rechargeBalanceTextView);
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        versionHelper = new AppUtils();
        userSession = new SessionManager(requireActivity());
        // The dialog is created here, so showProgress and dismissProgress work only after this
        // point.
        progressDialog = new ProgressDialog(requireActivity());
        userName = userSession.getUserName();
        amountInput = (EditText) rootView.findViewById(R.id.amountEdit);
        amountLayout = (TextInputLayout) rootView.findViewById(R.id.amountLayout);
        paymentTypeLayout = (TextInputLayout) rootView.findViewById(R.id.paymentTypeSpinnerLayout);
        // With the selector hidden, the user cannot change the payment type from "card".
        paymentTypeLayout.setVisibility(View.GONE);
        paymentTypeSpinner = (Spinner) rootView.findViewById(R.id.paymentTypeSpinner);
        payButton = (Button) rootView.findViewById(R.id.payBtn);
        payButton.setOnClickListener(this);
        // Called last because it colors payButton, which must be assigned first.
        applyTheme();
        return rootView;
    }
}

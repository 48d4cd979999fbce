/*
 * Collects an amount and a UPI payment type and sends a wallet top-up request. Spinner position 1
 * sends a VPA request carrying the typed address; any other position sends a QR request. onClick
 * validates the inputs and calls requestQrCode or requestVpaPayment; both post to the same payment
 * URL behind one blocking progress dialog and make a single attempt. A QR success shows the
 * returned image, keeps upi_url and swaps the submit button for one that opens that link in a
 * chooser of apps. A VPA success locks the form and calls TopupTabsFragment.selectSecondTab, and
 * any non-success reply is shown in an alert dialog.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import theme.ThemePreferences;
import api.ApiUrls;
import session.SessionManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpiRechargeFragment extends Fragment implements View.OnClickListener
{
/**
 * Filled by validateAmount and validateVpa and read by onClick right after, so they hold the text
 * from the latest validation.
 */
String amountText, vpaText;
EditText amountEdit, vpaEdit;
TextInputLayout amountLayout, upiTypeLayout, vpaLayout;
Spinner paymentTypeSpinner;
/**
 * Replaced with the upi_url of each successful QR response; openUpiApp opens it.
 */
String upiUrl = "";
Button submitButton, openUpiButton;
String logTag = UpiRechargeFragment.class.getSimpleName();
/**
 * Both requests share this one dialog. showProgress and dismissProgress check isShowing, so
 * calling either one twice does nothing extra.
 */
ProgressDialog progressDialog;
SessionManager userSession;
String userName;
TextView rechargeBalanceView, orTextView;
AppUtils appUtils;
ImageView qrImageView;
ThemePreferences themePrefs;

String pendingUrl = null;
ScrollView upiScrollView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addwallet_upi, container, false);

        // Looked up in the host activity's layout, not this fragment's view, so it is null unless
        // the activity layout has that id.
        this.rechargeBalanceView = (TextView)requireActivity().findViewById(R.id.rechargeBalanceTextView);

        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        appUtils = new AppUtils();
        userSession = new SessionManager(requireActivity());
        progressDialog = new ProgressDialog(requireActivity());
        userName = userSession.getUserName();

        amountEdit = (EditText)view.findViewById(R.id.amountEdit);
        qrImageView = (ImageView)view.findViewById(R.id.qr_img_view);
        orTextView = (TextView)view.findViewById(R.id.or_text);
        vpaEdit = (EditText)view.findViewById(R.id.VPAedit);
        amountLayout = (TextInputLayout)view.findViewById(R.id.amountLayout);
        upiTypeLayout = (TextInputLayout)view.findViewById(R.id.UpiTypeSpinner);
        vpaLayout = (TextInputLayout)view.findViewById(R.id.VPALayout);
        paymentTypeSpinner = (Spinner)view.findViewById(R.id.paymentTypeSpinner);
        submitButton = (Button)view.findViewById(R.id.UpisubmitBtn);
        openUpiButton = (Button)view.findViewById(R.id.openupibtn);
        upiScrollView = (ScrollView)view.findViewById(R.id.upi_scroll);
        submitButton.setOnClickListener(this);
        openUpiButton.setOnClickListener(this);
        // Has to run after submitButton is found, since it sets that button's background.
        applyButtonTheme();

        // Every selection hides any QR already shown and the open-UPI button, and shows the VPA
        // field only for position 1. Android also calls this once for the spinner's initial
        // selection.
        paymentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l)
            {
                qrImageView.setVisibility(View.GONE);
                Log.d(logTag,"onItemSelected: pos : "+pos);
                if(pos == 1){
                    vpaLayout.setVisibility(View.VISIBLE);
                }else{
                    vpaLayout.setVisibility(View.GONE);
                }
                openUpiButton.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return view;
    }

    /**
     * Recolors the submit button only when the stored enabled flag is exactly "true". The color
     * name is lowercased before matching, so "Blue" selects R.array.blue, and the first entry of
     * that array is parsed as the background color.
     */
    private void applyButtonTheme() {
        String themeSet = themePrefs.getThemeEnabled();
        String colorName = themePrefs.getThemeColor();
        if("true".equals(themeSet)){
            int colorResId = -1;
            Resources res = getResources();
            String colorNameLowercase = colorName.toLowerCase();
            TypedArray ta = null;
            switch (colorNameLowercase){
                case "purple": colorResId = R.array.purple; break;
                case "blue": colorResId = R.array.blue;break;
                case "red": colorResId = R.array.red;break;
                case "light": colorResId = R.array.light;break;
                case "green": colorResId = R.array.green;break;
                case "brown": colorResId = R.array.brown;break;
                case "grey": colorResId = R.array.grey;break;
                case "orange": colorResId = R.array.orange;break;
                case "pink": colorResId = R.array.pink;break;
                case "skyblue": colorResId = R.array.skyblue;break;
                case "lime": colorResId = R.array.lime;break;
                case "dark": colorResId = R.array.dark;break;
            }
            // unknown theme colors leave the button unchanged
            if (colorResId != -1)
                ta = res.obtainTypedArray(colorResId);
            if (ta != null) {
                String colorName1 = ta.getString(0);
                // Color.parseColor throws IllegalArgumentException when the array's first entry is
                // not a color string such as "#RRGGBB".
                int color = Color.parseColor(colorName1);
                submitButton.setBackgroundColor(color);

                //checked and unchecked colors for the theme
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{
                                Color.parseColor("#cccccc"
                                ),
                                Color.parseColor(colorName1)
                        }
                );

                // Recycling releases the TypedArray, so it must not be read after this line.
                ta.recycle();
            }
        }
    }

    /**
     * Sends upi_type "QR" with the amount. The spinner position goes out as "selected" and is read
     * when Volley builds the body, not when this method is called.
     */
    private void requestQrCode(final String userName, final String amount) {
        String upi_type = "QR";
        progressDialog.setMessage("Generating qr code...");
        progressDialog.setCancelable(false);
        showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().paymentUrl,
                this::handleQrResponse, this::handleQrError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("amount", amount);
                params.put("upi_type", upi_type);
                params.put("selected", String.valueOf(paymentTypeSpinner.getSelectedItemPosition()));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getMobile());
                return params;
            }
        };
        // With zero retries, a request that times out after 60 seconds is not sent again, so each
        // tap reaches the server at most once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));//request timie out.
        AppController.getInstance().addRequestWithTag(stringRequest, "req_upi");
    }

    /**
     * Same request as requestQrCode, except upi_type is "VPA" and the typed address goes in "vpa".
     * Its reply goes to handleVpaResponse.
     */
    private void requestVpaPayment(final String userName, final String amount, final String vpa)
    {
        String upi_type = "VPA";
        progressDialog.setMessage("Processing request...");
        progressDialog.setCancelable(false);
        showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().paymentUrl,
                this::handleVpaResponse, this::handleVpaError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("amount", amount);
                params.put("vpa", vpa);
                params.put("upi_type", upi_type);
                params.put("selected", String.valueOf(paymentTypeSpinner.getSelectedItemPosition()));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getMobile());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addRequestWithTag(stringRequest, "req_upi");
    }

    private void dismissProgress()
    {
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void handleQrResponse(String response) {
        // Dismissing before the activity check closes the dialog even when the reply arrives after
        // the fragment has gone.
        dismissProgress();
        // A reply that comes after the screen has gone has nowhere to show.
        if (getActivity() == null) {
            return;
        }
        Log.d(logTag, "doQr: response : " + response);
        try {
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            // Any status other than exactly "success" goes to the alert branch. A reply without a
            // status key throws JSONException, which is only printed, with the dialog already
            // closed.
            if(status.equals("success")) {
                dismissProgress();
                // Amount and type are locked once a QR is issued, so the image and upi_url stay
                // tied to the amount that was sent.
                amountEdit.setEnabled(false);
                paymentTypeSpinner.setEnabled(false);
                // Html.fromHtml turns any markup in the server message into plain text for the
                // toast.
                String message = Html.fromHtml(object.getString("message")).toString();
                String qrImg = object.getString("qrcode");
                upiUrl = object.getString("upi_url");
                Glide.with(this)
                        .asDrawable()
                        .load(qrImg).into(qrImageView);
                qrImageView.setVisibility(View.VISIBLE);
                orTextView.setVisibility(View.VISIBLE);
                // After this swap the only action left is openUpiButton, which opens the upiUrl
                // stored above.
                submitButton.setVisibility(View.GONE);
                openUpiButton.setVisibility(View.VISIBLE);
                Log.d(logTag,"doQr: "+qrImg);
                Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
            }else{
                dismissProgress();
                String message = Html.fromHtml(object.getString("message")).toString();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { } });
                alertDialog.create().show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Transport errors and timeouts only close the dialog and log. No message is shown and the
     * form stays editable.
     */
    private void handleQrError(VolleyError error)
    {
        dismissProgress();
        VolleyLog.e("Recharge Err", String.valueOf(error));
    }

    private void handleVpaResponse(String response) {
        dismissProgress();
        // A reply that comes after the screen has gone has nowhere to show.
        if (getActivity() == null) {
            return;
        }
        Log.d(logTag, "doQr: response : " + response);
        try {
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            // On success all three inputs are disabled and both buttons hidden, so this form
            // cannot be submitted again.
            if(status.equals("success")) {
                dismissProgress();
                amountEdit.setEnabled(false);
                paymentTypeSpinner.setEnabled(false);
                vpaEdit.setEnabled(false);
                // Unlike the failure branch, this message is shown as it is, without
                // Html.fromHtml.
                String message = object.getString("message");
                submitButton.setVisibility(View.GONE);
                openUpiButton.setVisibility(View.GONE);
                TopupTabsFragment.selectSecondTab();
                Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
            }else{
                dismissProgress();
                String message = Html.fromHtml(object.getString("message")).toString();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { } });
                alertDialog.create().show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleVpaError(VolleyError error)
    {
        dismissProgress();
        VolleyLog.e("Recharge Err", String.valueOf(error));
    }

    private void showProgress()
    {
        if(!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * ACTION_VIEW on upiUrl is wrapped in a chooser so the user picks which installed app handles
     * the link. Because the activity starts it, the result goes to the activity's onActivityResult
     * with request code 100, not to this fragment.
     */
    public void openUpiApp()
    {
        Uri uriUpi1 = Uri.parse(upiUrl);
        requireActivity().getPackageManager();
        Intent it = new Intent();
        it.setAction(Intent.ACTION_VIEW);
        it.setData(uriUpi1);
        Intent chooser = Intent.createChooser(it, "Pay with...");

        requireActivity().startActivityForResult(chooser, 100, null);
    }

    /**
     * Also stores the text in amountText for the submit handler. Only whole numbers are accepted:
     * "0", "-5", "10.5" and a value above Integer.MAX_VALUE set an error.
     */
    public boolean validateAmount()
    {
        amountText = amountEdit.getText().toString();
        if(amountText.isEmpty())
            amountLayout.setError("Enter amount");
        else
        {
            int amount;
            try {
                // A parse failure maps to -1, so it takes the same error path as 0 and negative
                // values.
                amount = Integer.parseInt(amountText);
            } catch (NumberFormatException e) {
                amount = -1;
            }
            if(amount > 0) {
                amountLayout.setError(null);
                return true;
            }
            amountLayout.setError("Enter the valid amount");
        }
        return false;
    }

    public boolean validateVpa()
    {
        // Any non-empty text passes, even a single space.
        vpaText = vpaEdit.getText().toString();
        if(vpaText.isEmpty())
            vpaLayout.setError("Enter vpa");
        else
        {
            vpaLayout.setError(null);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Both buttons are handled here. Submit picks the request type by the spinner position at
        // the moment of the click.
        switch (view.getId())
        {
            case R.id.UpisubmitBtn:
               int upiType = paymentTypeSpinner.getSelectedItemPosition();
               if(upiType == 1)
               {
                   // && short-circuits, so the VPA field is checked, and its error shown, only
                   // once the amount is valid.
                   if(validateAmount() && validateVpa())
                   {
                       requestVpaPayment(userName, amountText, vpaText);
                   }
               }
               else
               {
                   // A QR request needs only the amount; the VPA field is ignored even if it holds
                   // text.
                   if(validateAmount())
                       requestQrCode(userName, amountText);
                   }
               break;

            case R.id.openupibtn:
                Log.d(logTag,"onClick: clicked");
                // handleQrResponse shows this button and any spinner selection hides it, so it
                // opens the link from the most recent QR success.
                openUpiApp();
        }
    }
}

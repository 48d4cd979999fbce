/*
 * Shows customer-care contact details fetched from the server and opens a mail app for the support
 * address. onCreateView sets up the views, then fetchBankDetails posts a request behind a progress
 * dialog that cannot be cancelled. A successful reply fills email, contact and whatsapp and shows
 * contact as formatted text. A "failed" reply shows the server message in a snackbar. The pending
 * request is kept so onDestroyView can cancel it and close the dialog when the view goes away.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.util.AppUtils;

import api.ApiUrls;
import session.SessionManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCareFragment extends Fragment {
    private CardView mailCard;
    /**
     * Empty until a successful reply. Mailing before then opens a "mailto:" address with no
     * recipient.
     */
    private String email = "";
    private String whatsapp;
    private String contact = "";
    private ProgressDialog progressDialog;
    SessionManager session;
    private CardView callCard;
    private TextView phoneText;
    private String logTag = CustomerCareFragment.class.getSimpleName();
    /**
     * The request in flight, kept so onDestroyView can cancel it, and cleared there.
     */
    private StringRequest bankRequest;

    private void fetchBankDetails() {
        progressDialog.setMessage("Loading...");
        // The back key cannot dismiss the dialog, so it closes only through hideProgress.
        progressDialog.setCancelable(false);
        showProgress();
        StringRequest jsonObjectRequest;
        jsonObjectRequest = new StringRequest(Request.Method.POST, new ApiUrls().bankDetailsUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(logTag, "getBankDetails onResponse: " + response);
                // The dialog is hidden before parsing, so it closes even when the body is not
                // JSON.
                hideProgress();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString gives "" for a missing status, which matches neither branch, so
                    // nothing is shown.
                    String status = jsonObject.optString("status");
                    if ("success".equals(status)) {
                        JSONArray jsonArray = (JSONArray) jsonObject.get("message");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject actor = jsonArray.getJSONObject(i);
                            String bankName = actor.getString("name");
                            String bankDetails = actor.getString("bankaccountdetails");
                        }
                        // These are top-level keys read with optString, so any that are absent
                        // become "".
                        email = jsonObject.optString("email");
                        contact = jsonObject.optString("contact");
                        whatsapp = jsonObject.optString("whatsapp");
                        // contact may carry HTML markup, and Html.fromHtml renders it as styled
                        // text.
                        phoneText.setText(Html.fromHtml(contact));
                    } else if ("failed".equals(status)) {
                        // Anchored on the activity's content view. The dialog is already hidden,
                        // so the action only dismisses the snackbar.
                        Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), jsonObject.getString("message"), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Okay", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideProgress();
                            }
                        }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors only close the dialog, and the contact fields keep their previous
                // values.
                hideProgress();
            }
        }) {
            // Evaluated when the request is sent, so requireActivity() and resources need the fragment still
            // attached.
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();
                //Adding parameters
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token",getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                //returning parameters
                return params;
            }
        };
        bankRequest = jsonObjectRequest;
        AppController.getInstance().addRequestWithTag(jsonObjectRequest, "request_bank");
    }
    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Opens any app that handles the mailto URI, with an empty subject and body. If no such app
     * exists, the exception is caught and nothing happens.
     */
    private void sendEmail(View view) {

        try {
            Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");

            startActivity(emailIntent);

        } catch (ActivityNotFoundException e) {

        }
    }

    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.customer_care_fragment, container, false);

        session = new SessionManager(requireActivity());
        callCard = (CardView) view.findViewById(R.id.call_rajancare_card);
        phoneText = view.findViewById(R.id.phoneText);
        mailCard=(CardView)view.findViewById(R.id.mailus_card);

        progressDialog = new ProgressDialog(requireActivity());

        fetchBankDetails();
        mailCard.setOnClickListener(v -> sendEmail(v));
        return view;
    }

    @Override
    public void onDestroyView() {
        if (bankRequest != null) {
            // Volley does not deliver listeners of a cancelled request, so no callback touches
            // views after they are gone.
            bankRequest.cancel();
            bankRequest = null;
        }
        // Closes the dialog so it does not outlive the view.
        hideProgress();
        super.onDestroyView();
    }
}

/*
 * Shows fund transfer requests as cards in a RecyclerView and lets the user accept or reject
 * pending ones. onBindViewHolder hands each FundTransfer to its holder's bind, which fills the
 * text views, maps request type and status codes to labels and colors, and sets the action
 * button's visibility from visibilityMode. Clicking the button opens a dialog with amount and
 * remarks fields, and Accept or Reject updates the card at once and posts a form request through
 * Volley. A progress dialog stays up until the reply or error arrives, and a Snackbar or Toast
 * then reports it. Theme colors are applied once per holder when it is created.
 */
package app.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiUrls;
import model.FundTransfer;
import session.SessionManager;
import theme.ThemePreferences;
import app.util.AppUtils;

public class FundListAdapter extends RecyclerView.Adapter<FundListAdapter.FundRequestViewHolder> {
    private Fragment fragment;
    private List<FundTransfer> items;
    /**
     * Only the values "show" and "hide" change the action button in bind; any other value leaves
     * its visibility as the layout or an earlier bind set it.
     */
    String visibilityMode;

    public FundListAdapter(Fragment fragment, List<FundTransfer> items, String show) {
        this.fragment = fragment;
        this.items = items;
        this.visibilityMode = show;
    }



    @NonNull
    @Override
    public FundListAdapter.FundRequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_fund_req, parent, false);
        // The holder receives the fragment so it can build dialogs, the session reader and the
        // theme reader from the hosting activity.
        return new FundRequestViewHolder(view, fragment);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(FundRequestViewHolder holder, int position) {
        // Each call rebinds a possibly recycled holder with the item now at this position.
        FundTransfer item = items.get(position);
        holder.bind(item);
    }

    /**
     * Inner, non-static class, so it reads visibilityMode and the adapter's fragment directly.
     * Each holder owns one ProgressDialog that is reused for every request it sends.
     */
    public class FundRequestViewHolder  extends RecyclerView.ViewHolder{
        TextView idView, requestTypeView, depBankView, depBranchView, refIdView, paymentModeView,
                rDateView, amountView, apiRemarkView, trnsAmountView, statusView, retUsernameView,
                transNameView, bankView, usrTypeView, retBfBalanceView, retAfterBalanceView,
                retMobileNumberView;

        Button actionButton;

        FrameLayout frameLayout, fundFrame;
        ProgressDialog progressDialog;
        ThemePreferences themePreferences;

        SessionManager userSession;

        /**
         * requireActivity throws if the fragment is not attached, so holders can only be created
         * while it is. Theme colors are applied here rather than in bind because they do not
         * depend on the item.
         */
        public FundRequestViewHolder(View itemView, Fragment fragment) {
            super(itemView);
            idView = itemView.findViewById(R.id.id);
            requestTypeView = itemView.findViewById(R.id.req_type);
            actionButton = itemView.findViewById(R.id.button3);
            depBankView = itemView.findViewById(R.id.dep_bank);
            depBranchView = itemView.findViewById(R.id.dep_branch);
            refIdView = itemView.findViewById(R.id.ref_id);
            paymentModeView = itemView.findViewById(R.id.paymentmode);
            rDateView = itemView.findViewById(R.id.rDate);
            amountView = itemView.findViewById(R.id.amount);
            apiRemarkView = itemView.findViewById(R.id.api_remark);
            trnsAmountView = itemView.findViewById(R.id.trns_amt);
            statusView = itemView.findViewById(R.id.status);
            retUsernameView = itemView.findViewById(R.id.ret_username);
            transNameView = itemView.findViewById(R.id.trans_name);
            bankView = itemView.findViewById(R.id.bank);
            usrTypeView = itemView.findViewById(R.id.usrtype);
            retBfBalanceView = itemView.findViewById(R.id.ret_bfBalance);
            retAfterBalanceView = itemView.findViewById(R.id.ret_afterbalance);
            retMobileNumberView = itemView.findViewById(R.id.ret_mobileNumber);
            progressDialog = new ProgressDialog(fragment.requireActivity());
            userSession = new SessionManager(fragment.requireActivity());
            themePreferences=new ThemePreferences(FundListAdapter.this.fragment.requireActivity());

            frameLayout=itemView.findViewById(R.id.frameLayout);
            fundFrame=itemView.findViewById(R.id.fundframe);

            applyThemeColors();

        }

        /**
         * Recycled holders are bound again for new items, so any view a branch below does not
         * touch keeps the previous item's value. For example, a request type other than "1" or "2"
         * leaves the earlier type label and color in place.
         */
        public void bind(FundTransfer fundTransfer) {
            idView.setText(fundTransfer.getId());
            String requestType = fundTransfer.getRequestType();
            depBankView.setText(fundTransfer.getDepBank());
            depBranchView.setText(fundTransfer.getDepBranch());
            refIdView.setText(fundTransfer.getRefId());
            paymentModeView.setText(fundTransfer.getPaymentMode());
            rDateView.setText(fundTransfer.getRDate());
            amountView.setText(fundTransfer.getAmount());
            apiRemarkView.setText(fundTransfer.getApiRemark());
            trnsAmountView.setText(fundTransfer.getTrnsAmount());
            String status = fundTransfer.getStatus();
            retUsernameView.setText(fundTransfer.getRetUsername());
            transNameView.setText(fundTransfer.getTransName());
            String transName = fundTransfer.getTransName();
            bankView.setText(fundTransfer.getBank());
            usrTypeView.setText(fundTransfer.getUsrType());
            retBfBalanceView.setText(fundTransfer.getRetBfBalance());
            retAfterBalanceView.setText(fundTransfer.getRetAfterBalance());
            String afterBal = fundTransfer.getRetAfterBalance();
            retMobileNumberView.setText(fundTransfer.getRetMobileNumber());


            // Request type "1" is labelled RECHARGE and "2" is labelled DMR. The same codes later
            // choose which endpoint Accept posts to.
            if(requestType.equals("1")){
                requestTypeView.setText("RECHARGE");

                requestTypeView.setBackgroundColor(Color.parseColor("#FFF27A18"));
            }else if(requestType.equals("2")) {
                requestTypeView.setText("DMR");
                requestTypeView.setBackgroundColor(Color.parseColor("#66CD00"));
            }
            // Status "0" means Pending, "1" Accepted and "2" Rejected, each with its own
            // background color; the status code also decides whether the action button is shown.
            if(status.equals("0")){
                statusView.setText("Pending");
                statusView.setBackgroundColor(Color.parseColor("#FFF27A18"));
            }else if(status.equals("1")){
                statusView.setText("Accepted");
                statusView.setBackgroundColor(Color.parseColor("#66CD00"));
            }else if(status.equals("2")){
                statusView.setText("Rejected");
                statusView.setBackgroundColor(Color.parseColor("#FF3232"));
            }
            // The text "null" is blanked rather than displayed; this overrides the value set a few
            // lines above.
            if(transName.equals("null")){
                transNameView.setText("");
            }
            if(afterBal.equals("null")){
                retAfterBalanceView.setText("");
            }


            // In "show" mode only pending items, those with status "0", expose the button.
            // Accepted and rejected items hide it with INVISIBLE, so it still takes up its space
            // in the card.
            if ("show".equals(visibilityMode)) {
                if (status.equals("0")) {
                    actionButton.setVisibility(View.VISIBLE);
                } else if (status.equals("1") || status.equals("2")) {
                    actionButton.setVisibility(View.INVISIBLE);
                }
            } else if ("hide".equals(visibilityMode)) {
                actionButton.setVisibility(View.INVISIBLE);
            }


            // Every bind sets a new listener that replaces the old one, so the click handler
            // always refers to the item bound now and not to one shown earlier in this holder.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireActivity());
                    // The payment id, session user name and child id are read when the button is
                    // clicked and passed to whichever request the dialog sends.
                    int payId = fundTransfer.getPaymentId();
                    String user_name = userSession.getSUsername();
                    String child_id = fundTransfer.getChildId();
                    // This bare View serves only to reach a Context for building the dialog's
                    // layout.
                    View dialogView = new View(fragment.requireActivity());


                    // Create a LinearLayout to hold the dialog's content
                    Context context = dialogView.getContext();
                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    String fund_id = fundTransfer.getId();
                    String fund_amount = fundTransfer.getAmount();

                    // Add EditText fields to the layout
                    final EditText editText1 = new EditText(fragment.requireActivity());
                    final EditText editText2 = new EditText(fragment.requireActivity());
                    editText1.setHint("Amount");
                    editText2.setHint("Remarks");
                    // The amount field starts out holding the requested amount, so accepting
                    // without editing sends the original figure.
                    editText1.setText(fund_amount);

                    layout.addView(editText1);
                    layout.addView(editText2);


                    builder.setTitle("Payment Request");
                    builder.setMessage("Enter Amount");
                    builder.setView(layout);

                    // Add a positive button and its action
                    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Handle the Accept button click
                            AppUtils.hideKeyboard(fragment.requireActivity());
                            // The card is marked Accepted and the button hidden before the request
                            // is sent. The server's reply is reported separately in a Snackbar or
                            // Toast and does not change these views.
                            actionButton.setVisibility(View.INVISIBLE);
                            statusView.setText("Accepted");
                            statusView.setBackgroundColor(Color.parseColor("#66CD00"));
                            String amt = editText1.getText().toString();
                            String rwrks = editText2.getText().toString();
                            // The request type selects the endpoint: "1" posts to the recharge URL
                            // and "2" to the DMR URL. Both calls send type 1 and status 1 with the
                            // entered amount and remarks, and any other type sends nothing.
                            if(requestType.equals("1")) {
                                sendRechargeRequest(user_name, 1, amt, child_id, payId, 1, rwrks);
                            }else if(requestType.equals("2")) {
                                sendDmrRequest(user_name, 1, amt, child_id, payId, 1, rwrks);
                            }
                        }
                    });

                    // Add a negative button and its action
                    builder.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.hideKeyboard(fragment.requireActivity());
                            // Handle the Reject button click
                            actionButton.setVisibility(View.INVISIBLE);
                            // Rejection marks the card Rejected and posts status 2, with type 1
                            // and the entered amount and remarks.
                            statusView.setText("Rejected");
                            statusView.setBackgroundColor(Color.parseColor("#FF3232"));
                            String amt = editText1.getText().toString();
                            String rmrks = editText2.getText().toString();
                            sendRechargeRequest(user_name,1,amt,child_id,payId, 2, rmrks);
                        }
                    });

                    // Create and show the dialog
                    builder.show();

                }
            });

        }

        /**
         * Looks up a color array by the stored theme name when the theme flag is the string
         * "true". If the flag is anything else, or the name matches no case, the layout's own
         * colors stay. The array's first entry colors frameLayout and its second fundFrame. Both
         * entries must be strings that Color.parseColor accepts, or it throws
         * IllegalArgumentException.
         */
        private void applyThemeColors() {
            String isThemeEnabled = themePreferences.getThemeEnabled();
            String themeColor = themePreferences.getThemeColor();

            // Check if theme is enabled
            if ("true".equals(isThemeEnabled)) {
                TypedArray themeColors=null;

                // Get theme colors from resources based on the selected color option
                Resources resources = fragment.getResources();

                // Lowercasing makes the match case-insensitive, so "Blue" and "blue" select the
                // same array.
                switch (themeColor.toLowerCase()) {
                    case "orange":
                        themeColors = resources.obtainTypedArray(R.array.orange);
                        break;
                    case "purple":
                        themeColors = resources.obtainTypedArray(R.array.purple);
                        break;
                    case "red":
                        themeColors = resources.obtainTypedArray(R.array.red);
                        break;
                    case "blue":
                        themeColors = resources.obtainTypedArray(R.array.blue);
                        break;
                    case "dark":
                        themeColors = resources.obtainTypedArray(R.array.dark);
                        break;
                    case "grey":
                        themeColors = resources.obtainTypedArray(R.array.grey);
                        break;
                    case "lime":
                        themeColors = resources.obtainTypedArray(R.array.lime);
                        break;
                    case "pink":
                        themeColors = resources.obtainTypedArray(R.array.pink);
                        break;
                    case  "brown":
                        themeColors=resources.obtainTypedArray(R.array.brown);
                        break;
                    case "green":
                        themeColors = resources.obtainTypedArray(R.array.green);
                        break;
                    case "light":
                        themeColors = resources.obtainTypedArray(R.array.light);
                        break;
                }

                // Set colors to views if themeColors is not null
                if (themeColors != null) {
                    String topLayout=themeColors.getString(0);
                    String bottomLayout=themeColors.getString(1);

                    int topLayoutColor= Color.parseColor(topLayout);
                    int bottomLayoutColor= Color.parseColor(bottomLayout);

                    frameLayout.setBackgroundColor(topLayoutColor);
                    fundFrame.setBackgroundColor(bottomLayoutColor);

                    ColorStateList.valueOf(Color.parseColor(topLayout));

                    // A TypedArray must be recycled after use. That is done here, on the only path
                    // that obtained one.
                    themeColors.recycle(); // Recycle TypedArray to free up resources
                }
            }
        }

        /**
         * Posts one accept or reject decision as form fields to the recharge endpoint. The
         * progress dialog cannot be cancelled and stays up until the success, other-status,
         * JSON-error or network-error branch dismisses it. The success branch and the other-status
         * branch both show the server's message, with HTML stripped to plain text, in an
         * indefinite Snackbar.
         */
        private void sendRechargeRequest(final String user_name, final int type, final String amount, final String child_id,
                                               final int payment_id, final int status, final String remarks) {
            AppUtils.hideKeyboard(fragment.requireActivity());
            String tag_string_req = "req_fund";
            Log.d("Fund", "Transfer");

            // A type of 22 only switches the progress text to the reversing message; the dialog
            // handlers in this class pass 1, which gives the transferring message.
            if (type == 22){
                progressDialog.setMessage("Fund Reversing...");
            }else{
                progressDialog.setMessage("Fund Transferring...");
            }

            progressDialog.setCancelable(false);
            showProgress();
            // Spaces in the endpoint URL are replaced by %20 before the request is built.
            final StringRequest strReq=new StringRequest(Request.Method.POST, new ApiUrls().rechargeFundRequestUrl.replaceAll(" ", "%20"),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Fund", "Response");
                            try {
                                JSONObject jObj = new JSONObject(response);
                                // getString throws JSONException when the reply has no status or
                                // message key. That goes to the catch below, which dismisses the
                                // dialog and shows the exception text in a Toast.
                                String status = jObj.getString("status");
                                String message;
                                Snackbar s;

                                if (status.equals("success")) {
                                    hideProgressDialog();
                                    message = Html
                                            .fromHtml(jObj.getString("message"))
                                            .toString();
                                    // The Snackbar is anchored to a view in this card and stays
                                    // until dismissed. Its Okay action has an empty handler, and
                                    // tapping a Snackbar action dismisses it.
                                    s = Snackbar.make(retUsernameView, message, Snackbar.LENGTH_INDEFINITE)
                                            .setAction("Okay", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            });
                                    s.show();
                                } else {

                                    hideProgressDialog();
                                    message = Html
                                            .fromHtml(jObj.getString("message"))
                                            .toString();
                                    s = Snackbar.make(retUsernameView, message, Snackbar.LENGTH_INDEFINITE)
                                            .setAction("Okay", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            });
                                    s.show();
                                }
                            } catch (JSONException e) {
                                // JSON error
                                e.printStackTrace();
                                hideProgressDialog();
                                Toast.makeText(fragment.requireActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    hideProgressDialog();
                    // Network failures, HTTP error codes and timeouts arrive here, and the dialog
                    // is dismissed before the Toast shows Volley's message.
                    Toast.makeText(fragment.requireActivity(), error.getMessage(), Toast.LENGTH_LONG).show();

                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_name", user_name);
                    params.put("type", String.valueOf(type));
                    params.put("amount", amount);
                    params.put("child_id", child_id);
                    params.put("remarks", remarks);
                    params.put("payment_id", String.valueOf(payment_id));
                    params.put("status", String.valueOf(status));
                    params.put("token", AppController.fallbackTag);
                    params.put("version_code", AppUtils.getFixedCode(fragment.requireActivity()));
                    params.put("app_token", fragment.getResources().getString(R.string.def_token));
                    params.put("user_mob", userSession.getSUsernameNew());

                    return params;
                }

            };
            // 20 second timeout, zero retries and backoff multiplier 1, so a slow request fails
            // once and is not resent. As a result, one decision is posted at most once.
            strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
            // Adding request to request queue
            AppController.getInstance().addRequestWithTag(strReq, tag_string_req);
        }


        /**
         * Same flow, parameters and reply handling as sendRechargeRequest, but posts to the DMR
         * endpoint. The Accept button uses it for request type "2".
         */
        private void sendDmrRequest(final String user_name, final int type, final String amount, final String child_id,
                                    final int payment_id, final int status, final String remarks) {
            AppUtils.hideKeyboard(fragment.requireActivity());
            String tag_string_req = "req_fund";
            Log.d("Fund", "Transfer");

            if (type == 22){
                progressDialog.setMessage("Fund Reversing...");
            }else{
                progressDialog.setMessage("Fund Transferring...");
            }

            progressDialog.setCancelable(false);
            showProgress();
            final StringRequest strReq=new StringRequest(Request.Method.POST, new ApiUrls().dmrFundRequestUrl.replaceAll(" ", "%20"),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Fund", "Response");
                            try {
                                JSONObject jObj = new JSONObject(response);
                                // The reply must carry status and message keys; as in the recharge
                                // path, only "success" takes the first branch, and both branches
                                // show the message in the same kind of Snackbar.
                                String status = jObj.getString("status");
                                String message;
                                Snackbar s;

                                if (status.equals("success")) {
                                    hideProgressDialog();
                                    message = Html
                                            .fromHtml(jObj.getString("message"))
                                            .toString();
                                    s = Snackbar.make(retUsernameView, message, Snackbar.LENGTH_INDEFINITE)
                                            .setAction("Okay", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            });
                                    s.show();
                                } else {

                                    hideProgressDialog();
                                    message = Html
                                            .fromHtml(jObj.getString("message"))
                                            .toString();
                                    s = Snackbar.make(retUsernameView, message, Snackbar.LENGTH_INDEFINITE)
                                            .setAction("Okay", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            });
                                    s.show();
                                }
                            } catch (JSONException e) {
                                // JSON error
                                e.printStackTrace();
                                hideProgressDialog();
                                Toast.makeText(fragment.requireActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    hideProgressDialog();
                    Toast.makeText(fragment.requireActivity(), error.getMessage(), Toast.LENGTH_LONG).show();

                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_name", user_name);
                    params.put("type", String.valueOf(type));
                    params.put("amount", amount);
                    params.put("child_id", child_id);
                    params.put("remarks", remarks);
                    params.put("payment_id", String.valueOf(payment_id));
                    params.put("status", String.valueOf(status));
                    params.put("token", AppController.fallbackTag);
                    params.put("version_code", AppUtils.getFixedCode(fragment.requireActivity()));
                    params.put("app_token", fragment.getResources().getString(R.string.def_token));
                    params.put("user_mob", userSession.getSUsernameNew());

                    return params;
                }

            };
            // Same single-attempt policy as the recharge request: 20 second timeout and no retry.
            strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
            // Adding request to request queue
            AppController.getInstance().addRequestWithTag(strReq, tag_string_req);
        }


        /**
         * Guarded by isShowing, so a dismiss from any branch does nothing when the dialog is
         * already gone.
         */
        private void hideProgressDialog() {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        /**
         * Skips show when the dialog is already visible, so a second request from the same holder
         * reuses the dialog that is open.
         */
        private void showProgress() {
            if (!progressDialog.isShowing())
                progressDialog.show();
        }
    }




    /**
     * Public alias for notifyDataSetChanged, which rebinds every visible card. The adapter holds
     * the caller's list itself, so changes to that list appear after this call.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

}

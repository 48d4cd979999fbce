/*
 * Lists transactions as cards and lets the user open a receipt or file a complaint from a card.
 * onBindViewHolder hands each item to TransactionViewHolder.bindTransaction, which fills the texts
 * and colors the status label. It also wires both the raise button and the whole card to the same
 * bottom sheet with receipt and complaint rows. A receipt starts AccountDetails with the
 * transaction's fields as extras. A complaint is typed into a dialog and posted by sendComplaint
 * as a Volley form request while a progress dialog is shown. Every holder builds its own theme,
 * session and progress helpers from the fragment's context.
 */
package app.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import model.TransactionItem;
import app.util.AppUtils;
import theme.ThemePreferences;
import api.ApiUrls;
import session.SessionManager;

public class TransactionAdapter3 extends RecyclerView.Adapter<TransactionAdapter3.TransactionViewHolder> {

    /**
     * Held by reference. The adapter never adds or removes items itself, so changes the owner
     * makes to this list appear after refresh.
     */
    private List<TransactionItem> items;
    private Fragment fragment;
    String statusFilter;


    /**
     * The fragment supplies the context, layout inflater, resources and startActivity for
     * everything the holders do.
     */
    public TransactionAdapter3(Fragment fragment,List<TransactionItem> items,String statusFilter) {
        this.fragment = fragment;
        this.items = items;
        this.statusFilter =statusFilter;
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        holder.bindTransaction(items.get(position));
    }

    /**
     * An inner, non-static class, because holders reach the adapter's fragment for contexts,
     * dialogs and activity launches.
     */
    public  class TransactionViewHolder extends RecyclerView.ViewHolder{

        TextView idText,dateText,bankText,depBankText,paymentModeText,depBranchText,
                amountText,refIdText,retUsernameText,retMobileText,retBalanceText;
        Button raiseButton;
        FrameLayout moneyFrame,colorFrame;

        SessionManager userSession;
        /**
         * One progress dialog per holder, built once and reused by every complaint sent from this
         * card.
         */
        ProgressDialog progressDialog;
        /**
         * The complaint status of the item last bound here. "0" is the only value that shows the
         * raise button, both on bind and after a failed request.
         */
        String statusCode;
        private ThemePreferences themeSettings;
        RelativeLayout transCard;


        public TransactionViewHolder(View view) {
            super(view);

            // requireContext throws IllegalStateException when the fragment is detached, so
            // holders can only be created while it is attached.
            themeSettings = new ThemePreferences(fragment.requireContext());

            idText = (TextView) view.findViewById(R.id.id);
            dateText = (TextView) view.findViewById(R.id.rDate);
            bankText = (TextView) view.findViewById(R.id.bank);
            depBankText = (TextView) view.findViewById(R.id.dep_bank);
            paymentModeText = (TextView) view.findViewById(R.id.paymentmode);
            depBranchText = (TextView) view.findViewById(R.id.dep_branch);
            amountText = (TextView) view.findViewById(R.id.amount);
            refIdText = (TextView) view.findViewById(R.id.ref_id);
            retUsernameText = (TextView) view.findViewById(R.id.ret_username);
            retMobileText= (TextView) view.findViewById(R.id.ret_mobileNumber);
            retBalanceText = (TextView) view.findViewById(R.id.ret_bfBalance);
            moneyFrame = (FrameLayout) view.findViewById(R.id.moneyframe);
            colorFrame = (FrameLayout) view.findViewById(R.id.frameLayout);


            raiseButton = (Button) view.findViewById(R.id.raise);
            progressDialog = new ProgressDialog(fragment.requireContext());
            userSession = new SessionManager(fragment.requireContext());
            transCard = (RelativeLayout) view.findViewById(R.id.trans_card);


            // Runs once per holder, so a theme change reaches only cards whose holders are created
            // afterwards.
            applyCardColor();


        }

        /**
         * Runs on every bind. All texts and both click listeners are set again from the new item,
         * replacing what a recycled holder showed before.
         */
        public void bindTransaction(TransactionItem item){

            String statusText = item.getStatus();

            idText.setText(item.getId());
            dateText.setText(item.getDate());
            bankText.setText(item.getService());
            // Views are filled by layout id, not by their field names. dep_bank shows the amount,
            // dep_branch the status, ref_id the report type and amount the success code.
            depBankText.setText(item.getAmount());
            paymentModeText.setText(item.getPaymentMode());
            depBranchText.setText(item.getStatus());
            retUsernameText.setText(item.getRetUsername());
            retMobileText.setText(item.getRetMobile());
            retBalanceText.setText("LKR "+item.getRetBalance());
            statusCode = item.getComplaintStatus();

            // Hidden on every bind; nothing in this adapter makes it visible again.
            moneyFrame.setVisibility(View.GONE);

            // The status must be non-null. Matching ignores case, so "SUCCESS" and "Success" get
            // the same color. A status outside these four sets no background here.
            if (statusText.equalsIgnoreCase("success")) {
                depBranchText.setBackgroundColor(Color.parseColor("#66CD00"));
            } else if (statusText.equalsIgnoreCase("failed")) {
                depBranchText.setBackgroundColor(Color.parseColor("#FF3232"));
            } else if (statusText.equalsIgnoreCase("pending")) {
                depBranchText.setBackgroundColor(Color.parseColor("#8A96FF"));
            } else if (statusText.equalsIgnoreCase("processing")) {
                depBranchText.setBackgroundColor(Color.parseColor("#C09626"));
            }

            refIdText.setText(item.getReportType());
            amountText.setText(item.getSuccessCode());
            amountText.setTextColor(Color.parseColor("#000000"));
            // INVISIBLE keeps the button's space so the card layout does not shift. "0".equals is
            // null-safe, so a missing complaint status simply hides the button.
            raiseButton.setVisibility("0".equals(statusCode) ? View.VISIBLE : View.INVISIBLE);



            // Replaces any listener from an earlier bind. The anonymous classes capture item, so a
            // tap always acts on the item bound last.
            raiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Inflated with no parent because setContentView below attaches it to the
                    // sheet. A fresh sheet and view are built on every tap.
                    View addtview = fragment.getLayoutInflater().inflate(R.layout.trans_bottomsheet, null);

                    final BottomSheetDialog sheet = new BottomSheetDialog(fragment.requireContext());

                    LinearLayout receipt = (LinearLayout) addtview.findViewById(R.id.receipt);
                    LinearLayout raise = (LinearLayout) addtview.findViewById(R.id.raise_complaint);
                    TextView infoText = (TextView) addtview.findViewById(R.id.infoText);
                    TextView extraText = (TextView) addtview.findViewById(R.id.extraInfoText);

                    String toptext = "For Transaction ID " + item.getId();
                    String extra = "Recharge "+item.getAmount()+" for "+item.getNumber()+" is "+item.getStatus();


                    extraText.setText(extra);
                    infoText.setText(toptext);

                    // Lowercasing first makes the check case-insensitive. For example, "Success"
                    // keeps the receipt row, while "pending" or "failed" hides it and leaves only
                    // the complaint row. The status must not be null.
                    if(!"success".equals(item.getStatus().toLowerCase()))
                    {
                        receipt.setVisibility(View.GONE);
                    }


                    infoText.setText(toptext);


                    receipt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sheet.dismiss();

                            Intent intent = new Intent(fragment.requireContext(), AccountDetails.class);
                            intent.putExtra("request_type", "receipt");

                            String retKey = "recharge";//value passed under the key (eb zone or "recharge")
                            String key = "r_type";//holds the key value to be passed with the intent
                            // For report type "eb" in any case, r_type becomes "EB", the generic
                            // pair written below becomes eb_zone with the item's zone, and eb_name
                            // is added. Any other type writes r_type = "recharge" through that
                            // same pair.
                            if("eb".equals(item.getReportType().toLowerCase())){
                                intent.putExtra("r_type", "EB");
                                retKey=item.getEbZone();
                                key="eb_zone";

                                intent.putExtra("eb_name",item.getEbName());

                            }else {
                                retKey="recharge";
                                key="r_type";
                            }

                            intent.putExtra(key,retKey);

                            intent.putExtra("date", item.getDate());
                            intent.putExtra("status", item.getStatus());
                            intent.putExtra("amount", item.getAmount());
                            intent.putExtra("number", item.getNumber());
                            intent.putExtra("id", item.getId());
                            intent.putExtra("success_code", item.getSuccessCode());
                            intent.putExtra("service", item.getService());
                            intent.putExtra("rtype", item.getReportType());
                            // Only this raise-button path sends trans_id; the receipt opened from
                            // a card tap carries every other extra but not this one.
                            intent.putExtra("trans_id", item.getTransId());
                            intent.putExtra("title", "Receipt");
                            fragment.startActivity(intent);
                        }
                    });

                    raise.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sheet.dismiss();

                            // The dialog's single field takes the complaint text, and its title
                            // shows the transaction id.
                            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
                            final String transId = item.getId();

                            Context context = new View(fragment.requireContext()).getContext();
                            LinearLayout ll = new LinearLayout(context);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            // setMinimumHeight and setMinHeight take pixels, not dp, so these
                            // sizes shrink on denser screens.
                            ll.setMinimumHeight(300);

                            final EditText description = new EditText(fragment.requireContext());
                            description.setMinHeight(200);
                            description.setHint("Description");
                            ll.addView(description);

                            builder.setTitle("Raise Complaint for " + transId);
                            builder.setView(ll);

                            builder.setPositiveButton("Raise", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String comp = description.getText().toString();
                                    // The text is sent as typed, so an empty field still posts a
                                    // complaint with an empty comment. The session username
                                    // identifies the sender.
                                    sendComplaint(userSession.getUsername(), transId, comp);
                                    // Hidden before the reply arrives. After a successful reply it
                                    // stays hidden until this holder is bound again.
                                    raiseButton.setVisibility(View.INVISIBLE);

                                }
                            });
                            // The empty handler is enough because AlertDialog closes itself when
                            // any of its buttons is pressed.
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });
                            builder.show();
                        }
                    });

                    sheet.setContentView(addtview);
                    sheet.show();



                }
            });

            // A tap anywhere on the card opens the same sheet, even when the raise button is
            // hidden. So the complaint row is reachable from here for every status.
            transCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View addtview = fragment.getLayoutInflater().inflate(R.layout.trans_bottomsheet, null);

                    final BottomSheetDialog sheet = new BottomSheetDialog(fragment.requireContext());

                    LinearLayout receipt = (LinearLayout) addtview.findViewById(R.id.receipt);
                    LinearLayout raise = (LinearLayout) addtview.findViewById(R.id.raise_complaint);
                    TextView infoText = (TextView) addtview.findViewById(R.id.infoText);
                    TextView extraText = (TextView) addtview.findViewById(R.id.extraInfoText);

                    String toptext = "For Transaction ID " + item.getId();
                    String extra = "Recharge "+item.getAmount()+" for "+item.getNumber()+" is "+item.getStatus();


                    extraText.setText(extra);
                    infoText.setText(toptext);

                    if(!"success".equals(item.getStatus().toLowerCase()))
                    {
                        receipt.setVisibility(View.GONE);
                    }



                    infoText.setText(toptext);

                    receipt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sheet.dismiss();

                            // Builds the same extras as the raise-button receipt except trans_id.
                            Intent intent = new Intent(fragment.requireContext(), AccountDetails.class);
                            intent.putExtra("request_type", "receipt");

                            String retKey = "recharge";//value passed under the key (eb zone or "recharge")
                            String key = "r_type";//holds the key value to be passed with the intent
                            if("eb".equals(item.getReportType().toLowerCase())){
                                intent.putExtra("r_type", "EB");
                                retKey=item.getEbZone();
                                key="eb_zone";

                                intent.putExtra("eb_name",item.getEbName());

                            }else {
                                retKey="recharge";
                                key="r_type";
                            }

                            intent.putExtra(key,retKey);

                            intent.putExtra("date", item.getDate());
                            intent.putExtra("status", item.getStatus());
                            intent.putExtra("amount", item.getAmount());
                            intent.putExtra("number", item.getNumber());
                            intent.putExtra("id", item.getId());
                            intent.putExtra("success_code", item.getSuccessCode());
                            intent.putExtra("service", item.getService());
                            intent.putExtra("rtype", item.getReportType());
                            intent.putExtra("title", "Receipt");
                            fragment.startActivity(intent);
                        }
                    });

                    raise.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sheet.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
                            final String transId = item.getId();

                            Context context = new View(fragment.requireContext()).getContext();
                            LinearLayout ll = new LinearLayout(context);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            ll.setMinimumHeight(300);

                            final EditText description = new EditText(fragment.requireContext());
                            description.setMinHeight(200);
                            description.setHint("Description");
                            ll.addView(description);

                            builder.setTitle("Raise Complaint for " + transId);
                            builder.setView(ll);

                            builder.setPositiveButton("Raise", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String comp = description.getText().toString();
                                    sendComplaint(userSession.getUsername(), transId, comp);
                                    raiseButton.setVisibility(View.INVISIBLE);

                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });
                            builder.show();
                        }
                    });

                    sheet.setContentView(addtview);
                    sheet.show();
                }
            });
        }

        /**
         * Does nothing unless the stored theme flag is the string "true". It then picks the color
         * array named after the sub-theme, uses only that array's first entry, and paints both
         * frames with it.
         */
        private void applyCardColor() {
            String theme = themeSettings.getTheme();
            String subtheme = themeSettings.getSubTheme();

            ColorStateList colorStateList;


            if ("true".equals(theme)) {
                Resources res = fragment.getResources();
                TypedArray ta = null;

                // The sub-theme must be non-null here. The lowercased name is compared, so "Dark"
                // and "dark" both match. A name outside these cases leaves ta null, and the frames
                // keep their layout colors.
                switch (subtheme.toLowerCase()) {
                    case "dark":
                        ta = res.obtainTypedArray(R.array.dark);
                        break;
                    case "light":
                        ta = res.obtainTypedArray(R.array.light);
                        break;
                    case "orange":
                        ta = res.obtainTypedArray(R.array.orange);
                        break;
                    case "purple":
                        ta = res.obtainTypedArray(R.array.purple);
                        break;
                    case "blue":
                        ta = res.obtainTypedArray(R.array.blue);
                        break;
                    case "red":
                        ta = res.obtainTypedArray(R.array.red);
                        break;
                    case "green":
                        ta = res.obtainTypedArray(R.array.green);
                        break;
                    case "lime":
                        ta = res.obtainTypedArray(R.array.lime);
                        break;
                    case "grey":
                        ta = res.obtainTypedArray(R.array.grey);
                        break;
                    case "pink":
                        ta = res.obtainTypedArray(R.array.pink);
                        break;
                    case "brown":
                        ta = res.obtainTypedArray(R.array.brown);
                        break;
                }

                if (ta != null) {
                    int offset = 0;
                    int defaultColor = 0;

                    // offset++ reads index 0. The entry must be a string Color.parseColor accepts,
                    // in #RRGGBB or #AARRGGBB form, or an IllegalArgumentException is thrown.
                    String text = ta.getString(offset++);

                    //set the color
                    defaultColor = Color.parseColor(text);

                    colorStateList = ColorStateList.valueOf(Color.parseColor(text));

                    colorFrame.setBackgroundColor(defaultColor);
                    moneyFrame.setBackgroundColor(defaultColor);

                    // Returns the TypedArray to the resource pool. It is safe to do here because
                    // text already holds the only value read from it.
                    ta.recycle();


                    // A negative attribute means "not set", so the first row matches unchecked
                    // views and takes the fixed color, while checked views take the theme color.
                    int[][] states = new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    };

                    int[] colors = new int[]{
                            Color.parseColor("#cccccc"),
                            Color.parseColor(text)
                    };

                    colorStateList = new ColorStateList(states, colors);

                }


            }
        }



        /**
         * Shows the progress dialog, queues a POST on the app-wide Volley queue and returns at
         * once; both listeners run later on the main thread. uname, rchId and comment become the
         * user_name, rch_id and comments form fields.
         */
        private void sendComplaint(final String uname, final String rchId,final String comment){

            progressDialog.setMessage("Registering your Complaint...");
            showProgressDialog();

            ApiUrls apiUrls = new ApiUrls();
            StringRequest request = new StringRequest(Request.Method.POST, apiUrls.complaintUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Comp Response", response);
                            JSONObject object = null;

                            try {

                                object = new JSONObject(response);
                                String status = object.getString("status");
                            // The comparison is exact, so any other value, including "Success",
                            // goes to the else branch. That branch also dismisses the dialog and
                            // shows the server's message.
                            if (status.equals("success")) {
                                    dismissDialog();
                                String message = object.getString("message");
                                // Snackbar.make finds a parent by walking up from dateText.
                                // LENGTH_INDEFINITE keeps the snackbar until Okay is tapped, and
                                // the empty handler suffices because tapping an action dismisses
                                // the snackbar.
                                Snackbar.make(dateText, message, Snackbar.LENGTH_INDEFINITE).setAction("Okay", new View.OnClickListener() {
                                    @Override
                                        public void onClick(View v) {

                                        }
                                }).show();

                            } else {
                                //comment failed
                                dismissDialog();
                                String message = object.getString("message");
                                Snackbar.make(dateText, message, Snackbar.LENGTH_INDEFINITE).setAction("Okay", v -> { }).show();


                            }
                            }catch (JSONException e) {
                            // A reply that is not JSON, or that lacks status or message, ends here
                            // and is only printed. If reading status fails, the progress dialog is
                            // left showing.
                            e.printStackTrace();
                        }

                        }

                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network error the dialog is closed, the user is told, and the
                            // raise button follows the bound complaint status again.
                            dismissDialog();
                            VolleyLog.d("Volley Error", error.getMessage());
                            raiseButton.setVisibility("0".equals(statusCode) ? View.VISIBLE : View.INVISIBLE);
                            Snackbar.make(dateText, "Could not register your complaint. Please try again.", Snackbar.LENGTH_INDEFINITE).setAction("Okay", v -> { }).show();
                        }
                    }) {
                // Volley calls this when it encodes the request body, so the session and resource
                // values are read when the request is sent, not when the dialog was confirmed.
                @Override
                protected Map<String, String> getParams() {

                    String token = AppController.fallbackTag;


                    String def_token = fragment.getResources().getString(R.string.def_token);
                    String user_mob= userSession.getMobile();
                    String app_token = AppUtils.getFixedCode(fragment.requireContext());

                    Map<String, String> paramss = new HashMap<>();

                    // token comes from AppController.fallbackTag, version_code from
                    // AppUtils.getFixedCode, and app_token from the def_token string resource.
                    // user_mob is the session's mobile number.
                    paramss.put("user_name", uname);
                    paramss.put("rch_id", rchId);
                    paramss.put("comments",comment);
                    paramss.put("token", token);
                    paramss.put("version_code",app_token);
                    paramss.put("app_token", def_token);
                    paramss.put("user_mob", user_mob);



                    return paramss;
                }
            };

            // Nothing is sent until the shared queue dispatches the request.
            AppController.getInstance().addToRequestQueue(request);

        }

        /**
         * The isShowing checks make both helpers harmless to repeat: a second call in a row does
         * nothing.
         */
        private void dismissDialog() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        private void showProgressDialog() {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

    }

    /**
     * Rebinds every card, which also resets each raise button from its item's complaint status.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

}

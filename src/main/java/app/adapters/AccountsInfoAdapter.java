/*
 * Shows one editable card per account entry and lets the user post a received payment against that
 * entry's ledger. The adapter only hands each AccountItem to its holder. The holder reads theme
 * settings to tint the card, fills its text views in bind and wires two buttons. The tick button
 * copies the displayed due into the input. The update button checks the input, changes the shown
 * due and received totals at once, then posts the amount through Volley. The server reply closes
 * the progress dialog and shows a snackbar whose text comes from the response.
 */
package app.adapters;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiUrls;
import app.util.AppUtils;
import model.AccountItem;
import theme.ThemePreferences;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import session.SessionManager;
import com.android.volley.toolbox.StringRequest;

public class AccountsInfoAdapter extends RecyclerView.Adapter<AccountsInfoAdapter.AccountsInfoViewHolder> {

    /**
     * Supplies the Activity context for dialogs, sessions, toasts and resources. Each holder
     * reaches it through the outer instance, so holders must be created while the fragment is
     * attached, because requireActivity throws otherwise.
     */
    private Fragment fragment;
    /**
     * Held by reference and never copied or edited here, so the caller must notify the adapter
     * after changing the list.
     */
    private List<AccountItem> accounts;

    public AccountsInfoAdapter(Fragment fragment, List<AccountItem> aList) {
        this.fragment = fragment;
        this.accounts = aList;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public void onBindViewHolder(final AccountsInfoViewHolder accountsInfoViewHolder, int i) {
        final AccountItem item = accounts.get(i);
        accountsInfoViewHolder.bind(item);
    }

    @Override
    public AccountsInfoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because RecyclerView adds the row itself; the parent
        // still supplies the layout params.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_accounts_info, viewGroup, false);

        return new AccountsInfoViewHolder(v);
    }

    public class AccountsInfoViewHolder extends RecyclerView.ViewHolder {

        /**
         * Initialised as the holder is built, before the constructor body runs, so the theme
         * preferences are ready when applyCardColor runs at the end of it.
         */
        private ThemePreferences session = new ThemePreferences(fragment.requireActivity());
        TextView nameView;
        TextView agencyNameView;
        TextView mobileNumberView;
        TextView ledgerIdView;
        TextView ledgerDateView;
        TextView transAmountView;
        TextView receivedAmountView;
        EditText receiveAmountInput;
        TextView totalDueView;
        Button updateButton;
        ProgressDialog progressDialog;
        SessionManager userSession;
        ConstraintLayout accountContainer;
        ImageButton tickButton;

        public AccountsInfoViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.name);
            agencyNameView = v.findViewById(R.id.agency_name);
            mobileNumberView = v.findViewById(R.id.mobilenumber);
            ledgerIdView = v.findViewById(R.id.ledger_id);
            ledgerDateView = v.findViewById(R.id.ledgerDate);
            transAmountView = v.findViewById(R.id.Trns_amt);
            receivedAmountView = v.findViewById(R.id.recvd_amt);
            receiveAmountInput = v.findViewById(R.id.recv_amt);
            totalDueView = v.findViewById(R.id.total_due);
            updateButton = v.findViewById(R.id.update_acc);
            progressDialog = new ProgressDialog(fragment.requireActivity());
            userSession = new SessionManager(fragment.requireActivity());
            progressDialog = new ProgressDialog(fragment.requireActivity());
            accountContainer=v.findViewById(R.id.acc_cons);
            tickButton=v.findViewById(R.id.tick);
            // The tint is chosen once per holder and bind never reapplies it, so a changed theme
            // shows only on holders created afterwards.
            applyCardColor();

            // The tick copies whatever due is currently displayed into the input, including a due
            // already lowered by earlier updates on this card.
            tickButton.setOnClickListener((view) -> {
                fillReceivedAmount(view);
            });
        }

        /**
         * Tints the card only when the stored flag is exactly the string "true". The colour name
         * is lowercased, so "Blue" and "BLUE" both pick R.array.blue, while an unknown name leaves
         * the layout's own background. The name must be non-null when the flag is set, since
         * toLowerCase is called on it.
         */
        private void applyCardColor() {
            String cardTheme = session.isCardThemeEnabled();
            String cardColor = session.getCardColorName();
            ColorStateList colorStateList;
            TypedArray ta;
            if ("true".equals(cardTheme)) {
                Resources res = fragment.getResources();

                switch (cardColor.toLowerCase()) {
                    case "brown":
                        ta = res.obtainTypedArray(R.array.brown);
                        break;
                    case "purple":
                        ta = res.obtainTypedArray(R.array.purple);
                        break;
                    case "dark":
                        ta = res.obtainTypedArray(R.array.dark);
                        break;
                    case "orange":
                        ta = res.obtainTypedArray(R.array.orange);
                        break;
                    case "red":
                        ta = res.obtainTypedArray(R.array.red);
                        break;
                    case "light":
                        ta = res.obtainTypedArray(R.array.light);
                        break;
                    case "grey":
                        ta = res.obtainTypedArray(R.array.grey);
                        break;
                    case "blue":
                        ta = res.obtainTypedArray(R.array.blue);
                        break;
                    case "lime":
                        ta = res.obtainTypedArray(R.array.lime);
                        break;
                    case "green":
                        ta = res.obtainTypedArray(R.array.green);
                        break;
                    case "pink":
                        ta = res.obtainTypedArray(R.array.pink);
                        break;
                    case "skyblue":
                        ta = res.obtainTypedArray(R.array.skyblue);
                        break;
                    default:
                        ta = null;
                }

                if (ta != null) {
                    // Only the first entry of the chosen array is used. It must be a colour string
                    // that Color.parseColor accepts, such as "#RRGGBB", or an
                    // IllegalArgumentException is thrown while the holder is built.
                    String color = ta.getString(0);
                    int aColor = Color.parseColor(color);
                    colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                    accountContainer.setBackgroundColor(aColor);
                    // Recycled only after the colour string has been read; the TypedArray must not
                    // be read after this call.
                    ta.recycle();
                    int[][] states = new int[][] {
                            new int[] { -android.R.attr.state_checked}, // unchecked
                            new int[] {  android.R.attr.state_checked}  // checked
                    };
                    int[] colors = new int[]{
                            Color.parseColor("#cccccc"),
                            Color.parseColor(color)
                    };
                    ColorStateList colorList = new ColorStateList(states, colors);
                }
            }
        }

        /**
         * Sends the received amount as a form POST to the ledger URL and shows a non-cancellable
         * progress dialog until a response or an error arrives.
         */
        private void addEntry(final String username, final String ledgerId, final String accId, final String receivedAmount) {
            progressDialog.setMessage("Updating");
            progressDialog.setCancelable(false);
            showProgress();
            Log.d("Ledger", "Report");
            // On success, handleLedgerResponse closes the dialog. On error, the lambda closes it
            // first and then logs, so any reply, good or bad, ends the dialog.
            StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().LEDGER_URL, response -> {
                handleLedgerResponse(response);
            }, error -> {
                dismissProgress();
                onRequestError(error);
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_name", username);
                    params.put("process_type", "add_entry");
                    params.put("amount", receivedAmount);
                    params.put("ledger_id", ledgerId);
                    params.put("acc_id", accId);
                    params.put("token", AppController.fallbackTag);
                    params.put("version_code", AppUtils.getFixedCode(fragment.requireActivity()));
                    params.put("app_token", fragment.getResources().getString(R.string.def_token));
                    params.put("user_mob", userSession.getMobileNumber());
                    // The logged copy leaves out both token entries, while the returned map still
                    // carries them to the server.
                    Map<String, String> loggedParams = new HashMap<>(params);
                    loggedParams.remove("token");
                    loggedParams.remove("app_token");
                    Log.d(VolleyLog.TAG, "getParams: " + loggedParams);
                    return params;
                }
            };
            // Adding request to request queue
            AppController.getInstance().addRequestWithTag(strReq, "req_ledger");
        }

        private void dismissProgress() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Changes the displayed totals before the server answers, so the card shows the new due
         * and received amounts even if the request later fails. Only a success reply clears the
         * input.
         */
        private void onUpdateClick(AccountItem item, View v) {
            String account = item.getAccountId();
            String ledger = item.getLedgerId();
            String amount = receiveAmountInput.getText().toString();
            // An empty input or zero is rejected here; a non-numeric input such as "1.5" is
            // rejected as well.
            if (TextUtils.isEmpty(amount) || isInvalidAmount(amount)) {
                Toast.makeText(fragment.requireActivity(), "Enter Received Amount Value To Update", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // Parsing stops at the first text that is not an integer, leaving that value and
                // any later one at 0. For example, a due shown as "1200.50" leaves due and amt at
                // 0, so the due view becomes "0" and the received amount stays as it was.
                int recvd = 0;
                int due = 0;
                int amt = 0;
                try {
                    recvd = Integer.parseInt(receivedAmountView.getText().toString());
                    due = Integer.parseInt(totalDueView.getText().toString());
                    amt = Integer.parseInt(receiveAmountInput.getText().toString());
                } catch (NumberFormatException nfe) {
                    System.out.println("Could not parse " + nfe);
                }
                // Worked example: received "500", due "1200" and input "300" give a due of 1200 -
                // 300 = 900 and a received amount of 500 + 300 = 800.
                due = due - amt;
                Log.d(VolleyLog.TAG, "bind: " + due);
                totalDueView.setText(String.valueOf(due));
                recvd = recvd + amt;
                receivedAmountView.setText(String.valueOf(recvd));
                Toast.makeText(fragment.requireActivity(), amount, Toast.LENGTH_SHORT).show();
                // Sends the raw input string rather than the parsed int, so "0300" reaches the
                // server as typed.
                addEntry(userSession.getUserName(), ledger, account, amount);

            }
        }

        /**
         * Treats zero, and anything Integer.parseInt rejects, as invalid. A negative whole number
         * such as "-50" passes, so the shown due grows by 50 and the received amount shrinks by
         * 50.
         */
        private boolean isInvalidAmount(String amount) {
            try {
                return Integer.parseInt(amount) == 0;
            } catch (NumberFormatException nfe) {
                return true;
            }
        }

        private static void onOkayClickedSuccess(View v) {

        }

        private static void onOkayClickedFailed(View v) {

        }

        private static void onOkayClickedOther(View v) {

        }

        /**
         * Expects a JSON object with "status" and "message" strings. Status is compared after
         * lowercasing, so "SUCCESS" matches. Missing keys or non-JSON text end in the caught
         * JSONException, after the dialog has already been closed.
         */
        private void handleLedgerResponse(String response) {
            Log.d("LedgerFragment", "getLedger: " + response);
            try {
                dismissProgress();
                JSONObject res = new JSONObject(response);
                String status = res.getString("status").toLowerCase();
                String message = res.getString("message");
                Snackbar snackbar;
                if (status.equals("success")) {
                    receiveAmountInput.setText("");
                    // Any view on the card can serve as the anchor, because Snackbar.make searches
                    // up the hierarchy from it for a parent to attach to.
                    snackbar = Snackbar.make(mobileNumberView, message, Snackbar.LENGTH_SHORT)

                            .setAction("Okay", view -> onOkayClickedSuccess(view));

                } else if (status.equals("failed")) {
                    snackbar = Snackbar.make(mobileNumberView, message, Snackbar.LENGTH_SHORT)

                            .setAction("Okay", view -> onOkayClickedFailed(view));
                } else {
                    snackbar = Snackbar.make(mobileNumberView, message, Snackbar.LENGTH_SHORT)

                            .setAction("Okay", view -> onOkayClickedOther(view));
                }
                snackbar.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * On a network error only a log entry is written here; the caller closes the progress dialog.
         */
        private static void onRequestError(VolleyError error) {
            VolleyLog.e("volleyErr", String.valueOf(error));
        }

        private void fillReceivedAmount(View v){
            // Copies the text exactly as shown, so a non-integer due such as "1200.50" lands in
            // the input and is then rejected by isInvalidAmount.
            receiveAmountInput.setText(totalDueView.getText().toString());
        }

        private void showProgress() {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        /**
         * Fills the views straight from the item's strings. The update listener is set again on
         * every bind so that it captures this item, and a recycled holder never posts for its
         * former row.
         */
        public void bind(AccountItem item) {
            nameView.setText(item.getName());
            agencyNameView.setText(item.getAgencyName());
            mobileNumberView.setText(item.getMobileNumber());
            ledgerIdView.setText(item.getLedgerId());
            ledgerDateView.setText(item.getLedgerDate());
            transAmountView.setText(item.getTransAmount());
            receivedAmountView.setText(item.getReceivedAmount());
            totalDueView.setText(item.getTotalDue());
            updateButton.setOnClickListener(v -> {
                onUpdateClick(item, v);
            });
        }
    }
}

/*
 * Binds a list of model.TransactionItem entries into card_transaction rows of a RecyclerView
 * hosted by a Fragment. Each holder finds its views once, hides the raise button, and, if the
 * stored theme preference enables it, paints two frames from a two-entry color array chosen by the
 * stored color name. bind writes the item's fields into the text views with fixed text colors,
 * blanks fields that arrive as the literal text "null", and tints the status view by status. For
 * successful items only, bind also makes the card open AccountDetails with the item passed as
 * receipt extras. The fragment must be attached whenever holders are created or cards are clicked,
 * since both paths call requireActivity.
 */
package app.adapters;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.R;

import java.util.List;

public class TransactionAdapter2 extends RecyclerView.Adapter<TransactionAdapter2.TransactionViewHolder> {

    /**
     * The caller's list is kept as given, read by position in onBindViewHolder and sized by
     * getItemCount, so changes made to it later show up only when the adapter is notified.
     */
    private List<model.TransactionItem> transactions;
    /**
     * Supplies the activity for theme preferences and intents, the Resources for color arrays, and
     * startActivity for the receipt screen.
     */
    private Fragment fragment;

    public TransactionAdapter2(Fragment fragment,List<model.TransactionItem> transactions) {
        this.fragment=fragment;
        this.transactions = transactions;

    }


    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout params but not attached, because
        // RecyclerView attaches holder views itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        model.TransactionItem transaction = transactions.get(position);
        holder.bind(transaction);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public class TransactionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Several names don't match what bind puts in them: depBankText shows the amount,
         * depBranchText the status, refIdText the reference id with a currency prefix, amountText
         * the number, and transNameText the transaction amount.
         */
        TextView idText, dateText, bankText,afterBalanceText, depBankText, paymentModeText, depBranchText,transNameText;
        TextView amountText, refIdText, retUsernameText, retMobileText, retBfBalanceText, apiRemarkText, statusText;
        RelativeLayout transCard;
        Button raiseButton;
        FrameLayout frameLayout,moneyFrame;
        theme.ThemePreferences prefs ;


        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            idText = itemView.findViewById(R.id.id);
            dateText = itemView.findViewById(R.id.rDate);
            bankText = itemView.findViewById(R.id.bank);
            depBankText = itemView.findViewById(R.id.dep_bank);
            paymentModeText = itemView.findViewById(R.id.paymentmode);
            depBranchText = itemView.findViewById(R.id.dep_branch);
            amountText = itemView.findViewById(R.id.amount);
            refIdText = itemView.findViewById(R.id.ref_id);
            retUsernameText = itemView.findViewById(R.id.ret_username);
            retMobileText = itemView.findViewById(R.id.ret_mobileNumber);
            retBfBalanceText = itemView.findViewById(R.id.ret_bfBalance);
            apiRemarkText = itemView.findViewById(R.id.api_remark);
            statusText = itemView.findViewById(R.id.status);
            afterBalanceText = itemView.findViewById(R.id.ret_afterbalance);
            transNameText = itemView.findViewById(R.id.trans_name);
            // requireActivity throws IllegalStateException if the fragment is not attached, so
            // holders can only be created while it is.
            prefs = new theme.ThemePreferences(fragment.requireActivity());
            frameLayout = itemView.findViewById(R.id.frameLayout);
            moneyFrame = itemView.findViewById(R.id.moneyframe);
            transCard = itemView.findViewById(R.id.trans_card);
            raiseButton = itemView.findViewById(R.id.raise);
            // INVISIBLE hides the button but keeps its space in the layout, so the card keeps its
            // shape.
            raiseButton.setVisibility(View.INVISIBLE);
            // Colors are applied once per holder, not per bind, so a theme change only shows on
            // holders created after it.
            applyCardColors();
        }

        private void applyCardColors() {

            // Both preferences are strings; coloring happens only when the enabled flag is exactly
            // "true", otherwise the layout's own backgrounds stay.
            String enable_color = prefs.getColorEnabled();
            String color_name = prefs.getColorName();

            if ("true".equals(enable_color)) {
                Resources resources = fragment.getResources();

                TypedArray array = null;
                // The name is matched ignoring case, so "Blue" picks the blue array; a name not
                // listed leaves array null and skips coloring.
                switch (color_name.toLowerCase()) {
                    case "green":
                        array = resources.obtainTypedArray(R.array.green);
                        break;
                    case "pink":
                        array = resources.obtainTypedArray(R.array.pink);
                        break;
                    case "blue":
                        array = resources.obtainTypedArray(R.array.blue);
                        break;
                    case "red":
                        array = resources.obtainTypedArray(R.array.red);
                        break;
                    case "orange":
                        array = resources.obtainTypedArray(R.array.orange);
                        break;
                    case "dark":
                        array = resources.obtainTypedArray(R.array.dark);
                        break;
                    case "grey":
                        array = resources.obtainTypedArray(R.array.grey);
                        break;
                    case "light":
                        array = resources.obtainTypedArray(R.array.light);
                        break;
                    case "purple":
                        array = resources.obtainTypedArray(R.array.purple);
                        break;
                    case "lime":
                        array = resources.obtainTypedArray(R.array.lime);
                        break;
                    case "brown":
                        array = resources.obtainTypedArray(R.array.brown);
                        break;
                }

                if (array != null) {
                    // Entry 0 colors frameLayout and entry 1 colors moneyFrame; each must be a
                    // string Color.parseColor accepts, otherwise it throws
                    // IllegalArgumentException.
                    String startColor = array.getString(0);
                    String endColor = array.getString(1);

                    int startColorInt = Color.parseColor(startColor);
                    int endColorInt = Color.parseColor(endColor);

                    frameLayout.setBackgroundColor(startColorInt);
                    moneyFrame.setBackgroundColor(endColorInt);

                    ColorStateList startColorState = ColorStateList.valueOf(Color.parseColor(startColor));

                    // Recycling hands the TypedArray back to the system, so it must come after the
                    // last read from it.
                    array.recycle();
                }
            }
        }


        public void bind(model.TransactionItem transaction) {

            String status = transaction.getStatus();
            String trans_amo_cul = transaction.getTransAmount();
            String succ_code = transaction.getSuccessCode();
            String remar = transaction.getApiRemark();


            idText.setText(transaction.getId());
            dateText.setText(transaction.getDate());
            bankText.setText(transaction.getBank());
            // The raw fields are written first; the "null" checks further down overwrite some of
            // them, so those checks must stay after this block.
            depBankText.setText("LKR " + (transaction.getAmount()));
            paymentModeText.setText(transaction.getPaymentMode());
            depBranchText.setText(transaction.getStatus());
            retUsernameText.setText(transaction.getUsername());
            refIdText.setText("LKR "+(transaction.getRefId()));
            retMobileText.setText(transaction.getMobileNumber());
            apiRemarkText.setText(transaction.getApiRemark());
            retBfBalanceText.setText("LKR " + transaction.getBfBalance());
            statusText.setText(transaction.getSuccessCode());
            amountText.setText(transaction.getNumber());
            transNameText.setText("LKR " +transaction.getTransAmount());
            afterBalanceText.setText("LKR " +transaction.getAfterBalance());

            // Fixed text colors are set on every bind, so each row looks the same whatever the
            // holder showed before.
            bankText.setTextColor(Color.parseColor("#FF071E07"));
            amountText.setTextColor(Color.parseColor("#FF071E07"));
            paymentModeText.setTextColor(Color.parseColor("#FF071E07"));
            depBankText.setTextColor(Color.parseColor("#FF071E07"));
            refIdText.setTextColor(Color.parseColor("#FF720019"));

            // The test ignores case, so "SUCCESS" also enables the receipt; the listener captures
            // this transaction, so a click opens the item bound at that time.
            if ("success".equalsIgnoreCase(transaction.getStatus())){
                transCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = null;
                        // Opening the receipt depends on the fragment still being attached at
                        // click time, since requireActivity is called inside the listener.
                        intent = new Intent(fragment.requireActivity(), AccountDetails.class);
                        intent.putExtra("request_type", "receipt");
                        intent.putExtra("r_type", "eb");
                        // The item's bank goes under eb_name and its payment mode under eb_zone,
                        // alongside its other fields under their own names.
                        intent.putExtra("eb_name", transaction.getBank());
                        intent.putExtra("eb_zone", transaction.getPaymentMode());
                        intent.putExtra("date", transaction.getDate());
                        intent.putExtra("status", transaction.getStatus());
                        intent.putExtra("amount", transaction.getAmount());
                        intent.putExtra("number", transaction.getNumber());
                        intent.putExtra("id", transaction.getId());
                        intent.putExtra("success_code", transaction.getSuccessCode());
                        intent.putExtra("title", "Receipt");
                        intent.putExtra("service","EB");
                        intent.putExtra("rtype","EB");
                        fragment.startActivity(intent);
                    }
                });
            } else {
                // Recycled holders must not keep a receipt listener from an earlier item
                transCard.setOnClickListener(null);
            }

            // Values equal to the text "null", in any case, count as missing; for the amount, the
            // line becomes "LKR  -0" (two spaces, then "-0"). A real null reference is not matched
            // by these checks.
            if ("null".equalsIgnoreCase(trans_amo_cul)){
                transNameText.setText("LKR "+" -"+ (0));
            }
            // A missing success code or remark is blanked rather than shown as the word "null".
            if ("null".equalsIgnoreCase(succ_code)) {
                statusText.setText("");
            }
            if ("null".equalsIgnoreCase(remar)) {
                apiRemarkText.setText("");
            }
            // Only four statuses get a background color; any other value leaves depBranchText's
            // background as it was.
            if (status.equalsIgnoreCase("success")) {
                depBranchText.setBackgroundColor(Color.parseColor("#66CD00"));
            }else if (status.equalsIgnoreCase("failed")) {
                depBranchText.setBackgroundColor(Color.parseColor("#FF3232"));
            }
            else if (status.equalsIgnoreCase("pending")) {
                depBranchText.setBackgroundColor(Color.parseColor("#8A96FF"));
            }
            else if (status.equalsIgnoreCase("processing")) {
                depBranchText.setBackgroundColor(Color.parseColor("#C09626"));
            }

        }
    }
}

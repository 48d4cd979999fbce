/*
 * Lists money-transfer transactions as cards, one per TransactionItem, and the holder does all the
 * binding. When a holder is created, it reads the saved theme and colours its two frames once. On
 * each bind it fills every text field, sets the text and status colours, and attaches a
 * receipt-opening click only to successful transactions. Theme colours therefore follow the theme
 * saved when a row was inflated, while item data follows each bind. Both steps use the fragment's
 * activity or resources, so the fragment must be attached when rows are created and when they are
 * tapped.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.R;

import java.util.List;

import model.TransactionItem;
import theme.ThemePreferences;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    private List<TransactionItem> items;
    private Fragment fragment;


    public TransactionAdapter(Fragment fm,  List<TransactionItem> items) {
        this.fragment = fm;
        this.items = items;
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_transaction, parent, false);

        return new TransactionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, final int position) {
        // Hands all filling to the holder, so the binding logic stays next to the views it
        // touches.
        holder.bind(items.get(position));
    }

    /**
     * An inner class rather than a static one, because it reads the adapter's fragment for the
     * theme store, the resources and starting the receipt activity.
     */
    public class TransactionViewHolder extends RecyclerView.ViewHolder {

        TextView idText;
        TextView rDateText;
        TextView bankText;
        TextView depBankText;
        TextView paymentModeText;
        TextView depBranchText;
        TextView amountText;
        TextView refIdText;
        TextView retUsernameText;
        TextView retMobileNumberText;
        TextView retBfBalanceText;
        TextView apiRemarkText;
        TextView statusText;
        TextView retAfterBalanceText;
        TextView transNameText;
        FrameLayout frameLayout, moneyFrame;
        Button raiseButton;
        RelativeLayout transCard;
        ThemePreferences themeStore;


        public TransactionViewHolder(View itemView) {
            super(itemView);
            idText = itemView.findViewById(R.id.id);
            rDateText= itemView.findViewById(R.id.rDate);
            bankText = itemView.findViewById(R.id.bank);
            depBankText = itemView.findViewById(R.id.dep_bank);
            paymentModeText = itemView.findViewById(R.id.paymentmode);
            depBranchText = itemView.findViewById(R.id.dep_branch);
            amountText = itemView.findViewById(R.id.amount);
            refIdText = itemView.findViewById(R.id.ref_id);
            retUsernameText = itemView.findViewById(R.id.ret_username);
            retMobileNumberText = itemView.findViewById(R.id.ret_mobileNumber);
            retBfBalanceText = itemView.findViewById(R.id.ret_bfBalance);
            apiRemarkText = itemView.findViewById(R.id.api_remark);
            statusText = itemView.findViewById(R.id.status);
            retAfterBalanceText = itemView.findViewById(R.id.ret_afterbalance);
            transNameText = itemView.findViewById(R.id.trans_name);
            // Needs the fragment attached at construction time, because the theme store is built
            // from fragment.requireActivity() and the resources come from the fragment.
            themeStore = new ThemePreferences(fragment.requireActivity());
            frameLayout = (FrameLayout) itemView.findViewById(R.id.frameLayout);
            moneyFrame = itemView.findViewById(R.id.moneyframe);
            transCard = itemView.findViewById(R.id.trans_card);
            raiseButton = itemView.findViewById(R.id.raise);

            // Hidden once at creation, and bind never shows it, so it stays invisible for the life
            // of the row.
            raiseButton.setVisibility(View.INVISIBLE);

            // Runs once per holder, so a later theme change reaches only rows inflated after it.
            applyStatusColors();

        }

        /**
         * Colours frameLayout and moneyFrame from a theme array when the stored flag is the text
         * true. A disabled theme, or a colour name the switch does not know, leaves the layout's
         * own colours.
         */
        private void applyStatusColors(){

            String val = themeStore.getThemeEnabled();
            String color = themeStore.getThemeColor();

            if("true".equals(val)) {

               Resources resources=fragment.getResources();

                TypedArray ta = null;
                String backgroundColor,titleColor;
                // each theme array holds the background color first and the title color second
                switch (color.toLowerCase()){
                    // Matching uses the lowercased name, so Blue and BLUE both pick the blue
                    // array. A null colour name throws on toLowerCase when the theme is enabled.
                    case "orange":
                        ta=resources.obtainTypedArray(R.array.orange);  break;
                    case "red":
                        ta=resources.obtainTypedArray(R.array.red);  break;
                    case "green":
                        ta=resources.obtainTypedArray(R.array.green);   break;
                    case "blue":
                        ta=resources.obtainTypedArray(R.array.blue);  break;
                    case "grey":
                        ta=resources.obtainTypedArray(R.array.grey);  break;
                    case "pink":
                        ta=resources.obtainTypedArray(R.array.pink);  break;
                    case "brown":
                        ta=resources.obtainTypedArray(R.array.brown);  break;
                    case "light":
                        ta=resources.obtainTypedArray(R.array.light);  break;
                    case "dark":
                        ta=resources.obtainTypedArray(R.array.dark);  break;
                    case "lime":
                        ta=resources.obtainTypedArray(R.array.lime);  break;
                    case "purple":
                        ta=resources.obtainTypedArray(R.array.purple);  break;

                }

                if(ta!=null) {
                    // Color.parseColor throws IllegalArgumentException for text it cannot read, so
                    // each of the two array entries must be a valid colour string.
                    backgroundColor = ta.getString(0);
                    titleColor = ta.getString(1);

                    final int backgroundColor_ = Color.parseColor(backgroundColor);
                    final int titleColor_ = Color.parseColor(titleColor);

                    frameLayout.setBackgroundColor(backgroundColor_);
                    moneyFrame.setBackgroundColor(titleColor_);

                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(backgroundColor));
                    // Returns the TypedArray to the system after its strings are read, so ta must
                    // not be read after this point.
                    ta.recycle();

                    ColorStateList buttonColorStateList = new ColorStateList(
                            new int[][]{
                                    new int[]{-android.R.attr.state_checked},

                                    new int[]{android.R.attr.state_checked}
                            },
                            new int[]{
                                    Color.parseColor("#cccccc")

                                    , Color.parseColor(backgroundColor)

                            }
                    );


                }

            }

        }

        /**
         * Fills every view on each bind, which is what lets a recycled holder show the new item
         * with nothing left over. Several views hold fields other than their names suggest:
         * depBranchText shows the status and amountText shows the IFSC.
         */
        public void bind(final TransactionItem item) {
            final String status=item.getStatus();
            // When the deducted amount is the text null, the steps below show a zero deduction and
            // blank the after-balance and ref id.
            final String code=item.getDeductedAmount();

            idText.setText(item.getId());
            rDateText.setText(item.getDate());
            bankText.setText(item.getBank());
            depBankText.setText("LKR " + item.getAmount());
            paymentModeText.setText(item.getNumber());
           depBranchText.setText(item.getStatus());
            amountText.setText(item.getIfsc());
            refIdText.setText(item.getRefId());
            retUsernameText.setText(item.getUsername());
            retMobileNumberText.setText(item.getMobileNumber());
            retBfBalanceText.setText("LKR " + item.getBeforeBalance());
            apiRemarkText.setText(item.getSuccessCode());
            statusText.setText(item.getStatusMessage());
            retAfterBalanceText.setText("LKR " + item.getAfterBalance());
            // Set for every row here and overwritten below when the deducted amount is the text
            // null, so this line must stay before that check.
            transNameText.setText("LKR  -"+item.getDeductedAmount());


            // Only a status equal to success, in any letter case, gets a click handler. The colour
            // chain further down calls equalsIgnoreCase on status itself, so status must be
            // non-null.
            if ("success".equalsIgnoreCase(item.getStatus())) {
                transCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the receipt screen with the item's fields passed as string extras.
                        // requireActivity throws if the fragment is detached at tap time.
                        Intent i = new Intent(fragment.requireActivity(), AccountDetails.class);
                        i.putExtra("title", "Receipt");
                        i.putExtra("request_type", "receipt");
                        i.putExtra("r_type", "dmr");
                        i.putExtra("date", item.getDate());
                        i.putExtra("status", item.getStatus());
                        i.putExtra("amount", item.getAmount());
                        i.putExtra("number", item.getNumber());
                        i.putExtra("ifsc", item.getIfsc());
                        i.putExtra("id",item.getId());
                        i.putExtra("success_code", item.getSuccessCode());
                        i.putExtra("service","Money Transfer");
                        i.putExtra("rtype","DMR");
                        fragment.startActivity(i);

                    }
                });


            } else {
                // Clearing the listener stops a recycled card from opening the receipt of an
                // earlier successful item.
                transCard.setOnClickListener(null);
            }

            // Set on each bind whatever the status, so every row gets the same text colours.
            bankText.setTextColor(Color.parseColor("#FF071E07"));
            paymentModeText.setTextColor(Color.parseColor("#FF071E07"));
            amountText.setTextColor(Color.parseColor("#FF071E07"));
            depBankText.setTextColor(Color.parseColor("#FF071E07"));
            refIdText.setTextColor(Color.parseColor("#FF720019"));
            // The comparison ignores case, so NULL also matches, but a real null deducted amount
            // throws here. Example: the text null shows LKR  -0 with the after-balance and ref id
            // blank, while 12.50 keeps LKR  -12.50 and both of those fields.
            if(code.equalsIgnoreCase("null")){

                transNameText.setText("LKR  -0");
                retAfterBalanceText.setText("");
                refIdText.setText("");
            }


            // Chooses the status badge background from five cases, ignoring letter case. Any
            // status not listed, an empty one included, gets the last colour.
            if(status.equalsIgnoreCase("success")){
                depBranchText.setBackgroundColor(Color.parseColor("#084704"));
            }
            else if(status.equalsIgnoreCase("failed")){
                depBranchText.setBackgroundColor(Color.parseColor("#FF3232"));
            }
            else if(status.equalsIgnoreCase("pending")){
                depBranchText.setBackgroundColor(Color.parseColor("#8A96FF"));
            }
            else if(status.equalsIgnoreCase("processing")){
                depBranchText.setBackgroundColor(Color.parseColor("#C09626"));
            }else{
                depBranchText.setBackgroundColor(Color.parseColor("#22ed15"));
            }


        }//method
    }
}

/*
 * Shows online-payment ledger entries as cards, one per LedgerItem. onBindViewHolder writes the
 * transfer id, date, status, amount and type, and colours the status text by its value. It also
 * builds a balance summary whose length depends on whether the payment succeeded. The holder looks
 * up the card's text views once per inflated row.
 */
package app.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.R;

import java.util.List;

import app.models.LedgerItem;
import api.ItemState;

public class PaymentReportAdapter extends RecyclerView.Adapter<PaymentReportAdapter.PaymentReportViewHolder> {

    private List<LedgerItem> items;
    /**
     * Only its resources are read here, to get the rupee sign.
     */
    private Fragment fragment;

    public PaymentReportAdapter(Fragment fm, List<LedgerItem> items) {
        this.fragment = fm;
        this.items = items;
    }

    @Override
    public PaymentReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_onlinepayment_report, parent, false);

        return new PaymentReportAdapter.PaymentReportViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PaymentReportViewHolder holder, final int position) {

        LedgerItem item = items.get(position);

        holder.transferIdText.setText(item.getTransferId());
        holder.ledgerDateText.setText(item.getDate());
        holder.paymentStatusText.setText(item.getStatus());
        // The rupee sign comes from string resources read through the fragment, so the fragment
        // must be attached while rows are bound.
        holder.debitCreditText.setText(fragment.getResources().getString(R.string.indian_rupee)+item.getAmount());
        // Every status shows the before-balance, and only payment-success appends the charges and
        // after-balance lines. Example: before 500, charges 5, after 495 with status
        // payment-success gives three lines, while payment-failed gives only the first.
        String currentBalance = "Before Balance : "+item.getBeforeBalance();
            // Putting the literal first means a null status does not throw and falls through to
            // the last branch.
            if(  ("payment-success").equals(item.getStatus())){
                holder.paymentStatusText.setTextColor(Color.parseColor("#66CD00"));
                currentBalance += "\nCharges             : "+item.getCharges();
                currentBalance += "\nAfter Balance     : "+item.getAfterBalance();


            }
            else if(  ("payment-failed").equals(item.getStatus())){
                holder.paymentStatusText.setTextColor(Color.parseColor("#FF3232"));

            }
            else {
                // Any other status, null included, gets this third colour.
                holder.paymentStatusText.setTextColor(Color.parseColor("#8A96FF"));
            }
        holder.currentBalanceText.setText(currentBalance);
        holder.commentText.setText(item.getComment());
        // subType is read as a field rather than through a getter. A null part is printed as the
        // text null by string concatenation.
        holder.typeText.setText(item.getType() + "-"+item.subType);
    }//method

    public class PaymentReportViewHolder extends RecyclerView.ViewHolder {

        TextView transferIdText;
        TextView paymentStatusText;
        TextView debitCreditText;
        TextView balanceText,ledgerDateText,commentText,typeText;
        TextView currentBalanceText;
        ItemState state;

        public PaymentReportViewHolder(View itemView) {
            super(itemView);

            transferIdText = itemView.findViewById(R.id.transferID);
            paymentStatusText = itemView.findViewById(R.id.paymentStatus);
            debitCreditText = itemView.findViewById(R.id.debCredit);
            balanceText = itemView.findViewById(R.id.balance);
            ledgerDateText = itemView.findViewById(R.id.ledgerDate);
            commentText = itemView.findViewById(R.id.comment);
            typeText = itemView.findViewById(R.id.type);
            currentBalanceText = itemView.findViewById(R.id.current_bal);

            state = new ItemState();
        }

    }//class
}

/*
 * Shows deposit transactions as cards, one per TransactionItem, with id, deposit date, bank,
 * deposit bank, payment mode and a status badge. bind colours the badge by status. refresh lets
 * the owner redraw every row after changing the shared list in place.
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

import model.TransactionItem;

public class RechargeDetailAdapter extends RecyclerView.Adapter<RechargeDetailAdapter.RechargeDetailViewHolder> {

    private Fragment fragment;
    private List<TransactionItem> rechargeDetails;

    public RechargeDetailAdapter(Fragment fragment, List<TransactionItem> RDList) {
        this.fragment = fragment;
        this.rechargeDetails = RDList;
    }

    @Override
    public int getItemCount() {
        return rechargeDetails.size();
    }

    @Override
    public void onBindViewHolder(final RechargeDetailViewHolder rechargeDetailViewHolder, int i) {
        final TransactionItem item = rechargeDetails.get(i);
        rechargeDetailViewHolder.bind(item);
    }

    @Override
    public RechargeDetailViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_recharge_detail, viewGroup, false);

        return new RechargeDetailViewHolder(v);
    }

    public class RechargeDetailViewHolder extends RecyclerView.ViewHolder {

        TextView idView;
        TextView depositDateView;
        TextView bankView;
        TextView depositBankView;
        TextView paymentModeView;
        TextView depositBranchView;

        public RechargeDetailViewHolder(View v) {
            super(v);
            idView = v.findViewById(R.id.id);
            depositDateView = v.findViewById(R.id.rDate);
            bankView = v.findViewById(R.id.bank);
            depositBankView = v.findViewById(R.id.dep_bank);
            paymentModeView = v.findViewById(R.id.paymentmode);
            depositBranchView = v.findViewById(R.id.dep_branch);
        }

        public void bind(TransactionItem item) {
            String status = item.getStatus();
            idView.setText(item.getId());
            depositDateView.setText(item.getDepositDate());
            bankView.setText(item.getBank());
            depositBankView.setText(item.getDepositBank());
            paymentModeView.setText(item.getPaymentMode());
            // The view looked up as dep_branch shows the status text, not a branch.
            depositBranchView.setText(item.getStatus());
            // Status is matched ignoring case, so "SUCCESS" and "Success" both get "#66CD00", and
            // it must be non-null, since equalsIgnoreCase is called on it. Any status outside
            // these four leaves the background unchanged, so a recycled holder keeps the colour of
            // its previous row.
            if (status.equalsIgnoreCase("success")) {
                depositBranchView.setBackgroundColor(Color.parseColor("#66CD00"));
            } else if (status.equalsIgnoreCase("failed")) {
                depositBranchView.setBackgroundColor(Color.parseColor("#FF3232"));
            } else if (status.equalsIgnoreCase("pending")) {
                depositBranchView.setBackgroundColor(Color.parseColor("#8A96FF"));
            } else if (status.equalsIgnoreCase("processing")) {
                depositBranchView.setBackgroundColor(Color.parseColor("#C09626"));
            }
        }
    }
    /**
     * Rebinds all rows without item-level animation. The adapter keeps the caller's list by
     * reference, so changes made to it elsewhere appear only after this call or another notify
     * call.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

}

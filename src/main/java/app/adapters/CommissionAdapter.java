/*
 * Shows commission rates as cards, one per CommissionItem, each with operator, type and commission
 * text. The commission string is parsed as HTML, so markup in it renders as styled text rather
 * than as literal tags. The list is read by reference and never changed here.
 */
package app.adapters;

import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.R;

import java.util.List;

import app.recharge.CommissionFragment;
import model.CommissionItem;

public class CommissionAdapter extends RecyclerView.Adapter<CommissionAdapter.CommissionViewHolder> {

    private Fragment fragment;
    private List<CommissionItem> commissions;


    /**
     * Its parameter type means only a CommissionFragment can build this adapter, although the
     * reference is stored as a plain Fragment.
     */
    public CommissionAdapter(CommissionFragment fragment, List<CommissionItem> clist) {
        this.fragment = fragment;
        this.commissions = clist;
    }

    @Override
    public int getItemCount() {
        return commissions.size();
    }

    @Override
    public void onBindViewHolder(final CommissionViewHolder commissionViewHolder, int i) {
        Log.d("OnBind", "ViewHolder");
        final CommissionItem item = commissions.get(i);
        commissionViewHolder.operatorView.setText(item.getOperator());
        commissionViewHolder.typeView.setText(item.getType());
        // Html.fromHtml turns tags such as <b> or <br> into styled spans, so the view shows
        // formatting instead of raw markup.
        commissionViewHolder.commissionView.setText(Html.fromHtml(item.getCommission()));
    }

    @Override
    public CommissionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Log.d("OnCreate", "ViewHolder");
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_commission, viewGroup, false);

        return new CommissionViewHolder(v);
    }

    public class CommissionViewHolder extends RecyclerView.ViewHolder {

        TextView operatorView;
        TextView commissionView;
        TextView typeView;

        public CommissionViewHolder(View v) {
            super(v);
            operatorView = v.findViewById(R.id.operator);
            commissionView = v.findViewById(R.id.commission);
            typeView = v.findViewById(R.id.type);

        }
    }
}

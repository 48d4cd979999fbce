/*
 * Shows recharge plans as cards, one per PlanItem, with amount, validity, description and
 * talktime. The optional serviceType given at construction only decides the currency prefix on the
 * amount. Every field is set on each bind, so a recycled card carries nothing over from its
 * earlier item.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.R;

import java.util.List;

import app.model.PlanItem;

public class PlansAdapter extends RecyclerView.Adapter<PlansAdapter.PlansViewHolder> {

    private List<PlanItem> items;
    Fragment fragment;
    /**
     * Stays empty unless the three-argument constructor is used, so the two-argument form always
     * gets the non-dth prefix.
     */
    private String serviceType = "";

    public PlansAdapter(Fragment fm, List<PlanItem> items) {
        this.fragment = fm;
        this.items = items;
    }

    public PlansAdapter(Fragment fm, List<PlanItem> items, String serviceType) {
        this.fragment = fm;
        this.items = items;
        this.serviceType = serviceType;
    }

    @Override
    public PlansViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_plans, parent, false);

        return new PlansViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PlansViewHolder holder, final int position) {
        final PlanItem item = items.get(position);

        // dth gives INR followed by a space, and anything else gives LKR with no space. Amount 199
        // therefore shows as INR 199 or LKR199.
        holder.amountText.setText(("dth".equals(serviceType)?"INR ":"LKR") +item.getAmount());
        // Literal-first equals treats a null validity as present. The view is made visible again
        // explicitly because a recycled card may have been hidden for an earlier item.
        if (!"".equals(item.getValidity())) {
            holder.validityText.setVisibility(View.VISIBLE);
            holder.validityText.setText("Validity : " + item.getValidity());
        } else {
            holder.validityText.setVisibility(View.GONE);
        }
        holder.descriptionText.setText(item.getDescription());
        // Only the exact text 0.0 blanks the talktime, so 0 or 0.00 still shows as Talktime. A
        // null talktime throws NullPointerException here.
        if(item.getTalktime().equals("0.0")){
            holder.talktimeText.setText("");
        }else{
            holder.talktimeText.setText("Talktime : " + item.getTalktime());
        }

    }

    public class PlansViewHolder extends RecyclerView.ViewHolder {
        RecyclerView plansList;
        TextView amountText;
        TextView validityText;
        TextView descriptionText;
        TextView talktimeText;

        public PlansViewHolder(View itemView) {
            super(itemView);
            amountText = itemView.findViewById(R.id.planAmountText);
            validityText = itemView.findViewById(R.id.validityText);
            descriptionText = itemView.findViewById(R.id.descriptionText);
            plansList = itemView.findViewById(R.id.plansRecyclerView);
            talktimeText =  itemView.findViewById(R.id.talktimeText);
        }
    }
}

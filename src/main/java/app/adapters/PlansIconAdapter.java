/*
 * Shows plans as cards with an operator icon, one per PlanItem. onBindViewHolder writes the amount
 * with a currency prefix chosen by serviceType and renders validity and description as HTML. It
 * then maps the item's operator code to a drawable through a String switch. The drawable is set on
 * every bind, so a recycled card always shows the icon of its new item.
 */
package app.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.R;

import java.util.List;

import app.model.PlanItem;

public class PlansIconAdapter extends RecyclerView.Adapter<PlansIconAdapter.PlansIconViewHolder> {

    private List<PlanItem> items;
    Fragment fragment;
    /**
     * Stays empty unless the three-argument constructor supplies it, which leaves the Rs: prefix.
     */
    private String serviceType = "";

    public PlansIconAdapter(Fragment fm, List<PlanItem> items) {
        this.fragment = fm;
        this.items = items;
    }

    public PlansIconAdapter(Fragment fm, List<PlanItem> items, String serviceType) {
        this.fragment = fm;
        this.items = items;
        this.serviceType = serviceType;
    }

    @Override
    public PlansIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_plans_new, parent, false);

        return new PlansIconViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PlansIconViewHolder holder, final int position) {
        final PlanItem item = items.get(position);

        // dth gives INR followed by a space, and any other value gives Rs: with no space, so
        // amount 99 shows as Rs:99.
        holder.amountText.setText(("dth".equals(serviceType)?"INR ":"Rs:") +item.getAmount());

        // Parsed as HTML, so markup in the plan text is rendered as styled text.
        holder.validityText.setText(Html.fromHtml(item.getValidity()));

        holder.descriptionText.setText(Html.fromHtml(item.getDescription()));

        item.getTalktime();
        // This is the starting value for the switch. Only codes 24 and 26 leave the switch without
        // assigning, so they show this drawable rather than the default.
        int imageResource = R.drawable.mcashsend;

        // pick the operator icon from the operator code
        switch(item.getOperatorCode()){
            // Codes are compared as exact strings, so 01 or a code with spaces goes to the
            // default, and a null code makes the String switch throw NullPointerException. Stacked
            // case labels, as with 1 and 12 here, give several codes one drawable.
            case "1" :
            case "12" :
                imageResource = R.drawable.dialog;
                break;
            case "2" :
                imageResource = R.drawable.airtel;
                break;
            case "3" :
            case "8" :
                imageResource = R.drawable.mobitel;
                break;
            case "4" :
            case "15" :
                imageResource = R.drawable.hutch;
                break;
            case "5" :
                imageResource = R.drawable.dialogtvprepaid;
                break;
            case "6" :
                imageResource = R.drawable.dialog4grouterprepaid;
                break;
            case "7" :
            case "18" :
                imageResource = R.drawable.dialogcdma;
                break;
            case "9" :
                imageResource = R.drawable.lankabell;
                break;
            case "10" :
                imageResource = R.drawable.pickme;
                break;
            case "11" :
                imageResource = R.drawable.lesipay;
                break;
            case "13" :
                imageResource = R.drawable.airtel_postpaid;
                break;
            case "14" :
            case "19" :
                imageResource = R.drawable.mobitel_postpaid;
                break;
            case "16" :
                imageResource = R.drawable.dialogtvpostpaid;
                break;
            case "17" :
                imageResource = R.drawable.dialog4grouterpostpaid;
                break;
            case "20" :
                imageResource = R.drawable.sundirect_dth;
                break;
            case "21" :
                imageResource = R.drawable.videocon_dth;
                break;
            case "22" :
                imageResource = R.drawable.dishtv_dth;
                break;
            case "23" :
                imageResource = R.drawable.airtel_dth;
                break;
            // These two labels break without assigning, which keeps the starting drawable set
            // before the switch.
            case "24" :
            case "26" :

                break;
            case "25" :
                imageResource = R.drawable.ezcashsend;
                break;
            case "27" :
                imageResource = R.drawable.ezcashwithdraw;
                break;
            case "28" :
                imageResource = R.drawable.sltlandline4grouter;
                break;
            case "29" :
                imageResource = R.drawable.ceylonelectricityboard;
                break;
            case "30" :
                imageResource = R.drawable.lankaelectricitycompany;
                break;
            case "31" :
                imageResource = R.drawable.waterbill;
                break;
            case "32" :
                imageResource = R.drawable.aiainsurancepayment;
                break;
            case "33" :
                imageResource = R.drawable.hnbfinance;
                break;
            case "34" :
                imageResource = R.drawable.janashakthilife;
                break;
            case "35" :
                imageResource = R.drawable.allianzlife;
                break;
            case "36" :
                imageResource = R.drawable.srilankainsurance;
                break;
            case "37" :
                imageResource = R.drawable.unionassurancelife;
                break;
            case "38" :
                imageResource = R.drawable.soflogiclife;
                break;
            case "39" :
                imageResource = R.drawable.visionfundlank;
                break;
            case "40" :
                imageResource = R.drawable.uberlanka;
                break;
            case "41" :
                imageResource = R.drawable.tripmo;
                break;
            // Any code not listed, such as 42 or an empty string, gets the generic default image.
            default :
                imageResource = R.drawable.defaultimg;
                break;
        }

        // Set even when the default was chosen, so the icon always matches the item now bound to
        // the row.
        holder.iconImage.setImageResource(imageResource);

    }

    /**
     * Holds the views that onBindViewHolder fills, found once when the row is inflated.
     */
    public class PlansIconViewHolder extends RecyclerView.ViewHolder {
        RecyclerView plansList;
        TextView amountText;
        TextView validityText;
        TextView descriptionText;
        ImageView iconImage;

        public PlansIconViewHolder(View itemView) {
            super(itemView);
            amountText = itemView.findViewById(R.id.planAmountText);
            descriptionText = itemView.findViewById(R.id.descriptionText);
            plansList = itemView.findViewById(R.id.plansRecyclerView);
            iconImage = itemView.findViewById(R.id.imageView);
            validityText = itemView.findViewById(R.id.validityText);
        }
    }
}

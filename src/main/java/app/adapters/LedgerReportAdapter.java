/*
 * Shows ledger entries as cards with transfer id, date, type, balance, an HTML comment and one
 * coloured badge for the amount moved. The badge is chosen from debit and credit, both parsed as
 * floats. Later checks override earlier ones, so whenever credit is non-zero the badge shows the
 * credit.
 */
package app.adapters;

import android.graphics.Color;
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

import api.ItemState;
import model.LedgerEntry;

public class LedgerReportAdapter extends RecyclerView.Adapter<LedgerReportAdapter.LedgerReportViewHolder> {

    private Fragment fragment;
    private List<LedgerEntry> ledgerItems;

    public LedgerReportAdapter(Fragment fragment, List<LedgerEntry> ledgerItems) {
        this.fragment = fragment;
        this.ledgerItems = ledgerItems;
    }

    @Override
    public int getItemCount() {
        return ledgerItems.size();
    }

    @Override
    public void onBindViewHolder(final LedgerReportViewHolder ledgerReportViewHolder, int i) {
        final LedgerEntry item = ledgerItems.get(i);
        ledgerReportViewHolder.transferIdView.setText(item.getTransferId());
        ledgerReportViewHolder.ledgerDateView.setText(item.getLedgerDate());
        ledgerReportViewHolder.typeView.setText(item.getType());
        ledgerReportViewHolder.balanceView.setText(item.getBalance());
        ledgerReportViewHolder.commentView.setText(Html.fromHtml(item.getComment()));
        // Debit and credit must be numeric strings. parseFloat throws NumberFormatException on
        // text such as "" or "N/A", and NullPointerException on null.
        float db = Float.parseFloat(item.getDebit()),cr= Float.parseFloat(item.getCredit());
        // Reset first because holders are recycled; with debit and credit both 0, the badge stays
        // empty and transparent.
        ledgerReportViewHolder.debCreditView.setText("");
        ledgerReportViewHolder.debCreditView.setBackgroundColor(Color.TRANSPARENT);
        // A positive debit or negative credit gets "#F44336"; a negative debit or positive credit
        // gets "#8BC34A". Example: debit "100" and credit "0" give "#F44336" with "100". Debit
        // "100" and credit "50" end with "#8BC34A" and "50", because the credit checks run later.
        if(db > 0){
            ledgerReportViewHolder.debCreditView.setBackgroundColor(Color.parseColor("#F44336"));
            // Shows the original string rather than the parsed float, so "100.00" stays "100.00".
            ledgerReportViewHolder.debCreditView.setText(item.getDebit());
        }
        if(db < 0){
            ledgerReportViewHolder.debCreditView.setBackgroundColor(Color.parseColor("#8BC34A"));
            ledgerReportViewHolder.debCreditView.setText(item.getDebit());
        }
        if(cr > 0){
            ledgerReportViewHolder.debCreditView.setBackgroundColor(Color.parseColor("#8BC34A"));
            ledgerReportViewHolder.debCreditView.setText(item.getCredit());
        }
        if(cr < 0){
            ledgerReportViewHolder.debCreditView.setBackgroundColor(Color.parseColor("#F44336"));
            ledgerReportViewHolder.debCreditView.setText(item.getCredit());
        }
        // Handles the pure-credit and pure-debit rows, and logs the parsed pair under the tag
        // "tag".
        if(db == 0 && cr > 0) {
            Log.d("tag","if0 db:"+db+",cr : "+cr);
            ledgerReportViewHolder.debCreditView.setBackgroundColor(Color.parseColor("#8BC34A"));
            ledgerReportViewHolder.debCreditView.setText(item.getCredit());
        }
        if(db > 0 && cr == 0){
            Log.d("tag","if1 db:"+db+",cr : "+cr);
            ledgerReportViewHolder.debCreditView.setBackgroundColor(Color.parseColor("#F44336"));
            ledgerReportViewHolder.debCreditView.setText(item.getDebit());
        }
    }

    @Override
    public LedgerReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_ledger_report, viewGroup, false);

        return new LedgerReportViewHolder(v);
    }

    public class LedgerReportViewHolder extends RecyclerView.ViewHolder {

        TextView transferIdView;
        TextView ledgerDateView;
        TextView typeView;
        TextView balanceView;
        TextView commentView;
        TextView debCreditView;
        ItemState ledgerHelper;

        public LedgerReportViewHolder(View v) {
            super(v);
            transferIdView = v.findViewById(R.id.transferID);
            ledgerDateView = v.findViewById(R.id.ledgerDate);
            typeView = v.findViewById(R.id.type);
            balanceView = v.findViewById(R.id.balance);
            commentView = v.findViewById(R.id.comment);
            debCreditView = v.findViewById(R.id.debCredit);
            ledgerHelper = new ItemState();
        }
    }
}

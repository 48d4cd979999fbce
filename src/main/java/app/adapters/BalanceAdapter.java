/*
 * Shows users as RecyclerView cards with a formatted wallet balance, and opens the user's ledger
 * screen when a card is tapped. The adapter edits the list it was given in place. updateItems
 * reconciles that list against a new one by removals, then insertions, then moves, and reports
 * each step to RecyclerView with a matching notify call. refresh rebinds everything instead.
 * BalanceViewHolder.bind fills each card, and the tap listener set in onBindViewHolder starts
 * AccountDetails through the owning fragment.
 */
package app.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import model.UserItem;
import app.recharge.UserBalanceFragment;

public class BalanceAdapter extends RecyclerView.Adapter<BalanceAdapter.BalanceViewHolder> {

    /**
     * This is the caller's own list, not a copy. It must allow add and remove because the update
     * methods change it in place, so the caller sees every edit.
     */
    private List<UserItem> items;

    Fragment fragment;


    public BalanceAdapter(UserBalanceFragment fragment, List<UserItem> items) {
        this.fragment = fragment;
        this.items = items;
    }

    @NonNull
    @Override
    public BalanceAdapter.BalanceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_user_balance, parent, false);
        return new BalanceAdapter.BalanceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BalanceAdapter.BalanceViewHolder holder, int position) {

        UserItem userItem = items.get(position);
        holder.bind(userItem);

        // Set again on every bind so that a recycled card opens the ledger of the item it now
        // shows, not the item it showed before.
        holder.cardView.setOnClickListener(v -> {
            openLedger(userItem,v);
        });


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class BalanceViewHolder extends RecyclerView.ViewHolder {

        TextView usernameText,joinedDateText,agencyNameText,disNameLabel,mobileText,
                typeText,balanceLabel,balanceAmount;

        String balanceString;
        double balanceValue;

        View cardView;

        public BalanceViewHolder(@NonNull View itemView) {
            super(itemView);
            this.cardView = itemView;

            usernameText = (TextView) itemView.findViewById(R.id.usernameText);
            joinedDateText= (TextView) itemView.findViewById(R.id.joinedDate);
            agencyNameText = (TextView) itemView.findViewById(R.id.agencyNameText);
            disNameLabel = (TextView) itemView.findViewById(R.id.disnameLabel);
            mobileText = (TextView) itemView.findViewById(R.id.mobileText);
            typeText = (TextView) itemView.findViewById(R.id.typeText);
            balanceLabel = (TextView) itemView.findViewById(R.id.balanceText);
            balanceAmount= (TextView) itemView.findViewById(R.id.balance);

        }

        public void bind(UserItem userItem){

            usernameText.setText(userItem.getUsername());
            agencyNameText.setText(userItem.getAgencyName());
            disNameLabel.setText(userItem.getDisName());
            mobileText.setText(userItem.getMobile());
            typeText.setText(userItem.getType());
            balanceLabel.setText("Wallet Balance: LKR ");

            balanceString = userItem.getBalance();
            // The balance string must parse as a double. A null value throws NullPointerException
            // and non-numeric text throws NumberFormatException, and neither is caught here.
            balanceValue = Double.parseDouble(balanceString);

            // The pattern has no grouping, drops trailing zeros and keeps at most three decimals.
            // So "100.00" shows as 100, "12.5" as 12.5 and "12.34567" as 12.346.
            NumberFormat formatter = new DecimalFormat("#.###");
            balanceAmount.setText(formatter.format(balanceValue));


        }
    }

    /**
     * Walks the new list in order and inserts each item the adapter list lacks, by equals, at the
     * index that item has in the new list. updateItems runs this after removeMissing, so only
     * items new to the adapter are added here.
     */
    private void insertMissing(List<UserItem> newItems) {

        int count = newItems.size();
        for (int i = 0; i < count; i++) {
            final UserItem item = newItems.get(i);
            if (!items.contains(item)) {
                insertItem(i, item);
            }
        }
    }

    public void insertItem(int position, UserItem item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Walks from the end so that removing index i never shifts an index still waiting to be
     * checked.
     */
    private void removeMissing(List<UserItem> newItems) {
        for (int i = items.size() - 1; i >= 0; i--) {
            final UserItem item = items.get(i);
            if (!newItems.contains(item)) {
                removeItem(i);
            }
        }
    }

    public UserItem removeItem(int position) {
        final UserItem item = items.remove(position);
        notifyItemRemoved(position);

        return item;
    }

    /**
     * Moves each item to its index in the new list, going from the last target index down. indexOf
     * returns the first equal item, so when there are duplicates only that one is moved.
     */
    private void moveItems(List<UserItem> newItems) {
        for (int toPosition = newItems.size() - 1; toPosition >= 0; toPosition--) {

            final UserItem item = newItems.get(toPosition);
            final int fromPosition = items.indexOf(item);

            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public void moveItem(int fromPosition, int toPosition) {
        final UserItem item = items.remove(fromPosition);

        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The order of the three passes matters. Example: the adapter holds [A,B,C] and the new list
     * is [C,A,D]. B is removed, giving [A,C]. D is inserted at 2, giving [A,C,D]. The move pass
     * leaves D, moves A from 0 to 1 to give [C,A,D], then leaves C.
     */
    public void updateItems(List<UserItem> newItems) {
        removeMissing(newItems);
        insertMissing(newItems);
        moveItems(newItems);

    }

    /**
     * Builds an explicit intent for AccountDetails with request type "user_ledger", the user's id,
     * and a title made of the agency name plus "'s Ledger". requireContext throws if the fragment
     * is no longer attached.
     */
    private void openLedger(UserItem item, View view) {

        Intent intent = new Intent(fragment.requireContext(), AccountDetails.class);
        intent.putExtra("request_type", "user_ledger");
        intent.putExtra("user_id", item.getUserId());
        intent.putExtra("title",item.getAgencyName()+"'s Ledger");
        fragment.startActivity(intent);
    }


    /**
     * Rebinds every row without item animations. Use it after the list contents were changed
     * directly rather than through the update methods.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

}

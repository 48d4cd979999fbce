/*
 * Shows users as RecyclerView cards with their joined date, agency, mobile, type and recharge
 * balance, with no tap handling. updateItems reconciles the held list against a new one in three
 * passes. It removes items the new list lacks, inserts new ones at their target index, then moves
 * the rest into order, reporting each change to RecyclerView so the rows animate.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.R;

import java.util.List;

import model.UserItem;
import app.recharge.UserListFragment;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

    /**
     * The caller's list is kept and edited in place, so it must be mutable and the caller sees
     * every change.
     */
    private List<UserItem> items;
    Fragment fragment;


    public UserListAdapter(UserListFragment fragment, List<UserItem> items) {
        this.fragment = fragment;
        this.items = items;
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_users_list, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {

        UserItem userItem = items.get(position);
        holder.bind(userItem);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        TextView usernameText,joinedDateText,agencyNameText,disNameLabel,mobileText,
                typeText,balanceLabel,balanceAmount;



        public UserViewHolder(@NonNull View itemView) {
            super(itemView);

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
            joinedDateText.setText(userItem.getJoinedDate());
            agencyNameText.setText(userItem.getAgencyName());
            disNameLabel.setText(userItem.getDisName());
            mobileText.setText(userItem.getMobile());
            typeText.setText(userItem.getType());
            balanceLabel.setText("Recharge Balance : LKR ");
            // Shown as the raw string, with no number parsing or formatting.
            balanceAmount.setText(userItem.getBalance());


        }
    }

    /**
     * Inserts each item not already present, by equals, at the index it has in newItems. It runs
     * after removeMissing, so only items new to the adapter are added.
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
     * Reverse order keeps the indices still to be visited valid after each removal.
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
     * Works from the last target index down. indexOf returns the first equal item, so when there
     * are duplicates only that one is moved.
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

    /**
     * notifyItemMoved reports the same from and to indices the list edit used, which keeps
     * RecyclerView in step with the list.
     */
    public void moveItem(int fromPosition, int toPosition) {
        final UserItem item = items.remove(fromPosition);

        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The three passes must run in this order. Example: the adapter holds [A,B,C] and the new list
     * is [B,D]. C and A are removed, leaving [B]. D is inserted at 1, giving [B,D]. The move pass
     * then finds both items already in place.
     */
    public void updateItems(List<UserItem> newItems) {
        removeMissing(newItems);
        insertMissing(newItems);
        moveItems(newItems);

    }


}

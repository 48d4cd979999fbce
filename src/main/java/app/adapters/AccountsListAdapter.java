/*
 * Lists accounts as tappable cards and keeps the list in step with fresh data through item-level
 * insert, remove and move notifications. Each holder tints its card from the theme preferences
 * once, when it is built, then shows the name, agency, mobile number and amounts in bind.
 * updateItems turns the shown list into a new one in three passes: remove, insert, then reorder.
 * Each pass reports its own changes so RecyclerView can animate them. Tapping a card opens
 * AccountDetails for that account.
 */
package app.adapters;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.Activities.AccountDetails;
import com.b2b.tmobiling.R;

import java.util.List;

import model.AccountListItem;
import theme.ThemePreferences;
import session.SessionManager;

public class AccountsListAdapter extends RecyclerView.Adapter<AccountsListAdapter.AccountsListViewHolder> {

    private Fragment fragment;
    /**
     * Changed in place by insertItem, removeItem and moveItem, so the list given to the
     * constructor must support add and remove. A fixed-size list such as one from Arrays.asList
     * throws UnsupportedOperationException.
     */
    private List<AccountListItem> accounts;

    public AccountsListAdapter(Fragment fragment, List<AccountListItem> list) {
        this.fragment = fragment;
        accounts = list;
    }

    public class AccountsListViewHolder extends RecyclerView.ViewHolder {

        View cardView;
        private ThemePreferences session;
        TextView nameView;
        TextView agencyNameView;
        TextView mobileNumberView;
        TextView ledgerIdView;
        TextView ledgerDateView;
        TextView transAmountView;
        TextView receivedAmountView;
        EditText receiveAmountInput;
        TextView totalDueView;
        ProgressDialog progressDialog;
        SessionManager userSession;
        ConstraintLayout accountContainer;

        public AccountsListViewHolder(View v) {
            super(v);
            // Kept so onBindViewHolder can attach the open-details click to the whole card.
            cardView = v;
            session = new ThemePreferences(fragment.requireActivity());
            nameView = v.findViewById(R.id.name);
            agencyNameView = v.findViewById(R.id.agency_name);
            mobileNumberView = v.findViewById(R.id.mobilenumber);
            ledgerIdView = v.findViewById(R.id.ledger_id);
            ledgerDateView = v.findViewById(R.id.ledgerDate);
            transAmountView = v.findViewById(R.id.Trns_amt);
            receivedAmountView = v.findViewById(R.id.recvd_amt);
            receiveAmountInput = v.findViewById(R.id.recv_amt);
            totalDueView = v.findViewById(R.id.total_due);
            progressDialog = new ProgressDialog(fragment.requireActivity());
            userSession = new SessionManager(fragment.requireActivity());
            accountContainer=v.findViewById(R.id.acc_cons);
            applyCardColor();
        }

        /**
         * Runs only when the flag is the string "true", and the colour name must then be non-null.
         * An unknown name leaves the layout's own background, and the array's first entry must
         * parse with Color.parseColor.
         */
        private void applyCardColor() {
            String cardTheme = session.isCardThemeEnabled();
            String cardColor = session.getCardColorName();
            ColorStateList colorStateList;
            TypedArray ta;
            if ("true".equals(cardTheme)) {
                Resources res = fragment.getResources();

                switch (cardColor.toLowerCase()) {
                    case "brown":
                        ta = res.obtainTypedArray(R.array.brown);
                        break;
                    case "purple":
                        ta = res.obtainTypedArray(R.array.purple);
                        break;
                    case "dark":
                        ta = res.obtainTypedArray(R.array.dark);
                        break;
                    case "orange":
                        ta = res.obtainTypedArray(R.array.orange);
                        break;
                    case "red":
                        ta = res.obtainTypedArray(R.array.red);
                        break;
                    case "light":
                        ta = res.obtainTypedArray(R.array.light);
                        break;
                    case "grey":
                        ta = res.obtainTypedArray(R.array.grey);
                        break;
                    case "blue":
                        ta = res.obtainTypedArray(R.array.blue);
                        break;
                    case "lime":
                        ta = res.obtainTypedArray(R.array.lime);
                        break;
                    case "green":
                        ta = res.obtainTypedArray(R.array.green);
                        break;
                    case "pink":
                        ta = res.obtainTypedArray(R.array.pink);
                        break;
                    case "skyblue":
                        ta = res.obtainTypedArray(R.array.skyblue);
                        break;
                    default:
                        ta = null;
                }

                if (ta != null) {
                    String color = ta.getString(0);
                    int colr = Color.parseColor(color);
                    colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                    accountContainer.setBackgroundColor(colr);
                    ta.recycle();
                    int[][] states = new int[][] {
                            new int[] { -android.R.attr.state_checked}, // unchecked
                            new int[] {  android.R.attr.state_checked}  // checked
                    };
                    int[] colors = new int[]{
                            Color.parseColor("#cccccc"),
                            Color.parseColor(color)
                    };
                    ColorStateList colorList = new ColorStateList(states, colors);
                }
            }
        }

        /**
         * Sets only the name, agency, mobile number and amount views; the ledger id and date views
         * keep what the layout gave them.
         */
        public void bind(AccountListItem item) {
            nameView.setText(item.getName());
            agencyNameView.setText(item.getAgencyName());
            mobileNumberView.setText(item.getMobileNumber());
            transAmountView.setText(item.getTransAmount());
            receivedAmountView.setText(item.getReceivedAmount());
            totalDueView.setText(item.getTotalDue());
        }
    }

    /**
     * Position must lie between 0 and the list size, as List.add requires. Notifying with the same
     * index lets RecyclerView animate just that row.
     */
    public void insertItem(int position, AccountListItem item) {
        accounts.add(position, item);
        notifyItemInserted(position);
    }

    public AccountListItem removeItem(int position) {
        AccountListItem item = accounts.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    /**
     * Inserts each new item at its index in the new list. After removeStaleItems, every remaining
     * item belongs to newItems, so by index i all earlier new items are present and the list holds
     * at least i entries, which keeps the insert in range.
     */
    private void addMissingItems(List<AccountListItem> newItems) {
        final int size = newItems.size();
        for (int i = 0; i < size; i++) {
            final AccountListItem item = newItems.get(i);
            if (!accounts.contains(item)) {
                insertItem(i, item);
            }
        }
    }

    /**
     * Walks the new list from its end, moving each item from its current index to its target
     * index; an item already in place is skipped.
     */
    private void moveChangedItems(List<AccountListItem> newItems) {
        for (int to = newItems.size() - 1; to >= 0; --to) {
            final AccountListItem item = newItems.get(to);
            final int from = accounts.indexOf(item);
            if (from >= 0 && from != to) {
                moveItem(from, to);
            }
        }
    }

    private void removeStaleItems(List<AccountListItem> newItems) {
        // Runs from the end so that removing index i never shifts an index still to be visited.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            final AccountListItem item = accounts.get(i);
            if (!newItems.contains(item)) {
                removeItem(i);
            }
        }
    }

    /**
     * Worked example: shown [A, B, C], new [C, A, D]. Removing stale items drops B, giving [A, C].
     * Adding missing items inserts D at index 2, giving [A, C, D]. Moving items moves A from 0 to
     * 1, giving [C, A, D]. Membership uses contains and indexOf, so it follows AccountListItem's
     * equals.
     */
    public void updateItems(List<AccountListItem> newItems) {
        removeStaleItems(newItems);
        addMissingItems(newItems);
        moveChangedItems(newItems);
    }

    /**
     * Removes and then re-adds, so the destination counts positions after the removal. For
     * example, moving from 0 to 2 in [A, B, C] gives [B, C, A], and notifyItemMoved gets the same
     * pair.
     */
    public void moveItem(int from, int to) {
        final AccountListItem item = accounts.remove(from);

        accounts.add(to, item);
        notifyItemMoved(from, to);
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public void onBindViewHolder(final AccountsListViewHolder accountsListViewHolder, int i) {
        final AccountListItem item = accounts.get(i);
        accountsListViewHolder.bind(item);
        // Set on each bind so the listener captures the item now at this position.
        accountsListViewHolder.cardView.setOnClickListener((v) -> {
            openAccountDetails(item,v);
        });
    }

    private void openAccountDetails(AccountListItem item ,View v){
        // Passes "accounts_info" as request_type, the account id as to_id, and a title built from
        // the agency name; agency "North" gives "North's Accounts".
        Intent intent=new Intent(fragment.requireActivity(), AccountDetails.class);
        intent.putExtra("request_type","accounts_info");
        intent.putExtra("to_id",item.getId());
        intent.putExtra("title",item.getAgencyName()+"'s Accounts");
        fragment.startActivity(intent);
    }

    @Override
    public AccountsListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_accounts_list, viewGroup, false);

        return new AccountsListViewHolder(v);
    }
}

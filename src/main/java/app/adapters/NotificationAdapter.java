/*
 * Shows notifications as cards in a RecyclerView, one card per NotificationItem2 in the list given
 * at construction. RecyclerView calls onCreateViewHolder to inflate a card and cache its views in
 * a NotificationViewHolder, then calls onBindViewHolder to fill that card for a position. Title
 * and message are rendered as HTML. The image is loaded through Glide, tied to the fragment. A
 * card whose item has a link opens that link in a Custom Tab when tapped.
 */
package app.adapters;

import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.R;
import com.bumptech.glide.Glide;

import java.util.List;

import model.NotificationItem2;
import api.ItemState;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes to the list appear here once the
     * adapter is notified; getItemCount reads its size directly.
     */
    private List<NotificationItem2> items;
    /**
     * Serves as the Glide lifecycle owner and as the source of the activity that launches the
     * link.
     */
    private Fragment fragment;

    public NotificationAdapter(Fragment fm, List<NotificationItem2> items) {
        this.fragment = fm;
        this.items = items;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_notify, parent, false);

        return new NotificationAdapter.NotificationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, final int position) {
        final NotificationItem2 item = items.get(position);

        // Both strings go through Html.fromHtml, so markup in them shows as styled text rather
        // than raw tags.
        holder.titleText.setText(Html.fromHtml(item.getTitle()));
        holder.messageText.setText(Html.fromHtml(item.getMessage()));

        Log.d("TAG", "onBindViewHolder " + item.getImageUrl());
        Log.d("TAG", "onBindViewHolder " + item.getLinkUrl());

        // The server sends a missing URL either as the text "null" or as an empty string. Both are
        // skipped, and a null value would throw. The image view is cleared for those rows, so a
        // recycled row does not keep its earlier picture.
        if (!item.getImageUrl().equals("null") && !item.getImageUrl().equals("")) {
            Glide.with(fragment)
                    .asDrawable()
                    .load(item.getImageUrl())
                    .into(holder.imagePreview);
        } else {
            Glide.with(fragment).clear(holder.imagePreview);
        }

        // This uses the same missing-URL test as the image. Every bind either sets or clears the
        // listener, so a recycled card never keeps the link of an earlier item.
        if (!item.getLinkUrl().equals("null") && !item.getLinkUrl().equals("")) {
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // requireActivity throws IllegalStateException if the fragment is detached at
                    // tap time. That, and any failure to parse or open the link, is caught and
                    // only printed, so a tap does not crash the list.
                    try {
                        Uri uri = Uri.parse(item.getLinkUrl());
                        CustomTabsIntent.Builder intent = new CustomTabsIntent.Builder();
                        CustomTabsIntent customTabsIntent = intent.build();
                        customTabsIntent.launchUrl(fragment.requireActivity(), uri);
                    }

                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.card.setOnClickListener(null);
        }

    }//method

    /**
     * Finds the card's views once per inflated row, so binding does not search the layout again.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView messageText;
        ImageView imagePreview;
        CardView card;

        ItemState state;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.notify_title);
            messageText = itemView.findViewById(R.id.notify_msg);
            imagePreview = itemView.findViewById(R.id.img_preview);
            card = itemView.findViewById(R.id.card_notify);
            state = new ItemState();
        }

    }//class
}

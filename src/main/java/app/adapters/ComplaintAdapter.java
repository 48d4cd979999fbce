/*
 * Shows complaint records in a RecyclerView, one card_complaint card per item. The adapter keeps
 * the list and fragment it is given, and each view holder reads that fragment from the enclosing
 * adapter while it is built. A holder caches its views and the status label's inflated background,
 * then tints the card frame once from the saved theme. bind later fills the texts and colours the
 * status label each time the holder is reused.
 */
package app.adapters;

import app.model.ComplaintItem;
import app.recharge.ComplaintStatusFragment;
import theme.ThemePreferences;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.b2b.tmobiling.R;

import java.util.List;

/**
 * Positions map directly to indexes in complaints, and the list is the caller's own object, so
 * getItemCount always reflects its current size.
 */
public class ComplaintAdapter extends RecyclerView.Adapter<ComplaintAdapter.ComplaintViewHolder> {

    private List<ComplaintItem> complaints;
    private Fragment fragment;



    /**
     * Non-static so it can read the adapter's fragment field; holders must therefore be created
     * through an adapter instance, as onCreateViewHolder does.
     */
    public class ComplaintViewHolder extends RecyclerView.ViewHolder{
        TextView idText, dateText, titleText, descText, typeText, statusText, replyText, replydateText;
        FrameLayout frame;
        ThemePreferences themePreferences;
        Drawable defaultStatusBackground;

        public ComplaintViewHolder(View itemView) {
            super(itemView);
            idText = itemView.findViewById(R.id.id);
            dateText = itemView.findViewById(R.id.compDate);
            titleText = itemView.findViewById(R.id.titleText);
            descText = itemView.findViewById(R.id.descText);
            typeText = itemView.findViewById(R.id.typeText);
            statusText = itemView.findViewById(R.id.compStatus);
            // Saved before any bind changes it, so a recycled holder can get the layout's own look
            // back for statuses other than solved or processing.
            defaultStatusBackground = statusText.getBackground();
            replydateText = itemView.findViewById(R.id.replyDate);
            replyText = itemView.findViewById(R.id.compreply);

            // requireActivity throws IllegalStateException when the fragment is not attached, so
            // holders can only be created while it is.
            themePreferences = new ThemePreferences(fragment.requireActivity());
            frame = itemView.findViewById(R.id.frame_complaint);
            applyBackgroundColor();
        }

        /**
         * Runs once per holder, not per bind, so a theme change reaches only holders created
         * afterwards. Nothing changes unless the flag is exactly "true"; the name is lower-cased
         * first, so "Blue" selects R.array.blue, and an unknown name keeps the default frame
         * background.
         */
        private void applyBackgroundColor() {
            String isenabled = themePreferences.getEnabledFlag();
            String colorname = themePreferences.getColorName();
            TypedArray selectedColor = null;
            if ("true".equals(isenabled)) {
                Resources res = fragment.getResources();

                switch (colorname.toLowerCase()) {
                    case "purple":
                        selectedColor = res.obtainTypedArray(R.array.purple);
                        break;
                    case "brown":
                        selectedColor = res.obtainTypedArray(R.array.brown);
                        break;
                    case "blue":
                        selectedColor = res.obtainTypedArray(R.array.blue);
                        break;
                    case "red":
                        selectedColor = res.obtainTypedArray(R.array.red);
                        break;
                    case "green":
                        selectedColor = res.obtainTypedArray(R.array.green);
                        break;
                    case "grey":
                        selectedColor = res.obtainTypedArray(R.array.grey);
                        break;
                    case "orange":
                        selectedColor = res.obtainTypedArray(R.array.orange);
                        break;
                    case "pink":
                        selectedColor = res.obtainTypedArray(R.array.pink);
                        break;
                    case "lime":
                        selectedColor = res.obtainTypedArray(R.array.lime);
                        break;
                    case "dark":
                        selectedColor = res.obtainTypedArray(R.array.dark);
                        break;
                    case "light":
                        selectedColor = res.obtainTypedArray(R.array.light);
                        break;
                    default:
                        break;
                }

                // The first array entry is read as a colour string, and Color.parseColor throws
                // IllegalArgumentException if it is not a valid colour.
                if (selectedColor != null) {
                    String baseColorHex = selectedColor.getString(0);
                    int baseColor = Color.parseColor(baseColorHex);

                    frame.setBackgroundColor(baseColor);
                    ColorStateList textColor = ColorStateList.valueOf(Color.parseColor(baseColorHex));
                    selectedColor.recycle();
                    int[][] states = new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    };
                    int[] colors = new int[]{
                            Color.parseColor("#cccccc"),
                            Color.parseColor(baseColorHex)
                    };
                    ColorStateList csl = new ColorStateList(states, colors);
                }
            }
        }
        /**
         * Runs on every reuse of a recycled holder, so each view it touches is set again rather
         * than keeping a previous item's value.
         */
        public void bind(ComplaintItem complaint) {
            idText.setText(complaint.getId());
            dateText.setText(complaint.getDate());
            titleText.setText(complaint.getTitle());
            descText.setText(complaint.getDescription());
            typeText.setText(complaint.getType());



            statusText.setText(complaint.getStatus());
            // The status must be non-null, because equalsIgnoreCase is called on it below.
            String status = complaint.getStatus();

             replydateText.setText(complaint.getReplyDate());
             replyText.setText(complaint.getReply());

            // Status matching ignores case; other statuses get the label's inflated background back.
            if (status.equalsIgnoreCase("solved")) {
                // setBackgroundColor replaces the label's drawable, which is why the last branch
                // restores the saved one instead of leaving the previous item's colour.
                statusText.setBackgroundColor(Color.parseColor("#66CD00"));
            } else if (status.equalsIgnoreCase("processing")) {
                statusText.setBackgroundColor(Color.parseColor("#C09626"));
            } else {
                statusText.setBackground(defaultStatusBackground);
            }

        }
    }
    /**
     * Stored as a plain Fragment; only its activity and resources are used.
     */
    public ComplaintAdapter(ComplaintStatusFragment fragment, List<ComplaintItem> complaints) {
        this.fragment = fragment;
        this.complaints = complaints;
    }
    @Override
    public ComplaintViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; parent is still
        // passed so the card's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_complaint, parent, false);
        return new ComplaintViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ComplaintViewHolder holder, int position) {
        holder.bind(complaints.get(position));
    }

    @Override
    public int getItemCount() {
        return complaints.size();
    }
}

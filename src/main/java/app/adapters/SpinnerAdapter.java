/*
 * Supplies beneficiary rows to a spinner and draws both the closed selection and each drop-down
 * entry with the same layout. Each row shows the beneficiary name, followed by a dash and the IFSC
 * when that code is not empty. The text colour is optional.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.b2b.tmobiling.R;

import java.util.ArrayList;
import java.util.List;

import model.Beneficiary;

public class SpinnerAdapter extends ArrayAdapter<Beneficiary> {

    List<Beneficiary> items;
    View currentView;
    int position;
    LayoutInflater inflater;
    int resourceId;
    int textColor;

    public SpinnerAdapter(Context context, int resourceId,  int textViewResourceId,
                          ArrayList<Beneficiary> items, int textColor) {
        super(context, textViewResourceId, items);
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resourceId = resourceId;
        this.textColor = textColor;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        this.position = position;
        // Inflates a new row from resourceId on each call. The last position and view are stored
        // in fields that every call overwrites.
        currentView = inflater.inflate(resourceId, parent, false);

        final TextView text = (TextView) currentView.findViewById(R.id.txt);
        String title = items.get(position).getName();
        String ifsc = items.get(position).getIfsc();
        // Name Savings with IFSC ABC0001 gives Savings-ABC0001, and an empty IFSC shows Savings
        // alone. The IFSC must be non-null, since equals is called on it.
        if (!ifsc.equals("")) {
            text.setText(title + "-" + ifsc);
        } else {
            text.setText(title);
        }

        // Zero means no colour was given, so the layout's own text colour stays.
        if (textColor != 0)
            text.setTextColor(textColor);
        return currentView;
    }

}

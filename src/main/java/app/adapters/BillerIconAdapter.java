/*
 * Turns a list of model.OperatorItem entries into spinner or list rows, each an icon plus the
 * item's operator name, from a row layout that must hold an ImageView with id img and a TextView
 * with id txt. The icon is chosen in one of two ways. When type is "card", it comes from
 * case-insensitive substring tests on the operator name. Otherwise it comes from an exact string
 * match of the operator id against a fixed id-to-drawable table. A default drawable covers
 * anything neither way recognises, and dropdown rows take the same getView path as the closed
 * view.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.b2b.tmobiling.R;

import java.util.ArrayList;
import java.util.List;

public class BillerIconAdapter extends ArrayAdapter<model.OperatorItem> {
    /**
     * The list passed to the constructor; getView reads each row's item from it by position.
     */
    List<model.OperatorItem> items;
    /**
     * Row layout inflated for every row; this is separate from the id given to the super
     * constructor, which only ArrayAdapter's own view building would use, and both view methods
     * here replace that.
     */
    int layoutRes;
    /**
     * type starts empty, so only the seven-argument constructor can pick the name-based "card"
     * branch; any other value, null included, falls through to the id table.
     */
    String key, type = "";
    /**
     * Zero means keep the layout's own text color; any other value is applied as a packed color
     * int.
     */
    int textColor;
    LayoutInflater inflater;
    /**
     * Overwritten on each getView call, so position and view refer to the row built last, not to
     * any particular displayed row.
     */
    int position;
    View view;

    /**
     * Uses one resource as both row layout and super resource, starting with an empty list, a null
     * key and text color 0, so the layout's text color is kept.
     */
    public BillerIconAdapter(@NonNull Context context, int resource) {
        this(context, resource, resource, new ArrayList<model.OperatorItem>(), null, 0);
    }

    /**
     * Same as the seven-argument form with type left at its empty default, so icons come from the
     * operator-id table.
     */
    public BillerIconAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull ArrayList<model.OperatorItem> objects, String key, int textColor) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        // The inflater is fetched once here and reused for every row.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = resource;
        this.key = key;
        this.textColor = textColor;
    }

    public BillerIconAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull ArrayList<model.OperatorItem> objects, String key, int textColor, String type) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = resource;
        this.key = key;
        this.textColor = textColor;
        this.type = type;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        this.position = position;
        // A fresh row is inflated on every call instead of reusing convertView, so no icon or text
        // color from a previously shown row carries into this one.
        view = inflater.inflate(layoutRes, parent, false);

        ImageView img = view.findViewById(R.id.img);
        int imageResId;
        String operatorId = items.get(position).getOperatorId();
        if ("card".equals(type)) {
            // Card items are matched by operator name
            if (items.get(position).getOperatorName().toLowerCase().contains("dialog cdma")) {
                // The name tests run in order and stop at the first hit, so this longer name must
                // be tested before the shorter one it contains; in the other order every name
                // matching both would get the shorter name's icon.
                imageResId = R.drawable.dialogcdma;
            } else if (items.get(position).getOperatorName().toLowerCase().contains("dialog")) {
                imageResId = R.drawable.dialog;
            } else if (items.get(position).getOperatorName().toLowerCase().contains("airtel")) {
                imageResId = R.drawable.airtel;
            } else if (items.get(position).getOperatorName().toLowerCase().contains("mobitel")) {
                imageResId = R.drawable.mobitel;
            } else if (items.get(position).getOperatorName().toLowerCase().contains("hutch")) {
                imageResId = R.drawable.hutch;
            } else {
                // A name matching none of the tests gets the default drawable.
                imageResId = R.drawable.defaultimg;
            }
        } else {
            // Use switch statement with string operator ID values
            switch (operatorId) {
                // Ids match only as exact strings, so "01" or " 1" would not match "1" and would
                // reach the default. Stacked cases let several ids share a drawable: ids 1 and 12
                // both give the same icon.
                case "1":
                case "12":
                    imageResId = R.drawable.dialog;
                    break;
                case "2":
                    imageResId = R.drawable.airtel;
                    break;
                case "3":
                case "8":
                    imageResId = R.drawable.mobitel;
                    break;
                case "4":
                case "15":
                    imageResId = R.drawable.hutch;
                    break;
                case "5":
                    imageResId = R.drawable.dialogtvprepaid;
                    break;
                case "6":
                    imageResId = R.drawable.dialog4grouterprepaid;
                    break;
                case "7":
                case "18":
                    imageResId = R.drawable.dialogcdma;
                    break;
                case "9":
                    imageResId = R.drawable.lankabell;
                    break;
                case "10":
                    imageResId = R.drawable.pickme;
                    break;
                case "11":
                    imageResId = R.drawable.lesipay;
                    break;
                case "13":
                    imageResId = R.drawable.airtel_postpaid;
                    break;
                case "14":
                case "19":
                    imageResId = R.drawable.mobitel_postpaid;
                    break;
                case "16":
                    imageResId = R.drawable.dialogtvpostpaid;
                    break;
                case "17":
                    imageResId = R.drawable.dialog4grouterpostpaid;
                    break;
                case "20":
                    imageResId = R.drawable.sundirect_dth;
                    break;
                case "21":
                    imageResId = R.drawable.videocon_dth;
                    break;
                case "22":
                    imageResId = R.drawable.dishtv_dth;
                    break;
                case "23":
                    imageResId = R.drawable.airtel_dth;
                    break;
                case "24":
                case "26":
                    imageResId = R.drawable.mcashsend;
                    break;
                case "25":
                    imageResId = R.drawable.ezcashsend;
                    break;
                case "27":
                    imageResId = R.drawable.ezcashwithdraw;
                    break;
                case "28":
                    imageResId = R.drawable.sltlandline4grouter;
                    break;
                case "29":
                    imageResId = R.drawable.ceylonelectricityboard;
                    break;
                case "30":
                    imageResId = R.drawable.lankaelectricitycompany;
                    break;
                case "31":
                    imageResId = R.drawable.waterbill;
                    break;
                case "32":
                    imageResId = R.drawable.aiainsurancepayment;
                    break;
                case "33":
                    imageResId = R.drawable.hnbfinance;
                    break;
                case "34":
                    imageResId = R.drawable.janashakthilife;
                    break;
                case "35":
                    imageResId = R.drawable.allianzlife;
                    break;
                case "36":
                    imageResId = R.drawable.srilankainsurance;
                    break;
                case "37":
                    imageResId = R.drawable.unionassurancelife;
                    break;
                case "38":
                    imageResId = R.drawable.soflogiclife;
                    break;
                case "39":
                    imageResId = R.drawable.visionfundlank;
                    break;
                case "40":
                    imageResId = R.drawable.uberlanka;
                    break;
                case "41":
                    imageResId = R.drawable.tripmo;
                    break;
                case "79":
                    imageResId = R.drawable.tatasky_dth;
                    break;
                // Any id not listed, such as "42", falls back to the default drawable.
                default:
                    imageResId = R.drawable.defaultimg;
                    break;
            }
        }

        img.setImageResource(imageResId);

        TextView txt = view.findViewById(R.id.txt);
        // The label always shows the operator name, whichever branch chose the icon.
        txt.setText(items.get(position).getOperatorName());
        // Color 0 is the "not set" value, so a caller can't force a fully transparent text color
        // through this field.
        if (textColor != 0 ) {
            txt.setTextColor(textColor);
        }

        return view;
    }
}

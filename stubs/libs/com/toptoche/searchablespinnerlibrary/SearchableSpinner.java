// Stand-in for the SearchableSpinner library (com.toptoche.searchablespinnerlibrary; not served by Maven): a Spinner
// that, when clicked, offers its items in a dialog with a search field instead of the drop-down.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Spinner whose click opens a search dialog. Picking an item there selects it in the spinner;
 * everything else is plain Spinner behaviour.
 */
public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return super.performClick();
        }
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            items.add(item == null ? "" : item.toString());
        }
        final List<Integer> shown = new ArrayList<>();
        final ArrayAdapter<String> listAdapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());

        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, 0);
        EditText searchField = new EditText(getContext());
        searchField.setSingleLine(true);
        searchField.setHint("Search");
        content.addView(searchField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(getContext());
        listView.setAdapter(listAdapter);
        content.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        filter(items, "", shown, listAdapter);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(items, s.toString(), shown, listAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The search dialog has no title and a fixed Close button. The library's SearchableSpinner
        // offers setTitle and setPositiveButton to set these, and this stub has neither.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(content)
                .setNegativeButton("Close", null)
                .create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(shown.get(position));
                dialog.dismiss();
            }
        });
        dialog.show();
        return true;
    }

    /**
     * Shows the items that contain the query, ignoring case, and keeps their positions in the spinner.
     */
    private static void filter(List<String> items, String query, List<Integer> shown, ArrayAdapter<String> listAdapter) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        listAdapter.clear();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).toLowerCase(Locale.ROOT).contains(needle)) {
                shown.add(i);
                listAdapter.add(items.get(i));
            }
        }
        listAdapter.notifyDataSetChanged();
    }
}

package com.b2b.tmobiling.helper;

import android.content.Context;
import android.util.AttributeSet;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

/**
 * The app's searchable spinner; it adds nothing to SearchableSpinner.
 */
public class CustomSearchableSpinner extends SearchableSpinner {

    public CustomSearchableSpinner(Context context) {
        super(context);
    }

    public CustomSearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

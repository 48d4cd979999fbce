/*
 * Puts the selection back after the text was changed. When both bounds are known it restores a
 * range, when only one is known it places a caret at that bound, and when both are negative it
 * leaves the selection as it is.
 */
package app.emoji;

import android.text.Editable;
import android.text.Selection;

// Restores a selection captured before emoji processing; a negative bound was no selection.
final class SelectionHelper {

    private SelectionHelper() {
    }

    static void updateSelection(Editable editable, int start, int end) {
        if (start >= 0 && end >= 0) {
            Selection.setSelection(editable, start, end);
        } else if (start >= 0) {
            Selection.setSelection(editable, start);
        } else if (end >= 0) {
            Selection.setSelection(editable, end);
        }
    }
}

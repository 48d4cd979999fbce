package app.emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Watches an EditText and runs emoji replacement on inserted text; while the emoji data is not
 * loaded it registers a callback that reprocesses the whole text later.
 */
final class EmojiEditTextWatcher implements TextWatcher {

    private final EditText editText;
    private final boolean replaceAll;

    private boolean enabled;
    /**
     * Upper limit handed to the replacement call along with maxSpanCount; Integer.MAX_VALUE leaves
     * the count unbounded.
     */
    private int maxEmojiCount = Integer.MAX_VALUE;
    private int maxSpanCount = 0;
    private EmojiCompat.InitCallback initCallback;

    EmojiEditTextWatcher(final EditText editText, final boolean replaceAll) {
        this.editText = editText;
        this.replaceAll = replaceAll;
        this.enabled = true;
    }

    /**
     * Created lazily and reused, so repeated edits before loading register the same callback
     * object rather than a new one each time.
     */
    private EmojiCompat.InitCallback getInitCallback() {
        if (initCallback == null) {
            initCallback = new EditTextInitCallback(editText);
        }
        return initCallback;
    }

    /**
     * Reprocesses the full editable text and then restores the selection captured before the call,
     * so the cursor stays where it was.
     */
    static void processEditText(final EditText editText, final int loadState) {
        // If edit text is not attached to the window, do not process it.
        // Load state 1 means the emoji data has been loaded.
        if (loadState == 1 && editText != null
                && editText.isAttachedToWindow()) {
            final Editable editable = editText.getEditableText();
            // Selection is read before processing because the replacement may change the spans the
            // selection depends on.
            final int selectionStart = Selection.getSelectionStart(editable);
            final int selectionEnd = Selection.getSelectionEnd(editable);
            EmojiCompat.get().process(editable);
            SelectionHelper.updateSelection(editable, selectionStart, selectionEnd);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int start, final int before,
            final int after) {
        // Deletions (before > after) and non-Spannable text are skipped since there is nothing new
        // to replace and spans cannot be attached.
        if (editText.isInEditMode() || shouldSkipProcessing() || before > after
                || !(charSequence instanceof Spannable)) {
            return;
        }
        final int loadState = EmojiCompat.get().getLoadState();
        switch (loadState) {
            case 1:    // loaded
                final Spannable spannable = (Spannable) charSequence;
                // Only the changed range start to start + after is processed; for example, pasting
                // 3 chars at 10 covers 10 to 13.
                EmojiCompat.get().process(spannable, start, start + after,
                        maxEmojiCount, maxSpanCount);
                break;
            // States 0 and 3 both defer work to the init callback; any other state does nothing.
            case 0:    // intentional fall
            case 3:
                // not loaded yet: process once initialization finishes
                EmojiCompat.get().registerInitCallback(getInitCallback());
                break;
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Update whether the EmojiEditTextWatcher is enabled.
     * <p>
     * If set to {@code true}, the EmojiEditTextWatcher is active.
     * <p>
     * If set to {@code false}, the EmojiEditTextWatcher will do nothing.
     *
     * @param newEnabled Set to {@code true} when the watcher is active
     */
    public void setEnabled(boolean newEnabled) {
        // The callback is always unregistered on a change, so a disabled watcher no longer reacts
        // when loading finishes.
        if (enabled != newEnabled) {
            if (initCallback != null) {
                EmojiCompat.get().unregisterInitCallback(initCallback);
            }
            enabled = newEnabled;
            if (enabled) {
                // Re-enabling processes the whole text at once, picking up anything typed while
                // disabled.
                processEditText(editText, EmojiCompat.get().getLoadState());
            }
        }
    }

    /**
     * @return True if the watcher is disabled, or if the configuration of emoji compat library and
     * {@code replaceAll} requests the emojis to be not processed
     */
    private boolean shouldSkipProcessing() {
        // With replaceAll false, processing also depends on the library-wide flag returned by
        // EmojiCompat.isConfigured().
        return !enabled || (!replaceAll && !EmojiCompat.isConfigured());

    }

    /**
     * Holds the EditText weakly so a pending registration does not keep the view alive;
     * processEditText ignores a null reference.
     */
    private static class EditTextInitCallback extends EmojiCompat.InitCallback {
        private final Reference<EditText> editTextRef;

        EditTextInitCallback(final EditText editText) {
            this.editTextRef = new WeakReference<>(editText);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            // State 1 is passed directly because this callback runs once loading has finished.
            processEditText(editTextRef.get(), 1);
        }
    }
}

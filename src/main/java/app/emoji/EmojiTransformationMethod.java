package app.emoji;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * TransformationMethod for the EmojiEditText and EmojiTextView to intercept some method calls.
 */
class EmojiTransformationMethod implements TransformationMethod {
    private final TransformationMethod delegate;

    EmojiTransformationMethod(final TransformationMethod transformationMethod) {
        this.delegate = transformationMethod;
    }

    public TransformationMethod getDelegate() {
        return delegate;
    }

    /**
     * Runs the delegate first and applies emoji replacement to its result, so both transformations
     * combine.
     */
    @Override
    public CharSequence getTransformation(CharSequence sourceText, View view) {
        // in edit mode the text is returned unchanged
        if (view.isInEditMode()) {
            return sourceText;
        }

        CharSequence transformed = sourceText;
        // A null delegate leaves the source text as the input for emoji replacement.
        if (delegate != null) {
            transformed = delegate.getTransformation(sourceText, view);
        }
        // emojis are only replaced once the emoji data is loaded (load state 1)
        if (transformed != null && EmojiCompat.get().getLoadState() == 1) {

            transformed = EmojiCompat.get().process(transformed);
        }
        return transformed;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused,
            int direction, Rect previouslyFocusedRect) {
        // Focus changes are only forwarded; emoji handling needs nothing here.
        if (delegate != null) {
            delegate.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }
}

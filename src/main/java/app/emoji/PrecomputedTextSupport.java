/*
 * Detector whose isEmptyInput returns true exactly when the sequence is a PrecomputedText
 * instance; the superclass is built with argument 0.
 */
package app.emoji;

import androidx.emoji2.text.UnprecomputeTextOnModificationSpannable;

import android.text.PrecomputedText;

public final class PrecomputedTextSupport extends UnprecomputeTextOnModificationSpannable.PrecomputedTextDetector {
    @Override
    public final boolean isEmptyInput(CharSequence charSequence) {
        return charSequence instanceof PrecomputedText;
    }

    public PrecomputedTextSupport() {
        super(0);
    }
}

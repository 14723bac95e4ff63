package app.emoji;

import app.printing.PrinterUtils;

import android.text.PrecomputedText;

public final class PrecomputedTextSupport extends PrinterUtils {
    @Override // app.printing.PrinterUtils
    public final boolean isEmptyInput(CharSequence charSequence) {
        return charSequence instanceof PrecomputedText;
    }

    public PrecomputedTextSupport() {
        super(0);
    }
}

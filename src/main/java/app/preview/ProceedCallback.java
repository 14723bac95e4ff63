package app.preview;

import android.app.Dialog;

import app.convert.PdfMeta;

import com.zallevex.brotherprint.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * "Continue" of the A3 print confirmation: the document stays in its current split mode and the
 * confirmation closes. userAsked (the confirmation came from the user, not from the page scan) and
 * meta are the confirmation's own and are kept as they came.
 */
public final class ProceedCallback implements Function0 {
    public final MainActivity activity;
    public final boolean userAsked;
    public final PdfMeta meta;

    public ProceedCallback(MainActivity activity, boolean userAsked, PdfMeta meta) {
        this.activity = activity;
        this.userAsked = userAsked;
        this.meta = meta;
    }

    @Override
    public Object invoke() {
        Dialog dialog = activity.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}

/*
 * Shows download progress when only the received amount is reported. The bar is switched to
 * indeterminate mode and the status line gives the megabytes received so far. A caller posts one
 * instance per update with its own receivedMb. The body changes nothing unless the activity is
 * alive and the progress dialog is still showing.
 */
package app.activation;

import java.util.List;
import androidx.appcompat.app.AlertDialog;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class DownloadReceivedCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager owner;
    public final android.app.Activity activity;
    public final AlertDialog dialog;
    public final android.widget.ProgressBar progressBar;
    public final android.widget.TextView statusText;
    /**
     * Megabytes received so far, printed with two decimals; no percentage is shown in this mode.
     */
    public final double receivedMb;

    public DownloadReceivedCoroutine(LicenseManager owner, android.app.Activity activity, AlertDialog progressDialog, android.widget.ProgressBar bar, android.widget.TextView tvStatus, double downloadedMb, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.activity = activity;
        this.dialog = progressDialog;
        this.progressBar = bar;
        this.statusText = tvStatus;
        this.receivedMb = downloadedMb;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        CoroutineScope scope = (CoroutineScope) a;
        DownloadReceivedCoroutine coroutine = (DownloadReceivedCoroutine) this.create(scope, (Continuation) b);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new DownloadReceivedCoroutine(owner, activity, dialog, progressBar, statusText, receivedMb, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        List serverUrls = LicenseManager.serverUrls;
        // Skips updates that arrive after the dialog was dismissed or after isActivityAlive turns
        // false.
        if (LicenseManager.isActivityAlive(this.activity) && this.dialog.isShowing()) {
            this.progressBar.setIndeterminate(true);
            // Locale.US fixes the decimal separator, so 7.5 prints as 7.50, followed by the
            // literal trailing dots.
            String infoMsg = String.format(java.util.Locale.US, "正在高速下载：已接收 %.2f MB...", java.util.Arrays.copyOf(new Object[]{Double.valueOf(this.receivedMb)}, 1));
            this.statusText.setText(infoMsg);
        }
        return Unit.INSTANCE;
    }
}

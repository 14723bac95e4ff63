/*
 * Pushes one determinate download-progress snapshot onto the progress dialog. Each instance
 * carries a fixed percent and megabyte pair, so a caller posts a new instance for every update.
 * invokeSuspend writes these values to the bar and the two text views only while the activity is
 * alive and the dialog is still showing, so updates that arrive late are dropped.
 * DownloadReceivedCoroutine drives the same bar in indeterminate mode and shows only the amount
 * received.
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

public final class DownloadProgressCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager owner;
    public final android.app.Activity activity;
    public final AlertDialog dialog;
    public final android.widget.ProgressBar progressBar;
    /**
     * Set directly as the bar's progress and also printed as text with a trailing percent sign, so
     * it should lie within the bar's range.
     */
    public final int percent;
    public final android.widget.TextView statusText;
    public final double downloadedMb;
    public final double totalMb;
    public final android.widget.TextView percentText;

    public DownloadProgressCoroutine(LicenseManager owner, android.app.Activity activity, AlertDialog progressDialog, android.widget.ProgressBar bar, int percent, android.widget.TextView tvStatus, double downloadedMb, double totalMb, android.widget.TextView tvPercent, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.activity = activity;
        this.dialog = progressDialog;
        this.progressBar = bar;
        this.percent = percent;
        this.statusText = tvStatus;
        this.downloadedMb = downloadedMb;
        this.totalMb = totalMb;
        this.percentText = tvPercent;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        CoroutineScope scope = (CoroutineScope) a;
        DownloadProgressCoroutine coroutine = (DownloadProgressCoroutine) this.create(scope, (Continuation) b);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new DownloadProgressCoroutine(owner, activity, dialog, progressBar, percent, statusText, downloadedMb, totalMb, percentText, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        List serverUrls = LicenseManager.serverUrls;
        // Both checks keep updates that arrive after the download has ended from touching views of
        // a dismissed dialog or a dead activity.
        if (LicenseManager.isActivityAlive(this.activity) && this.dialog.isShowing()) {
            // Clears indeterminate mode in case an earlier DownloadReceivedCoroutine update
            // switched the bar to it.
            this.progressBar.setIndeterminate(false);
            this.progressBar.setProgress(this.percent);
            // Locale.US keeps the decimal separator a dot. For example, 3.456 and 12.0 print as
            // 3.46 MB / 12.00 MB.
            String downloadMsg = String.format(java.util.Locale.US, "正在高速下载：%.2f MB / %.2f MB", java.util.Arrays.copyOf(new Object[]{Double.valueOf(this.downloadedMb), Double.valueOf(this.totalMb)}, 2));
            this.statusText.setText(downloadMsg);
            this.percentText.setText(this.percent + "%");
        }
        return Unit.INSTANCE;
    }
}

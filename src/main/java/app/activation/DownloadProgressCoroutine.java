package app.activation;

import java.util.List;

public final class DownloadProgressCoroutine extends f1.h implements n1.p_2 {
    public final BillingManager owner;
    public final android.app.Activity activity;
    public final g.g_2 dialog;
    public final android.widget.ProgressBar progressBar;
    public final int percent;
    public final android.widget.TextView statusText;
    public final double downloadedMb;
    public final double totalMb;
    public final android.widget.TextView percentText;

    public DownloadProgressCoroutine(BillingManager owner, android.app.Activity activity, g.g_2 progressDialog, android.widget.ProgressBar bar, int percent, android.widget.TextView tvStatus, double downloadedMb, double totalMb, android.widget.TextView tvPercent, d1.d_2 completion) {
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
    public final Object f(Object a, Object b) {
        w1.v_2 scope = (w1.v_2) a;
        DownloadProgressCoroutine coroutine = (DownloadProgressCoroutine) this.l((d1.d_2) b, scope);
        Z0.j_2 unit = Z0.j_2.a;
        coroutine.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        return new DownloadProgressCoroutine(owner, activity, dialog, progressBar, percent, statusText, downloadedMb, totalMb, percentText, completion);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        List serverUrls = BillingManager.serverUrls;
        // Late progress posts are dropped once the activity is gone or the dialog has been
        // dismissed.
        if (BillingManager.isActivityAlive(this.activity) && this.dialog.isShowing()) {
            // Switches the bar back to determinate mode, since DownloadReceivedCoroutine sets it
            // indeterminate when the total is unknown.
            this.progressBar.setIndeterminate(false);
            this.progressBar.setProgress(this.percent);
            // Locale.US keeps "." as the decimal separator. Example: 1.5 and 12.25 display as
            // "1.50 MB / 12.25 MB".
            String downloadMsg = String.format(java.util.Locale.US, "正在高速下载：%.2f MB / %.2f MB", java.util.Arrays.copyOf(new Object[]{Double.valueOf(this.downloadedMb), Double.valueOf(this.totalMb)}, 2));
            this.statusText.setText(downloadMsg);
            // percent is shown as-is, e.g. 37 becomes "37%".
            this.percentText.setText(this.percent + "%");
        }
        return Z0.j_2.a;
    }
}

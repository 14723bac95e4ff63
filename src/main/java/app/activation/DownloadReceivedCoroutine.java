package app.activation;

import java.util.List;

public final class DownloadReceivedCoroutine extends f1.h implements n1.p_2 {
    public final BillingManager owner;
    public final android.app.Activity activity;
    public final g.g_2 dialog;
    public final android.widget.ProgressBar progressBar;
    public final android.widget.TextView statusText;
    public final double receivedMb;

    public DownloadReceivedCoroutine(BillingManager owner, android.app.Activity activity, g.g_2 progressDialog, android.widget.ProgressBar bar, android.widget.TextView tvStatus, double downloadedMb, d1.d_2 completion) {
        super(2, completion);
        this.owner = owner;
        this.activity = activity;
        this.dialog = progressDialog;
        this.progressBar = bar;
        this.statusText = tvStatus;
        this.receivedMb = downloadedMb;
    }

    @Override
    public final Object f(Object a, Object b) {
        w1.v_2 scope = (w1.v_2) a;
        DownloadReceivedCoroutine coroutine = (DownloadReceivedCoroutine) this.l((d1.d_2) b, scope);
        Z0.j_2 unit = Z0.j_2.a;
        coroutine.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        return new DownloadReceivedCoroutine(owner, activity, dialog, progressBar, statusText, receivedMb, completion);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        List serverUrls = BillingManager.serverUrls;
        if (BillingManager.isActivityAlive(this.activity) && this.dialog.isShowing()) {
            // Used when the total size is unknown, so the bar is indeterminate and only the
            // received amount is shown.
            this.progressBar.setIndeterminate(true);
            // Locale.US fixes "." as the separator. Example: 3.456 displays as "已接收 3.46 MB...".
            String infoMsg = String.format(java.util.Locale.US, "正在高速下载：已接收 %.2f MB...", java.util.Arrays.copyOf(new Object[]{Double.valueOf(this.receivedMb)}, 1));
            this.statusText.setText(infoMsg);
        }
        return Z0.j_2.a;
    }
}

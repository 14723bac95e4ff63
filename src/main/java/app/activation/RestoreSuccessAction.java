package app.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.util.List;

/**
 * Runs after a restore succeeds: it dismisses the progress dialog, marks the user Pro and notifies
 * the callback.
 */
public final class RestoreSuccessAction extends f1.h implements n1.p_2 {
    public final LicenseManager licenseManager;
    public final android.app.ProgressDialog progressDialog;
    public final RestoreCallback callback;
    public final Activity activity;

    public RestoreSuccessAction(LicenseManager licenseManager, android.app.ProgressDialog progressDialog, RestoreCallback callback, Activity activity, d1.d_2 continuation) {
        super(2, continuation);
        this.licenseManager = licenseManager;
        this.progressDialog = progressDialog;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        w1.v_2 coroutineScope = (w1.v_2) obj;
        RestoreSuccessAction restoreSuccessAction = (RestoreSuccessAction) l((d1.d_2) obj2, coroutineScope);
        Z0.j_2 unit = Z0.j_2.a;
        restoreSuccessAction.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 continuation, Object obj) {
        return new RestoreSuccessAction(this.licenseManager, this.progressDialog, this.callback, this.activity, continuation);
    }

    @Override
    public final Object o(Object obj) {
        V.d_2.Q0(obj);
        List list = LicenseManager.serverUrls;
        // The dialog is dismissed before anything else, even when the activity is gone.
        this.licenseManager.dismissSafely(this.progressDialog);
        // Pro is forced to TRUE here, not taken from hasPaidLicense().
        this.licenseManager.proState.h(Boolean.TRUE);
        this.callback.onRestored();
        Activity activity = this.activity;
        // Only the toast depends on the activity being alive. The state change and callback above
        // always run.
        if (LicenseManager.isActivityAlive(activity)) {
            android.widget.Toast.makeText(activity, "\ud83c\udf89 \u5df2\u6210\u529f\u4ece\u672c\u673a\u5b89\u5168\u951a\u70b9\u6062\u590d\u60a8\u7684 Pro 会员！", Toast.LENGTH_LONG).show();
        }
        return Z0.j_2.a;
    }
}

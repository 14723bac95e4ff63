package app.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

/**
 * Finishes a code redemption: it reports a timeout, a rejection or an activation, depending on the
 * response.
 */
public final class RedeemCodeAction extends f1.h implements n1.p_2 {
    public final LicenseManager licenseManager;
    public final android.app.ProgressDialog progressDialog;
    public final Activity activity;
    public final JSONObject response;
    public final n1.a_2 callback;

    public RedeemCodeAction(LicenseManager licenseManager, android.app.ProgressDialog progressDialog, Activity activity, JSONObject jSONObject, n1.a_2 task, d1.d_2 continuation) {
        super(2, continuation);
        this.licenseManager = licenseManager;
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.response = jSONObject;
        this.callback = task;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        w1.v_2 coroutineScope = (w1.v_2) obj;
        RedeemCodeAction redeemCodeAction = (RedeemCodeAction) l((d1.d_2) obj2, coroutineScope);
        Z0.j_2 unit = Z0.j_2.a;
        redeemCodeAction.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 continuation, Object obj) {
        return new RedeemCodeAction(this.licenseManager, this.progressDialog, this.activity, this.response, this.callback, continuation);
    }

    @Override
    public final Object o(Object obj) {
        V.d_2.Q0(obj);
        List list = LicenseManager.serverUrls;
        // The dialog is dismissed before any branch, even if the activity has gone.
        this.licenseManager.dismissSafely(this.progressDialog);
        Activity activity = this.activity;
        if (LicenseManager.isActivityAlive(activity)) {
            JSONObject jSONObject = this.response;
            LicenseManager licenseManager = this.licenseManager;
            // A null response means the request failed or timed out. A present response is then
            // judged by "ok".
            if (jSONObject == null) {
                android.widget.Toast.makeText(activity, "连接核销服务器 (app-site.example) 超时，请检查手机网络后重试", Toast.LENGTH_LONG).show();
            } else if (!jSONObject.optBoolean("ok", false)) {
                // The server's "error" text is shown when present; otherwise a generic failure
                // message is used.
                String optString = jSONObject.optString("error", "卡密核销失败，请核对卡密是否正确");
                B0.b_2 alertDialogBuilder = new B0.b_2(activity);
                g.c_2 alertParams = (g.c_2) alertDialogBuilder.b;
                alertParams.d = "❌ 激活未通过";
                alertParams.f = optString;
                alertDialogBuilder.e("确定", null);
                // The rejection is shown as a modal dialog, not a toast, so the user has to
                // acknowledge it.
                licenseManager.showDialogSafely(activity, alertDialogBuilder.a());
            } else {
                // If he1_token is missing, an empty string is passed on to activateLicense.
                String optString2 = jSONObject.optString("he1_token", "");
                o1.h.c(optString2);
                // The callback runs only when activation returns true and a callback was supplied.
                if (licenseManager.activateLicense(activity, optString2) && this.callback != null) {
                    this.callback.b();
                }
            }
        }
        return Z0.j_2.a;
    }
}

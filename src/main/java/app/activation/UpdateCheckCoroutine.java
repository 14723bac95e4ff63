package app.activation;

import java.util.List;

public final class UpdateCheckCoroutine extends f1.h implements n1.p_2 {
    public final BillingManager owner;
    public final android.app.ProgressDialog progressDialog;
    public final android.app.Activity activity;
    public final org.json.JSONObject response;

    public UpdateCheckCoroutine(BillingManager owner, android.app.ProgressDialog progressDialog, android.app.Activity activity, org.json.JSONObject json, d1.d_2 completion) {
        super(2, completion);
        this.owner = owner;
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.response = json;
    }

    @Override
    public final Object f(Object a, Object b) {
        w1.v_2 scope = (w1.v_2) a;
        UpdateCheckCoroutine coroutine = (UpdateCheckCoroutine) this.l((d1.d_2) b, scope);
        Z0.j_2 unit = Z0.j_2.a;
        coroutine.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        return new UpdateCheckCoroutine(owner, progressDialog, activity, response, completion);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        List serverUrls = BillingManager.serverUrls;
        // The dialog is dismissed first, so it closes even when the activity is no longer alive.
        this.owner.dismissSafely(progressDialog);
        if (!BillingManager.isActivityAlive(activity)) {
            return Z0.j_2.a;
        }
        // A null response means the server could not be reached, so a network error is shown.
        if (response == null) {
            android.widget.Toast.makeText(activity, "无法连接官网服务器 (printsite.example)，请检查网络后重试", android.widget.Toast.LENGTH_LONG).show();
            return Z0.j_2.a;
        }
        // An absent "app_update" object is treated as already being on the latest version.
        org.json.JSONObject updateInfo = response.optJSONObject("app_update");
        if (updateInfo != null) {
            owner.checkAppUpdate(updateInfo, activity, true);
        } else {
            android.widget.Toast.makeText(activity, "✅ 当前已是最新版本", android.widget.Toast.LENGTH_SHORT).show();
        }
        return Z0.j_2.a;
    }
}

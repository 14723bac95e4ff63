package app.activation;

import java.util.List;

public final class InviteBindingCoroutine extends f1.h implements n1.p_2 {
    public final BillingManager owner;
    public final android.app.Activity activity;
    public final org.json.JSONObject response;
    public final String inviteCode;
    public final boolean silent;
    public final n1.p_2 callback;


    public InviteBindingCoroutine(BillingManager billingManager, android.app.Activity activity, org.json.JSONObject responseObj, String code, boolean isSilent, n1.p_2 cb, d1.d_2 continuation) {
        super(2, continuation);
        this.owner = billingManager;
        this.activity = activity;
        this.response = responseObj;
        this.inviteCode = code;
        this.silent = isSilent;
        this.callback = cb;
    }

    @Override
    public final Object f(Object scope, Object continuation) {
        InviteBindingCoroutine coroutine = (InviteBindingCoroutine) l((d1.d_2) continuation, (w1.v_2) scope);
        Z0.j_2 unit = Z0.j_2.a;
        coroutine.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        return new InviteBindingCoroutine(this.owner, this.activity, this.response, this.inviteCode, this.silent, this.callback, completion);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        List list = BillingManager.serverUrls;
        BillingManager billingManager = this.owner;
        // If the activity is gone, neither a toast nor the callback happens.
        if (!BillingManager.isActivityAlive(this.activity)) {
            return Z0.j_2.a;
        }
        // Success requires "ok" to be true. A null response or missing flag takes the failure
        // branch.
        if (this.response != null && this.response.optBoolean("ok", false)) {
            // The server response is applied before any message is shown or the callback runs.
            BillingManager.applyServerResponse(billingManager, this.response, this.activity);
            // The server's own "message" wins. Otherwise a default text is built around the invite
            // code.
            String message = this.response.optString("message", "✅ 已成功绑定好友邀请码 " + A0.a_2.D(this.inviteCode) + "！连接真实打印机打印 1 页即可自动获赠 7 天全能 Pro！");
            // silent suppresses only the toast; the callback still receives the result.
            if (!this.silent) {
                android.widget.Toast.makeText(this.activity, message, 1).show();
            }
            if (this.callback != null) {
                n1.p_2 biConsumerAction = this.callback;
                biConsumerAction.f(Boolean.TRUE, message);
            }
        } else {
            // Used when there is no response, or when the response lacks an "error" field.
            String message = "已保存在本机，联网后将自动同步绑定";
            if (this.response != null) {
                String error = this.response.optString("error", "已保存在本机，联网后将自动同步绑定");
                if (error != null) {
                    message = error;
                }
            }
            if (!this.silent) {
                android.widget.Toast.makeText(this.activity, message, 1).show();
            }
            if (this.callback != null) {
                // The callback gets FALSE plus the same text the toast would show.
                this.callback.f(Boolean.FALSE, message);
            }
        }
        return Z0.j_2.a;
    }
}

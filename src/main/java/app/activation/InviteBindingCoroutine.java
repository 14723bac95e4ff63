/*
 * Reports the result of binding a friend's invite code once the server reply is known. A reply
 * whose ok field is true is first applied to the license state. Its message, or a default that
 * includes the formatted code, is then toasted unless silent and passed to the callback with TRUE.
 * Any other outcome, including a null reply, yields an error text and calls the callback with
 * FALSE. When the activity is no longer alive, nothing happens at all.
 */
package app.activation;

import app.common.Preconditions;

import java.util.List;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class InviteBindingCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager owner;
    public final android.app.Activity activity;
    public final org.json.JSONObject response;
    public final String inviteCode;
    /**
     * When true, the toast is suppressed but the callback still receives the message.
     */
    public final boolean silent;
    /**
     * May be null. When set, it receives a Boolean success flag and the message string.
     */
    public final Function2 callback;


    public InviteBindingCoroutine(LicenseManager billingManager, android.app.Activity activity, org.json.JSONObject responseObj, String code, boolean isSilent, Function2 cb, Continuation continuation) {
        super(2, continuation);
        this.owner = billingManager;
        this.activity = activity;
        this.response = responseObj;
        this.inviteCode = code;
        this.silent = isSilent;
        this.callback = cb;
    }

    public InviteBindingCoroutine(LicenseManager billingManager, android.app.Activity activity, org.json.JSONObject responseObj, String code, boolean isSilent, Function2 cb) {
        this(billingManager, activity, responseObj, code, isSilent, cb, null);
    }

    /** Runs the body once, straight through, for the Kotlin callers that have no continuation. */
    public final Object invoke() {
        return invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        InviteBindingCoroutine coroutine = (InviteBindingCoroutine) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new InviteBindingCoroutine(this.owner, this.activity, this.response, this.inviteCode, this.silent, this.callback, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        List list = LicenseManager.serverUrls;
        LicenseManager billingManager = this.owner;
        // Returning here also skips the callback, so a caller waiting on it gets no answer once
        // the activity is gone.
        if (!LicenseManager.isActivityAlive(this.activity)) {
            return Unit.INSTANCE;
        }
        // optBoolean falls back to false, so a missing or non-boolean ok field counts as failure.
        if (this.response != null && this.response.optBoolean("ok", false)) {
            // Applied before the toast and the callback, so the license state is updated even in
            // silent mode.
            LicenseManager.applyServerResponse(billingManager, this.response, this.activity);
            String message = this.response.optString("message", "✅ 已成功绑定好友邀请码 " + Preconditions.formatDeviceCode(this.inviteCode) + "！连接真实打印机打印 1 页即可自动获赠 7 天全能 Pro！");
            if (!this.silent) {
                // Duration 1 is Toast.LENGTH_LONG.
                android.widget.Toast.makeText(this.activity, message, 1).show();
            }
            if (this.callback != null) {
                Function2 biConsumerAction = this.callback;
                biConsumerAction.invoke(Boolean.TRUE, message);
            }
        } else {
            String message = "已保存在本机，联网后将自动同步绑定";
            if (this.response != null) {
                // The server's error field wins. When that field is absent, optString returns the
                // local saved-on-device text, the same text used for a null reply.
                String error = this.response.optString("error", "已保存在本机，联网后将自动同步绑定");
                if (error != null) {
                    message = error;
                }
            }
            if (!this.silent) {
                android.widget.Toast.makeText(this.activity, message, 1).show();
            }
            if (this.callback != null) {
                this.callback.invoke(Boolean.FALSE, message);
            }
        }
        return Unit.INSTANCE;
    }
}

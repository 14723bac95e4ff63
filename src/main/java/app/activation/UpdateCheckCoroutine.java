/*
 * Finishes a manual update check once the server reply is in. The progress dialog is dismissed
 * first, and the body stops there if the activity is gone. A null reply gives a long
 * could-not-connect toast. A reply with an app_update object goes to checkAppUpdate with true as
 * its third argument, and any other reply gives a short up-to-date toast. The no-argument invoke
 * runs this body directly, without a continuation.
 */
package app.activation;

import java.util.List;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class UpdateCheckCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager owner;
    public final android.app.ProgressDialog progressDialog;
    public final android.app.Activity activity;
    public final org.json.JSONObject response;

    public UpdateCheckCoroutine(LicenseManager owner, android.app.ProgressDialog progressDialog, android.app.Activity activity, org.json.JSONObject json, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.response = json;
    }

    public UpdateCheckCoroutine(LicenseManager owner, android.app.ProgressDialog progressDialog, android.app.Activity activity, org.json.JSONObject json) {
        this(owner, progressDialog, activity, json, null);
    }

    /** Runs the body once, straight through, for the Kotlin callers that have no continuation. */
    public final Object invoke() {
        return invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invoke(Object a, Object b) {
        CoroutineScope scope = (CoroutineScope) a;
        UpdateCheckCoroutine coroutine = (UpdateCheckCoroutine) this.create(scope, (Continuation) b);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new UpdateCheckCoroutine(owner, progressDialog, activity, response, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        List serverUrls = LicenseManager.serverUrls;
        // Dismissed before the liveness check, so the progress dialog closes even when no toast or
        // dialog can follow.
        this.owner.dismissSafely(progressDialog);
        if (!LicenseManager.isActivityAlive(activity)) {
            return Unit.INSTANCE;
        }
        // A null reply is treated as a connection failure, distinct from a reply that carries no
        // update data.
        if (response == null) {
            android.widget.Toast.makeText(activity, "无法连接官网服务器 (printsite.example)，请检查网络后重试", android.widget.Toast.LENGTH_LONG).show();
            return Unit.INSTANCE;
        }
        // optJSONObject returns null when app_update is missing or is not an object; both cases
        // fall into the up-to-date branch.
        org.json.JSONObject updateInfo = response.optJSONObject("app_update");
        if (updateInfo != null) {
            owner.checkAppUpdate(updateInfo, activity, true);
        } else {
            android.widget.Toast.makeText(activity, "✅ 当前已是最新版本", android.widget.Toast.LENGTH_SHORT).show();
        }
        return Unit.INSTANCE;
    }
}

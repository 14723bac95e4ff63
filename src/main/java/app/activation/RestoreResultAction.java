/*
 * Finishes a restore attempt from the server reply and a count of restored tokens. It always
 * dismisses the progress dialog first. Only if the activity is alive does it report: a toast for a
 * null reply, or on a positive count a refresh of proState, a call to the callback and a success
 * toast with the device code. Otherwise a toast says no activation record exists for this device.
 * Apart from being non-null, the reply's content is never read, so the count alone separates
 * success from not found.
 */
package app.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import app.common.Preconditions;

import java.util.List;

import org.json.JSONObject;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class RestoreResultAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager licenseManager;
    public final android.app.ProgressDialog progressDialog;
    public final Activity activity;
    public final JSONObject response;
    /**
     * A mutable holder passed on unchanged by create, so every copy sees the same count.
     */
    public final Ref.IntRef result;
    public final RestoreCallback callback;

    public RestoreResultAction(LicenseManager licenseManager, android.app.ProgressDialog progressDialog, Activity activity, JSONObject jSONObject, Ref.IntRef intRef, RestoreCallback restoreCallback, Continuation continuation) {
        super(2, continuation);
        this.licenseManager = licenseManager;
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.response = jSONObject;
        this.result = intRef;
        this.callback = restoreCallback;
    }

    /** RestoreTokens' form: the count of restored tokens as a plain number. */
    public RestoreResultAction(LicenseManager licenseManager, android.app.ProgressDialog progressDialog, Activity activity, JSONObject jSONObject, int restoredCount, RestoreCallback restoreCallback) {
        this(licenseManager, progressDialog, activity, jSONObject, new Ref.IntRef(), restoreCallback, null);
        // The count is stored after construction. For example 2 leads to the success branch and 0
        // to the not-found toast.
        this.result.element = restoredCount;
    }

    /** Runs the body once, straight through, for the Kotlin callers that have no continuation. */
    public final Object invoke() {
        return invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        RestoreResultAction restoreResultAction = (RestoreResultAction) create(coroutineScope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        restoreResultAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        LicenseManager licenseManager = this.licenseManager;
        android.app.ProgressDialog progressDialog = this.progressDialog;
        Activity activity = this.activity;
        // The same IntRef is passed on, not a new one, which keeps the count shared.
        return new RestoreResultAction(licenseManager, progressDialog, activity, this.response, this.result, this.callback, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        List list = LicenseManager.serverUrls;
        // The dismissal comes before the alive check, so the dialog closes even when nothing is
        // reported.
        this.licenseManager.dismissSafely(this.progressDialog);
        Activity activity = this.activity;
        if (LicenseManager.isActivityAlive(activity)) {
            JSONObject jSONObject = this.response;
            LicenseManager licenseManager = this.licenseManager;
            if (jSONObject == null) {
                android.widget.Toast.makeText(activity, "无法连接官网服务器 (app-site.example)，请检查网络", Toast.LENGTH_LONG).show();
            } else if (this.result.element > 0) {
                // proState gets hasPaidLicense() rather than a fixed true, so it follows the
                // stored license state.
                licenseManager.proState.update(licenseManager.hasPaidLicense());
                // The callback must not be null. It runs before the toast, and only on the success
                // branch.
                this.callback.onRestored();
                // The device code goes through formatDeviceCode for display in both the success
                // and not-found messages.
                android.widget.Toast.makeText(activity, "\ud83c\udf89 恢复成功！已找回本机 (" + Preconditions.formatDeviceCode(licenseManager.getDeviceCode()) + ") 绑定的会员权益", Toast.LENGTH_LONG).show();
            } else {
                android.widget.Toast.makeText(activity, "未查询到设备码 " + Preconditions.formatDeviceCode(licenseManager.getDeviceCode()) + " 的已激活记录，如已购买请在下方粘贴闲鱼卡密激活", Toast.LENGTH_LONG).show();
            }
        }
        return Unit.INSTANCE;
    }
}

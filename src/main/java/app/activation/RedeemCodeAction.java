/*
 * Handles the UI side of a license redemption once the server reply is in. It dismisses the
 * progress dialog first. Then, only if the activity is alive, it shows a timeout toast for a null
 * reply or an alert with the server's error when "ok" is false or missing. Otherwise it activates
 * the license with the returned he1_token and runs the callback when activation succeeds. As a
 * coroutine body, each start goes through create, which copies the captured fields under a new
 * continuation. invokeSuspend then runs straight through, with no suspension point.
 */
package app.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class RedeemCodeAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager licenseManager;
    public final android.app.ProgressDialog progressDialog;
    public final Activity activity;
    /**
     * A null response stands for no reply from the server.
     */
    public final JSONObject response;
    /**
     * May be null, and it runs only after activateLicense returns true.
     */
    public final Function0 callback;

    public RedeemCodeAction(LicenseManager licenseManager, android.app.ProgressDialog progressDialog, Activity activity, JSONObject jSONObject, Function0 task, Continuation continuation) {
        super(2, continuation);
        this.licenseManager = licenseManager;
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.response = jSONObject;
        this.callback = task;
    }

    public RedeemCodeAction(LicenseManager licenseManager, android.app.ProgressDialog progressDialog, Activity activity, JSONObject jSONObject, Function0 task) {
        this(licenseManager, progressDialog, activity, jSONObject, task, null);
    }

    /** Runs the body once, straight through, for the Kotlin callers that have no continuation. */
    public final Object invoke() {
        return invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        // create copies every captured field, so the same result can be delivered again through a
        // fresh instance.
        RedeemCodeAction redeemCodeAction = (RedeemCodeAction) create(coroutineScope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        redeemCodeAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RedeemCodeAction(this.licenseManager, this.progressDialog, this.activity, this.response, this.callback, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the resumed value is a failure. Unit passes through.
        ResultKt.throwOnFailure(obj);
        List list = LicenseManager.serverUrls;
        // The dialog is dismissed before the alive check, so it closes even when the activity is
        // gone and no message can be shown.
        this.licenseManager.dismissSafely(this.progressDialog);
        Activity activity = this.activity;
        if (LicenseManager.isActivityAlive(activity)) {
            JSONObject jSONObject = this.response;
            LicenseManager licenseManager = this.licenseManager;
            if (jSONObject == null) {
                android.widget.Toast.makeText(activity, "连接核销服务器 (app-site.example) 超时，请检查手机网络后重试", Toast.LENGTH_LONG).show();
            } else if (!jSONObject.optBoolean("ok", false)) {
                // When the reply has no "error" field, a built-in failure message is shown
                // instead.
                String optString = jSONObject.optString("error", "卡密核销失败，请核对卡密是否正确");
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
                alertDialogBuilder.setTitle("❌ 激活未通过");
                alertDialogBuilder.setMessage(optString);
                alertDialogBuilder.setPositiveButton("确定", null);
                // The alert goes through showDialogSafely, the same route the update check uses
                // for its progress dialog.
                licenseManager.showDialogSafely(activity, alertDialogBuilder.create());
            } else {
                // A missing token becomes "", which is still passed to activateLicense. Its
                // boolean result alone decides whether the callback runs.
                String optString2 = jSONObject.optString("he1_token", "");
                Intrinsics.checkNotNull(optString2);
                if (licenseManager.activateLicense(activity, optString2) && this.callback != null) {
                    this.callback.invoke();
                }
            }
        }
        return Unit.INSTANCE;
    }
}

/*
 * Completes a restore that needs no server reply. It dismisses the progress dialog, sets proState
 * to true and notifies the callback, and it shows a success toast only if the activity is still
 * alive. It takes no response and checks no condition, so starting it counts as success. As with
 * the other suspend lambdas here, create copies the four fields and invokeSuspend runs straight
 * through.
 */
package app.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.util.List;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class RestoreSuccessAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager licenseManager;
    public final android.app.ProgressDialog progressDialog;
    public final RestoreCallback callback;
    public final Activity activity;

    /**
     * The callback comes before the activity here, unlike the constructors of the sibling result
     * actions.
     */
    public RestoreSuccessAction(LicenseManager licenseManager, android.app.ProgressDialog progressDialog, RestoreCallback callback, Activity activity, Continuation continuation) {
        super(2, continuation);
        this.licenseManager = licenseManager;
        this.progressDialog = progressDialog;
        this.callback = callback;
        this.activity = activity;
    }

    public RestoreSuccessAction(LicenseManager licenseManager, android.app.ProgressDialog progressDialog, RestoreCallback callback, Activity activity) {
        this(licenseManager, progressDialog, callback, activity, null);
    }

    /** Runs the body once, straight through, for the Kotlin callers that have no continuation. */
    public final Object invoke() {
        return invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        RestoreSuccessAction restoreSuccessAction = (RestoreSuccessAction) create(coroutineScope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        restoreSuccessAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RestoreSuccessAction(this.licenseManager, this.progressDialog, this.callback, this.activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        List list = LicenseManager.serverUrls;
        // Unlike RestoreResultAction, dismissal, the state update and the callback all run even
        // when the activity is gone. Only the toast checks whether the activity is alive.
        this.licenseManager.dismissSafely(this.progressDialog);
        // The state is set to true directly instead of being derived from hasPaidLicense().
        this.licenseManager.proState.update(Boolean.TRUE);
        this.callback.onRestored();
        Activity activity = this.activity;
        if (LicenseManager.isActivityAlive(activity)) {
            android.widget.Toast.makeText(activity, "\ud83c\udf89 \u5df2\u6210\u529f\u4ece\u672c\u673a\u5b89\u5168\u951a\u70b9\u6062\u590d\u60a8\u7684 Pro 会员！", Toast.LENGTH_LONG).show();
        }
        return Unit.INSTANCE;
    }
}

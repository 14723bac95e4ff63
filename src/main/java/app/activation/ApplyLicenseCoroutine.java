/*
 * Applies a server JSON response to the license state by calling
 * LicenseManager.applyServerResponse with the captured owner and activity. It runs either as a
 * coroutine through invoke(scope, continuation), or directly through the no-argument invoke built
 * with the three-argument constructor.
 */
package app.activation;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ApplyLicenseCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager owner;
    public final org.json.JSONObject response;
    public final android.app.Activity activity;

    public ApplyLicenseCoroutine(LicenseManager owner, org.json.JSONObject json, android.app.Activity activity, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.response = json;
        this.activity = activity;
    }

    public ApplyLicenseCoroutine(LicenseManager owner, org.json.JSONObject json, android.app.Activity activity) {
        // Leaves the completion null; the direct invoke() path calls invokeSuspend without
        // resuming any continuation.
        this(owner, json, activity, null);
    }

    /** Runs the body once, straight through, for the Kotlin callers that have no continuation. */
    public final Object invoke() {
        return invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invoke(Object a, Object b) {
        CoroutineScope scope = (CoroutineScope) a;
        ApplyLicenseCoroutine coroutine = (ApplyLicenseCoroutine) this.create(scope, (Continuation) b);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ApplyLicenseCoroutine(owner, response, activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The response is passed on exactly as received, with no ok or null check here;
        // applyServerResponse alone decides what a null or error reply does.
        LicenseManager.applyServerResponse(owner, response, activity);
        return Unit.INSTANCE;
    }
}

/*
 * Sends a restore request for this device and applies the reply, without the local pro-state step
 * that LicenseRestoreCoroutine runs first. The request map holds only action restore and
 * device_code. The JSON reply goes straight to applyServerResponse with the given activity.
 */
package app.activation;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.List;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class LicenseRestoreRequestCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager owner;
    public final MainActivity activity;

    public LicenseRestoreRequestCoroutine(LicenseManager owner, MainActivity activity, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        CoroutineScope scope = (CoroutineScope) a;
        LicenseRestoreRequestCoroutine coroutine = (LicenseRestoreRequestCoroutine) this.create(scope, (Continuation) b);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new LicenseRestoreRequestCoroutine(owner, activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        List serverUrls = LicenseManager.serverUrls;
        // getDeviceCode is read when the body runs, so the request carries the code current at
        // that moment.
        java.util.Map map = MapsKt.mapOf(new Pair("action", "restore"), new Pair("device_code", this.owner.getDeviceCode()));
        org.json.JSONObject resp = LicenseManager.requestServer(owner, map);
        // No null or ok check is made here; the result of requestServer is passed on as it is.
        LicenseManager.applyServerResponse(owner, resp, activity);
        return Unit.INSTANCE;
    }
}

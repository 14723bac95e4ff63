/*
 * Restores the license for this device from the server, optionally refreshing the local pro state
 * first. needRestore is false whenever both the LAN and the remote status are valid; otherwise
 * LicenseManager.needsRestore decides. The pro state is updated from hasPaidLicense unless a
 * forced restore finds nothing to restore. In every case a restore request is sent and its reply
 * is applied to the activity.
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

public final class LicenseRestoreCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager owner;
    public final boolean forceRestore;
    public final MainActivity activity;

    public LicenseRestoreCoroutine(LicenseManager owner, boolean forceRestore, MainActivity activity, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.forceRestore = forceRestore;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        CoroutineScope scope = (CoroutineScope) a;
        LicenseRestoreCoroutine coroutine = (LicenseRestoreCoroutine) this.create(scope, (Continuation) b);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new LicenseRestoreCoroutine(owner, forceRestore, activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        List serverUrls = LicenseManager.serverUrls;
        String deviceCode = owner.getDeviceCode();
        // Example: LAN valid and remote valid gives false without calling needsRestore; if either
        // one is invalid, needsRestore's answer is used.
        boolean needRestore = owner.getLanStatus().valid && owner.getRemoteStatus().valid ? false : LicenseManager.needsRestore(owner);
        // Only the case forceRestore true with needRestore false skips this update; the server
        // request below still runs.
        if (!forceRestore || needRestore) {
            owner.proState.update(owner.hasPaidLicense());
        }
        java.util.Map map = MapsKt.mapOf(
            new Pair("action", "restore"),
            new Pair("device_code", deviceCode)
        );
        org.json.JSONObject resp = LicenseManager.requestServer(owner, map);
        // Whatever requestServer returned is passed on unchecked, so handling a failed request is
        // up to applyServerResponse.
        LicenseManager.applyServerResponse(owner, resp, activity);
        return Unit.INSTANCE;
    }
}

/*
 * Sends one heartbeat request to the license server, tagged with this device's code. The map built
 * in invokeSuspend holds exactly two keys, action and device_code. The reply from requestServer is
 * discarded, so running this changes no local state here.
 */
package app.activation;

import java.util.List;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class HeartbeatCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager owner;

    public HeartbeatCoroutine(LicenseManager owner, Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        CoroutineScope scope = (CoroutineScope) a;
        HeartbeatCoroutine coroutine = (HeartbeatCoroutine) this.create(scope, (Continuation) b);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new HeartbeatCoroutine(owner, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        List serverUrls = LicenseManager.serverUrls;
        // mapOf with two pairs gives a read-only map; the action value heartbeat selects the
        // server operation.
        java.util.Map map = MapsKt.mapOf(new Pair("action", "heartbeat"), new Pair("device_code", this.owner.getDeviceCode()));
        LicenseManager.requestServer(this.owner, map);
        return Unit.INSTANCE;
    }
}

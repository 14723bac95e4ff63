/*
 * Coroutine body that sends one sync_he1 request to the license server. The request carries this
 * device's code and the given token, goes through LicenseManager.requestServer, and its reply is
 * discarded. create copies the manager and token, so every run sends the same fields.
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

public final class SyncHe1Request extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager licenseManager;
    /**
     * Sent unchanged as the he1_token field.
     */
    public final String token;

    public SyncHe1Request(LicenseManager licenseManager, String str, Continuation continuation) {
        super(2, continuation);
        this.licenseManager = licenseManager;
        this.token = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        SyncHe1Request syncHe1Request = (SyncHe1Request) create(coroutineScope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        syncHe1Request.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SyncHe1Request(this.licenseManager, this.token, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        List list = LicenseManager.serverUrls;
        LicenseManager licenseManager = this.licenseManager;
        // mapOf keeps pair order, giving {action=sync_he1, device_code=<code>, he1_token=<token>}.
        Pair[] pairs = new Pair[]{new Pair("action", "sync_he1"), new Pair("device_code", licenseManager.getDeviceCode()), new Pair("he1_token", this.token)};
        // The reply is dropped, with no retry here. An exception from requestServer propagates out
        // of invokeSuspend.
        LicenseManager.requestServer(licenseManager, MapsKt.mapOf(pairs));
        return Unit.INSTANCE;
    }
}

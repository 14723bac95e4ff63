/*
 * Runs the owner's backupLicense once as a coroutine body, with no arguments and no result. Only
 * the LicenseManager passed in holds state, and any exception from backupLicense propagates out of
 * invokeSuspend.
 */
package app.activation;

import java.util.List;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class LicenseRefreshCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager owner;

    public LicenseRefreshCoroutine(LicenseManager owner, Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        CoroutineScope scope = (CoroutineScope) a;
        LicenseRefreshCoroutine coroutine = (LicenseRefreshCoroutine) this.create(scope, (Continuation) b);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new LicenseRefreshCoroutine(owner, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        List serverUrls = LicenseManager.serverUrls;
        // Runs synchronously on whichever dispatcher launched the coroutine; the body has no
        // suspension point.
        this.owner.backupLicense();
        return Unit.INSTANCE;
    }
}

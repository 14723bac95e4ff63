package app.activation;

import java.util.List;

/**
 * Coroutine body that asks the owner to back up its license once.
 */
public final class LicenseRefreshCoroutine extends f1.h implements n1.p_2 {
    public final BillingManager owner;

    public LicenseRefreshCoroutine(BillingManager owner, d1.d_2 completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Object f(Object a, Object b) {
        w1.v_2 scope = (w1.v_2) a;
        // Each run builds a fresh copy bound to the given completion and executes its body
        // directly.
        LicenseRefreshCoroutine coroutine = (LicenseRefreshCoroutine) this.l((d1.d_2) b, scope);
        Z0.j_2 unit = Z0.j_2.a;
        coroutine.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        return new LicenseRefreshCoroutine(owner, completion);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        List serverUrls = BillingManager.serverUrls;
        // The return value of the body is always the unit value.
        this.owner.backupLicense();
        return Z0.j_2.a;
    }
}

package app.activation;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.List;

public final class LicenseRestoreCoroutine extends f1.h implements n1.p_2 {
    public final BillingManager owner;
    public final boolean forceRestore;
    public final MainActivity activity;

    public LicenseRestoreCoroutine(BillingManager owner, boolean forceRestore, MainActivity activity, d1.d_2 completion) {
        super(2, completion);
        this.owner = owner;
        this.forceRestore = forceRestore;
        this.activity = activity;
    }

    @Override
    public final Object f(Object a, Object b) {
        w1.v_2 scope = (w1.v_2) a;
        LicenseRestoreCoroutine coroutine = (LicenseRestoreCoroutine) this.l((d1.d_2) b, scope);
        Z0.j_2 unit = Z0.j_2.a;
        coroutine.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        return new LicenseRestoreCoroutine(owner, forceRestore, activity, completion);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        List serverUrls = BillingManager.serverUrls;
        String deviceCode = owner.getDeviceCode();
        // If both LAN and remote status are valid, no restore is needed. Otherwise the owner's
        // needsRestore decides.
        boolean needRestore = owner.getLanStatus().valid && owner.getRemoteStatus().valid ? false : BillingManager.needsRestore(owner);
        // proState is refreshed unless a forced restore was requested while no restore is needed.
        if (!forceRestore || needRestore) {
            owner.proState.update(owner.hasPaidLicense());
        }
        java.util.Map map = a1.v_2.W0(
            new Z0.c_2("action", "restore"),
            new Z0.c_2("device_code", deviceCode)
        );
        // The restore request is sent and its response applied on every run, whatever the flags
        // above.
        org.json.JSONObject resp = BillingManager.requestServer(owner, map);
        BillingManager.applyServerResponse(owner, resp, activity);
        return Z0.j_2.a;
    }
}

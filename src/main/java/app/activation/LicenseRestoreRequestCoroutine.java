package app.activation;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.List;

public final class LicenseRestoreRequestCoroutine extends f1.h implements n1.p_2 {
    public final BillingManager owner;
    public final MainActivity activity;

    public LicenseRestoreRequestCoroutine(BillingManager owner, MainActivity activity, d1.d_2 completion) {
        super(2, completion);
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final Object f(Object a, Object b) {
        w1.v_2 scope = (w1.v_2) a;
        LicenseRestoreRequestCoroutine coroutine = (LicenseRestoreRequestCoroutine) this.l((d1.d_2) b, scope);
        Z0.j_2 unit = Z0.j_2.a;
        coroutine.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        return new LicenseRestoreRequestCoroutine(owner, activity, completion);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        List serverUrls = BillingManager.serverUrls;
        // Unlike LicenseRestoreCoroutine, this always restores, with no status checks or proState
        // update.
        java.util.Map map = a1.v_2.W0(new Z0.c_2("action", "restore"), new Z0.c_2("device_code", this.owner.getDeviceCode()));
        org.json.JSONObject resp = BillingManager.requestServer(owner, map);
        // Whatever requestServer returns is handed on as-is to be applied.
        BillingManager.applyServerResponse(owner, resp, activity);
        return Z0.j_2.a;
    }
}

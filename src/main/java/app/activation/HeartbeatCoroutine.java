package app.activation;

import java.util.List;

public final class HeartbeatCoroutine extends f1.h implements n1.p_2 {
    public final BillingManager owner;

    public HeartbeatCoroutine(BillingManager owner, d1.d_2 completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Object f(Object a, Object b) {
        w1.v_2 scope = (w1.v_2) a;
        HeartbeatCoroutine coroutine = (HeartbeatCoroutine) this.l((d1.d_2) b, scope);
        Z0.j_2 unit = Z0.j_2.a;
        coroutine.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        return new HeartbeatCoroutine(owner, completion);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        List serverUrls = BillingManager.serverUrls;
        // Sends a heartbeat carrying the device code.
        java.util.Map map = a1.v_2.W0(new Z0.c_2("action", "heartbeat"), new Z0.c_2("device_code", this.owner.getDeviceCode()));
        // The server reply is discarded; the heartbeat changes no local state here.
        BillingManager.requestServer(this.owner, map);
        return Z0.j_2.a;
    }
}

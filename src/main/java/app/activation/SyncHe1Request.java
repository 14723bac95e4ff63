package app.activation;

import java.util.List;

/**
 * Fire-and-forget coroutine that reports the given token with this device's code to the server.
 */
public final class SyncHe1Request extends f1.h implements n1.p_2 {
    public final LicenseManager licenseManager;
    public final String token;

    public SyncHe1Request(LicenseManager licenseManager, String str, d1.d_2 continuation) {
        super(2, continuation);
        this.licenseManager = licenseManager;
        this.token = str;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        w1.v_2 coroutineScope = (w1.v_2) obj;
        SyncHe1Request syncHe1Request = (SyncHe1Request) l((d1.d_2) obj2, coroutineScope);
        Z0.j_2 unit = Z0.j_2.a;
        syncHe1Request.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 continuation, Object obj) {
        return new SyncHe1Request(this.licenseManager, this.token, continuation);
    }

    @Override
    public final Object o(Object obj) {
        V.d_2.Q0(obj);
        List list = LicenseManager.serverUrls;
        LicenseManager licenseManager = this.licenseManager;
        // Sends three parameters: action "sync_he1", device_code and he1_token.
        Z0.c_2[] pairs = new Z0.c_2[]{new Z0.c_2("action", "sync_he1"), new Z0.c_2("device_code", licenseManager.getDeviceCode()), new Z0.c_2("he1_token", this.token)};
        // The server's reply is discarded, so this call runs only for its side effect.
        LicenseManager.requestServer(licenseManager, a1.v_2.W0(pairs));
        return Z0.j_2.a;
    }
}

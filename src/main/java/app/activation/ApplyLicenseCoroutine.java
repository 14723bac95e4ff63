package app.activation;

/**
 * Applies an already obtained server response on the coroutine; no request is made.
 */
public final class ApplyLicenseCoroutine extends f1.h implements n1.p_2 {
    public final BillingManager owner;
    public final org.json.JSONObject response;
    public final android.app.Activity activity;

    public ApplyLicenseCoroutine(BillingManager owner, org.json.JSONObject json, android.app.Activity activity, d1.d_2 completion) {
        super(2, completion);
        this.owner = owner;
        this.response = json;
        this.activity = activity;
    }

    @Override
    public final Object f(Object a, Object b) {
        w1.v_2 scope = (w1.v_2) a;
        ApplyLicenseCoroutine coroutine = (ApplyLicenseCoroutine) this.l((d1.d_2) b, scope);
        Z0.j_2 unit = Z0.j_2.a;
        coroutine.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        return new ApplyLicenseCoroutine(owner, response, activity, completion);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        // Response and activity are passed through unchanged, including a null response.
        BillingManager.applyServerResponse(owner, response, activity);
        return Z0.j_2.a;
    }
}

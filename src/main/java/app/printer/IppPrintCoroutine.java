package app.printer;

import app.printing.PrinterUtils;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Coroutine body that runs {@link PrinterUtils#probeHost} for one host.
 */
public final class IppPrintCoroutine extends f1.h implements n1.p_2 {
    public final String host;

    public IppPrintCoroutine(String host, d1.d_2 completion) {
        super(2, completion);
        this.host = host;
    }

    @Override
    public final Object f(Object scope, Object completion) {
        return ((IppPrintCoroutine) l((d1.d_2) completion, scope)).o(Z0.j_2.a);
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object scope) {
        return new IppPrintCoroutine(host, completion);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        // Touches the shared executor so that it is initialised first.
        ThreadPoolExecutor executor = IppExecutors.executor;
        return PrinterUtils.probeHost(host, 650);
    }
}

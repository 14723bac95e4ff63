package app.printer;

import java.util.concurrent.ThreadPoolExecutor;

/** Holder of the discovery probe pool under the name IppPrintCoroutine reads (PrinterDiscovery.probeExecutor). */
public final class IppExecutors {
    public static final ThreadPoolExecutor executor = PrinterDiscovery.probeExecutor;

    private IppExecutors() {
    }
}

package app.printer;

import java.util.concurrent.ThreadPoolExecutor;

/** Holder of the discovery probe pool under the name the merge steps read (PrinterDiscovery.probeExecutor). */
public final class PrintExecutors {
    public static final ThreadPoolExecutor probeExecutor = PrinterDiscovery.probeExecutor;

    private PrintExecutors() {
    }
}

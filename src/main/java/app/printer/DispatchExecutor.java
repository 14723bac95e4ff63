/*
 * Executor whose mode 0 forwards each task to the shared discovery probe pool; every other mode
 * runs the task directly on the calling thread.
 */
package app.printer;

import java.util.concurrent.Executor;

public final class DispatchExecutor implements Executor {
    public final int mode;

    public DispatchExecutor(int i) {
        this.mode = i;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.mode) {
            case 0:
                // Failed submissions are ignored
                try {
                    PrinterDiscovery.probeExecutor.execute(runnable);
                } catch (Throwable unused) {
                }
                break;
            default:
                runnable.run();
                break;
        }
    }
}

/*
 * Builds the threads for the engine's executors as daemon threads, so they never keep the JVM
 * running, each named after the mode chosen at construction. Modes 0 and 1 return marker
 * subclasses, so code checking for a WorkerThread runs serially on them instead of queueing more
 * pool tasks; the other modes return plain threads.
 */
package app.imaging;

import java.util.concurrent.ThreadFactory;
import kotlin.jvm.internal.Intrinsics;

public final class WorkerThreadFactory implements ThreadFactory {
    /**
     * Chooses the thread type and name in newThread; the values 0 to 5 each have a case.
     */
    public final int mode;

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.mode) {
            case 0:
                {
                    Intrinsics.checkNotNull(runnable);
                    // A WorkerThread marks a pool thread, so work running on it is never split
                    // into further pool tasks.
                    Thread thread = new WorkerThread(runnable, "HawkeyeOcrWorker");
                    thread.setDaemon(true);
                    return thread;
                }
            case 1:
                {
                    Intrinsics.checkNotNull(runnable);
                    // PipelineThread extends RenderThread, so it counts as a WorkerThread as well.
                    Thread thread = new PipelineThread(runnable, "HawkeyeDocPipe");
                    thread.setDaemon(true);
                    return thread;
                }
            case 2:
                {
                    Thread thread = new Thread(runnable, "HawkeyeAiDiskCache");
                    thread.setDaemon(true);
                    return thread;
                }
            case 3:
                {
                    Thread thread = new Thread(runnable, "HawkeyeModelPreload");
                    thread.setDaemon(true);
                    return thread;
                }
            case 4:
                {
                    Thread thread = new Thread(runnable, "HawkEye-NsdSafe");
                    thread.setDaemon(true);
                    return thread;
                }
            case 5:
                {
                    Thread thread = new Thread(runnable, "HawkeyeProofPack");
                    thread.setDaemon(true);
                    return thread;
                }
            // Any mode outside 0 to 5, negative values included, ends up here.
            default:
                {
                    Thread thread = new Thread(runnable, "HawkeyeBandPack");
                    thread.setDaemon(true);
                    return thread;
                }
        }
    }

    public WorkerThreadFactory(int mode) {
        this.mode = mode;
    }
}

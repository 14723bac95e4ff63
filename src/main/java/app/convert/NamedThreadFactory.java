/*
 * Thread factory with two modes chosen at construction. In mode 0, nameSource must be an
 * AtomicInteger and each thread is a numbered daemon. In any other mode, nameSource must be a
 * String used as every thread's name, and the thread gets maximum priority. A nameSource of the
 * wrong type for the mode fails with ClassCastException in newThread.
 */
package app.convert;

import java.io.Serializable;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.HashUtil;

public final class NamedThreadFactory implements ThreadFactory {
    public final int mode;
    public final Serializable nameSource;

    public NamedThreadFactory(int mode, Serializable nameSource) {
        this.mode = mode;
        this.nameSource = nameSource;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (mode) {
            case 0: {
                // Daemon workers numbered from a shared counter.
                Thread thread = new Thread(r, HashUtil.concat("HawkEye-DocSR-", ((AtomicInteger) nameSource).getAndIncrement()));
                // Daemon threads do not keep the JVM alive, and priority 5 is
                // Thread.NORM_PRIORITY.
                thread.setDaemon(true);
                thread.setPriority(5);
                return thread;
            }
            default: {
                // All threads from this mode share one name, and their daemon status is inherited
                // from the creating thread.
                Thread thread = new Thread(r, (String) nameSource);
                // 10 is Thread.MAX_PRIORITY.
                thread.setPriority(10);
                return thread;
            }
        }
    }
}

package app.preview;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Records an uncaught exception, then hands it on to the handler that was installed before.
 */
public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    public CrashLogHandler(File logFile, Thread.UncaughtExceptionHandler previous) {
        this.logFile = logFile;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        File file = this.logFile;
        // Writes the crash to the log file, then passes it on to the previous handler.
        try {
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            String threadName = thread.getName();
            String stackTrace = writer.toString();
            // The stack trace is passed to StringsKt.take with 3000, and the thread name is prefixed.
            FilesKt.writeText(file, "Thread=" + threadName + " v=1.11.7-cn(109)\n" + StringsKt.take(stackTrace, 3000), Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
        Thread.UncaughtExceptionHandler handler = this.previous;
        // previous may be null, and then handling ends here.
        if (handler != null) {
            handler.uncaughtException(thread, throwable);
        }
    }

    public final File logFile;
    public final Thread.UncaughtExceptionHandler previous;
}

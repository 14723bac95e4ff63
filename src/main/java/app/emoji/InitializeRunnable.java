package app.emoji;

import android.os.Trace;

import app.trace.TraceIds;

public final class InitializeRunnable implements Runnable {
    @Override
    public final void run() {
        try {
            int i = TraceIds.traceLevel;
            Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
            // Loads only if an instance already exists. endSection sits in finally so the trace
            // section is always closed.
            if (EmojiCompat.instance != null) {
                EmojiCompat.get().load();
            }
        } finally {
            int i2 = TraceIds.traceLevel;
            Trace.endSection();
        }
    }
}

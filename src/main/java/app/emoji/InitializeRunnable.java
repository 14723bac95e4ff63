/*
 * Starts EmojiCompat loading inside a systrace section when an instance exists. endSection runs in
 * finally, so the section is always closed.
 */
package app.emoji;
import androidx.emoji2.text.EmojiCompat;

import android.os.Trace;


public final class InitializeRunnable implements Runnable {
    @Override
    public final void run() {
        try {
            Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
            if (EmojiCompat.instance != null) {
                EmojiCompat.get().load();
            }
        } finally {
            Trace.endSection();
        }
    }
}

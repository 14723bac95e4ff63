/*
 * Receives the result of EmojiCompat initialisation and refreshes whichever view it weakly holds.
 * For an EditText, onLoaded reprocesses all of its text while keeping the selection. For a
 * SwitchCompat, both success and failure refresh its text. An EditText callback ignores failure.
 */
package app.emoji2;

import android.widget.EditText;

import java.lang.ref.WeakReference;

import androidx.emoji2.text.EmojiCompat;
import androidx.appcompat.widget.SwitchCompat;

/**
 * Mode 0 holds an EditText and mode 1 a SwitchCompat. Each is held weakly, so a pending callback
 * does not keep it alive.
 */
public final class EmojiLoadCallback extends EmojiCompat.InitCallback {
    public final int mode;
    public final WeakReference ref;

    public EmojiLoadCallback(EditText editText) {
        this.mode = 0;
        this.ref = new WeakReference(editText);
    }

    @Override
    public void onFailed() {
        // Only mode 1 reacts to failure. Mode 0 falls through with no action.
        switch (this.mode) {
            case 1:
                SwitchCompat parent = (SwitchCompat) this.ref.get();
                // The view may already have been collected, in which case nothing happens.
                if (parent != null) {
                    parent.refreshText();
                    break;
                }
                break;
        }
    }

    @Override
    public final void onLoaded() {
        switch (this.mode) {
            case 0:
                // Passes load state 1. refreshSelection returns early for a null or detached
                // EditText.
                EmojiTextWatcher.refreshSelection((EditText) this.ref.get(), 1);
                break;
            default:
                SwitchCompat parent = (SwitchCompat) this.ref.get();
                if (parent != null) {
                    parent.refreshText();
                    break;
                }
                break;
        }
    }

    public EmojiLoadCallback(SwitchCompat blurRowTask) {
        this.mode = 1;
        this.ref = new WeakReference(blurRowTask);
    }
}

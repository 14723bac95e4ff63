/*
 * Processes newly typed text for emoji as it changes. This happens only when the watcher is
 * enabled, the view is not in edit mode and an EmojiCompat instance exists. In load state 1 only
 * the inserted range is processed. In states 0 and 3 a single reused EmojiLoadCallback is
 * registered, which later calls refreshSelection to process the whole text. refreshSelection saves
 * the selection before processing and restores it afterwards.
 */
package app.emoji2;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

public final class EmojiTextWatcher implements TextWatcher {
    public final EditText editText;
    public boolean enabled;
    public EmojiLoadCallback pendingCallback;

    public EmojiTextWatcher(EditText editText) {
        this.editText = editText;
        this.enabled = true;
    }

    public static void refreshSelection(EditText editText, int i) {
        // Acts only for load state 1 and for a non-null EditText attached to a window. Any other
        // call does nothing.
        if (i != 1 || editText == null || !editText.isAttachedToWindow()) {
            return;
        }
        Editable editableText = editText.getEditableText();
        // The selection is read before processing so that it can be written back afterwards. Each
        // bound is -1 when the text has no selection.
        int selectionStart = Selection.getSelectionStart(editableText);
        int selectionEnd = Selection.getSelectionEnd(editableText);
        EmojiCompat emojiCompat = EmojiCompat.get();
        emojiCompat.getClass();
        // Processes the entire text, from 0 to its length.
        emojiCompat.process(editableText, 0, editableText == null ? 0 : editableText.length());
        // Both bounds are restored when both exist. Otherwise only the one that is valid is used,
        // which collapses the selection to a cursor.
        if (selectionStart >= 0 && selectionEnd >= 0) {
            Selection.setSelection(editableText, selectionStart, selectionEnd);
            return;
        }
        if (selectionStart >= 0) {
            Selection.setSelection(editableText, selectionStart);
        } else if (selectionEnd >= 0) {
            Selection.setSelection(editableText, selectionEnd);
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        EditText editText = this.editText;
        if (editText.isInEditMode() || !this.enabled) {
            return;
        }
        if (!(EmojiCompat.instance != null)) {
            return;
        }
        // Only runs when at least as many chars were added as removed, so pure deletions are
        // skipped. For example, typing one char at 10 gives before 0 and count 1.
        if ((i2 <= i3) && (charSequence instanceof Spannable)) {
            int loadState = EmojiCompat.get().getLoadState();
            if (loadState != 0) {
                if (loadState == 1) {
                    // Processes only the changed range start to start+count. For example, pasting
                    // 5 chars at 10 processes 10 to 15.
                    EmojiCompat.get().process((Spannable) charSequence, i, i3 + i);
                    return;
                } else if (loadState != 3) {
                    return;
                }
            }
            // Not loaded yet: process the text once loading finishes.
            EmojiCompat emojiCompat = EmojiCompat.get();
            // The callback is created once and reused across changes made before loading finishes.
            if (this.pendingCallback == null) {
                this.pendingCallback = new EmojiLoadCallback(editText);
            }
            emojiCompat.registerInitCallback(this.pendingCallback);
        }
    }
}

/*
 * Wraps another KeyListener and intercepts only backspace and forward-delete, so that
 * EmojiProcessor can remove a whole emoji at once. Every other callback and key code is passed
 * straight to the delegate. When the emoji delete succeeds, the meta key state is adjusted and the
 * delegate never sees the key.
 */
package app.emoji2;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

import androidx.emoji2.text.EmojiProcessor;
import androidx.emoji2.viewsintegration.EmojiKeyListener.EmojiCompatHandleKeyDownHelper;

public final class EmojiKeyListener implements KeyListener {
    public final KeyListener delegate;
    public final EmojiCompatHandleKeyDownHelper helper;

    public EmojiKeyListener(KeyListener keyListener) {
        EmojiCompatHandleKeyDownHelper helper = new EmojiCompatHandleKeyDownHelper();
        this.delegate = keyListener;
        this.helper = helper;
    }

    @Override
    public final void clearMetaKeyState(View view, Editable editable, int i) {
        this.delegate.clearMetaKeyState(view, editable, i);
    }

    @Override
    public final int getInputType() {
        return this.delegate.getInputType();
    }

    @Override
    public final boolean onKeyDown(View view, Editable editable, int i, KeyEvent keyEvent) {
        helper.getClass();
        // Records whether the emoji delete consumed the key, which decides whether the delegate
        // also runs.
        boolean adjustMetaAfterKeypress = false;
        // 67 is KEYCODE_DEL, 112 is KEYCODE_FORWARD_DEL.
        if (i == 67 ? EmojiProcessor.delete(editable, keyEvent, false)
                : i == 112 && EmojiProcessor.delete(editable, keyEvent, true)) {
            // The key was consumed here, so meta key state is advanced as it would be after an
            // ordinary key press.
            MetaKeyKeyListener.adjustMetaAfterKeypress(editable);
            adjustMetaAfterKeypress = true;
        }
        // For example, backspace with no emoji before the cursor makes delete return false, so the
        // delegate performs the normal one-character delete.
        return adjustMetaAfterKeypress || this.delegate.onKeyDown(view, editable, i, keyEvent);
    }

    @Override
    public final boolean onKeyOther(View view, Editable editable, KeyEvent keyEvent) {
        return this.delegate.onKeyOther(view, editable, keyEvent);
    }

    @Override
    public final boolean onKeyUp(View view, Editable editable, int i, KeyEvent keyEvent) {
        return this.delegate.onKeyUp(view, editable, i, keyEvent);
    }
}

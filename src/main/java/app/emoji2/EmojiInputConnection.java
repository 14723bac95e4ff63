/*
 * Wraps an EditText's InputConnection so that deleting text around the cursor goes to EmojiCompat
 * first, which can remove an emoji span as a single unit. Only when EmojiCompat reports that it
 * did nothing does the call reach the wrapped connection. The constructor also writes two values
 * into the EditorInfo extras: the loaded metadata version and a replace-all flag of false. It does
 * this only when an EmojiCompat instance exists and its load state is 1. Both delete methods read
 * the EditText's current Editable on every call.
 */
package app.emoji2;
import androidx.emoji2.viewsintegration.EmojiInputConnection.EmojiCompatDeleteHelper;

import androidx.emoji2.text.flatbuffer.Table;

import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.nio.ByteBuffer;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.flatbuffer.MetadataList;

public final class EmojiInputConnection extends InputConnectionWrapper {
    public final EditText editText;
    public final EmojiCompatDeleteHelper helper;

    public EmojiInputConnection(EditText editText, InputConnection ic, EditorInfo outAttrs) {
        // The wrapper is created non-mutable, so the target connection ic stays fixed for the life
        // of this object.
        super(ic, false);
        EmojiCompatDeleteHelper helper = new EmojiCompatDeleteHelper();
        this.editText = editText;
        this.helper = helper;
        if (EmojiCompat.instance != null) {
            EmojiCompat emojiCompat = EmojiCompat.get();
            if (emojiCompat.getLoadState() == 1 && outAttrs != null) {
                // Extras can arrive null, so a Bundle is created before the two put calls.
                if (outAttrs.extras == null) {
                    outAttrs.extras = new Bundle();
                }
                // Tell the editor which emoji metadata version is loaded.
                Table metadata = (MetadataList) emojiCompat.compatHelper.metadataRepo.metadataList;
                // A field offset of 0 means the metadata table has no version field, so the next
                // line stores 0 instead of reading the buffer.
                int versionOffset = metadata.fieldOffset(4);
                outAttrs.extras.putInt("android.support.text.emoji.emojiCompat_metadataVersion", versionOffset != 0 ? ((ByteBuffer) metadata.buffer).getInt(versionOffset + metadata.position) : 0);
                outAttrs.extras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int i, int i2) {
        Editable editableText = this.editText.getEditableText();
        helper.getClass();
        // The false flag means the two lengths count chars. The wrapped connection runs only when
        // the emoji handler returns false.
        return EmojiCompat.handleDeleteSurroundingText(this, editableText, i, i2, false) || super.deleteSurroundingText(i, i2);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int i, int i2) {
        Editable editableText = this.editText.getEditableText();
        helper.getClass();
        // The same as deleteSurroundingText, except that true makes the handler count both lengths
        // in code points.
        return EmojiCompat.handleDeleteSurroundingText(this, editableText, i, i2, true) || super.deleteSurroundingTextInCodePoints(i, i2);
    }
}

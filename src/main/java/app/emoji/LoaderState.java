/*
 * Holds the owning EmojiCompat plus the processor and metadata set on load. They are volatile so
 * other threads see LoadResultCallback's writes.
 */
package app.emoji;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiProcessor;

public final class LoaderState {
    public volatile EmojiProcessor loader;
    public volatile ResourceRegistry metadata;
    public final EmojiCompat owner;

    public LoaderState(EmojiCompat emojiCompat) {
        this.owner = emojiCompat;
    }
}

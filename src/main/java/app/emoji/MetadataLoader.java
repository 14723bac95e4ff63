/*
 * Loads emoji metadata and reports success or failure to the given callback.
 */
package app.emoji;

import androidx.emoji2.text.EmojiCompat;

public interface MetadataLoader {
    void load(EmojiCompat.MetadataRepoLoaderCallback pageUtils);
}

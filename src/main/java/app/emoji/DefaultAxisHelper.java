/*
 * AxisHelper built from a MetadataLoader, so it starts with cachedPosition 0 and a
 * DefaultGlyphChecker as scratch. It also has one shared static FontProviderHelper.
 */
package app.emoji;

import androidx.emoji2.text.FontRequestEmojiCompatConfig;

public final class DefaultAxisHelper extends AxisHelper {

    public static final FontRequestEmojiCompatConfig.FontProviderHelper defaultMode = new FontRequestEmojiCompatConfig.FontProviderHelper();

    public DefaultAxisHelper(MetadataLoader layoutManager) {
        super(layoutManager);
    }
}

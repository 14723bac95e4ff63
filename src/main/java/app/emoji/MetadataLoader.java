package app.emoji;

import app.render.PageUtils;

/**
 * Implementations report the outcome through the callback's onLoaded or onFailed.
 */
public interface MetadataLoader {
    void load(PageUtils pageUtils);
}

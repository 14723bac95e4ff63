/*
 * Lists the cleanup choices, each tied to the ScanFilterMode it applies. PC_NATURAL maps to
 * ORIGINAL. CUSTOM carries a null filter, so readers of filter must handle null for it.
 */
package app.preview;

import app.convert.ScanFilterMode;

public enum CleanupMode {
    PC_NATURAL(ScanFilterMode.ORIGINAL),
    CLEAN_WATERMARK(ScanFilterMode.CLEAN_WATERMARK),
    SMART_OPTIMIZE(ScanFilterMode.SMART_OPTIMIZE),
    REMOVE_SHADOW(ScanFilterMode.REMOVE_SHADOW),
    ENHANCE_TEXT(ScanFilterMode.ENHANCE_TEXT),
    BW_CLEAN_BG(ScanFilterMode.BW_CLEAN_BG),
    REMOVE_MOIRE(ScanFilterMode.REMOVE_MOIRE),
    SHARPEN_REPAIR(ScanFilterMode.SHARPEN_REPAIR),
    CUSTOM(null);

    public final ScanFilterMode filter;

    CleanupMode(ScanFilterMode scanFilterMode) {
        this.filter = scanFilterMode;
    }
}

/*
 * Lists the selectable print resolutions, each with a Chinese label, an English label and a
 * numeric dpi.
 */
package app.convert;

import app.util.HashUtil;

public enum PrintDpi {
    DPI_600("600 DPI (标准高速)", 600, "600 DPI (Standard)"),
    DPI_1200_HQ("1200 DPI (HQ1200 电脑级超清防粘连 · 推荐)", 1200, "1200 DPI (HQ1200 Ultra-Sharp)"),
    /**
     * DPI_1200_HQ and DPI_1200_NATIVE share dpi 1200, so the number alone does not tell them
     * apart.
     */
    DPI_1200_NATIVE("原生 1200×1200 DPI (物理全光栅)", 1200, "Native 1200×1200 DPI");

    public final String englishLabel;
    public final int dpi;
    public final String label;

    PrintDpi(String label, int dpi, String englishLabel) {
        this.label = label;
        this.dpi = dpi;
        this.englishLabel = englishLabel;
    }

    public final String getLabel() {
        // Returns the Chinese label when HashUtil.isLanguage("zh") is true, otherwise the English
        // one.
        return HashUtil.isLanguage("zh") ? this.label : this.englishLabel;
    }
}

/*
 * Scan filter choices. Each carries a Chinese label, an English label, three feature flags and an
 * int code.
 */
package app.convert;

public enum ScanFilterMode {
    /**
     * The only constant with removesShadow false.
     */
    ORIGINAL("原图", false, true, true, 146, "Original"),
    CLEAN_WATERMARK("去水印", true, true, true, 146, "De-Watermark"),
    SMART_OPTIMIZE("AI优化", true, true, true, 146, "AI Optimize"),
    REMOVE_SHADOW("去阴影", true, true, true, 146, "De-Shadow"),
    ENHANCE_TEXT("增强文本", true, true, true, 160, "Bold Text"),
    /**
     * The only constant with enhances and sharpens both false. PixelRowWriter writes this mode as
     * pure black and white.
     */
    BW_CLEAN_BG("黑白去底", true, false, false, 150, "Pure B&W"),
    REMOVE_MOIRE("去屏纹", true, true, true, 146, "De-Moiré"),
    SHARPEN_REPAIR("画质修复", true, true, true, 152, "Sharpen");

    public final String label;
    public final boolean removesShadow;
    public final boolean enhances;
    public final boolean sharpens;
    public final int code;
    public final String englishLabel;

    ScanFilterMode(String label, boolean shadow, boolean enhancedEdges, boolean sharpen, int code, String englishLabel) {
        this.label = label;
        this.removesShadow = shadow;
        this.enhances = enhancedEdges;
        this.sharpens = sharpen;
        this.code = code;
        this.englishLabel = englishLabel;
    }
}

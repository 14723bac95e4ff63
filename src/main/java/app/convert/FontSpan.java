/*
 * Span that sets size, colour, decoration, baseline shift, typeface and spacing on a TextPaint,
 * using font information obtained from DocumentConverter. When a local font exists, the glyphs get
 * only synthetic slant and bold. Fallback fonts get per-category width scaling, spacing and skew
 * instead.
 */
package app.convert;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Locale;
import kotlin.math.MathKt;

public final class FontSpan extends MetricAffectingSpan {

    public final float size;
    public final boolean bold;
    public final boolean italic;
    public final boolean underline;
    public final boolean strikeThrough;
    public final String verticalAlign;
    public final int color;
    public final FontFamily fontCategory;
    public final String fontFamily;
    public final float letterSpacing;
    public final boolean sizeAdjust;
    public final boolean preserveStyle;

    public FontSpan(float size,
                    boolean bold,
                    boolean italic,
                    boolean underline,
                    boolean strikeThrough,
                    String verticalAlign,
                    int color,
                    FontFamily fontCategory,
                    String fontFamily,
                    boolean sizeAdjust,
                    boolean preserveStyle,
                    int defaults) {
        // defaults 中的位标记哪些参数取默认值
        if ((defaults & 8) != 0) {
            underline = false;
        }
        if ((defaults & 0x10) != 0) {
            strikeThrough = false;
        }
        if ((defaults & 0x20) != 0) {
            verticalAlign = null;
        }
        if ((defaults & 0x100) != 0) {
            fontCategory = FontFamily.DEFAULT_SANS;
        }
        if ((defaults & 0x200) != 0) {
            fontFamily = null;
        }
        if ((defaults & 0x800) != 0) {
            sizeAdjust = false;
        }
        if ((defaults & 0x1000) != 0) {
            preserveStyle = false;
        }

        // Bits 0x8, 0x10, 0x20, 0x100, 0x200, 0x800 and 0x1000 reset underline, strikeThrough,
        // verticalAlign, fontCategory, fontFamily, sizeAdjust and preserveStyle. No bit touches
        // size, bold, italic or colour. For example, defaults of 0x18 clears both underline and
        // strike-through.
        this.size = size;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.strikeThrough = strikeThrough;
        this.verticalAlign = verticalAlign;
        this.color = color;
        this.fontCategory = fontCategory;
        this.fontFamily = fontFamily;
        this.letterSpacing = 0f;
        this.sizeAdjust = sizeAdjust;
        this.preserveStyle = preserveStyle;
    }

    public final void applyStyle(TextPaint paint) {
        // 检查是否使用等宽字体
        boolean isMonospaceFont = (fontCategory == FontFamily.MONOSPACE);
        HashMap fontCache = DocumentConverter.styleCache;
        
        String fontFile = DocumentConverter.resolveFontFileName(fontCategory, fontFamily, bold);
        // 检查字体文件本身是否已经是 Bold 样式
        boolean fontIsBold = false;
        if (fontFile != null) {
            String normalizedFont = fontFile.toLowerCase(Locale.US);
            // The name is lower-cased with Locale.US so the bold-marker checks do not depend on
            // the device locale. fontIsBold is read only on the local-font path.
            fontIsBold = normalizedFont.endsWith("_bold.ttf") ||
                         normalizedFont.contains("msyhbd") ||
                         normalizedFont.contains("dengb") ||
                         normalizedFont.contains("timesbd") ||
                         normalizedFont.contains("calibrib") ||
                         normalizedFont.contains("arialbd") ||
                         normalizedFont.contains("cambriab") ||
                         normalizedFont.contains("consolab") ||
                         normalizedFont.contains("courbd") ||
                         normalizedFont.contains("tahomabd") ||
                         normalizedFont.contains("verdanab");
        }
        
        // 本地字体、等宽字体以及 sizeAdjust 下小于 12 的字号不做缩放
        boolean hasLocalFont = !preserveStyle && DocumentConverter.hasFontFor(fontCategory, fontFamily, bold);
        float baseSize = size;
        // Example: size 14 with no local font lands in the 12.5 tier, giving 14 × 1.030 = 14.42.
        // Size 10 with sizeAdjust on stays at 10.
        float localScale = (!hasLocalFont && !isMonospaceFont && (!sizeAdjust || !(baseSize < 12f)))
            ? (baseSize >= 20f ? 1.055f : (baseSize >= 17.5f ? 1.022f : (baseSize >= 12.5f ? 1.030f : 1.022f)))
            : 1.0f;
        float scaledSize = baseSize * localScale;
            
        float finalSize = scaledSize;
        if ("superscript".equals(verticalAlign) || "subscript".equals(verticalAlign)) {
            finalSize *= 0.65f;
        }
        
        paint.setTextSize(finalSize);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setUnderlineText(underline);
        paint.setStrikeThruText(strikeThrough);
        
        if ("superscript".equals(verticalAlign)) {
            // The shift uses the unscaled size and adds to the paint's current baselineShift
            // rather than replacing it. For size 14, superscript moves up by round(4.48) = 4 and
            // subscript moves down by round(2.52) = 3.
            paint.baselineShift -= MathKt.roundToInt(baseSize * 0.32f);
        } else if ("subscript".equals(verticalAlign)) {
            paint.baselineShift += MathKt.roundToInt(baseSize * 0.18f);
        }

        int style = 0;
        if (bold && italic) {
            style = Typeface.BOLD_ITALIC;
        } else if (bold) {
            style = Typeface.BOLD;
        } else if (italic) {
            style = Typeface.ITALIC;
        }

        Typeface tf = DocumentConverter.createTypeface(fontCategory, style, preserveStyle, fontFamily, bold);
        paint.setTypeface(tf);
        float effectiveLetterSpacing = isMonospaceFont ? 0f : letterSpacing;
        // letterSpacing is always zero, so for small sizeAdjust text the spacing becomes -0.012
        // em, and otherwise it stays at 0.
        if (!isMonospaceFont && sizeAdjust && baseSize < 12f && effectiveLetterSpacing == 0f) {
            effectiveLetterSpacing = -0.012f;
        }

        if (hasLocalFont) {
            paint.setTextScaleX(1.0f);
            paint.setLetterSpacing(effectiveLetterSpacing);
            paint.setTextSkewX(italic ? -0.20f : 0.0f);
            // Fake bold is added only when bold is requested and the file name does not already
            // mark a bold face.
            paint.setFakeBoldText(bold && !fontIsBold);
        } else {
            // 按字体类别的序号选择排版参数
            switch (fontCategory.ordinal()) {
                case 3:
                    paint.setTextScaleX(0.92f);
                    // Ordinal 3 narrows the glyphs to 0.92 and divides the added spacing by that
                    // scale: with zero base spacing this gives 0.08 / 0.92 ≈ 0.087 em. Ordinals 2
                    // and 3 apply fake bold whenever bold is set.
                    paint.setLetterSpacing((0.07999998f + effectiveLetterSpacing) / 0.92f);
                    paint.setTextSkewX(italic ? -0.22f : -0.045f);
                    paint.setFakeBoldText(bold);
                    break;
                case 2:
                    paint.setTextScaleX(0.97f);
                    paint.setLetterSpacing((0.029999971f + effectiveLetterSpacing) / 0.97f);
                    paint.setTextSkewX(italic ? -0.24f : -0.065f);
                    paint.setFakeBoldText(bold);
                    break;
                case 4:
                case 8:
                    paint.setTextScaleX(1.0f);
                    paint.setLetterSpacing(effectiveLetterSpacing);
                    paint.setTextSkewX(italic ? -0.20f : 0.0f);
                    paint.setFakeBoldText(false);
                    break;
                default:
                    paint.setTextScaleX(1.0f);
                    paint.setLetterSpacing(effectiveLetterSpacing);
                    paint.setTextSkewX(italic ? -0.20f : 0.0f);
                    // Here fake bold is used only when no typeface came back or the typeface is
                    // not already bold.
                    paint.setFakeBoldText(bold && (tf == null || !tf.isBold()));
                    break;
            }
        }
        
        // 禁用标点挤压（chws/halt）
        paint.setFontFeatureSettings("\"chws\" 0, \"halt\" 0");
    }

    @Override
    public final void updateDrawState(TextPaint tp) {
        // Measuring and drawing both go through applyStyle, so text is laid out with the same
        // metrics it is drawn with.
        applyStyle(tp);
    }

    @Override
    public final void updateMeasureState(TextPaint tp) {
        applyStyle(tp);
    }
}

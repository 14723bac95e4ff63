/*
 * Renders one emoji glyph as a replacement span. getSize scales the glyph's stored width to the
 * height of the paint's current font and reports that font's metrics. draw paints two chars from a
 * shared char array with a typeface swapped onto the paint. Both methods read their data through
 * the GlyphEntry given at construction, which must not be null.
 */
package app.emoji;

import androidx.emoji2.text.flatbuffer.Table;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

import java.nio.ByteBuffer;
import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiCompat;

public final class EmojiSpan extends ReplacementSpan {
    public final GlyphEntry metadata;
    /**
     * Scratch buffer that getSize refills from the paint on each call, so measuring allocates no
     * metrics object.
     */
    public final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    /**
     * Ratio of font height to stored glyph height, overwritten by every getSize call; draw in this
     * class does not read it.
     */
    public float scale = 1.0f;

    public EmojiSpan(GlyphEntry glyphEntry) {
        Preconditions.checkNotNull(glyphEntry, "metadata cannot be null");
        this.metadata = glyphEntry;
    }

    @Override // android.text.style.ReplacementSpan
    public final void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // null check
        EmojiCompat.get().getClass();
        GlyphEntry glyphEntry = this.metadata;
        ResourceRegistry resourceRegistry = glyphEntry.metadata;
        Typeface typeface = (Typeface) resourceRegistry.menus;
        Typeface previousTypeface = paint.getTypeface();
        paint.setTypeface(typeface);
        // Each glyph takes two chars in the storage array, so glyph index 5 starts at char 10. y
        // is the baseline, and the typeface is put back right after so the caller's paint is left
        // as it was.
        canvas.drawText((char[]) resourceRegistry.storage, glyphEntry.index * 2, 2, x, y, paint);
        paint.setTypeface(previousTypeface);
    }

    @Override // android.text.style.ReplacementSpan
    public final int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        Paint.FontMetricsInt metrics = this.fontMetrics;
        paint.getFontMetricsInt(metrics);
        float fontHeight = Math.abs(metrics.descent - metrics.ascent) * 1.0f;
        GlyphEntry glyphEntry = this.metadata;
        Table heightTable = glyphEntry.getReader();
        int heightOffset = heightTable.fieldOffset(14);
        // Float division: a font with ascent -30 and descent 10 is 40 high, and over a stored
        // height of 20 that gives scale 2.0.
        this.scale = fontHeight / (heightOffset != 0 ? ((ByteBuffer) heightTable.buffer).getShort(heightOffset + heightTable.position) : (short) 0);
        // the height is read a second time and the value dropped
        Table unusedTable = glyphEntry.getReader();
        int unusedOffset = unusedTable.fieldOffset(14);
        if (unusedOffset != 0) {
            ((ByteBuffer) unusedTable.buffer).getShort(unusedOffset + unusedTable.position);
        }
        Table widthTable = glyphEntry.getReader();
        int widthOffset = widthTable.fieldOffset(12);
        // Stored width times scale, truncated to a whole number: with scale 2.0, a stored width of
        // 18 yields 36 as the span's advance.
        short width = (short) (int) ((widthOffset != 0 ? ((ByteBuffer) widthTable.buffer).getShort(widthOffset + widthTable.position) : (short) 0) * this.scale);
        // The metrics argument may be null; when it is given, it receives the paint's font metrics
        // so the line height follows the font rather than the glyph.
        if (fontMetricsInt != null) {
            fontMetricsInt.ascent = metrics.ascent;
            fontMetricsInt.descent = metrics.descent;
            fontMetricsInt.top = metrics.top;
            fontMetricsInt.bottom = metrics.bottom;
        }
        return width;
    }
}

package app.convert;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class ReplacementTextSpan extends ReplacementSpan {
    @Override // android.text.style.ReplacementSpan
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override // android.text.style.ReplacementSpan
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Copying the paint's metrics into fm keeps the line height the paint's own.
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        // The span reports the measured width of the text it draws, so anything after it
        // starts where the text ends.
        return Math.round(paint.measureText(text, start, end));
    }
}

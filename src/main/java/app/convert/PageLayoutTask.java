/*
 * Captures every argument of PdfRenderer2.layoutBand in a Callable, so one band layout pass can be
 * handed to an executor. call forwards all seventeen fields in constructor order and returns
 * Unit.INSTANCE. Compared with BandRenderTask, it carries a float array of widths instead of long
 * offsets, takes List arrays instead of ArrayList arrays, and has no file name. Atomics and arrays
 * are held by reference, so tasks sharing them see one another's cancellation and counter updates.
 */
package app.convert;

import android.graphics.pdf.PdfRenderer;

import app.imaging.BitmapRenderer;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PageLayoutTask implements Callable {
    public final AtomicBoolean cancelled;
    public final CancellableTask worker;
    public final AtomicInteger remaining;
    public final boolean autoFit;
    public final BitmapRenderer fontSpan;
    public final int bandHeight;
    public final boolean gray;
    public final boolean color;
    public final boolean invert;
    public final ImageFilter fontCategory;
    public final Word fontAttr;
    public final List[] bandRows;
    public final float[] bandWidths;
    public final AtomicInteger done;
    public final Function1 renderer;
    public final PdfRenderer.Page page;
    public final VirtualPageSlice pageInfo;

    public PageLayoutTask(
        AtomicBoolean cancelled, CancellableTask worker,
        AtomicInteger remaining, boolean autoFit,
        BitmapRenderer fontSpan, int bandHeight,
        boolean gray, boolean color,
        boolean invert, ImageFilter fontCategory,
        Word fontAttr, List[] bandRows,
        float[] bandWidths, AtomicInteger done,
        Function1 renderer, PdfRenderer.Page page,
        VirtualPageSlice pageInfo) {
        this.cancelled = cancelled;
        this.worker = worker;
        this.remaining = remaining;
        this.autoFit = autoFit;
        this.fontSpan = fontSpan;
        this.bandHeight = bandHeight;
        this.gray = gray;
        this.color = color;
        this.invert = invert;
        this.fontCategory = fontCategory;
        this.fontAttr = fontAttr;
        // bandRows and bandWidths are kept as the caller's own arrays, so anything layoutBand
        // stores in them is visible to the creator once the task has run.
        this.bandRows = bandRows;
        this.bandWidths = bandWidths;
        this.done = done;
        this.renderer = renderer;
        this.page = page;
        this.pageInfo = pageInfo;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws CloneNotSupportedException {
        // gray, color and invert are adjacent booleans, and remaining and done are both
        // AtomicIntegers. Reordering this list would still compile but would pass the wrong
        // values.
        PdfRenderer2.layoutBand(this.cancelled, this.worker, this.remaining, this.autoFit, this.fontSpan, this.bandHeight, this.gray, this.color, this.invert, this.fontCategory, this.fontAttr, this.bandRows, this.bandWidths, this.done, this.renderer, this.page, this.pageInfo);
        return Unit.INSTANCE;
    }
}

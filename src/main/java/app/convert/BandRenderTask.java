/*
 * Packs every argument of PdfRenderer2.renderBand into a Callable, so one band render can be
 * handed to an executor and run later. call forwards all eighteen fields unchanged and in
 * constructor order, then returns Unit.INSTANCE. The atomic flag, the counters and the arrays are
 * held by reference, so tasks built from the same objects share cancellation, progress counts and
 * output storage.
 */
package app.convert;

import android.graphics.pdf.PdfRenderer;

import app.imaging.BitmapRenderer;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BandRenderTask implements Callable {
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
    public final String fileName;
    /**
     * These arrays are stored as given, not copied. Any writes renderBand makes into them are
     * therefore seen by the code that created the task.
     */
    public final ArrayList[] bandRows;
    public final long[] bandOffsets;
    public final AtomicInteger done;
    public final Function1 renderer;
    public final PdfRenderer.Page page;
    public final VirtualPageSlice pageInfo;

    public BandRenderTask(AtomicBoolean cancelled, CancellableTask worker, AtomicInteger remaining, boolean autoFit, BitmapRenderer fontSpan, int bandHeight, boolean gray, boolean color, boolean invert, ImageFilter fontCategory, Word fontAttr, String fileName, ArrayList[] bandRows, long[] bandOffsets, AtomicInteger done, Function1 renderer, PdfRenderer.Page page, VirtualPageSlice pageInfo) {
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
        this.fileName = fileName;
        this.bandRows = bandRows;
        this.bandOffsets = bandOffsets;
        this.done = done;
        this.renderer = renderer;
        this.page = page;
        this.pageInfo = pageInfo;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws CloneNotSupportedException {
        // The argument order must match the parameter list of renderBand. gray, color and invert
        // are adjacent booleans, and remaining and done are both AtomicIntegers, so a swap would
        // still compile but would pass the wrong values.
        PdfRenderer2.renderBand(this.cancelled, this.worker, this.remaining, this.autoFit, this.fontSpan, this.bandHeight, this.gray, this.color, this.invert, this.fontCategory, this.fontAttr, this.fileName, this.bandRows, this.bandOffsets, this.done, this.renderer, this.page, this.pageInfo);
        return Unit.INSTANCE;
    }
}

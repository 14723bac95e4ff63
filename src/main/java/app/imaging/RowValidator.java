/*
 * Checks one candidate int[] per call with DocumentEnhancer.pixelIsInk and clears a shared
 * AtomicBoolean as soon as any check returns false. Later calls see the cleared flag and return at
 * once. The flag is only ever cleared here, never set, so after calls for every index have run it
 * is still true only if each check returned true. The thread-local DocumentEnhancer.cacheLock is
 * set to true around each check.
 */
package app.imaging;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import kotlin.jvm.internal.Intrinsics;

public final class RowValidator implements IntConsumer {
    public final AtomicBoolean running;
    public final ArrayList candidates;
    public final int width;
    public final int height;
    public final int margin;
    public final float[] thresholds;
    public final MediaSource source;
    public final String sourceName;
    public final String modeName;
    public final int sampleCount;
    public final float[] reference;

    public RowValidator(AtomicBoolean atomicBoolean, ArrayList arrayList, int width, int height, int margin, float[] thresholds, MediaSource mediaSource, String sourceName, String modeName, int sampleCount, float[] reference) {
        this.running = atomicBoolean;
        this.candidates = arrayList;
        this.width = width;
        this.height = height;
        this.margin = margin;
        this.thresholds = thresholds;
        this.source = mediaSource;
        this.sourceName = sourceName;
        this.modeName = modeName;
        this.sampleCount = sampleCount;
        this.reference = reference;
    }

    @Override
    public final void accept(int i) {
        ArrayList arrayList = this.candidates;
        int width = this.width;
        int height = this.height;
        int margin = this.margin;
        float[] thresholds = this.thresholds;
        MediaSource mediaSource = this.source;
        String sourceName = this.sourceName;
        String modeName = this.modeName;
        int sampleCount = this.sampleCount;
        float[] reference = this.reference;
        AtomicBoolean atomicBoolean = this.running;
        // The flag is read once, before the work starts; a call already past this test when
        // another thread clears the flag still finishes its check.
        if (atomicBoolean.get()) {
            // Marks this thread as busy unless an outer caller already did
            ThreadLocal threadLocal = DocumentEnhancer.cacheLock;
            // A null value, as before the first set on this thread, counts as not set.
            boolean alreadySet = Intrinsics.areEqual(threadLocal.get(), true);
            if (!alreadySet) {
                threadLocal.set(true);
            }
            try {
                // Throws IndexOutOfBoundsException for an index past the end of the list, and
                // NullPointerException from the check when the element is null.
                Object row = arrayList.get(i);
                Intrinsics.checkNotNullExpressionValue(row, "get(...)");
                if (!DocumentEnhancer.pixelIsInk(width, height, margin, thresholds, mediaSource, sourceName, modeName, sampleCount, reference, (int[]) row)) {
                    atomicBoolean.set(false);
                }
            } finally {
                // Only the call that set the mark clears it, so a nested call leaves an outer
                // caller's mark in place.
                if (!alreadySet) {
                    threadLocal.set(false);
                }
            }
        }
    }
}

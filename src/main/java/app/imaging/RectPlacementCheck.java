/*
 * Adapts OcrReconstructor.canPlaceRect to the four-argument Function4 shape. Eleven values
 * captured at construction go first, then the nx, ny, nw and nh passed to invoke, and
 * canPlaceRect's result comes back as the invoke result.
 */
package app.imaging;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function4;

public final class RectPlacementCheck extends FunctionReferenceImpl implements Function4 {
    public final boolean[] occupied;
    public final int[] indices;
    public final float[] values;
    /**
     * These four ints are always the first four arguments of canPlaceRect, ahead of the values
     * given on each call.
     */
    public final int x;
    public final int y;
    public final int w;
    public final int h;
    public final OcrReconstructor reconstructor;
    public final int limit;
    public final TextBox line;
    public final LineBox box;
    public final int kind;

    public RectPlacementCheck(int x, int y, int w, int h, boolean[] occupied, int[] indices, OcrReconstructor reconstructor, float[] values, int limit, TextBox line, LineBox box, int kind) {
        // The arity 4 must equal the parameter count of invoke. The name and signature strings serve
        // the reference's equality and reflection only.
        super(4, Intrinsics.Kotlin.class, "canPlaceRect", "reconstructInPlace$reconstructSingleLine$canPlaceRect(IIII[Z[ILcom/zallevex/brotherprint/core/ai/AndroidOcrVectorReconstructor;[FILcom/zallevex/brotherprint/core/ai/AndroidOcrVectorReconstructor$TextBox;Lcom/zallevex/brotherprint/core/ai/AndroidOcrVectorReconstructor$LinePrepared;IIII)Z", 0);
        // Both branches store the same values, and both branches in invoke make the same call, so
        // kind changes nothing in behaviour.
        this.kind = kind;
        switch (kind) {
            case 1:
                this.x = x;
                this.y = y;
                this.w = w;
                this.h = h;
                this.occupied = occupied;
                this.indices = indices;
                this.reconstructor = reconstructor;
                this.values = values;
                this.limit = limit;
                this.line = line;
                this.box = box;
                break;
            default:
                this.x = x;
                this.y = y;
                this.w = w;
                this.h = h;
                this.occupied = occupied;
                this.indices = indices;
                this.reconstructor = reconstructor;
                this.values = values;
                this.limit = limit;
                this.line = line;
                this.box = box;
                break;
        }
    }

    @Override
    public final Object invoke(Object nxInt, Object nyObj, Object nwObj, Object nhObj) {
        switch (this.kind) {
            case 0:
                // The first argument is cast to Integer, not Number, so a Long or any other Number
                // there throws ClassCastException; the other three accept any Number.
                int nx = ((Integer) nxInt).intValue();
                int ny = ((Number) nyObj).intValue();
                int nw = ((Number) nwObj).intValue();
                int nh = ((Number) nhObj).intValue();
                // The captured arrays are the caller's own, shared by every call rather than
                // copied.
                return OcrReconstructor.canPlaceRect(this.x, this.y, this.w, this.h, this.occupied, this.indices, this.reconstructor, this.values, this.limit, this.line, this.box, nx, ny, nw, nh);
            default:
                int nx2 = ((Integer) nxInt).intValue();
                int ny2 = ((Number) nyObj).intValue();
                int nw2 = ((Number) nwObj).intValue();
                int nh2 = ((Number) nhObj).intValue();
                return OcrReconstructor.canPlaceRect(this.x, this.y, this.w, this.h, this.occupied, this.indices, this.reconstructor, this.values, this.limit, this.line, this.box, nx2, ny2, nw2, nh2);
        }
    }
}

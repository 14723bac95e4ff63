/*
 * Each invoke casts and unboxes its seven arguments, checks the template and the seed for null,
 * and forwards them to OcrReconstructor.recordPlacement. The call also receives the captured list,
 * line bounds, column count and occupied flags. invoke returns Unit, so its only effect is
 * whatever recordPlacement does to those shared objects.
 */
package app.imaging;

import kotlin.Unit;
import java.util.ArrayList;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function7;

/**
 * Function reference with five captured values, so recordPlacement can be called through the
 * seven-argument interface method invoke.
 */
public final class PlacementRecorder extends FunctionReferenceImpl implements Function7 {
    /**
     * Shared with the caller by reference; every invoke passes this same list and occupied array
     * on.
     */
    public final ArrayList placements;
    public final int kind;
    public final int lineStart;
    public final int lineEnd;
    public final int columnCount;
    public final boolean[] occupied;

    public PlacementRecorder(ArrayList placements, int lineStart, int lineEnd, int columnCount, boolean[] occupied, int kind) {
        // The arity 7 must equal the parameter count of invoke. The name and signature strings feed the
        // reference's equality and reflection, not dispatch.
        super(7, Intrinsics.Kotlin.class, "recordPlacement", "reconstructInPlace$reconstructSingleLine$recordPlacement(Ljava/util/ArrayList;III[ZLcom/zallevex/brotherprint/core/ai/AndroidOcrVectorReconstructor$Tmpl2D;IIZ[ILjava/lang/String;I)V", 0);
        // Every kind value stores the same fields here and makes the same call in invoke.
        this.kind = kind;
        switch (kind) {
            case 1:
                this.placements = placements;
                this.lineStart = lineStart;
                this.lineEnd = lineEnd;
                this.columnCount = columnCount;
                this.occupied = occupied;
                break;
            default:
                this.placements = placements;
                this.lineStart = lineStart;
                this.lineEnd = lineEnd;
                this.columnCount = columnCount;
                this.occupied = occupied;
                break;
        }
    }

    @Override
    public final Object invoke(Object layerObj, Object colObj, Object spanObj, Object bareObj, Object atlasKeySerializable, Object seedObj, Object xObj) {
        switch (this.kind) {
            case 0:
                ScoreGrid tmpl = (ScoreGrid) layerObj;
                int col = ((Number) colObj).intValue();
                int span = ((Number) spanObj).intValue();
                // bareObj must be a non-null Boolean, because unboxing a null throws
                // NullPointerException. atlasKey is cast without any null check.
                boolean bare = (Boolean) bareObj;
                int[] atlasKey = (int[]) atlasKeySerializable;
                String seed = (String) seedObj;
                // The numeric arguments accept any Number and are narrowed with intValue.
                int x = ((Number) xObj).intValue();
                // Only p0 (the template) and p5 (the seed) are null-checked; the names give their
                // positions among the invoke arguments.
                Intrinsics.checkNotNullParameter(tmpl, "p0");
                Intrinsics.checkNotNullParameter(seed, "p5");
                boolean[] occupied = this.occupied;
                OcrReconstructor.recordPlacement(this.placements, this.lineStart, this.lineEnd, this.columnCount, occupied, tmpl, col, span, bare, atlasKey, seed, x);
                break;
            default:
                ScoreGrid tmpl2 = (ScoreGrid) layerObj;
                int col2 = ((Number) colObj).intValue();
                int span2 = ((Number) spanObj).intValue();
                boolean bare2 = (Boolean) bareObj;
                int[] atlasKey2 = (int[]) atlasKeySerializable;
                String seed2 = (String) seedObj;
                int x2 = ((Number) xObj).intValue();
                Intrinsics.checkNotNullParameter(tmpl2, "p0");
                Intrinsics.checkNotNullParameter(seed2, "p5");
                boolean[] occupied2 = this.occupied;
                OcrReconstructor.recordPlacement(this.placements, this.lineStart, this.lineEnd, this.columnCount, occupied2, tmpl2, col2, span2, bare2, atlasKey2, seed2, x2);
                break;
        }
        return Unit.INSTANCE;
    }
}

/*
 * Immutable value for one cropped glyph: float alpha coverage over cropWidth x cropHeight, the
 * crop's offset from the pen origin and a whole-pixel advance, with equals, hashCode and toString
 * built over all six fields.
 */
package app.imaging;

import java.util.Arrays;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;

public final class GlyphUnit {
    public final float[] alpha;
    public final int cropWidth;
    public final int cropHeight;
    public final int leftOffset;
    public final int topOffset;
    public final int advancePx;

    /**
     * Arguments come as cropWidth then alpha, unlike the field order, so positional callers must
     * keep that order.
     */
    public GlyphUnit(int cropWidth, float[] alpha, int cropHeight, int leftOffset, int topOffset, int advancePx) {
        this.alpha = alpha;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.leftOffset = leftOffset;
        this.topOffset = topOffset;
        this.advancePx = advancePx;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GlyphUnit unit)) return false;
        // alpha goes through Intrinsics.areEqual, which uses the array's own equals, so only the
        // same array instance matches; the remaining fields compare by value.
        return Intrinsics.areEqual(this.alpha, unit.alpha) &&
               this.cropWidth == unit.cropWidth &&
               this.cropHeight == unit.cropHeight &&
               this.leftOffset == unit.leftOffset &&
               this.topOffset == unit.topOffset &&
               this.advancePx == unit.advancePx;
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode ties the hash to alpha's contents, then each field is folded in through
        // HashUtil.combineHash with 31, and advancePx is added last.
        return Integer.hashCode(advancePx) +
               HashUtil.combineHash(topOffset,
            HashUtil.combineHash(leftOffset,
                HashUtil.combineHash(cropHeight,
                    HashUtil.combineHash(cropWidth,
                        Arrays.hashCode(alpha) * 31, 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        String alpha = Arrays.toString(this.alpha);
        // HashUtil.finish gets the builder, advancePx and the closing parenthesis to complete the
        // text.
        return HashUtil.finish(
            new StringBuilder("CroppedSs3Unit(alpha=").append(alpha).append(", cw=")
                .append(cropWidth).append(", ch=").append(cropHeight)
                .append(", leftOff=").append(leftOffset).append(", topOff=")
                .append(topOffset).append(", advancePx="),
            advancePx, ")"
        );
    }


}

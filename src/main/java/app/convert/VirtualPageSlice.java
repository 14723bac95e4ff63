/*
 * Immutable description of one region taken from a source page: the page index, a crop rectangle,
 * an id string, a clockwise rotation, an orientation flag and a margin ratio. copy$default builds
 * a changed copy chosen by a bit mask, and the short constructor fills defaults using a different
 * mask layout. equals, hashCode and toString all cover the same six fields.
 */
package app.convert;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;

public final class VirtualPageSlice {
    public final int sourcePageIndex;
    public final NormalizedCropRect crop;
    public final String sliceId;
    public final int rotateCwDeg;
    public final boolean lockOrientation;
    public final float safeMarginRatio;

    public VirtualPageSlice(int sourcePageIndex, NormalizedCropRect crop, String sliceId, int rotateCwDeg, boolean lockOrientation, float safeMarginRatio) {
        // Throws on a null crop or sliceId, so every instance holds non-null values for both; the
        // other fields are taken unchecked, including any rotateCwDeg.
        Intrinsics.checkNotNullParameter(crop, "crop");
        Intrinsics.checkNotNullParameter(sliceId, "sliceId");
        this.sourcePageIndex = sourcePageIndex;
        this.crop = crop;
        this.sliceId = sliceId;
        this.rotateCwDeg = rotateCwDeg;
        this.lockOrientation = lockOrientation;
        this.safeMarginRatio = safeMarginRatio;
    }

    /**
     * A set mask bit keeps that field from slice and a clear bit takes the argument: 1
     * sourcePageIndex, 2 crop, 4 sliceId, 8 rotateCwDeg, 16 lockOrientation, 32 safeMarginRatio.
     * For example, mask 6 copies crop and sliceId and takes the other four from the arguments.
     */
    public static VirtualPageSlice copy$default(VirtualPageSlice slice, int sourcePageIndex, NormalizedCropRect crop, String sliceId, int rotateCwDeg, boolean lockOrientation, float safeMarginRatio, int mask) {
        int newSourcePageIndex = (mask & 1) != 0 ? slice.sourcePageIndex : sourcePageIndex;
        NormalizedCropRect newCrop = (mask & 2) != 0 ? slice.crop : crop;
        String newSliceId = (mask & 4) != 0 ? slice.sliceId : sliceId;
        int newRotateCwDeg = (mask & 8) != 0 ? slice.rotateCwDeg : rotateCwDeg;
        boolean newLockOrientation = (mask & 16) != 0 ? slice.lockOrientation : lockOrientation;
        float newSafeMarginRatio = (mask & 32) != 0 ? slice.safeMarginRatio : safeMarginRatio;
        // Checks the values chosen above, so a null crop or sliceId argument is rejected only when
        // its mask bit is clear.
        Intrinsics.checkNotNullParameter(newCrop, "crop");
        Intrinsics.checkNotNullParameter(newSliceId, "sliceId");
        return new VirtualPageSlice(newSourcePageIndex, newCrop, newSliceId, newRotateCwDeg, newLockOrientation, newSafeMarginRatio);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VirtualPageSlice)) {
            return false;
        }
        VirtualPageSlice other = (VirtualPageSlice) obj;
        if (this.sourcePageIndex != other.sourcePageIndex) {
            return false;
        }
        // areEqual treats two nulls as equal and otherwise calls NormalizedCropRect.equals, so
        // crop equality follows that class's own definition.
        if (!Intrinsics.areEqual(this.crop, other.crop)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sliceId, other.sliceId)) {
            return false;
        }
        if (this.rotateCwDeg != other.rotateCwDeg) {
            return false;
        }
        if (this.lockOrientation != other.lockOrientation) {
            return false;
        }
        return Float.compare(this.safeMarginRatio, other.safeMarginRatio) == 0;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.sourcePageIndex) * 31;
        int cropHash = (this.crop.hashCode() + hash) * 31;
        int sliceIdHash = HashUtil.hashString(this.sliceId, cropHash, 31);
        // rotateCwDeg and lockOrientation are folded into the chain through HashUtil with
        // multiplier 31, then safeMarginRatio's hash is added last.
        int combined = HashUtil.hashBoolean(HashUtil.hashInt(this.rotateCwDeg, sliceIdHash, 31), 31, this.lockOrientation);
        return Float.hashCode(this.safeMarginRatio) + combined;
    }

    @Override
    public final String toString() {
        return "VirtualPageSlice(sourcePageIndex=" + this.sourcePageIndex + ", crop=" + this.crop + ", sliceId=" + this.sliceId
                + ", rotateCwDeg=" + this.rotateCwDeg + ", lockOrientation=" + this.lockOrientation + ", safeMarginRatio=" + this.safeMarginRatio + ")";
    }

    /**
     * Mask bits 2, 4 and 8 replace crop, sliceId and rotateCwDeg with NormalizedCropRect.DEFAULT,
     * "full" and 0. Bit 1 is ignored. lockOrientation is always false and safeMarginRatio always
     * 0.
     */
    public VirtualPageSlice(int sourcePageIndex, NormalizedCropRect crop, String sliceId, int rotateCwDeg, int mask) {
        // A null crop is accepted when bit 2 is set, and a null sliceId when bit 4 is set, because
        // the defaults replace them before the primary constructor checks run; mask 14 ignores all
        // three passed values.
        this(sourcePageIndex, (mask & 2) != 0 ? NormalizedCropRect.DEFAULT : crop, (mask & 4) != 0 ? "full" : sliceId, (mask & 8) != 0 ? 0 : rotateCwDeg, false, 0.0f);
    }
}

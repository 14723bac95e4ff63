/*
 * Immutable value that pairs left and right crop amounts with a horizontal centre ratio, compared
 * and hashed field by field.
 */
package app.convert;

import app.util.HashUtil;

public final class HalfCropSolution {
    public final float cropLeft;
    public final float cropRight;
    public final float alignCenterRatioX;

    public HalfCropSolution(float cropLeft, float cropRight, float alignCenterRatioX) {
        this.cropLeft = cropLeft;
        this.cropRight = cropRight;
        this.alignCenterRatioX = alignCenterRatioX;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HalfCropSolution)) {
            return false;
        }
        HalfCropSolution halfCropSolution = (HalfCropSolution) obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==,
        // which keeps this in line with Float.hashCode.
        if (Float.compare(this.cropLeft, halfCropSolution.cropLeft) != 0) {
            return false;
        }
        if (Float.compare(this.cropRight, halfCropSolution.cropRight) != 0) {
            return false;
        }
        return Float.compare(this.alignCenterRatioX, halfCropSolution.alignCenterRatioX) == 0;
    }

    @Override
    public final int hashCode() {
        // cropLeft's hash times 31 seeds HashUtil.hashFloat together with cropRight, and
        // alignCenterRatioX's hash is added last with no further multiply.
        int hash = Float.hashCode(this.cropLeft) * 31;
        int cropRightHash = HashUtil.hashFloat(this.cropRight, hash, 31);
        return Float.hashCode(this.alignCenterRatioX) + cropRightHash;
    }

    @Override
    public final String toString() {
        return "HalfCropSolution(cropLeft=" + this.cropLeft + ", cropRight=" + this.cropRight + ", alignCenterRatioX=" + this.alignCenterRatioX + ")";
    }
}

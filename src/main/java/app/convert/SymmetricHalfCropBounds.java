/*
 * An immutable value that holds a left and a right horizontal crop window, each with its own
 * alignment ratio, plus one top and bottom crop shared by both. equals checks all eight floats
 * with Float.compare. hashCode folds the same eight fields in the same order, so equal instances
 * hash alike. toString lists the fields in constructor order.
 */
package app.convert;

import app.util.HashUtil;

public final class SymmetricHalfCropBounds {
    public final float leftCropLeft;
    public final float leftCropRight;
    public final float leftAlignCenterRatioX;
    public final float rightCropLeft;
    public final float rightCropRight;
    public final float rightAlignCenterRatioX;
    public final float cropTop;
    public final float cropBottom;

    /**
     * No range or order check is made: a left edge larger than its right edge, or a NaN, is stored
     * as given.
     */
    public SymmetricHalfCropBounds(float leftCropLeft, float leftCropRight, float leftAlignCenterRatioX,
            float rightCropLeft, float rightCropRight, float rightAlignCenterRatioX, float cropTop,
            float cropBottom) {
        this.leftCropLeft = leftCropLeft;
        this.leftCropRight = leftCropRight;
        this.leftAlignCenterRatioX = leftAlignCenterRatioX;
        this.rightCropLeft = rightCropLeft;
        this.rightCropRight = rightCropRight;
        this.rightAlignCenterRatioX = rightAlignCenterRatioX;
        this.cropTop = cropTop;
        this.cropBottom = cropBottom;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SymmetricHalfCropBounds)) {
            return false;
        }
        SymmetricHalfCropBounds bounds = (SymmetricHalfCropBounds) other;
        // Float.compare is stricter than ==. Bounds computed as -0.0f do not equal bounds built
        // with 0.0f, while two NaN fields do compare equal.
        if (Float.compare(leftCropLeft, bounds.leftCropLeft) != 0) {
            return false;
        }
        if (Float.compare(leftCropRight, bounds.leftCropRight) != 0) {
            return false;
        }
        if (Float.compare(leftAlignCenterRatioX, bounds.leftAlignCenterRatioX) != 0) {
            return false;
        }
        if (Float.compare(rightCropLeft, bounds.rightCropLeft) != 0) {
            return false;
        }
        if (Float.compare(rightCropRight, bounds.rightCropRight) != 0) {
            return false;
        }
        if (Float.compare(rightAlignCenterRatioX, bounds.rightAlignCenterRatioX) != 0) {
            return false;
        }
        if (Float.compare(cropTop, bounds.cropTop) != 0) {
            return false;
        }
        return Float.compare(cropBottom, bounds.cropBottom) == 0;
    }

    @Override
    public final int hashCode() {
        // Starts from leftCropLeft times 31, folds in the middle six fields through HashUtil with
        // multiplier 31, and adds cropBottom last with no further multiply.
        int hash = Float.hashCode(leftCropLeft) * 31;
        int hash1 = HashUtil.hashFloat(leftCropRight, hash, 31);
        int hash2 = HashUtil.hashFloat(leftAlignCenterRatioX, hash1, 31);
        int hash3 = HashUtil.hashFloat(rightCropLeft, hash2, 31);
        int hash4 = HashUtil.hashFloat(rightCropRight, hash3, 31);
        int hash5 = HashUtil.hashFloat(rightAlignCenterRatioX, hash4, 31);
        int hash6 = HashUtil.hashFloat(cropTop, hash5, 31);
        return Float.hashCode(cropBottom) + hash6;
    }

    @Override
    public final String toString() {
        return "SymmetricHalfCropBounds(leftCropLeft=" + leftCropLeft + ", leftCropRight=" + leftCropRight
                + ", leftAlignCenterRatioX=" + leftAlignCenterRatioX + ", rightCropLeft=" + rightCropLeft
                + ", rightCropRight=" + rightCropRight + ", rightAlignCenterRatioX=" + rightAlignCenterRatioX
                + ", cropTop=" + cropTop + ", cropBottom=" + cropBottom + ")";
    }
}

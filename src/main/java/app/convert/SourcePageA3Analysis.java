package app.convert;

import app.util.HashUtil;

/**
 * Analysis cache for source-page arrangement used by mirror-layout logic.
 *
 * @param pageIndex Zero-based source page index.
 * @param isCandidateDoubleColumnA3 True when the page likely contains a book spread.
 * @param gutterSplitXNorm Recommended split X in normalized coordinates [0,1].
 * @param leftCropLeftNorm Cropped source window left boundary for the left slice.
 * @param leftCropRightNorm Cropped source window right boundary for the left slice.
 * @param leftAlignCenterRatioX Aligned anchor X ratio inside left slice [0,1].
 * @param rightCropLeftNorm Cropped source window left boundary for the right slice.
 * @param rightCropRightNorm Cropped source window right boundary for the right slice.
 * @param rightAlignCenterRatioX Aligned anchor X ratio inside right slice [0,1].
 * @param cropTopNorm Cropped source window top boundary.
 * @param cropBottomNorm Cropped source window bottom boundary.
 * @param gutterCleanWidthNorm Width of the cleanest low-ink gutter region in normalized coordinates.
 * @param hasCenterFoldLine Whether a stable long continuous center fold line is detected.
 * @param preRotateCwDeg Pre-rotation applied before feature scoring.
 * @param isPortraitSourcePage Whether the source page aspect ratio is portrait after rotation.
 */
public final class SourcePageA3Analysis {
    public final int pageIndex;
    public final boolean isCandidateDoubleColumnA3;
    public final float gutterSplitXNorm;
    public final float leftCropLeftNorm;
    public final float leftCropRightNorm;
    public final float leftAlignCenterRatioX;
    public final float rightCropLeftNorm;
    public final float rightCropRightNorm;
    public final float rightAlignCenterRatioX;
    public final float cropTopNorm;
    public final float cropBottomNorm;
    public final float gutterCleanWidthNorm;
    public final boolean hasCenterFoldLine;
    public final int preRotateCwDeg;
    public final boolean isPortraitSourcePage;

    /**
     * Values are stored as given. Nothing checks the [0,1] ranges or that a crop's left boundary
     * lies below its right, so callers must keep those rules.
     */
    public SourcePageA3Analysis(int pageIndex, boolean isCandidateDoubleColumnA3, float gutterSplitXNorm, float leftCropLeftNorm, float leftCropRightNorm, float leftAlignCenterRatioX, float rightCropLeftNorm, float rightCropRightNorm, float rightAlignCenterRatioX, float cropTopNorm, float cropBottomNorm, float gutterCleanWidthNorm, boolean hasCenterFoldLine, int preRotateCwDeg, boolean isPortraitSourcePage) {
        this.pageIndex = pageIndex;
        this.isCandidateDoubleColumnA3 = isCandidateDoubleColumnA3;
        this.gutterSplitXNorm = gutterSplitXNorm;
        this.leftCropLeftNorm = leftCropLeftNorm;
        this.leftCropRightNorm = leftCropRightNorm;
        this.leftAlignCenterRatioX = leftAlignCenterRatioX;
        this.rightCropLeftNorm = rightCropLeftNorm;
        this.rightCropRightNorm = rightCropRightNorm;
        this.rightAlignCenterRatioX = rightAlignCenterRatioX;
        this.cropTopNorm = cropTopNorm;
        this.cropBottomNorm = cropBottomNorm;
        this.gutterCleanWidthNorm = gutterCleanWidthNorm;
        this.hasCenterFoldLine = hasCenterFoldLine;
        this.preRotateCwDeg = preRotateCwDeg;
        this.isPortraitSourcePage = isPortraitSourcePage;
    }

    /**
     * Copies {@code source}, replacing the page index, candidate flag, pre-rotation and portrait flag
     * unless their bit in {@code mask} asks to keep the source's value.
     */
    public static SourcePageA3Analysis copy(SourcePageA3Analysis source, int pageIndex, boolean isCandidateDoubleColumnA3, int preRotateCwDeg, boolean isPortraitSourcePage, int mask) {
        // Mask bit 1 keeps the source's pageIndex, 2 its candidate flag, 0x2000 its rotation and
        // 0x4000 its portrait flag. A clear bit takes the argument instead.
        int newPageIndex = (mask & 1) != 0 ? source.pageIndex : pageIndex;
        boolean newCandidate = (mask & 2) != 0 ? source.isCandidateDoubleColumnA3 : isCandidateDoubleColumnA3;
        // Split, crops, alignment, gutter width and fold flag always come from the source, so this
        // copy cannot change them.
        float gutterSplitXNorm = source.gutterSplitXNorm;
        float leftCropLeftNorm = source.leftCropLeftNorm;
        float leftCropRightNorm = source.leftCropRightNorm;
        float leftAlignCenterRatioX = source.leftAlignCenterRatioX;
        float rightCropLeftNorm = source.rightCropLeftNorm;
        float rightCropRightNorm = source.rightCropRightNorm;
        float rightAlignCenterRatioX = source.rightAlignCenterRatioX;
        float cropTopNorm = source.cropTopNorm;
        float cropBottomNorm = source.cropBottomNorm;
        float gutterCleanWidthNorm = source.gutterCleanWidthNorm;
        boolean hasCenterFoldLine = source.hasCenterFoldLine;
        int newPreRotate = (mask & 0x2000) != 0 ? source.preRotateCwDeg : preRotateCwDeg;
        boolean newPortrait = (mask & 0x4000) != 0 ? source.isPortraitSourcePage : isPortraitSourcePage;
        return new SourcePageA3Analysis(newPageIndex, newCandidate, gutterSplitXNorm, leftCropLeftNorm,
                leftCropRightNorm, leftAlignCenterRatioX, rightCropLeftNorm, rightCropRightNorm,
                rightAlignCenterRatioX, cropTopNorm, cropBottomNorm, gutterCleanWidthNorm, hasCenterFoldLine,
                newPreRotate, newPortrait);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SourcePageA3Analysis)) {
            return false;
        }
        SourcePageA3Analysis analysis = (SourcePageA3Analysis) other;
        if (pageIndex != analysis.pageIndex) {
            return false;
        }
        if (isCandidateDoubleColumnA3 != analysis.isCandidateDoubleColumnA3) {
            return false;
        }
        // Float.compare makes NaN equal to itself and keeps 0.0 apart from -0.0, which matches the
        // Float-based hashing in hashCode.
        if (Float.compare(gutterSplitXNorm, analysis.gutterSplitXNorm) != 0) {
            return false;
        }
        if (Float.compare(leftCropLeftNorm, analysis.leftCropLeftNorm) != 0) {
            return false;
        }
        if (Float.compare(leftCropRightNorm, analysis.leftCropRightNorm) != 0) {
            return false;
        }
        if (Float.compare(leftAlignCenterRatioX, analysis.leftAlignCenterRatioX) != 0) {
            return false;
        }
        if (Float.compare(rightCropLeftNorm, analysis.rightCropLeftNorm) != 0) {
            return false;
        }
        if (Float.compare(rightCropRightNorm, analysis.rightCropRightNorm) != 0) {
            return false;
        }
        if (Float.compare(rightAlignCenterRatioX, analysis.rightAlignCenterRatioX) != 0) {
            return false;
        }
        if (Float.compare(cropTopNorm, analysis.cropTopNorm) != 0) {
            return false;
        }
        if (Float.compare(cropBottomNorm, analysis.cropBottomNorm) != 0) {
            return false;
        }
        if (Float.compare(gutterCleanWidthNorm, analysis.gutterCleanWidthNorm) != 0) {
            return false;
        }
        if (hasCenterFoldLine != analysis.hasCenterFoldLine) {
            return false;
        }
        if (preRotateCwDeg != analysis.preRotateCwDeg) {
            return false;
        }
        return isPortraitSourcePage == analysis.isPortraitSourcePage;
    }

    @Override
    public final int hashCode() {
        // Every field compared in equals is also hashed here, so equal analyses always share a
        // hash code.
        int hash = HashUtil.hashBoolean(Integer.hashCode(pageIndex) * 31, 31, isCandidateDoubleColumnA3);
        int hash1 = HashUtil.hashFloat(gutterSplitXNorm, hash, 31);
        int hash2 = HashUtil.hashFloat(leftCropLeftNorm, hash1, 31);
        int hash3 = HashUtil.hashFloat(leftCropRightNorm, hash2, 31);
        int hash4 = HashUtil.hashFloat(leftAlignCenterRatioX, hash3, 31);
        int hash5 = HashUtil.hashFloat(rightCropLeftNorm, hash4, 31);
        int hash6 = HashUtil.hashFloat(rightCropRightNorm, hash5, 31);
        int hash7 = HashUtil.hashFloat(rightAlignCenterRatioX, hash6, 31);
        int hash8 = HashUtil.hashFloat(cropTopNorm, hash7, 31);
        int hash9 = HashUtil.hashFloat(cropBottomNorm, hash8, 31);
        int hash10 = HashUtil.hashBoolean(HashUtil.hashFloat(gutterCleanWidthNorm, hash9, 31), 31,
                hasCenterFoldLine);
        int hash11 = HashUtil.hashInt(preRotateCwDeg, hash10, 31);
        return Boolean.hashCode(isPortraitSourcePage) + hash11;
    }

    @Override
    public final String toString() {
        return "SourcePageA3Analysis(pageIndex=" + pageIndex + ", isCandidateDoubleColumnA3="
                + isCandidateDoubleColumnA3 + ", gutterSplitXNorm=" + gutterSplitXNorm + ", leftCropLeftNorm="
                + leftCropLeftNorm + ", leftCropRightNorm=" + leftCropRightNorm + ", leftAlignCenterRatioX="
                + leftAlignCenterRatioX + ", rightCropLeftNorm=" + rightCropLeftNorm + ", rightCropRightNorm="
                + rightCropRightNorm + ", rightAlignCenterRatioX=" + rightAlignCenterRatioX + ", cropTopNorm="
                + cropTopNorm + ", cropBottomNorm=" + cropBottomNorm + ", gutterCleanWidthNorm="
                + gutterCleanWidthNorm + ", hasCenterFoldLine=" + hasCenterFoldLine + ", preRotateCwDeg="
                + preRotateCwDeg + ", isPortraitSourcePage=" + isPortraitSourcePage + ")";
    }

    /**
     * Uses default values for every parameter whose bit is set in {@code $mask}.
     */
    public SourcePageA3Analysis(int pageIndex, boolean isCandidateDoubleColumnA3, float gutterSplitXNorm, float leftCropLeftNorm, float leftCropRightNorm, float leftAlignCenterRatioX, float rightCropLeftNorm, float rightCropRightNorm, float rightAlignCenterRatioX, float cropTopNorm, float cropBottomNorm, float gutterCleanWidthNorm, boolean hasCenterFoldLine, int preRotateCwDeg, boolean isPortraitSourcePage, int $mask) {
        // A set bit replaces that argument with its default. Bit 4 sets split 0.5, 8 left crop
        // left 0, 0x10 left crop right 0.5, 0x20 and 0x100 alignment 0.5, 0x40 right crop left 0.5
        // and 0x80 right crop right 1. Bit 0x200 sets top 0, 0x400 bottom 1, 0x800 gutter width 0,
        // 0x1000 no fold, 0x2000 rotation 0 and 0x4000 not portrait. Bits 1 and 2 have no default,
        // so index and candidate flag always come from the arguments. The defaults split the page
        // at its middle: left slice [0, 0.5], right slice [0.5, 1], full height. Example: mask
        // 0x7FFC (32764) sets every bit from 4 to 0x4000, so only the index and candidate flag
        // survive.
        this(pageIndex, isCandidateDoubleColumnA3, ($mask & 4) != 0 ? 0.5F : gutterSplitXNorm,
                ($mask & 8) != 0 ? 0.0F : leftCropLeftNorm, ($mask & 0x10) != 0 ? 0.5F : leftCropRightNorm,
                ($mask & 0x20) != 0 ? 0.5F : leftAlignCenterRatioX, ($mask & 0x40) != 0 ? 0.5F : rightCropLeftNorm,
                ($mask & 0x80) != 0 ? 1.0F : rightCropRightNorm,
                ($mask & 0x100) != 0 ? 0.5F : rightAlignCenterRatioX, ($mask & 0x200) != 0 ? 0.0F : cropTopNorm,
                ($mask & 0x400) != 0 ? 1.0F : cropBottomNorm, ($mask & 0x800) != 0 ? 0.0F : gutterCleanWidthNorm,
                ($mask & 0x1000) != 0 ? false : hasCenterFoldLine, ($mask & 0x2000) != 0 ? 0 : preRotateCwDeg,
                ($mask & 0x4000) != 0 ? false : isPortraitSourcePage);
    }
}

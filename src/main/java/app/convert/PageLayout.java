/*
 * Plans how each source page becomes one or more output page slices, from per-page analyses and
 * manual split settings. planPages picks a strategy by imposition mode and emits whole pages, left
 * and right halves in reading or booklet order, or user-drawn boxes. buildLeftPage and
 * buildRightPage turn one analysis into a clamped crop rectangle plus a key string, mapping any
 * quarter-turn pre-rotation back to the unrotated page. fillMissingAnalyses returns a layout whose
 * two-up count equals its page count, which is what lets the split modes of planPages run when
 * nothing was detected.
 */
package app.convert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;
import app.util.HashUtil;

public final class PageLayout {

    /**
     * Source page count; planPages and fillMissingAnalyses treat any value below 1 as 1.
     */
    public final int sourcePageCount;
    /**
     * Number of pages detected as two-up; only whether it is above zero matters, through
     * hasA3Pages.
     */
    public final int a3PageCount;
    /**
     * Per-page analyses read by position as SourcePageA3Analysis; the list may be shorter than the
     * page count, and a page with no entry is treated as a single page.
     */
    public final List pageAnalyses;
    /**
     * ManualPageSplitConfig entries, read only in SPLIT_MANUAL_CUSTOM mode and matched to pages by
     * their sourcePageIndex.
     */
    public final List manualPageSplits;

    public PageLayout(int sourcePageCount, int a3PageCount, List pageAnalyses, List manualPageSplits) {
        Intrinsics.checkNotNullParameter(pageAnalyses, "pageAnalyses");
        Intrinsics.checkNotNullParameter(manualPageSplits, "manualPageSplits");
        this.sourcePageCount = sourcePageCount;
        this.a3PageCount = a3PageCount;
        this.pageAnalyses = pageAnalyses;
        this.manualPageSplits = manualPageSplits;
    }

    /**
     * Convenience constructor with no manual splits; its parameter order differs from the primary
     * constructor.
     */
    public PageLayout(ArrayList pageAnalyses, int sourcePageCount, int a3PageCount) {
        this(sourcePageCount, a3PageCount, pageAnalyses, CollectionsKt.emptyList());
    }

    public final boolean hasA3Pages() {
        return this.a3PageCount > 0;
    }

    /**
     * Builds the left-half slice: the left edge is held to [0, 0.35], the right edge to at least
     * 0.15 past it but never past 0.62, the top to [0, 0.2], the bottom to at least 0.6 below the
     * top, and the align ratio to [0.25, 0.75]. E.g. leftCropLeftNorm 0.5 and leftCropRightNorm
     * 0.4 give left 0.35, minRight 0.5 and so right 0.5.
     */
    public static final VirtualPageSlice buildLeftPage(SourcePageA3Analysis sourcePageA3Analysis) {
        float left = RangesKt.coerceIn(sourcePageA3Analysis.leftCropLeftNorm, 0.0f, 0.35f);
        float minRight = RangesKt.coerceAtMost(left + 0.15f, 0.62f);
        float right = RangesKt.coerceIn(sourcePageA3Analysis.leftCropRightNorm, minRight, 0.62f);
        float top = RangesKt.coerceIn(sourcePageA3Analysis.cropTopNorm, 0.0f, 0.2f);
        float minBottom = RangesKt.coerceAtMost(top + 0.6f, 1.0f);
        float bottom = RangesKt.coerceIn(sourcePageA3Analysis.cropBottomNorm, minBottom, 1.0f);
        float alignX = RangesKt.coerceIn(sourcePageA3Analysis.leftAlignCenterRatioX, 0.25f, 0.75f);
        // Key from the three clamped values in thousandths, e.g. 0.35, 0.5 and 0.5 give
        // 350_500_500, prefixed by L, L90 or L270 according to rotation.
        String str = MathKt.roundToInt(left * 1000.0f) + "_" + MathKt.roundToInt(right * 1000.0f) + "_" + MathKt.roundToInt(alignX * 1000.0f);
        int rotation = sourcePageA3Analysis.preRotateCwDeg;
        // Rotations of 90 and 270 map the crop from the clockwise-rotated frame back to the
        // unrotated page, and any other value is treated as 0; for 90 the rotated x-range [left,
        // right] becomes the source y-range [1-right, 1-left] and the rotated y-range becomes the
        // source x-range, with the 1-minus edges clamped to [0, 0.99] and [0.01, 1].
        if (rotation != 90) {
            return rotation != 270 ? new VirtualPageSlice(sourcePageA3Analysis.pageIndex, new NormalizedCropRect(left, top, right, bottom, alignX), "L_" + str, 0, 48) : new VirtualPageSlice(sourcePageA3Analysis.pageIndex, new NormalizedCropRect(RangesKt.coerceIn(1.0f - bottom, 0.0f, 0.99f), left, RangesKt.coerceIn(1.0f - top, 0.01f, 1.0f), right, alignX), "L270_" + str, 270, 48);
        }
        return new VirtualPageSlice(sourcePageA3Analysis.pageIndex, new NormalizedCropRect(top, RangesKt.coerceIn(1.0f - right, 0.0f, 0.99f), bottom, RangesKt.coerceIn(1.0f - left, 0.01f, 1.0f), alignX), "L90_" + str, 90, 48);
    }

    /**
     * Same scheme as buildLeftPage for the right half, but the left edge is held to [0.38, 0.85]
     * and the right edge runs up to 1; e.g. rightCropLeftNorm 0.9 becomes 0.85, which makes
     * minRight 1.0 and forces the right edge to 1.0.
     */
    public static final VirtualPageSlice buildRightPage(SourcePageA3Analysis sourcePageA3Analysis) {
        float left = RangesKt.coerceIn(sourcePageA3Analysis.rightCropLeftNorm, 0.38f, 0.85f);
        float minRight = RangesKt.coerceAtMost(left + 0.15f, 1.0f);
        float right = RangesKt.coerceIn(sourcePageA3Analysis.rightCropRightNorm, minRight, 1.0f);
        float top = RangesKt.coerceIn(sourcePageA3Analysis.cropTopNorm, 0.0f, 0.2f);
        float minBottom = RangesKt.coerceAtMost(top + 0.6f, 1.0f);
        float bottom = RangesKt.coerceIn(sourcePageA3Analysis.cropBottomNorm, minBottom, 1.0f);
        float alignX = RangesKt.coerceIn(sourcePageA3Analysis.rightAlignCenterRatioX, 0.25f, 0.75f);
        String str = MathKt.roundToInt(left * 1000.0f) + "_" + MathKt.roundToInt(right * 1000.0f) + "_" + MathKt.roundToInt(alignX * 1000.0f);
        int rotation = sourcePageA3Analysis.preRotateCwDeg;
        if (rotation != 90) {
            return rotation != 270 ? new VirtualPageSlice(sourcePageA3Analysis.pageIndex, new NormalizedCropRect(left, top, right, bottom, alignX), "R_" + str, 0, 48) : new VirtualPageSlice(sourcePageA3Analysis.pageIndex, new NormalizedCropRect(RangesKt.coerceIn(1.0f - bottom, 0.0f, 0.99f), left, RangesKt.coerceIn(1.0f - top, 0.01f, 1.0f), right, alignX), "R270_" + str, 270, 48);
        }
        return new VirtualPageSlice(sourcePageA3Analysis.pageIndex, new NormalizedCropRect(top, RangesKt.coerceIn(1.0f - right, 0.0f, 0.99f), bottom, RangesKt.coerceIn(1.0f - left, 0.01f, 1.0f), alignX), "R90_" + str, 90, 48);
    }

    /**
     * Returns the output slices in order; a sourcePageCount below 1 is planned as a single page 0.
     */
    public final ArrayList planPages(app.convert.ImpositionMode impositionMode) {
        Intrinsics.checkNotNullParameter(impositionMode, "mode");
        int pageCount = this.sourcePageCount;
        if (pageCount < 1) {
            pageCount = 1;
        }
        // Every page stays whole, one full slice each.
        if (impositionMode == app.convert.ImpositionMode.NONE_SHRINK_1_A4) {
            ArrayList slices = new ArrayList(pageCount);
            for (int i = 0; i < pageCount; i++) {
                slices.add(new VirtualPageSlice(i, NormalizedCropRect.DEFAULT, "full", 0, 56));
            }
            return slices;
        }
        // Manual mode is checked before hasA3Pages, so user boxes apply even when no two-up page
        // was detected.
        if (impositionMode == app.convert.ImpositionMode.SPLIT_MANUAL_CUSTOM) {
            List splits = this.manualPageSplits;
            if (splits.isEmpty()) {
                ArrayList slices = new ArrayList(pageCount);
                for (int i = 0; i < pageCount; i++) {
                    slices.add(new VirtualPageSlice(i, NormalizedCropRect.DEFAULT, "full", 0, 56));
                }
                return slices;
            }
            // Configs are indexed by sourcePageIndex; with duplicate indexes the later config
            // wins, and configs for indexes outside 0 to pageCount-1 are never looked up.
            int mapSize = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(splits, 10));
            if (mapSize < 16) {
                mapSize = 16;
            }
            LinkedHashMap splitsByPage = new LinkedHashMap(mapSize);
            for (Object split : splits) {
                splitsByPage.put(((ManualPageSplitConfig) split).sourcePageIndex, split);
            }
            ArrayList slices = new ArrayList(pageCount * 3);
            for (int page = 0; page < pageCount; page++) {
                ManualPageSplitConfig manualPageSplitConfig = (ManualPageSplitConfig) splitsByPage.get(page);
                List boxes = manualPageSplitConfig != null ? manualPageSplitConfig.boxes : null;
                // A page with no config, or a config with no boxes, stays whole.
                if (boxes == null || boxes.isEmpty()) {
                    slices.add(new VirtualPageSlice(page, NormalizedCropRect.DEFAULT, "full", 0, 56));
                } else {
                    int boxIndex = 0;
                    for (Object box : boxes) {
                        int nextIndex = boxIndex + 1;
                        NormalizedCropRect normalizedCropRect = (NormalizedCropRect) box;
                        Intrinsics.checkNotNullParameter(normalizedCropRect, "rotatedBox");
                        float boxLeft = normalizedCropRect.left;
                        float boxRight = normalizedCropRect.right;
                        // Box edges are ordered and clamped so that x0 is at most 0.985 and x1 is
                        // at least x0+0.015, and the same for y; e.g. edges 0.8 and 0.2 give x0
                        // 0.2 and x1 0.8, while 0.99 and 0.99 give x0 0.985 and x1 1.0.
                        float min = Math.min(boxLeft, boxRight);
                        float max = Math.max(boxLeft, boxRight);
                        float x0 = RangesKt.coerceIn(min, 0.0f, 0.985f);
                        float x1 = RangesKt.coerceIn(max, RangesKt.coerceAtMost(x0 + 0.015f, 1.0f), 1.0f);
                        float top = normalizedCropRect.top;
                        float bottom = normalizedCropRect.bottom;
                        float min2 = Math.min(top, bottom);
                        float max2 = Math.max(top, bottom);
                        float y0 = RangesKt.coerceIn(min2, 0.0f, 0.985f);
                        float y1 = RangesKt.coerceIn(max2, RangesKt.coerceAtMost(y0 + 0.015f, 1.0f), 1.0f);
                        // Snap the split's rotation to the nearest quarter turn.
                        int normalizedRotation = ((manualPageSplitConfig.rotateCwDeg % 360) + 360) % 360;
                        int rotation = 90;
                        // E.g. -90 normalizes to 270 and stays 270, 44 and 316 snap to 0, and 135
                        // snaps to 180.
                        if (45 <= normalizedRotation && normalizedRotation < 135) {
                            rotation = 90;
                        } else if (135 <= normalizedRotation && normalizedRotation < 225) {
                            rotation = 180;
                        } else if (225 <= normalizedRotation && normalizedRotation < 315) {
                            rotation = 270;
                        } else {
                            rotation = 0;
                        }
                        // Map the box drawn on the rotated page back into source-page coordinates.
                        NormalizedCropRect sourceRect = rotation != 90 ? rotation != 180 ? rotation != 270 ? new NormalizedCropRect(x0, y0, x1, y1, 0.5f) : new NormalizedCropRect(RangesKt.coerceIn(1.0f - y1, 0.0f, 0.985f), x0, RangesKt.coerceIn(1.0f - y0, 0.015f, 1.0f), x1, 0.5f) : new NormalizedCropRect(RangesKt.coerceIn(1.0f - x1, 0.0f, 0.985f), RangesKt.coerceIn(1.0f - y1, 0.0f, 0.985f), RangesKt.coerceIn(1.0f - x0, 0.015f, 1.0f), RangesKt.coerceIn(1.0f - y0, 0.015f, 1.0f), 0.5f) : new NormalizedCropRect(y0, RangesKt.coerceIn(1.0f - x1, 0.0f, 0.985f), y1, RangesKt.coerceIn(1.0f - x0, 0.015f, 1.0f), 0.5f);
                        // Each box becomes its own slice in list order, keyed by rotation, box
                        // index and the clamped box in thousandths; e.g. rotation 90 with box x0
                        // 0.1, y0 0.2, x1 0.5, y1 0.9 gives key M90_b0_100_200_500_900 and source
                        // rect left 0.2, top 0.5, right 0.9, bottom 0.9.
                        slices.add(new VirtualPageSlice(page, sourceRect, "M" + rotation + "_b" + boxIndex + "_" + MathKt.roundToInt(x0 * 1000.0f) + "_" + MathKt.roundToInt(y0 * 1000.0f) + "_" + MathKt.roundToInt(x1 * 1000.0f) + "_" + MathKt.roundToInt(y1 * 1000.0f), rotation, true, 0.028f));
                        boxIndex = nextIndex;
                    }
                }
            }
            return slices;
        } else if (!hasA3Pages()) {
            ArrayList slices = new ArrayList(pageCount);
            for (int i = 0; i < pageCount; i++) {
                slices.add(new VirtualPageSlice(i, NormalizedCropRect.DEFAULT, "full", 0, 56));
            }
            return slices;
        } else if (impositionMode == app.convert.ImpositionMode.SPLIT_2_A4_SEQUENTIAL) {
            ArrayList slices = new ArrayList(pageCount * 2);
            for (int i = 0; i < pageCount; i++) {
                SourcePageA3Analysis sourcePageA3Analysis = (SourcePageA3Analysis) CollectionsKt.getOrNull(this.pageAnalyses, i);
                if (sourcePageA3Analysis == null || !sourcePageA3Analysis.isCandidateDoubleColumnA3) {
                    slices.add(new VirtualPageSlice(i, NormalizedCropRect.DEFAULT, "full", 0, 56));
                } else {
                    slices.add(buildLeftPage(sourcePageA3Analysis));
                    slices.add(buildRightPage(sourcePageA3Analysis));
                }
            }
            return slices;
        } else {
            // Booklet mode, the only mode that reaches this branch; full booklet order is used
            // only when there is exactly one analysis per page, every analysis is a candidate, and
            // the page count is even, otherwise the pairwise loop below runs.
            boolean hasSinglePage = false;
            if (this.pageAnalyses.size() == pageCount) {
                List analyses = this.pageAnalyses;
                if (!analyses.isEmpty()) {
                    Iterator it = analyses.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (!((SourcePageA3Analysis) it.next()).isCandidateDoubleColumnA3) {
                            hasSinglePage = true;
                            break;
                        }
                    }
                }
                if (!hasSinglePage) {
                    int sheetCount = pageCount / 2;
                    if (pageCount >= 2 && pageCount % 2 == 0) {
                        // Booklet order: each pair of sheets fills slots from both ends of the sequence.
                        int sliceCount = sheetCount * 4;
                        VirtualPageSlice[] orderedSlices = new VirtualPageSlice[sliceCount];
                        for (int sheet = 0; sheet < sheetCount; sheet++) {
                            int front = sheet * 2;
                            SourcePageA3Analysis frontAnalysis = (SourcePageA3Analysis) this.pageAnalyses.get(front);
                            int back = front + 1;
                            SourcePageA3Analysis backAnalysis = (SourcePageA3Analysis) this.pageAnalyses.get(back);
                            orderedSlices[front] = buildRightPage(frontAnalysis);
                            orderedSlices[back] = buildLeftPage(backAnalysis);
                            // With 4 pages there are 8 slots: sheet 0 fills slots 0, 1, 6 and 7,
                            // sheet 1 fills slots 2, 3, 4 and 5, giving R0 L1 R2 L3 R3 L2 R1 L0;
                            // the front indexes cover the first half of the slots and the mirrored
                            // ones the second half.
                            int mirror = sliceCount - front;
                            orderedSlices[mirror - 2] = buildRightPage(backAnalysis);
                            orderedSlices[mirror - 1] = buildLeftPage(frontAnalysis);
                        }
                        ArrayList slices = new ArrayList(sliceCount);
                        int position = 0;
                        for (int k = 0; k < sliceCount; k++) {
                            VirtualPageSlice virtualPageSlice = orderedSlices[k];
                            int nextPosition = position + 1;
                            if (virtualPageSlice == null) {
                                virtualPageSlice = new VirtualPageSlice(position / 2, NormalizedCropRect.DEFAULT, "full", 0, 56);
                            }
                            slices.add(virtualPageSlice);
                            position = nextPosition;
                        }
                        return slices;
                    }
                }
            }
            // Pairwise booklet order: two consecutive candidate pages give R(i) L(i+1) R(i+1) L(i)
            // and advance by two, a lone candidate gives R(i) L(i), and any other page stays
            // whole; e.g. candidates 0, 1 and 3 of four pages give R0 L1 R1 L0, full 2, R3 L3.
            ArrayList slices = new ArrayList(pageCount * 2);
            int i = 0;
            while (i < pageCount) {
                SourcePageA3Analysis current = (SourcePageA3Analysis) CollectionsKt.getOrNull(this.pageAnalyses, i);
                int next = i + 1;
                SourcePageA3Analysis following = (SourcePageA3Analysis) CollectionsKt.getOrNull(this.pageAnalyses, next);
                if (current != null && current.isCandidateDoubleColumnA3 && following != null && following.isCandidateDoubleColumnA3) {
                    slices.add(buildRightPage(current));
                    slices.add(buildLeftPage(following));
                    slices.add(buildRightPage(following));
                    slices.add(buildLeftPage(current));
                    i += 2;
                } else {
                    if (current == null || !current.isCandidateDoubleColumnA3) {
                        slices.add(new VirtualPageSlice(i, NormalizedCropRect.DEFAULT, "full", 0, 56));
                    } else {
                        slices.add(buildRightPage(current));
                        slices.add(buildLeftPage(current));
                    }
                    i = next;
                }
            }
            return slices;
        }
    }

    // When no A3 pages were detected, treats every page as a two-up A3 sheet.
    public final PageLayout fillMissingAnalyses() {
        // Once any two-up page is recorded this returns the same object, so calling it again on
        // its own result changes nothing.
        if (hasA3Pages()) {
            return this;
        }
        int pageCount = this.sourcePageCount;
        if (pageCount < 1) {
            pageCount = 1;
        }
        ArrayList analyses = new ArrayList(pageCount);
        for (int i = 0; i < pageCount; i++) {
            SourcePageA3Analysis sourcePageA3Analysis = (SourcePageA3Analysis) CollectionsKt.getOrNull(this.pageAnalyses, i);
            // Portrait pages get a quarter turn, using the analysis's own 90 or 270 when it has
            // one and 90 otherwise; all other pages get 0.
            boolean portrait = sourcePageA3Analysis != null && sourcePageA3Analysis.isPortraitSourcePage;
            int rotation = 0;
            if (portrait) {
                int preferredRotation = 90;
                if (sourcePageA3Analysis != null) {
                    Integer num = Integer.valueOf(sourcePageA3Analysis.preRotateCwDeg);
                    if (num.intValue() != 90 && num.intValue() != 270) {
                        num = null;
                    }
                    if (num != null) {
                        preferredRotation = num.intValue();
                    }
                }
                rotation = preferredRotation;
            }
            // A missing analysis, or one whose crop still has leftCropLeftNorm at most 0.001,
            // rightCropRightNorm at least 0.999 and leftCropRightNorm exactly 0.5, is replaced by
            // one built from fixed values for page i; any other analysis is copied, passing true,
            // the chosen rotation and the portrait flag.
            if (sourcePageA3Analysis == null || !(sourcePageA3Analysis.leftCropLeftNorm > 0.001f || sourcePageA3Analysis.rightCropRightNorm < 0.999f || sourcePageA3Analysis.leftCropRightNorm != 0.5f)) {
                sourcePageA3Analysis = new SourcePageA3Analysis(i, true, 0.5f, 0.0f, 0.5f, 0.0f, 0.5f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, false, rotation, portrait, 1824);
            } else {
                sourcePageA3Analysis = SourcePageA3Analysis.copy(sourcePageA3Analysis, 0, true, rotation, portrait, 8189);
            }
            analyses.add(sourcePageA3Analysis);
        }
        // Both counts become pageCount, so hasA3Pages is true on the result; manual splits are
        // carried over unchanged.
        return new PageLayout(pageCount, pageCount, analyses, this.manualPageSplits);
    }

    /**
     * Value equality over both counts and both lists, with each list compared through its own
     * equals.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PageLayout)) {
            return false;
        }
        PageLayout pageLayout = (PageLayout) obj;
        if (this.sourcePageCount != pageLayout.sourcePageCount) {
            return false;
        }
        if (this.a3PageCount != pageLayout.a3PageCount) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pageAnalyses, pageLayout.pageAnalyses)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.manualPageSplits, pageLayout.manualPageSplits)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Chains sourcePageCount, a3PageCount, the analyses and then the manual splits with
        // multiplier 31.
        return this.manualPageSplits.hashCode() + ((this.pageAnalyses.hashCode() + HashUtil.hashInt(this.a3PageCount, Integer.hashCode(this.sourcePageCount) * 31, 31)) * 31);
    }

    public final String toString() {
        return "A3DocumentAnalysis(sourcePageCount=" + this.sourcePageCount + ", a3PageCount=" + this.a3PageCount + ", pageAnalyses=" + this.pageAnalyses + ", manualPageSplits=" + this.manualPageSplits + ")";
    }

}

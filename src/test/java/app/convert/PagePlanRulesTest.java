/*
 * In-memory tests of page planning, with no document read. From per-page A3 analyses, manual split
 * boxes or manual rotations, PageLayout and PdfMeta build the list of VirtualPageSlice entries
 * that are printed in order. Each slice is reduced here to the first letter of its sliceId plus
 * its source page index: "f2" is the whole page 2, and L and R mark the two halves of a split
 * page. The tests check booklet order, sequential order with crop clamping, the mapping of manual
 * boxes on a turned page, and how rotations set angles and orientation locks.
 */
package app.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Split, booklet, manual-split and rotation plans of a document's virtual pages. */
@RunWith(RobolectricTestRunner.class)
public class PagePlanRulesTest {
    /**
     * A page that counts as a double-column A3 candidate, with every other value fixed so that all
     * such sheets plan alike.
     */
    private static SourcePageA3Analysis sheet(int page) {
        return new SourcePageA3Analysis(page, true, 0.5f, 0.05f, 0.48f, 0.5f, 0.52f, 0.95f, 0.5f, 0.02f, 0.98f, 0.04f, false, 0, false);
    }

    /**
     * Turns slices into short ids such as "L1" so a whole plan can be compared as one list.
     */
    private static List<String> ids(List<?> slices) {
        List<String> out = new ArrayList<>();
        for (Object o : slices) {
            VirtualPageSlice s = (VirtualPageSlice) o;
            out.add(s.sliceId.charAt(0) + "" + s.sourcePageIndex);
        }
        return out;
    }

    @Test
    public void bookletScansComeOutInReadingOrder() {
        ArrayList<SourcePageA3Analysis> analyses = new ArrayList<>(Arrays.asList(sheet(0), sheet(1), sheet(2), sheet(3)));
        PageLayout layout = new PageLayout(analyses, 4, 4);
        // Booklet order runs forward through the sheets taking R then L alternately (R0 L1 R2 L3),
        // then back through them (R3 L2 R1 L0).
        assertEquals(Arrays.asList("R0", "L1", "R2", "L3", "R3", "L2", "R1", "L0"), ids(layout.planPages(ImpositionMode.SPLIT_2_A4_BOOKLET)));
        // A sheet that is no double-column page breaks strict booklet order: pairs of sheets, whole pages alone.
        analyses.set(2, new SourcePageA3Analysis(2, false, 0.5f, 0, 0.5f, 0.5f, 0.5f, 1, 0.5f, 0, 1, 0, false, 0, false));
        // With sheet 2 whole, sheets 0 and 1 form a two-sheet booklet, sheet 2 prints whole, and
        // the lone sheet 3 gives R3 then L3.
        assertEquals(Arrays.asList("R0", "L1", "R1", "L0", "f2", "R3", "L3"), ids(new PageLayout(analyses, 4, 3).planPages(ImpositionMode.SPLIT_2_A4_BOOKLET)));
    }

    @Test
    public void sequentialSplitKeepsWholePagesWholeAndClampsTheCrops() {
        ArrayList<SourcePageA3Analysis> analyses = new ArrayList<>(Arrays.asList(
                new SourcePageA3Analysis(0, false, 0.5f, 0, 0.5f, 0.5f, 0.5f, 1, 0.5f, 0, 1, 0, false, 0, false),
                new SourcePageA3Analysis(1, true, 0.5f, 0.6f, 0.9f, 0.1f, 0.2f, 0.3f, 0.9f, 0.5f, 0.6f, 0.04f, false, 0, false)));
        List<?> slices = new PageLayout(analyses, 2, 1).planPages(ImpositionMode.SPLIT_2_A4_SEQUENTIAL);
        // The whole page 0 stays one slice, and the double-column page 1 becomes its left half
        // followed by its right half.
        assertEquals(Arrays.asList("f0", "L1", "R1"), ids(slices));
        NormalizedCropRect left = ((VirtualPageSlice) slices.get(1)).crop;
        // Left crop left at most 0.35, right at most 0.62; top at most 0.2, at least 0.6 tall; alignment 0.25..0.75.
        assertEquals(0.35f, left.left, 1e-6);
        assertEquals(0.62f, left.right, 1e-6);
        assertEquals(0.2f, left.top, 1e-6);
        // The bottom lands at 0.8 because the 0.2 top plus the 0.6 minimum height reaches it.
        assertEquals(0.8f, left.bottom, 1e-6);
        assertEquals(0.25f, left.alignCenterRatioX, 1e-6);
        NormalizedCropRect right = ((VirtualPageSlice) slices.get(2)).crop;
        assertEquals(0.38f, right.left, 1e-6);
        assertEquals(0.53f, right.right, 1e-6);
        // Without any A3 page found, the split modes treat every page as a two-column sheet.
        PageLayout none = new PageLayout(new ArrayList<>(Collections.singletonList(analyses.get(0))), 1, 0);
        // Even after fillMissingAnalyses, the single whole-page analysis is split into L0 and R0.
        assertEquals(Arrays.asList("L0", "R0"), ids(none.fillMissingAnalyses().planPages(ImpositionMode.SPLIT_2_A4_SEQUENTIAL)));
    }

    @Test
    public void manualBoxesDrawnOnATurnedPageMapBackToTheSource() {
        // Two boxes drawn on page 0 while it is shown turned 90 degrees.
        ManualPageSplitConfig config = new ManualPageSplitConfig(0, 90, Arrays.asList(new NormalizedCropRect(0.1f, 0.2f, 0.4f, 0.9f), new NormalizedCropRect(0.6f, 0.2f, 0.9f, 0.9f)));
        PageLayout layout = new PageLayout(2, 0, new ArrayList<>(), Collections.singletonList(config));
        // Two boxes on page 0 plus the untouched page 1 make three slices, and the last of them
        // stays full.
        List<?> slices = layout.planPages(ImpositionMode.SPLIT_MANUAL_CUSTOM);
        assertEquals(3, slices.size());
        VirtualPageSlice first = (VirtualPageSlice) slices.get(0);
        // At 90 degrees the box's x runs down the source page and its y runs right to left.
        assertEquals(new NormalizedCropRect(0.2f, 0.6f, 0.9f, 0.9f, 0.5f), first.crop);
        assertEquals(90, first.rotateCwDeg);
        assertTrue(first.lockOrientation);
        assertEquals("full", ((VirtualPageSlice) slices.get(2)).sliceId);
    }

    @Test
    public void manualRotationsTurnPagesAndLockTheirOrientation() {
        Uri uri = Uri.parse("content://docs/one.pdf");
        ArrayList<VirtualPageSlice> pages = new ArrayList<>();
        // Three whole-page slices with no rotation.
        for (int i = 0; i < 3; i++) pages.add(new VirtualPageSlice(i, NormalizedCropRect.DEFAULT, "full", 0, 56));
        List<Object> sizes = Arrays.asList(new kotlin.Pair<>(595, 842), new kotlin.Pair<>(842, 595), new kotlin.Pair<>(595, 842));
        // Three pages, the middle one landscape 842 by 595, opened with no split mode.
        PdfMeta meta = new PdfMeta(uri, "one.pdf", 3, OutputFormat.PDF, 3, null, ImpositionMode.NONE_SHRINK_1_A4, pages, sizes, Collections.emptyMap(), Collections.emptySet(), 3);
        Map<Integer, Integer> rotations = new HashMap<>();
        rotations.put(0, -90);
        rotations.put(2, 45);
        // Page 0 is turned -90, page 2 by 45, and page 7, which does not exist, by 90; page 1 is
        // passed in the lock set.
        rotations.put(7, 90);
        PdfMeta turned = meta.withManualRotations(rotations, Collections.singleton(1));
        VirtualPageSlice first = (VirtualPageSlice) turned.virtualPages.get(0);
        // -90 normalises to 270 clockwise, and the turn is added to the sliceId as a suffix.
        assertEquals(270, first.rotateCwDeg);
        assertEquals("full_rot270", first.sliceId);
        assertEquals(0.024f, first.safeMarginRatio, 1e-6);
        // Page 1 is only locked (its landscape content is turned to fit the portrait sheet); page 2's 45 is no quarter turn.
        VirtualPageSlice second = (VirtualPageSlice) turned.virtualPages.get(1);
        assertEquals(90, second.rotateCwDeg);
        assertTrue(second.lockOrientation);
        // A 45-degree request is no quarter turn, so page 2's slice is left equal to the original.
        assertEquals(pages.get(2), turned.virtualPages.get(2));
        // editCount gives one for the rotated page 0, one for the locked page 1 and none for page
        // 2.
        assertEquals(1, turned.editCount(0));
        assertEquals(1, turned.editCount(1));
        assertEquals(0, turned.editCount(2));
        // When nothing applies, because page 9 is absent and no page is locked, the very same
        // PdfMeta comes back rather than a copy.
        assertSame(meta, meta.withManualRotations(Collections.singletonMap(9, 90), Collections.emptySet()));
    }
}

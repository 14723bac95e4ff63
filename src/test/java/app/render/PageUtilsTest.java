/*
 * Covers PageUtils.parsePageSelection, which turns a selection mode, page count and typed range
 * into zero-based indices and the summary the user sees. It also covers the preview cache:
 * storeBitmap keeps pages in LinkedHashMaps, and showCachedPreview hands the shown page's
 * neighbours to a ZoomablePreviewView. Kotlin Ref holders carry the shown page, the page count and
 * the output flag shared by both calls.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.convert.PageSelection;
import app.convert.ParseResult;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.Arrays;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Ref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screen's page-range request (the summary the print button shows and the pages it prints)
 * and the preview dialog's page cache: neighbours of the shown page are kept and handed to the
 * view, older pages make room.
 */
@RunWith(RobolectricTestRunner.class)
public class PageUtilsTest {

    @Test
    public void pageSelectionGivesThePagesAndTheirSummary() {
        // Seven pages: the odd one-based pages 1, 3, 5, 7 become indices 0, 2, 4, 6.
        ParseResult odd = PageUtils.parsePageSelection(PageSelection.ODD, 7, 2, "", false);
        assertTrue(odd.valid);
        assertEquals(Arrays.asList(0, 2, 4, 6), odd.pageIndices);
        assertEquals("奇数页 [1,3,5,7] (共 4 页)", odd.humanSummary);

        // With 5 pages and a current value of 9, the result is index 4, the last page.
        ParseResult current = PageUtils.parsePageSelection(PageSelection.CURRENT, 5, 9, "", false);
        assertEquals(Arrays.asList(4), current.pageIndices);
        assertEquals("仅当前页 (第 5 页)", current.humanSummary);

        // The descending range 5-3 stays descending, and a full-width comma separates items just
        // like an ASCII one.
        ParseResult custom = PageUtils.parsePageSelection(PageSelection.CUSTOM, 10, 0, "5-3，8", false);
        assertEquals(Arrays.asList(4, 3, 2, 7), custom.pageIndices);
        assertEquals("将打印第 [5,4,3,8] 页 (共 4 页)", custom.humanSummary);
    }

    @Test
    public void aRangeOutsideTheDocumentIsRefusedWithItsReason() {
        // Page 9 of 5 makes the whole request invalid, and no partial list is returned.
        ParseResult result = PageUtils.parsePageSelection(PageSelection.CUSTOM, 5, 0, "2-4,9", false);
        assertFalse(result.valid);
        assertTrue(result.pageIndices.isEmpty());
        assertEquals("第 9 页超出总页数 (1~5)", result.humanSummary);
    }

    private static Bitmap page() {
        // A small bitmap keeps the many cached pages cheap.
        return Bitmap.createBitmap(60, 85, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void theCacheKeepsTheShownPageAndItsNeighboursAndDropsTheOldest() {
        // Insertion order makes page 0 the oldest entry once the loop has run.
        LinkedHashMap bitmaps = new LinkedHashMap();
        LinkedHashMap packed = new LinkedHashMap();
        Ref.IntRef shown = new Ref.IntRef();
        Ref.BooleanRef output = new Ref.BooleanRef();
        output.element = true;
        // Page 20 is shown, so page 19 is its neighbour and must survive eviction.
        shown.element = 20;
        Bitmap previous = page();
        PageUtils.storeBitmap(bitmaps, shown, output, packed, 19, true, previous, null);
        // Stores more pages than the cache limit, which forces evictions.
        for (int p = 0; p < PageUtils.PREVIEW_CACHE_PAGES + 3; p++) {
            PageUtils.storeBitmap(bitmaps, shown, output, packed, p, true, page(), null);
        }
        assertEquals(PageUtils.PREVIEW_CACHE_PAGES + 3, bitmaps.size());
        assertSame("the page before the shown one stays", previous, bitmaps.get(PageUtils.pageKey(19, true)));
        assertNull("the oldest far page went first", bitmaps.get(PageUtils.pageKey(0, true)));

        // Built with the application context and no attribute set.
        ZoomablePreviewView view = new ZoomablePreviewView(RuntimeEnvironment.getApplication(), null, 6);
        Ref.IntRef count = new Ref.IntRef();
        // With 21 pages, the shown index 20 is the last page.
        count.element = 21;
        // Fills the view's previous and next slots from the cache.
        PageUtils.showCachedPreview(view, shown, count, bitmaps, output);
        assertSame(previous, view.getPrevPageBitmap());
        assertNull("the last page has no next one", view.getNextPageBitmap());
        assertTrue(view.getCanSwipePrev());
        assertFalse(view.getCanSwipeNext());
    }
}

/*
 * Resolves page selections into zero-based page indices in print order. It covers each RangeMode,
 * including reverse order and clamping of the current page, and documents that have no pages or no
 * even pages. It also checks custom expressions with mixed separators, written order and repeats,
 * and shows that one bad token makes the whole expression invalid.
 */
package com.zallevex.brotherprint.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallevex.brotherprint.core.render.PageRangeParser.ParseResult;
import com.zallevex.brotherprint.core.render.PageRangeParser.RangeMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class PageRangeParserTest {

    /**
     * Wraps resolvePages; current is the preview index, and expr is read only in CUSTOM mode.
     */
    private static ParseResult resolve(RangeMode mode, int total, int current, String expr, boolean reverse) {
        return PageRangeParser.INSTANCE.resolvePages(mode, total, current, expr, reverse);
    }

    private static List<Integer> pages(Integer... p) {
        return Arrays.asList(p);
    }

    @Test
    public void modesSelectZeroBasedPrintOrder() {
        assertEquals(pages(0, 1, 2, 3, 4, 5), resolve(RangeMode.ALL, 6, 0, "", false).getPageIndices());
        // ODD means pages 1, 3 and 5 as a reader counts them, which are indices 0, 2 and 4.
        assertEquals(pages(0, 2, 4), resolve(RangeMode.ODD, 6, 0, "", false).getPageIndices());
        assertEquals(pages(1, 3, 5), resolve(RangeMode.EVEN, 6, 0, "", false).getPageIndices());
        // Reverse turns the even pages around, into 5, 3, 1.
        assertEquals(pages(5, 3, 1), resolve(RangeMode.EVEN, 6, 0, "", true).getPageIndices());
        // CUSTOM reads the expression, CURRENT the preview index, which is clamped into range.
        assertEquals(pages(1, 2), resolve(RangeMode.CUSTOM, 6, 0, "2-3", false).getPageIndices());
        // Index 7 in a 5-page document is clamped to the last index, 4.
        assertEquals(pages(4), resolve(RangeMode.CURRENT, 5, 7, "", false).getPageIndices());
    }

    @Test
    public void documentWithoutPagesOrEvenPagesIsInvalid() {
        ParseResult none = resolve(RangeMode.ALL, 0, 0, "", false);
        assertFalse(none.getValid());
        assertEquals(Collections.emptyList(), none.getPageIndices());
        // A single page has no even page, so the result is invalid; the same page as ODD is valid.
        assertFalse(resolve(RangeMode.EVEN, 1, 0, "", false).getValid());
        assertTrue(resolve(RangeMode.ODD, 1, 0, "", false).getValid());
    }

    @Test
    public void customExpressionAcceptsMixedSeparatorsAndKeepsWrittenOrder() {
        // Spaces around tokens and hyphens are trimmed. ';' separates tokens, so "1 - 3" gives 0,
        // 1, 2 and "5" gives 4.
        ParseResult r = PageRangeParser.INSTANCE.parseCustomRange(" 1 - 3 ; 5 ", 9);
        assertTrue(r.getValid());
        assertEquals(pages(0, 1, 2, 4), r.getPageIndices());
        // Full-width commas and semicolons and the ideographic comma also separate tokens.
        assertEquals(pages(1, 2), PageRangeParser.INSTANCE.parseCustomRange("2，3", 9).getPageIndices());
        assertEquals(pages(0, 3, 6), PageRangeParser.INSTANCE.parseCustomRange("1、4；7", 9).getPageIndices());
        // Reverse ranges keep their written order; repeats are dropped where first seen.
        assertEquals(pages(4, 3, 2), PageRangeParser.INSTANCE.parseCustomRange("5~3", 9).getPageIndices());
        // The 4 is already included by 3-5, so it is dropped; the 1 is appended afterwards as
        // index 0.
        assertEquals(pages(2, 3, 4, 0), PageRangeParser.INSTANCE.parseCustomRange("3-5,4,1", 9).getPageIndices());
    }

    @Test
    public void badTokenDiscardsTheWholeExpression() {
        // These fail in turn as empty, separators only, a three-part range, page 0, an open range,
        // not a number, a page past 9, and a range past 9.
        for (String bad : new String[] {"", ",;", "1-2-3", "0", "3-", "x", "2,10", "1-10"}) {
            ParseResult r = PageRangeParser.INSTANCE.parseCustomRange(bad, 9);
            assertFalse(bad, r.getValid());
            assertEquals(bad, Collections.emptyList(), r.getPageIndices());
            // Even an invalid result carries a non-empty summary for the user.
            assertFalse(bad, r.getHumanSummary().isEmpty());
        }
    }
}

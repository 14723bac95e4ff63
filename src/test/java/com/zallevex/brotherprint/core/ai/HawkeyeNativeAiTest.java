package com.zallevex.brotherprint.core.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static app.imaging.DocumentEnhancerTest.H;
import static app.imaging.DocumentEnhancerTest.INK;
import static app.imaging.DocumentEnhancerTest.W;
import static app.imaging.DocumentEnhancerTest.textPage;
import static app.imaging.DocumentEnhancerTest.watermarkBand;

import app.imaging.GrayHighlightBox;
import app.imaging.RowDilateTask;
import app.imaging.WatermarkStats;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The facade's no-library path: watermark cleaning falls back to the JVM runtime (CubicKernel), and
 * a model file that is no model leaves its slot empty. Pages: DocumentEnhancerTest's text-like
 * strokes and band of light watermark strokes, and a shaded box drawn here.
 */
@RunWith(RobolectricTestRunner.class)
public class HawkeyeNativeAiTest {
    /** The cleaning's dilation around ink (radius 1) widens a stroke by one pixel each side and no more. */
    @Test
    public void inkGrowsByOnePixelEachSide() {
        boolean[] row = new boolean[12];
        row[8] = true;
        boolean[] grown = new boolean[12];
        new RowDilateTask(64, 1, 1, 1, row, 12, grown, 1, 0).accept(0);
        boolean[] expected = new boolean[12];
        expected[7] = expected[8] = expected[9] = true;
        assertArrayEquals(expected, grown);
    }

    @Test
    public void aCleanPageHasNoWatermarkAndAnUntouchedMask() {
        int[] page = textPage(0xffffffff);
        int[] before = page.clone();
        byte[] mask = new byte[W * H];
        WatermarkStats stats = HawkeyeNativeAi.INSTANCE.cleanWatermarks(page, W, H, mask);
        assertFalse(stats.watermarkDetected);
        for (int i = 0; i < mask.length; i++) {
            assertEquals(255, mask[i] & 0xff);
        }
        assertTrue(Arrays.equals(before, page));
    }

    @Test
    public void aFlatGrayBoxIsReportedAndNotWashedOut() {
        int[] page = textPage(0xffffffff);
        watermarkBand(page);
        // A shaded table cell (gray 200) of 160 x 64 px in the lower part of the page.
        for (int y = 520; y < 584; y++) {
            for (int x = 200; x < 360; x++) {
                if (page[y * W + x] != INK) {
                    page[y * W + x] = 0xffc8c8c8;
                }
            }
        }
        byte[] mask = new byte[W * H];
        WatermarkStats stats = HawkeyeNativeAi.INSTANCE.cleanWatermarks(page, W, H, mask);
        assertTrue(stats.watermarkDetected);
        assertEquals(1, stats.grayBoxCount);
        GrayHighlightBox box = (GrayHighlightBox) stats.grayBoxes.get(0);
        assertTrue(box.x <= 208 && box.x + box.width >= 352);
        assertEquals(200f / 255f, box.medG, 0.03f);
        assertEquals(0xffc8c8c8, page[550 * W + 270]);
        assertEquals(255, mask[550 * W + 270] & 0xff);
    }

    @Test
    public void aFileThatIsNoModelLeavesTheSlotEmpty() {
        assertFalse(HawkeyeNativeAi.INSTANCE.loadModel(2, "not an onnx graph".getBytes()));
        assertFalse(HawkeyeNativeAi.INSTANCE.isModelLoaded(2));
        assertFalse(HawkeyeNativeAi.nativeAvailable);
    }
}

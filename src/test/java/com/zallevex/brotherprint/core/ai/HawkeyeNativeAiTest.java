package com.zallevex.brotherprint.core.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.imaging.GrayHighlightBox;
import app.imaging.WatermarkStats;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The facade's no-library path: watermark cleaning falls back to the JVM runtime (CubicKernel), and
 * a model file that is no model leaves its slot empty. Pages are drawn here: text-like strokes, a
 * band of light watermark strokes, a shaded box.
 */
@RunWith(RobolectricTestRunner.class)
public class HawkeyeNativeAiTest {
    private static final int W = 480;
    private static final int H = 640;
    private static final int INK = 0xff202020;
    private static final int WATERMARK = 0xffc4c4c4;

    private static int[] textPage() {
        int[] px = new int[W * H];
        Arrays.fill(px, 0xffffffff);
        Random random = new Random(7);
        for (int line = 0; line < 18; line++) {
            int top = 40 + line * 32;
            int left = 24 + random.nextInt(12);
            while (left < W - 40) {
                int width = 9 + random.nextInt(6);
                fill(px, left, top, 2 + random.nextInt(2), 18, INK);
                fill(px, left + width - 2, top + random.nextInt(6), 2, 12, INK);
                fill(px, left, top + random.nextInt(16), width, 2, INK);
                left += width + 4 + (random.nextInt(5) == 0 ? 10 : 0);
            }
        }
        return px;
    }

    private static void watermarkBand(int[] px) {
        for (int y = 250; y < 410; y++) {
            for (int x = 20; x < W - 20; x++) {
                boolean stroke = ((x + y) / 12) % 3 == 0 || ((x / 40) % 2 == 0 && (y / 16) % 2 == 0);
                if (stroke && px[y * W + x] != INK) {
                    px[y * W + x] = WATERMARK;
                }
            }
        }
    }

    private static void fill(int[] px, int x0, int y0, int w, int h, int color) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                px[y * W + x] = color;
            }
        }
    }

    @Test
    public void aCleanPageHasNoWatermarkAndAnUntouchedMask() {
        int[] page = textPage();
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
        int[] page = textPage();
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

/*
 * Packs plain-colour bitmaps and checks the result. It confirms that a row is padded to whole
 * bytes with the first pixel in the high bit, that black is a 1 bit, and that the black share
 * counts the padding. It also checks how the threshold is clamped and how PackBits encodes runs
 * and literals.
 */
package com.zallevex.brotherprint.core.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** 1-bit packing: thresholds, MSB-first padded rows, the black share, PackBits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapTo1BitPackerTest {
    /**
     * Builds an ARGB_8888 bitmap of the given size filled with one colour.
     */
    private static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void rowsArePaddedToWholeBytesMostSignificantBitFirst() {
        // A row 10 pixels wide takes 2 bytes. An all-black row is 8 set bits, then 2 set bits at
        // the top of the second byte: 0xFF, 0xC0.
        BitmapTo1BitPacker.Packed1BitPage page = BitmapTo1BitPacker.INSTANCE.packBitmapTo1Bit(filled(10, 3, Color.BLACK), 146, false, false, false, null);
        assertEquals(2, page.getBytesPerRow());
        assertEquals(3, page.getRawRows().size());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xC0}, page.getRawRows().get(1));
        // The share counts the padded width: 30 black of 16 x 3.
        assertEquals(30f / 48f, page.getBlackPixelRatio(), 1e-6f);
        BitmapTo1BitPacker.Packed1BitPage white = BitmapTo1BitPacker.INSTANCE.packBitmapTo1Bit(filled(10, 3, Color.WHITE), 146, false, false, false, null);
        // White pixels are 0 bits, so a white row is all zero bytes.
        assertArrayEquals(new byte[]{0, 0}, white.getRawRows().get(0));
    }

    @Test
    public void theThresholdDecidesMidGreyAndIsClampedTo70Through235() {
        Bitmap grey = filled(16, 16, Color.rgb(120, 120, 120));
        // Grey 120 is below 146 and so counts as black. At 100 it is white, which shows that a
        // value darker than the threshold becomes black.
        assertEquals(1f, BitmapTo1BitPacker.INSTANCE.packBitmapTo1Bit(grey, 146, false, false, false, null).getBlackPixelRatio(), 0f);
        assertEquals(0f, BitmapTo1BitPacker.INSTANCE.packBitmapTo1Bit(grey, 100, false, false, false, null).getBlackPixelRatio(), 0f);
        // 10 counts as 70 and 255 as 235: still white and black for a 120 grey.
        assertEquals(0f, BitmapTo1BitPacker.INSTANCE.packBitmapTo1Bit(grey, 10, false, false, false, null).getBlackPixelRatio(), 0f);
        // 255 is clamped to 235. Grey 230 falls below that, so every pixel is black.
        assertEquals(1f, BitmapTo1BitPacker.INSTANCE.packBitmapTo1Bit(filled(16, 16, Color.rgb(230, 230, 230)), 255, false, false, false, null).getBlackPixelRatio(), 0f);
    }

    @Test
    public void packBitsEncodesRunsOfThreeOrMoreAndLiteralsBetween() {
        // Four zeros become the header -3 (1 - 4) and the byte 0. The three literals become the
        // header 2 (3 - 1) and the bytes 1, 2, 3.
        assertArrayEquals(new byte[]{-3, 0, 2, 1, 2, 3}, BitmapTo1BitPacker.INSTANCE.compressPackBits(new byte[]{0, 0, 0, 0, 1, 2, 3}));
        // A run of only two stays a literal: the header 1, then 7, 7.
        assertArrayEquals(new byte[]{1, 7, 7}, BitmapTo1BitPacker.INSTANCE.compressPackBits(new byte[]{7, 7}));
        assertArrayEquals(new byte[0], BitmapTo1BitPacker.INSTANCE.compressPackBits(new byte[0]));
    }
}

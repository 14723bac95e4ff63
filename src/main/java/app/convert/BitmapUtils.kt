package app.convert

import android.graphics.Bitmap
import android.graphics.Matrix

/** Orientation helpers for the A3 scan's page thumbnails. */
object BitmapUtils {

    /**
     * The quarter turn that makes the page's text lines run across: 90 when the ink forms
     * vertical lines (a landscape sheet scanned or placed sideways), else 0. Text lines show as
     * alternating inked and blank rows; the direction with more such alternation wins.
     */
    @JvmStatic fun rotation(bitmap: Bitmap): Int {
        val w = bitmap.width; val h = bitmap.height
        if (w < 8 || h < 8) return 0
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val rows = IntArray(h); val cols = IntArray(w)
        for (y in 0 until h) for (x in 0 until w) {
            val p = pixels[y * w + x]
            val luma = (((p shr 16) and 0xFF) * 77 + ((p shr 8) and 0xFF) * 150 + (p and 0xFF) * 29) shr 8
            if (luma < 160) { rows[y]++; cols[x]++ }
        }
        val across = alternation(rows, w); val down = alternation(cols, h)
        return if (down > across * 1.5f && down >= 4) 90 else 0
    }

    /** How often the profile switches between inked and blank lines (a line is inked above 1 % ink). */
    private fun alternation(profile: IntArray, length: Int): Int {
        val limit = maxOf(1, length / 100)
        var switches = 0
        var inked = profile[0] > limit
        for (v in profile) { val now = v > limit; if (now != inked) { switches++; inked = now } }
        return switches
    }

    /** [bitmap] turned clockwise by [degrees]; 0 (or any non-right angle) returns the bitmap itself. */
    @JvmStatic fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        val d = ((degrees % 360) + 360) % 360
        if (d != 90 && d != 180 && d != 270) return bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(d.toFloat()) }, true)
    }

}

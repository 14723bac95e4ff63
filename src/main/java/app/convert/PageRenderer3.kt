package app.convert

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Draws packed 1-bit pages (rows MSB first, 1 = black) as screen pixels: the zoomed preview's
 * sharp redraw (renderRegion), preview bands of a page (renderBand), and the 4 x 4 block coverage
 * the plane converter reduces a 1200 dpi page to (encodeNibbles).
 */
object PageRenderer3 {
    /** [0]: set bits per byte; [1]: ARGB grey for a block coverage of 0..16 black pixels. */
    @JvmField val tables: Array<IntArray> = arrayOf(
        IntArray(256) { Integer.bitCount(it) },
        IntArray(17) { val v = 255 - it * 255 / 16; (0xFF shl 24) or (v shl 16) or (v shl 8) or v },
    )
    @JvmField val DEFAULT_GRID: Array<IntArray> = tables
    @JvmField val lookupTables: Array<IntArray> = tables

    /** The black pixels of a 4 x 4 block given as four nibbles (one row each): 0..16. */
    @JvmStatic fun encodeNibbles(block: Int): Byte = Integer.bitCount(block and 0xFFFF).toByte()

    /**
     * Draws [page] scaled to scaledWidth x scaledHeight with its top-left at (drawX, drawY) into
     * [out] (row stride [stride], visible width x height, already paper-coloured). Each screen
     * pixel shows the share of black page pixels under it as grey; pure white leaves the pixel
     * as it was, and so does everything outside the page. [clip], when given, limits the drawing.
     */
    @JvmStatic fun renderRegion(page: Packed1BitPage, out: IntArray, stride: Int, width: Int, height: Int,
                                drawX: Float, drawY: Float, scaledWidth: Float, scaledHeight: Float, clip: android.graphics.Rect?) {
        if (scaledWidth <= 0f || scaledHeight <= 0f || page.widthPx <= 0 || page.heightPx <= 0) return
        val x0 = maxOf(0, drawX.toInt(), clip?.left ?: 0); val x1 = minOf(width, Math.ceil((drawX + scaledWidth).toDouble()).toInt(), clip?.right ?: width)
        val y0 = maxOf(0, drawY.toInt(), clip?.top ?: 0); val y1 = minOf(height, Math.ceil((drawY + scaledHeight).toDouble()).toInt(), clip?.bottom ?: height)
        val sx = page.widthPx / scaledWidth; val sy = page.heightPx / scaledHeight
        val grey = tables[1]
        for (y in y0 until y1) {
            val r0 = ((y - drawY) * sy).toInt().coerceIn(0, page.heightPx - 1)
            val r1 = ((y + 1 - drawY) * sy).toInt().coerceIn(r0 + 1, page.heightPx)
            for (x in x0 until x1) {
                val c0 = ((x - drawX) * sx).toInt().coerceIn(0, page.widthPx - 1)
                val c1 = ((x + 1 - drawX) * sx).toInt().coerceIn(c0 + 1, page.widthPx)
                val black = countBlack(page, r0, r1, c0, c1)
                if (black == 0) continue
                val area = (r1 - r0) * (c1 - c0)
                out[y * stride + x] = grey[(black * 16 + area / 2) / area]
            }
        }
    }

    /**
     * Renders output rows [y0, y1) of a [width]-pixel-wide preview of [page] into [band]
     * (row-major ARGB): output row y covers page rows rowsA[y] until rowsB[y], output column x
     * covers page columns rowsC[x] until rowsC[x + 1]. A pixel turns black when its black share
     * reaches [threshold] percent (mode 1), otherwise it is shown as grey (mode 0). [data], when
     * given, is an 8-bit grey lookup by coverage 0..16. Cancellation is checked per row.
     */
    @JvmStatic fun renderBand(collector: BackgroundPreload?, page: Packed1BitPage, data: ByteArray?, threshold: Int, mode: Int, width: Int,
                              flags: Int, options: Int, rowsA: IntArray, rowsB: IntArray, rowsC: IntArray, y0: Int, y1: Int, band: IntArray,
                              cancelled: AtomicBoolean) {
        for (y in y0 until y1) {
            if (cancelled.get()) return
            collector?.invoke()
            val r0 = rowsA[y]; val r1 = maxOf(r0 + 1, rowsB[y])
            for (x in 0 until width) {
                val c0 = rowsC[x]; val c1 = maxOf(c0 + 1, rowsC[x + 1])
                val area = (r1 - r0) * (c1 - c0)
                val black = countBlack(page, r0, minOf(r1, page.heightPx), c0, minOf(c1, page.widthPx))
                val coverage = (black * 16 + area / 2) / area
                band[(y - y0) * width + x] = when {
                    mode == 1 -> if (black * 100 >= threshold * area) 0xFF000000.toInt() else -1
                    data != null -> { val v = data[coverage].toInt() and 0xFF; (0xFF shl 24) or (v shl 16) or (v shl 8) or v }
                    else -> tables[1][coverage]
                }
            }
        }
    }

    private fun countBlack(page: Packed1BitPage, r0: Int, r1: Int, c0: Int, c1: Int): Int {
        var black = 0
        val counts = tables[0]
        for (r in r0 until r1) {
            val row = page.rawRows[r] as ByteArray
            var c = c0
            while (c < c1) {
                val bit = c and 7
                if (bit == 0 && c + 8 <= c1) { black += counts[row[c shr 3].toInt() and 0xFF]; c += 8; continue }
                if ((row[c shr 3].toInt() shr (7 - bit)) and 1 == 1) black++
                c++
            }
        }
        return black
    }
}

package app.printer

import app.convert.Packed1BitPage
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Writes the IPP raster documents for printers that take no PDF: PWG raster ("RaS2", PWG 5102.4)
 * and Apple raster (URF, "UNIRAST"), both 8-bit grey on A4. A 1-bit page rendered at srcDpi is
 * box-averaged down to the printer's resolution; lines use the shared PackBits-style coding
 * (repeat count per line, then runs and literals of pixels).
 */
object IppRasterWriter {
    private const val A4_WIDTH_PT = 595
    private const val A4_HEIGHT_PT = 842

    fun writeFileHeader(out: OutputStream, format: String, pageCount: Int) {
        if (format == PrintController.FORMAT_URF) {
            out.write("UNIRAST".toByteArray(Charsets.US_ASCII))
            out.write(0)
            out.write(ByteBuffer.allocate(4).putInt(pageCount).array())
        } else {
            out.write("RaS2".toByteArray(Charsets.US_ASCII))
        }
    }

    /**
     * One page: its header (resolution, size, media position [mediaPosition] as
     * PrinterOptionUtils.paperSourceCode gives it, duplex) and its lines.
     */
    fun writePage(
        out: OutputStream, format: String, page: Packed1BitPage, srcDpi: Int, dpi: Int, mediaPosition: Int,
        duplex: DuplexMode, totalPages: Int, progress: (Int) -> Unit,
    ) {
        val factor = maxOf(1, Math.round(srcDpi.toFloat() / maxOf(1, dpi)))
        val outDpi = srcDpi / factor
        val width = page.widthPx / factor
        val height = page.heightPx / factor
        if (format == PrintController.FORMAT_URF) {
            val header = ByteBuffer.allocate(32)
            header.put(8) // bits per pixel
            header.put(0) // colour space: grey (W8)
            header.put(if (duplex == DuplexMode.ONE_SIDED) 1 else if (duplex == DuplexMode.TWO_SIDED_SHORT_EDGE) 2 else 3)
            header.put(4) // quality: normal
            header.putInt(0).putInt(0)
            header.putInt(width).putInt(height).putInt(outDpi)
            header.putInt(0).putInt(0)
            out.write(header.array())
        } else {
            out.write(pwgHeader(width, height, outDpi, mediaPosition, duplex, totalPages))
        }
        val rows = page.rawRows
        var y = 0
        var previous: ByteArray? = null
        var repeat = 0
        while (y < height) {
            val line = greyLine(rows, y * factor, factor, width, page.bytesPerRow)
            if (previous != null && repeat < 255 && line.contentEquals(previous)) {
                repeat++
            } else {
                if (previous != null) encodeLine(out, previous, repeat)
                previous = line
                repeat = 0
            }
            if (y and 0xFF == 0) progress((y + 1) * 100 / maxOf(1, height))
            y++
        }
        if (previous != null) encodeLine(out, previous, repeat)
        progress(100)
    }

    /** Grey (0 black, 255 white) of output row [y0]/[factor]: each pixel averages a factor × factor block of bits. */
    private fun greyLine(rows: List<*>, y0: Int, factor: Int, width: Int, bytesPerRow: Int): ByteArray {
        val line = ByteArray(width)
        val block = factor * factor
        for (x in 0 until width) {
            var black = 0
            for (dy in 0 until factor) {
                val row = rows.getOrNull(y0 + dy) as ByteArray? ?: continue
                for (dx in 0 until factor) {
                    val bit = x * factor + dx
                    val index = bit shr 3
                    if (index < bytesPerRow && index < row.size && (row[index].toInt() shr (7 - (bit and 7))) and 1 == 1) black++
                }
            }
            line[x] = (255 - 255 * black / block).toByte()
        }
        return line
    }

    /** Repeat count (extra copies of this line), then runs: 0..127 = n+1 repeats of one pixel, 257-n (129..255) = literals. */
    private fun encodeLine(out: OutputStream, line: ByteArray, repeat: Int) {
        out.write(repeat)
        var i = 0
        while (i < line.size) {
            var run = 1
            while (i + run < line.size && run < 128 && line[i + run] == line[i]) run++
            if (run >= 2) {
                out.write(run - 1)
                out.write(line[i].toInt() and 0xFF)
                i += run
            } else {
                var count = 1
                while (i + count < line.size && count < 128 && !(i + count + 1 < line.size && line[i + count] == line[i + count + 1])) count++
                // One pixel is a run of one; 2..128 pixels are a literal.
                out.write(if (count == 1) 0 else 257 - count)
                out.write(line, i, count)
                i += count
            }
        }
    }

    private fun pwgHeader(width: Int, height: Int, dpi: Int, mediaPosition: Int, duplex: DuplexMode, totalPages: Int): ByteArray {
        val buffer = ByteBuffer.allocate(1796)
        putString(buffer, 0, "PwgRaster")
        putString(buffer, 128, "stationery")
        buffer.putInt(272, if (duplex == DuplexMode.ONE_SIDED) 0 else 1)
        buffer.putInt(276, dpi).putInt(280, dpi)
        buffer.putInt(324, mediaPosition)
        buffer.putInt(340, 1)
        buffer.putInt(352, A4_WIDTH_PT).putInt(356, A4_HEIGHT_PT)
        buffer.putInt(368, if (duplex == DuplexMode.TWO_SIDED_SHORT_EDGE) 1 else 0)
        buffer.putInt(372, width).putInt(376, height)
        buffer.putInt(384, 8).putInt(388, 8).putInt(392, width)
        buffer.putInt(396, 0) // chunky
        buffer.putInt(400, 18) // sgray
        buffer.putInt(420, 1)
        buffer.putInt(452, totalPages)
        putString(buffer, 1732, "iso_a4_210x297mm")
        return buffer.array()
    }

    private fun putString(buffer: ByteBuffer, offset: Int, value: String) {
        val bytes = value.toByteArray(Charsets.US_ASCII)
        for (i in bytes.indices) buffer.put(offset + i, bytes[i])
    }
}

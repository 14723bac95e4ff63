/*
 * Turns a print job into raw PJL and PCL bytes written straight to a caller's OutputStream, with
 * no state kept between calls. A job is written as writeJobHeader once, then writeCompressedPage
 * for each packed 1-bit page, then writeJobFooter. When cancellation is detected,
 * writeCompressedPage writes the abort footer itself and then throws. buildAbortAndResetSequence
 * only builds and returns bytes, leaving it to the caller to send them.
 */
package com.zallevex.brotherprint.core.printer

import com.zallevex.brotherprint.core.render.BitmapTo1BitPacker
import com.zallevex.brotherprint.core.render.Pdf600DpiRenderer.PrintDpiMode
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * Brother 打印数据封装器。
 *
 * 直接把 PJL/PCL 头、逐行 PackBits 压缩的光栅数据和收尾序列写入给定的 `OutputStream`。
 */
object BrotherGdiProtocolEncoder {
    /**
     * Both footers wrap their PJL lines in this sequence; the header and
     * buildAbortAndResetSequence inline the same escape text.
     */
    private val UEL: ByteArray = "\u001B%-12345X".toByteArray(Charsets.US_ASCII)

    /**
     * title is only a label: writeJobHeader emits identical bytes for both modes.
     */
    enum class ProtocolMode(val title: String) {
        GDI_600_PACKBITS("GDI 600 DPI PackBits"),
        PCL5E_600_RASTER("PCL5e 600 DPI Raster")
    }

    /**
     * 写入 PJL + PCL 初始化头。
     */
    fun writeJobHeader(
        out: OutputStream,
        jobName: String = "ZalleVexPrint",
        copies: Int = 1,
        dpiMode: PrintDpiMode = PrintDpiMode.DPI_1200_HQ,
        protocolMode: ProtocolMode = ProtocolMode.GDI_600_PACKBITS
    ) {
        // Out-of-range counts are clamped, so 0 becomes 1 and 150 becomes 99.
        val safeCopies = copies.coerceIn(1, 99)
        // 引号和控制字符会打断 PJL 行
        val safeJobName = jobName.filter { it != '"' && it >= ' ' }
        // Only DPI_1200_NATIVE sends 1200; DPI_1200_HQ sends 600 like DPI_600. This value feeds
        // the PJL RESOLUTION line and both numbers in pclInit.
        val rasterDpi = when (dpiMode) {
            PrintDpiMode.DPI_600 -> 600
            PrintDpiMode.DPI_1200_HQ -> 600
            PrintDpiMode.DPI_1200_NATIVE -> 1200
        }
        val pjlResolution = rasterDpi
        val pjl = StringBuilder().apply {
            append("\u001B%-12345X@PJL JOB NAME=\"$safeJobName\"\r\n")
            append("@PJL SET PAPER = A4\r\n")
            append("@PJL SET RESOLUTION = $pjlResolution\r\n")
            // These two settings are added for both 1200 modes but not for DPI_600.
            if (dpiMode != PrintDpiMode.DPI_600) {
                append("@PJL SET PAGEPROTECT = AUTO\r\n")
                append("@PJL SET RET = ON\r\n")
            }
            append("@PJL SET BITSPERPIXEL = 1\r\n")
            append("@PJL SET ECONOMODE = OFF\r\n")
            append("@PJL SET ORIENTATION = PORTRAIT\r\n")
            append("@PJL SET COPIES = $safeCopies\r\n")
            when (protocolMode) {
                ProtocolMode.GDI_600_PACKBITS -> {
                    append("@PJL ENTER LANGUAGE = PCL\r\n")
                }

                ProtocolMode.PCL5E_600_RASTER -> {
                    append("@PJL ENTER LANGUAGE = PCL\r\n")
                }
            }
        }.toString()
        // US_ASCII encoding replaces unmappable characters with '?', so a Chinese job name arrives
        // as question marks.
        out.write(pjl.toByteArray(Charsets.US_ASCII))

        // Sent after the PJL block switches to PCL. Native mode, for example, yields "&u1200D" and
        // "*t1200R".
        val pclInit = "\u001BE\u001B&l26a0o0E\u001B&u" + rasterDpi + "D\u001B*t" + rasterDpi + "R"
        out.write(pclInit.toByteArray(Charsets.US_ASCII))
    }

    /**
     * 将已经打包好的 1-bit 位图数据写入流。
     *
     * 逻辑：
     * - 首先写入横向像素宽度。
     * - 逐行处理：连续空白行累计后一次性跳过；遇到有效行则 PackBits 压缩后写入。
     * - 每 64 行检查一次是否取消；取消时写入中断收尾并抛出 `CancellationException`。
     * - 每 256 行回调一次进度，结束时回调 100。
     * - 返回写入的字节数（不含取消时的中断序列）。
     */
    fun writeCompressedPage(
        outputStream: OutputStream,
        page: BitmapTo1BitPacker.Packed1BitPage,
        isCancelled: (() -> Boolean)? = null,
        onLineProgress: ((Int) -> Unit)? = null
    ): Long {
        val out = outputStream
        var written = 0L
        // The page's pixel width is embedded as decimal text. Every command's byte length is added
        // to written so the return value matches what was sent.
        val widthCmd = "\u001B*r" + page.widthPx + "S\u001B*p0x0Y\u001B*b2M\u001B*r1A"
        out.write(widthCmd.toByteArray(Charsets.US_ASCII))
        written += widthCmd.toByteArray(Charsets.US_ASCII).size.toLong()

        // Runs of blank rows are held back and sent as one skip command only when an inked row
        // follows. Rows 0–2 blank with ink on row 3 give "ESC*b3Y" followed by row 3, while blank
        // rows at the page end are never sent.
        var pendingBlankRows = 0
        val totalRows = page.rawRows.size

        for (y in 0 until totalRows) {
            // Checked at rows 0, 64, 128 and so on. The abort bytes are written but not counted in
            // written.
            if (isCancelled != null && ((y and 0x3F) == 0) && isCancelled.invoke()) {
                out.write("\u001B*rB\u001BE".toByteArray(Charsets.US_ASCII))
                writeJobAbortFooter(out)
                throw CancellationException("用户已手动停止打印任务")
            }

            val row = page.rawRows[y]
            // A row counts as blank only if every byte is zero.
            if (isAllWhiteRow(row)) {
                pendingBlankRows += 1
            } else {
                if (pendingBlankRows > 0) {
                    val skipCmd = "\u001B*b" + pendingBlankRows + "Y"
                    out.write(skipCmd.toByteArray(Charsets.US_ASCII))
                    written += skipCmd.toByteArray(Charsets.US_ASCII).size.toLong()
                    pendingBlankRows = 0
                }

                val compressed = BitmapTo1BitPacker.compressPackBits(row)
                // The header carries the compressed length, so a 37-byte row is sent as "ESC*b37W"
                // followed by exactly 37 bytes.
                val rasterCmd = "\u001B*b" + compressed.size + "W"
                out.write(rasterCmd.toByteArray(Charsets.US_ASCII))
                out.write(compressed)
                written += rasterCmd.toByteArray(Charsets.US_ASCII).size.toLong() + compressed.size.toLong()
            }

            // Reported at rows 0, 256, 512 and so on. For 7016 rows, y=256 gives 257*100/7016 = 3.
            if ((y and 0xFF) == 0) {
                onLineProgress?.invoke(((y + 1) * 100 / max(1, totalRows)))
            }
        }

        // Closes raster mode and adds an ASCII form feed to eject the page. Progress 100 is then
        // always reported, whatever the last step was.
        val endPage = "\u001B*rB\u000C"
        out.write(endPage.toByteArray(Charsets.US_ASCII))
        written += endPage.toByteArray(Charsets.US_ASCII).size.toLong()
        out.flush()
        onLineProgress?.invoke(100)
        return written
    }

    /**
     * 正常任务收尾。
     */
    fun writeJobFooter(out: OutputStream) {
        out.write(UEL)
        // In the normal ending EOJ comes before RESET; the abort footer sends them in the reverse
        // order.
        out.write("@PJL\r\n@PJL EOJ\r\n@PJL RESET\r\n".toByteArray(Charsets.US_ASCII))
        out.write(UEL)
        out.flush()
    }

    /**
     * 异常中断收尾。
     */
    @Throws(IOException::class)
    fun writeJobAbortFooter(out: OutputStream) {
        out.write(UEL)
        out.write("@PJL\r\n@PJL RESET\r\n@PJL EOJ\r\n".toByteArray(Charsets.US_ASCII))
        out.write(UEL)
        out.flush()
    }

    fun buildAbortAndResetSequence(): ByteArray {
        val sb = StringBuilder()
        // 2048 zero bytes come before the UEL/RESET block, so the array is 2048 bytes plus the
        // ASCII command length.
        sb.append(0.toChar().toString().repeat(2048))
        sb.append("\u001B%-12345X@PJL\r\n@PJL RESET\r\n\u001B%-12345X")
        return sb.toString().toByteArray(Charsets.US_ASCII)
    }

    /**
     * An empty row also counts as blank, because all() is true on an empty array.
     */
    private fun isAllWhiteRow(row: ByteArray): Boolean = row.all { it == 0.toByte() }
}

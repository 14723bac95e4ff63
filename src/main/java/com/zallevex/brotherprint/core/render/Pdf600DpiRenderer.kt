/*
 * Renders pages of a PDF, opened through a content URI with Android's PdfRenderer, into preview
 * bitmaps, packed 1-bit print pages, or a re-exported A4 PDF. Each entry point opens its own file
 * descriptor and renderer and clamps the page index. It then fits the page into a fixed pixel
 * canvas, keeping the aspect ratio and centring the page. The pixels are then handed to
 * BitmapTo1BitPacker. renderPageTo1Bit picks one of three private paths by PrintDpiMode: a single
 * full-page bitmap, a banded vertical 2x supersample merged back to 600 DPI height, or a banded
 * native 1200 DPI render. Working bitmaps are recycled in finally blocks unless they are returned
 * to the caller.
 */
package com.zallevex.brotherprint.core.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import app.convert.OutputFormat

import java.io.OutputStream

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 600 DPI PDF 渲染与 1-Bit 抖动打包核心.
 * 600 DPI 输出 4800x6752, 打印预览区 2432x3448.
 */
class Pdf600DpiRenderer(private val context: Context) {

    /**
     * Result of inspectPdf: pageCount is read from the renderer, while uri, displayName and format
     * are passed through unchanged, with format defaulting to PDF.
     */
    data class PdfMeta(
        val uri: Uri,
        val displayName: String,
        val pageCount: Int,
        val format: OutputFormat = OutputFormat.PDF
    )

    /**
     * Opens the document on the IO dispatcher only to read its page count. Both the descriptor and
     * the renderer are closed by use before the metadata is returned. A null descriptor from the
     * content resolver becomes an IllegalStateException.
     */
    suspend fun inspectPdf(
        uri: Uri,
        displayName: String,
        format: OutputFormat = OutputFormat.PDF
    ): PdfMeta = withContext(Dispatchers.IO) {
        val fd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IllegalStateException("无法打开文档描述符: $uri")
        fd.use {
            PdfRenderer(it).use { renderer ->
                PdfMeta(uri, displayName, renderer.pageCount, format)
            }
        }
    }

    /**
     * 渲染整页 1-Bit 预览图 (colorPreviewMode 时直接返回原彩位图)
     */
    suspend fun renderFullPage1BitPreview(
        uri: Uri,
        pageIndex: Int,
        threshold: Int = 146,
        preserveMicroGaps: Boolean = false,
        removePaperShadow: Boolean = false,
        enableHalftone: Boolean = true,
        highResForZoom: Boolean = false,
        colorPreviewMode: Boolean = false
    ): Bitmap = withContext(Dispatchers.Default) {
        // Renders one page for on-screen preview. The result is the raw colour render when
        // colorPreviewMode is set, otherwise the bitmap produced by render1BitPreviewBitmap from
        // the colour render. The caller owns whichever bitmap is returned.
        val fd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IllegalStateException("无法渲染打印预览页面")
        fd.use {
            PdfRenderer(it).use { renderer ->
                val safeIndex = pageIndex.coerceIn(0, max(0, renderer.pageCount - 1))
                // The page index was clamped to [0, pageCount - 1], so a request for page 7 of a
                // 3-page document renders the last page (index 2), and a negative index renders
                // page 0.
                renderer.openPage(safeIndex).use { page ->

                    // 预览尺寸: 放大模式 2432x3448, 否则 1440x2036
                    val targetWidthPx = if (highResForZoom) 2432 else 1440
                    val targetHeightPx = if (highResForZoom) 3448 else 2036

                    // ARGB_8888 uses 4 bytes per pixel: about 11.2 MiB at 1440x2036 and about 32
                    // MiB at 2432x3448.
                    val bitmap = Bitmap.createBitmap(targetWidthPx, targetHeightPx, Bitmap.Config.ARGB_8888)
                    // Controls whether the finally block recycles the colour render. It is set
                    // only on the colour path, where that bitmap itself is returned and must stay
                    // usable.
                    var keepRawBitmap = false
                    try {
                        val canvas = Canvas(bitmap)
                        // White fill first, so the letterbox margins and any area the page does
                        // not paint come out white instead of transparent.
                        canvas.drawColor(AndroidColor.WHITE)

                        // Uniform fit-inside scale. For an A4 page of 595x842 pt in 1440x2036:
                        // 1440/595 ≈ 2.420 and 2036/842 ≈ 2.418, so 2.418 is used and the page is
                        // about 1438.7 px wide.
                        val scale = min(
                            targetWidthPx.toFloat() / page.width,
                            targetHeightPx.toFloat() / page.height
                        )
                        // Splits the unused space evenly on both sides. In the A4 example dx ≈
                        // (1440 - 1438.7)/2 ≈ 0.65 and dy = 0.
                        val dx = (targetWidthPx - page.width * scale) / 2f
                        val dy = (targetHeightPx - page.height * scale) / 2f
                        // Scale before translate, so dx and dy are in output pixels. Swapping the
                        // two calls would scale the offset as well.
                        val matrix = Matrix().apply {
                            postScale(scale, scale)
                            postTranslate(dx, dy)
                        }

                        page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                        if (colorPreviewMode) {
                            keepRawBitmap = true
                            // Leaves the withContext block with the colour render. The finally
                            // block still runs but skips recycle because keepRawBitmap is true.
                            return@withContext bitmap
                        }

                        // 返回 1-Bit 抖动处理后的预览图
                        BitmapTo1BitPacker.render1BitPreviewBitmap(
                            bitmap,
                            threshold,
                            preserveMicroGaps,
                            removePaperShadow,
                            enableHalftone
                        )
                    } finally {
                        // On the 1-bit path the colour render is recycled after the preview call,
                        // and also when rendering or conversion throws.
                        if (!keepRawBitmap) {
                            bitmap.recycle()
                        }
                    }
                }
            }
        }
    }

    /**
     * label is display text. Both 1200 modes carry dpiValue 1200, so code that must tell HQ from
     * native has to compare the enum constant, not dpiValue.
     */
    enum class PrintDpiMode(val label: String, val dpiValue: Int) {
        /** 标准 600 DPI 模式 (4800x6752px) */
        DPI_600("600 DPI (标准高速)", 600),
        /** 垂直 2 倍超采样的 1200 DPI HQ 防粘连模式 (输出 4800x6752px) */
        DPI_1200_HQ("1200 DPI (HQ1200 电脑级超清防粘连 · 推荐)", 1200),
        /** 原生 1200 DPI 全光栅模式 (9600x13504px) */
        DPI_1200_NATIVE("原生 1200×1200 DPI (物理全光栅)", 1200)
    }

    /**
     * DPI 渲染入口, 根据 DpiMode 分别执行 600 DPI, 1200 HQ 超采样和原生 1200 渲染并生成 Packed 位数据.
     */
    suspend fun renderPageTo1Bit(
        uri: Uri,
        pageIndex: Int,
        dpiMode: PrintDpiMode = PrintDpiMode.DPI_600,
        threshold: Int = 146,
        preserveMicroGaps: Boolean = false,
        removePaperShadow: Boolean = false,
        enableHalftone: Boolean = true,
        onProgress: ((Int) -> Unit)? = null
    ): BitmapTo1BitPacker.Packed1BitPage = withContext(Dispatchers.Default) {
        // Exhaustive dispatch over the three modes. Every path runs on Dispatchers.Default, so
        // onProgress is called from that dispatcher's threads.
        when (dpiMode) {
            PrintDpiMode.DPI_600 -> {
                renderStandard600Dpi(uri, pageIndex, threshold, preserveMicroGaps, removePaperShadow, enableHalftone, onProgress)
            }
            PrintDpiMode.DPI_1200_HQ -> {
                render1200DpiHqSupersampled(uri, pageIndex, threshold, preserveMicroGaps, removePaperShadow, enableHalftone, onProgress)
            }
            PrintDpiMode.DPI_1200_NATIVE -> {
                renderNative1200DpiStriped(uri, pageIndex, threshold, preserveMicroGaps, removePaperShadow, enableHalftone, onProgress)
            }
        }
    }

    /**
     * 渲染 600 DPI 标准印刷任务 (极速模式)
     * 输出 4800x6752px
     */
    private fun renderStandard600Dpi(
        uri: Uri,
        pageIndex: Int,
        threshold: Int,
        preserveMicroGaps: Boolean,
        removePaperShadow: Boolean,
        enableHalftone: Boolean,
        onProgress: ((Int) -> Unit)?
    ): BitmapTo1BitPacker.Packed1BitPage {
        // Renders the whole page into one 4800x6752 ARGB bitmap (about 124 MiB) and packs it in a
        // single call. Progress is reported as 15 before rendering and 45 after it. The packer's
        // row percentage is then mapped onto 45–100.
        val fd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IllegalStateException("无法打开文档执行 600DPI 渲染")
        fd.use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                val safeIndex = pageIndex.coerceIn(0, max(0, renderer.pageCount - 1))
                renderer.openPage(safeIndex).use { page ->

                    val targetWidth = 4800
                    val targetHeight = 6752
                    // The whole page is allocated at once here, unlike the banded modes below.
                    val pageBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                    try {
                        val canvas = Canvas(pageBitmap)
                        canvas.drawColor(AndroidColor.WHITE)

                        // For A4: 4800/595 ≈ 8.067 and 6752/842 ≈ 8.019, so 8.019 is used. The
                        // page spans about 4771 px, which gives dx ≈ 14.3 and dy ≈ 0.
                        val scale = min(
                            targetWidth.toFloat() / page.width,
                            targetHeight.toFloat() / page.height
                        )
                        val dx = (targetWidth - page.width * scale) / 2f
                        val dy = (targetHeight - page.height * scale) / 2f
                        val matrix = Matrix().apply {
                            postScale(scale, scale)
                            postTranslate(dx, dy)
                        }

                        onProgress?.invoke(15)
                        page.render(pageBitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        onProgress?.invoke(45)

                        val packed = BitmapTo1BitPacker.packBitmapTo1Bit(
                            pageBitmap,
                            threshold,
                            preserveMicroGaps,
                            removePaperShadow,
                            enableHalftone
                        ) { rowPct ->
                            onProgress?.invoke(45 + (rowPct * 55 / 100))
                        }
                        // The finally block recycles pageBitmap after packing, so the returned
                        // page must not depend on that bitmap.
                        return packed
                    } finally {
                        pageBitmap.recycle()
                    }
                }
            }
        }
    }

    /**
     * 垂直 2 倍超采样防粘连渲染
     * 以 2 倍垂直分辨率渲染, 再将每 2 行合并为 1 行, 输出 4800x6752px
     */
    private fun render1200DpiHqSupersampled(
        uri: Uri,
        pageIndex: Int,
        threshold: Int,
        preserveMicroGaps: Boolean,
        removePaperShadow: Boolean,
        enableHalftone: Boolean,
        onProgress: ((Int) -> Unit)?
    ): BitmapTo1BitPacker.Packed1BitPage {
        // Renders at twice the vertical scale in 8 bands of 1688 supersampled rows. Each band is
        // merged pairwise into 844 output rows, packed, and appended to the page. Peak bitmap
        // memory is one 4800x1688 band (about 31 MiB) plus one 4800x844 band (about 15.5 MiB).
        val fd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IllegalStateException("无法打开文档执行 1200DPI 超采样渲染")
        fd.use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                val safeIndex = pageIndex.coerceIn(0, max(0, renderer.pageCount - 1))
                renderer.openPage(safeIndex).use { page ->

                    val outWidth = 4800
                    val outHeight = 6752
                    // 4800 / 8 = 600 packed bytes per row; the width must stay a multiple of 8.
                    val outBytesPerRow = outWidth / 8

                    // 高内存友好: 采用 8 个带(Band)逐级超采样与下采样处理, 避免 OOM
                    val numBands = 8
                    // 6752 / 8 = 844 exactly. outHeight must remain a multiple of numBands, or
                    // trailing rows would never be rendered.
                    val srcRowsPerBand = outHeight / numBands
                    val supRowsPerBand = srcRowsPerBand * 2 // 垂直 2 倍超采样

                    val totalSupRows = outHeight * 2
                    val scaleBaseX = outWidth.toFloat() / page.width
                    val scaleBaseY = outHeight.toFloat() / page.height
                    // Only Y is doubled, because the output width stays 4800. For A4, scale600 ≈
                    // 8.019 and scale1200 ≈ 16.038, so 842 pt maps to about 13504 supersampled
                    // rows.
                    val scale600 = min(scaleBaseX, scaleBaseY)
                    val scale1200 = scale600 * 2f

                    // 居中计算: 在 4800 x 13504 的超采样画布上居中排版
                    val translateX = (outWidth - page.width * scale600) / 2f
                    // Vertical centring is done in supersampled space (13504 rows), while
                    // horizontal centring uses the 600 DPI scale.
                    val translateY1200 = (totalSupRows - page.height * scale1200) / 2f

                    // 建立超采样渲染带 Bitmap (4800 x 1688)
                    val renderBandSup = Bitmap.createBitmap(outWidth, supRowsPerBand, Bitmap.Config.ARGB_8888)
                    // 建立下采样输出带 Bitmap (4800 x 844)
                    val downsampledBand = Bitmap.createBitmap(outWidth, srcRowsPerBand, Bitmap.Config.ARGB_8888)
                    try {
                        // Preallocated for all 6752 rows; the packed rows of each band are
                        // appended in order.
                        val allRows = ArrayList<ByteArray>(outHeight)
                        var totalBlackRatio = 0f

                        // Previous, current-pair and next row buffers are reused for every row of
                        // every band, which avoids a per-row allocation.
                        val rowP1 = IntArray(outWidth)
                        val rowC1 = IntArray(outWidth)
                        val rowC2 = IntArray(outWidth)
                        val rowN1 = IntArray(outWidth)
                        val mergedRow = IntArray(outWidth)

                        for (band in 0 until numBands) {
                            // Band 3 starts at supersampled row 3 × 1688 = 5064. The band bitmap
                            // is erased to white each pass so that pixels from the previous band
                            // cannot remain where this band draws nothing.
                            val supStartY = band * supRowsPerBand

                            // 每次循环重置渲染带 Bitmap 为白纸
                            renderBandSup.eraseColor(AndroidColor.WHITE)

                            val matrix = Matrix().apply {
                                postScale(scale600, scale1200)
                                // Shifting up by supStartY places this band's slice of the page at
                                // y = 0..1687; content outside the band is clipped.
                                postTranslate(translateX, translateY1200 - supStartY)
                            }

                            page.render(renderBandSup, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                            // 下采样: 将 2 行投影并合并为 1 行
                            for (y in 0 until srcRowsPerBand) {
                                // Output row y takes supersampled rows 2y and 2y+1. Its neighbours
                                // are clamped inside the band, so they never read across a band
                                // boundary. At y = 0 the previous row equals C1, and at y = 843
                                // the next row clamps from 1688 to 1687, equal to C2.
                                val y_sup_c1 = y * 2
                                val y_sup_c2 = y * 2 + 1
                                val y_sup_p1 = (y_sup_c1 - 1).coerceAtLeast(0)
                                val y_sup_n1 = (y_sup_c2 + 1).coerceAtMost(supRowsPerBand - 1)

                                // 读取超采样基准像素
                                renderBandSup.getPixels(rowP1, 0, outWidth, 0, y_sup_p1, outWidth, 1)
                                // Each call copies exactly one full-width row into its buffer.
                                renderBandSup.getPixels(rowC1, 0, outWidth, 0, y_sup_c1, outWidth, 1)
                                renderBandSup.getPixels(rowC2, 0, outWidth, 0, y_sup_c2, outWidth, 1)
                                renderBandSup.getPixels(rowN1, 0, outWidth, 0, y_sup_n1, outWidth, 1)

                                for (x in 0 until outWidth) {
                                    val color1 = rowC1[x]
                                    val color2 = rowC2[x]

                                    // Averaging mode keeps colour. For black (0xFF000000) over
                                    // white, each channel becomes (0 + 255) >> 1 = 127.
                                    if (!preserveMicroGaps) {
                                        // 普通模式: 两行 RGB 简单平均
                                        val rFinal = (((color1 ushr 16) and 0xFF) + ((color2 ushr 16) and 0xFF)) shr 1
                                        val gFinal = (((color1 ushr 8) and 0xFF) + ((color2 ushr 8) and 0xFF)) shr 1
                                        val bFinal = ((color1 and 0xFF) + (color2 and 0xFF)) shr 1
                                        // AndroidColor.rgb sets alpha to 255, so any source alpha
                                        // is dropped.
                                        mergedRow[x] = AndroidColor.rgb(rFinal, gFinal, bFinal)
                                    } else {
                                        // 防粘连模式: 结合上下邻行的亮度结构选择两行的合并方式
                                        val p1 = rowP1[x]
                                        val c1_val = color1
                                        val c2_val = color2
                                        val n1 = rowN1[x]

                                        // 灰度转换
                                        val lumP1 = ((((p1 ushr 16) and 0xFF) * 77 + ((p1 ushr 8) and 0xFF) * 150 + (p1 and 0xFF) * 29) shr 8)
                                        // The weights 77 + 150 + 29 sum to 256, so >> 8 yields a
                                        // 0–255 luma. Pure red gives 255 × 77 >> 8 = 76.
                                        val lumC1 = ((((c1_val ushr 16) and 0xFF) * 77 + ((c1_val ushr 8) and 0xFF) * 150 + (c1_val and 0xFF) * 29) shr 8)
                                        val lumC2 = ((((c2_val ushr 16) and 0xFF) * 77 + ((c2_val ushr 8) and 0xFF) * 150 + (c2_val and 0xFF) * 29) shr 8)
                                        val lumN1 = ((((n1 ushr 16) and 0xFF) * 77 + ((n1 ushr 8) and 0xFF) * 150 + (n1 and 0xFF) * 29) shr 8)

                                        // darkerLum is used to keep thin dark lines, and
                                        // brighterLum is used to keep thin white gaps.
                                        val darkerLum = minOf(lumC1, lumC2)
                                        val brighterLum = maxOf(lumC1, lumC2)

                                        // 结构判定: 上下邻行均为深色而当前两行中有明显更亮的一行时, 视为细白缝
                                        val isIsolatedGapLine = (lumP1 < 135 && lumN1 < 135 && brighterLum > lumP1 + 10 && brighterLum > lumN1 + 10)
                                        // Example of a kept gap: P1 = 40, N1 = 50, C1 = 200, C2 =
                                        // 60. Both neighbours are below 135, and 200 exceeds both
                                        // by more than 10, so 200 is kept. Example of a kept line:
                                        // P1 = 220, N1 = 230, C1 = 30, C2 = 210. This is not a
                                        // gap, and 30 is more than 10 below both neighbours, so 30
                                        // is kept. Any other case averages the pair.
                                        val finalLum = if (isIsolatedGapLine) {
                                            brighterLum // 保留白缝, 防止线条粘连
                                        } else {
                                            // 明显比上下邻行更暗时保留细线, 否则取平均
                                            if (darkerLum < lumP1 - 10 && darkerLum < lumN1 - 10) {
                                                darkerLum
                                            } else {
                                                (lumC1 + lumC2) shr 1
                                            }
                                        }

                                        // This mode writes equal channels, so the merged band is
                                        // grey only and colour is lost.
                                        mergedRow[x] = AndroidColor.rgb(finalLum, finalLum, finalLum)
                                    }
                                }

                                // 写入最终下采样的目标像素行
                                downsampledBand.setPixels(mergedRow, 0, outWidth, 0, y, outWidth, 1)
                            }

                            // 对下采样后的条带执行 1-Bit 打包
                            val packedBand = BitmapTo1BitPacker.packBitmapTo1Bit(
                                downsampledBand,
                                threshold,
                                preserveMicroGaps,
                                removePaperShadow,
                                enableHalftone
                            )

                            // Bands are appended top to bottom. The final list holds 6752 rows
                            // only if each packed band yields 844 rows.
                            allRows.addAll(packedBand.rawRows)
                            // Summing per-band ratios and dividing by 8 gives the page ratio,
                            // because every band has the same width and row count.
                            totalBlackRatio += packedBand.blackPixelRatio

                            // Integer division yields 12, 25, 37, 50, 62, 75, 87, 100.
                            onProgress?.invoke((band + 1) * 100 / numBands)
                        }

                        return BitmapTo1BitPacker.Packed1BitPage(
                            outWidth,
                            outHeight,
                            outBytesPerRow,
                            allRows,
                            totalBlackRatio / numBands
                        )
                    } finally {
                        // Both band bitmaps are released even if a render or pack call throws.
                        renderBandSup.recycle()
                        downsampledBand.recycle()
                    }
                }
            }
        }
    }

    /**
     * 1:1 物理直通原生 1200DPI 渲染
     * 生成 9600x13504 尺寸
     */
    private fun renderNative1200DpiStriped(
        uri: Uri,
        pageIndex: Int,
        threshold: Int,
        preserveMicroGaps: Boolean,
        removePaperShadow: Boolean,
        enableHalftone: Boolean,
        onProgress: ((Int) -> Unit)?
    ): BitmapTo1BitPacker.Packed1BitPage {
        // Renders at the full 9600x13504 size with the same scale on both axes, in 16 bands of 844
        // rows that are packed and concatenated. There is no row merging. Each packed row is 9600
        // / 8 = 1200 bytes.
        val fd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IllegalStateException("无法打开文档执行原生 1200DPI 渲染")
        fd.use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                val safeIndex = pageIndex.coerceIn(0, max(0, renderer.pageCount - 1))
                renderer.openPage(safeIndex).use { page ->

                    val targetWidth = 9600
                    val targetHeight = 13504

                    val numBands = 16
                    // 13504 / 16 = 844 exactly; the same multiple-of-bands rule applies.
                    val rowsPerBand = targetHeight / numBands // 844

                    val scaleX = targetWidth.toFloat() / page.width
                    val scaleY = targetHeight.toFloat() / page.height
                    // For A4: 9600/595 ≈ 16.134 and 13504/842 ≈ 16.038, so 16.038 is used and the
                    // page is centred horizontally.
                    val scale = min(scaleX, scaleY)
                    val translateX = (targetWidth - page.width * scale) / 2f
                    val translateY = (targetHeight - page.height * scale) / 2f

                    // 9600x844 条带 ARGB 缓冲 (约 32MB)
                    val renderBand = Bitmap.createBitmap(targetWidth, rowsPerBand, Bitmap.Config.ARGB_8888)
                    try {
                        val allRows = ArrayList<ByteArray>(targetHeight)
                        var blackRatioSum = 0f

                        for (band in 0 until numBands) {
                            // Band 5 covers rows 4220..5063; the translation below shifts them to
                            // the top of the band bitmap.
                            val startY = band * rowsPerBand

                            // The band bitmap is reused, so it is wiped before each render for the
                            // same reason as in the HQ path.
                            renderBand.eraseColor(AndroidColor.WHITE)

                            val matrix = Matrix().apply {
                                postScale(scale, scale)
                                postTranslate(translateX, translateY - startY)
                            }

                            page.render(renderBand, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                            val packedBand = BitmapTo1BitPacker.packBitmapTo1Bit(
                                renderBand,
                                threshold,
                                preserveMicroGaps,
                                removePaperShadow,
                                enableHalftone
                            )

                            allRows.addAll(packedBand.rawRows)
                            blackRatioSum += packedBand.blackPixelRatio

                            // Integer division gives 6, 12, 18, … up to 100 after the last band.
                            onProgress?.invoke((band + 1) * 100 / numBands)
                        }

                        // The average of the band ratios again equals the page ratio, since all
                        // bands are the same size.
                        return BitmapTo1BitPacker.Packed1BitPage(
                            targetWidth,
                            targetHeight,
                            targetWidth / 8,
                            allRows,
                            blackRatioSum / numBands
                        )
                    } finally {
                        renderBand.recycle()
                    }
                }
            }
        }
    }

    /**
     * 渲染单页 PDF 至原彩 Bitmap (2432x3448, 供原彩打印预览与处理)
     */
    private suspend fun renderFullColorPage(uri: Uri, pageIndex: Int): Bitmap = withContext(Dispatchers.Default) {
        // Same fit-and-centre render as the high-res preview, without the 1-bit step. The returned
        // bitmap belongs to the caller, which must recycle it.
        val fd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IllegalStateException("无法渲染原彩打印页面")
        fd.use {
            PdfRenderer(it).use { renderer ->
                val safeIndex = pageIndex.coerceIn(0, max(0, renderer.pageCount - 1))
                renderer.openPage(safeIndex).use { page ->

                    val targetWidth = 2432
                    val targetHeight = 3448
                    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(AndroidColor.WHITE)

                    val scale = min(targetWidth.toFloat() / page.width, targetHeight.toFloat() / page.height)
                    val dx = (targetWidth - page.width * scale) / 2f
                    val dy = (targetHeight - page.height * scale) / 2f
                    val matrix = Matrix().apply {
                        postScale(scale, scale)
                        postTranslate(dx, dy)
                    }
                    page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // The bitmap is the value of the nested use blocks and becomes the withContext
                    // result after the page, renderer and descriptor close.
                    bitmap
                }
            }
        }
    }

    /**
     * A4 批量光栅处理与合成
     * 将各页渲染为原彩或 1-Bit 处理后的预览位图, 按 A4 (595x842 pt) 铺满排版导出为 PDF 文档。默认参数时按原彩导出, 否则导出 1-Bit 处理结果。
     */
    suspend fun exportProcessedPagesToPdfStream(
        uri: Uri,
        pageIndices: List<Int>,
        threshold: Int = 146,
        preserveMicroGaps: Boolean = false,
        removePaperShadow: Boolean = false,
        enableHalftone: Boolean = true,
        outStream: OutputStream,
        onPageProgress: ((Int, Int, Int) -> Unit)? = null
    ) = withContext(Dispatchers.Default) {
        // For each requested index it renders a 2432x3448 bitmap, stretches it over a full A4
        // page, finishes the page and recycles the bitmap. The whole document is then written to
        // outStream on the IO dispatcher. outStream is flushed but not closed, and pdfDocument is
        // closed in every case.
        val pdfDocument = PdfDocument()
        try {
            // A4 页面规格: 210mm x 297mm -> 595 x 842 点 (PDF point, 72 DPI)
            val a4WidthPt = 595
            val a4HeightPt = 842

            // FILTER_BITMAP_FLAG enables filtered sampling when the 2432x3448 bitmap is scaled
            // onto the 595x842 page.
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)

            // 决定全文档是否为彩打
            val isColorBook = !removePaperShadow && !preserveMicroGaps && enableHalftone && threshold == 146

            // isColorBook is true only when all four options hold their default values; threshold
            // 150, for example, switches the whole document to 1-bit previews. totalPages is at
            // least 1, so the progress total is never zero. For an empty list the loop never runs
            // and a document with no pages is written.
            val totalPages = pageIndices.size.coerceAtLeast(1)
            pageIndices.forEachIndexed { index, pageIndex ->
                val pageNum = pageIndex + 1
                // The arguments are the zero-based position, the total and the one-based source
                // page. For pageIndices [4, 9] the first call is (0, 2, 5).
                onPageProgress?.invoke(index, totalPages, pageNum)

                // Both branches produce 2432x3448 bitmaps, so the page layout is identical in both
                // modes.
                val sourceBitmap = if (isColorBook) {
                    renderFullColorPage(uri, pageIndex)
                } else {
                    renderFullPage1BitPreview(
                        uri, pageIndex, threshold, preserveMicroGaps, removePaperShadow, enableHalftone, highResForZoom = true
                    )
                }
                try {
                    // 创建 A4 PdfDocument 页面
                    val pageInfo = PdfDocument.PageInfo.Builder(a4WidthPt, a4HeightPt, index + 1).create()
                    val page = pdfDocument.startPage(pageInfo)

                    // Bitmap 直接铺满整个 A4 页面
                    val destRect = RectF(0f, 0f, a4WidthPt.toFloat(), a4HeightPt.toFloat())

                    // 抗白边处理: 将画布涂满纯白
                    page.canvas.drawColor(AndroidColor.WHITE)
                    // A null source rect draws the whole bitmap into destRect. 2432/3448 ≈ 0.7053
                    // against 595/842 ≈ 0.7067, so the image is stretched very slightly out of
                    // proportion.
                    page.canvas.drawBitmap(sourceBitmap, null, destRect, paint)

                    // PdfDocument allows only one open page, so each page is finished before the
                    // next startPage.
                    pdfDocument.finishPage(page)
                } finally {
                    // Recycled after finishPage, or when rendering or drawing throws.
                    sourceBitmap.recycle()
                }
            }

            // PdfDocument 写入在 IO 线程执行
            withContext(Dispatchers.IO) {
                // Flushed so the buffered bytes reach the stream; the caller remains responsible
                // for closing it.
                pdfDocument.writeTo(outStream)
                outStream.flush()
            }
        } finally {
            // Releases the document even if rendering, drawing or writing throws.
            pdfDocument.close()
        }
    }

}

/*
 * Turns a six-digit pairing code into a 21x21 module grid and into images, and reads the code back
 * from images. Encoding normalizes the code and packs its value with a 5-bit checksum into 25
 * bits. Those bits are laid into the grid twice, once inverted, and the grid is rendered with a
 * quiet zone; the same bits also go after an 8-bit marker as near-white pixels on row 0. Decoding
 * tries that row-0 header first, then finder patterns found on a binarized copy, then the bounding
 * box of all dark pixels. Each path accepts bits only if the value is at most 999999 and the
 * checksum matches.
 */
package com.zallevex.brotherprint.core.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.abs
import kotlin.math.roundToInt

object QrCodeCodec {
    /**
     * Modules per side; the finders placed at offsets 0 and 14 fill the grid exactly because 14 +
     * 7 = 21.
     */
    private const val MATRIX_SIZE = 21

    /**
     * 配对码统一规范化为 6 位数字
     */
    fun normalizePairingCode(raw: String): String {
        // Non-digits are dropped, then the result is cut or zero-padded on the left: "123-4567"
        // gives "123456", "12a34" gives "001234", and empty input gives "000000".
        val digits = raw.filter { it in '0'..'9' }
        return if (digits.length >= 6) {
            digits.substring(0, 6)
        } else {
            digits.padStart(6, '0')
        }
    }

    /**
     * 格式化 6 位数字配对码为展示格式 ("123 - 456")
     */
    fun formatPairingCodeDisplay(code: String): String {
        // Normalizing first guarantees six characters, so both substrings are in range: "123456"
        // becomes "123 - 456".
        val clean = normalizePairingCode(code)
        return "${clean.substring(0, 3)} - ${clean.substring(3, 6)}"
    }

    /**
     * 计算 20 位数值的 5 位校验码
     * 多项式 0x15，初始状态 0x1A，顺序 MSB-first
     */
    fun computeChecksum5(value20: Int): Int {
        // Bit-serial 5-bit CRC. For value 0 the first step has msb 1 and bit 0, so 0x1A shifts to
        // 0x14 and is xored with 0x15, giving 0x01.
        var crc = 0x1A // 初始种子
        for (i in 19 downTo 0) {
            val bit = (value20 ushr i) and 1
            val msb = (crc ushr 4) and 1
            // The mask keeps the register at 5 bits after each shift, so the result is always
            // 0..31.
            crc = (crc shl 1) and 0x1F
            if ((bit xor msb) != 0) {
                crc = crc xor 0x15
            }
        }
        return crc and 0x1F
    }

    /**
     * 将 6 位配对码编码为 21x21 的 QR 逻辑方阵，并带校验保护
     */
    fun encodeMatrix21(pairingCode: String): Array<BooleanArray> {
        val clean = normalizePairingCode(pairingCode)
        // After normalization the string is always six digits, so the value lies in 0..999999 and
        // fits in 20 bits (2^20 = 1048576).
        val num = clean.toIntOrNull()?.coerceIn(0, 999999) ?: 0
        val crc5 = computeChecksum5(num)
        // 组合为 25 位：20 位数值 + 5 位校验
        val packed25 = ((num and 0xFFFFF) shl 5) or (crc5 and 0x1F)

        // Row-major grid, m[row][col]; true means a dark module.
        val m = Array(MATRIX_SIZE) { BooleanArray(MATRIX_SIZE) }

        // 绘制 3 个定位图形（Finder Pattern，7x7）
        drawFinder(m, 0, 0)
        // The finders sit top-left, top-right (columns 14..20) and bottom-left (rows 14..20). The
        // decoder relies on this, because their centers are 14 modules apart.
        drawFinder(m, 0, 14)
        drawFinder(m, 14, 0)

        // 绘制时序模式 (Timing Patterns，黑白交替)
        for (i in 8 until 13) {
            // Timing modules run along row 6 and column 6 between the finders, dark at even
            // indices 8, 10 and 12.
            m[6][i] = (i % 2 == 0)
            m[i][6] = (i % 2 == 0)
        }

        // 绘制右下角对齐图形
        for (r in 17 until 21) {
            for (c in 17 until 21) {
                // Rows 17..20 by columns 17..20 are dark where the row or column is 18 or 20,
                // giving a ring with a light gap around (19,19). That center is then set dark.
                m[r][c] = (r == 18 || r == 20 || c == 18 || c == 20)
            }
        }
        m[19][19] = true

        // 填充有效载荷的 25 个数据模块，高位在前
        // 区域 1：第 8~12 行，黑码点表示 1
        var bitIdx = 24
        // Bit 24 of the packed value goes to (8,8) and bit 0 to (12,12), row by row.
        // sampleAndVerify21 reads in the same order.
        for (r in 8 until 13) {
            for (c in 8 until 13) {
                m[r][c] = ((packed25 ushr bitIdx) and 1) == 1
                bitIdx--
            }
        }
        // 区域 2：第 14~18 行 (bit == 0 为黑码点以形成补集镜像)
        bitIdx = 24
        // Same bit order as region 1 but inverted, so a decoder can recover the value from either
        // block.
        for (r in 14 until 19) {
            for (c in 8 until 13) {
                m[r][c] = ((packed25 ushr bitIdx) and 1) == 0
                bitIdx--
            }
        }

        // 固定签名图样
        val sig = 0x15A5A93

        // 填入右侧第 8~12 行、第 14~18 列
        bitIdx = 24
        // This block only holds the fixed pattern; no decode path reads it.
        for (r in 8 until 13) {
            for (c in 14 until 19) {
                m[r][c] = ((sig ushr bitIdx) and 1) == 1
                bitIdx--
            }
        }

        return m
    }

    private fun drawFinder(m: Array<BooleanArray>, topR: Int, leftC: Int) {
        for (dr in 0 until 7) {
            for (dc in 0 until 7) {
                // The 7x7 block is a dark outer ring, a light ring, and a dark 3x3 center. Across
                // its middle this gives the 1:1:3:1:1 runs that findFinderPatternCenters looks
                // for.
                val isBorder = dr == 0 || dr == 6 || dc == 0 || dc == 6
                val isCenter = dr in 2..4 && dc in 2..4
                m[topR + dr][leftC + dc] = isBorder || isCenter
            }
        }
    }

    /**
     * 从配对码生成 QR Bitmap，带静区和纯白底色
     */
    fun createQrBitmap(pairingCode: String, sizePx: Int = 580): Bitmap {
        val matrix = encodeMatrix21(pairingCode)
        val quietZone = 3
        // The quiet zone is 3 modules on each side, so 27 modules span the bitmap. At 580 px each
        // cell is about 21.5 px.
        val totalModules = MATRIX_SIZE + 2 * quietZone

        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val cellSize = sizePx.toFloat() / totalModules
        val darkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }

        for (r in 0 until MATRIX_SIZE) {
            for (c in 0 until MATRIX_SIZE) {
                if (matrix[r][c]) {
                    // Grid cell (r,c) is offset by the quiet zone, so the first dark module starts
                    // about 64 px in at the default size. That leaves row 0 white for the header.
                    val left = (c + quietZone) * cellSize
                    val top = (r + quietZone) * cellSize
                    canvas.drawRect(
                        left,
                        top,
                        left + cellSize + 0.5f, // 多画 0.5px，防止相邻模块间出现缝隙
                        top + cellSize + 0.5f,
                        darkPaint
                    )
                }
            }
        }
        
        // This parses the same normalized string that encodeMatrix21 used, so the header and the
        // drawn grid carry the same value.
        val clean = normalizePairingCode(pairingCode).toIntOrNull() ?: 0
        embedStegoHeader(bmp, clean)

        return bmp
    }

    /**
     * 生成配对卡 Bitmap
     */
    fun createShareCardBitmap(pairingCode: String, printerName: String): Bitmap {
        val width = 800
        val height = 1020
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // 背景铺低饱和蓝灰色
        canvas.drawColor(Color.parseColor("#F8FAFC"))

        // 核心白色卡片
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CBD5E1")
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }
        // Fill and stroke use the same rounded rectangle, inset 40 px, so the border traces the
        // card edge.
        canvas.drawRoundRect(
            RectF(40f, 40f, width - 40f, height - 40f),
            32f,
            32f,
            cardPaint
        )
        canvas.drawRoundRect(
            RectF(40f, 40f, width - 40f, height - 40f),
            32f,
            32f,
            borderPaint
        )

        // 标题文字
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            textSize = 36f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("鹰眼打印 · 家中远程打印配对卡", width / 2f, 125f, titlePaint)

        // 打印机名称
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#475569")
            textSize = 24f
            textAlign = Paint.Align.CENTER
        }
        // Names longer than 30 characters are cut to 30 and get "..." appended.
        val shortPrinter = if (printerName.length > 30) printerName.take(30) + "..." else printerName
        canvas.drawText("已绑定打印机：$shortPrinter", width / 2f, 175f, subPaint)

        // QR 码
        val qrSize = 540
        val qrBmp = createQrBitmap(pairingCode, qrSize)
        // The 540 px code is centered horizontally (left edge at 130) and spans y 210..750,
        // between the printer line and the label at 805.
        val qrLeft = (width - qrSize) / 2f
        val qrTop = 210f
        // The embedded code image carries its own row-0 header, but that lands at (130,210) on the
        // card. Only the card's own header, written below, sits on row 0 where the decoder looks.
        canvas.drawBitmap(qrBmp, qrLeft, qrTop, null)

        // 说明
        val codeLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#64748B")
            textSize = 24f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("远程连接配对码（也可在 App 内直接从相册识别本图）", width / 2f, 805f, codeLabelPaint)

        // 清晰呈现 6 位数字配对码
        val codePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#2563EB")
            textSize = 68f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(formatPairingCodeDisplay(pairingCode), width / 2f, 895f, codePaint)

        val clean6 = normalizePairingCode(pairingCode).toIntOrNull() ?: 0
        // Written last, so the header pixels overwrite the background on row 0 and are not painted
        // over afterward.
        embedStegoHeader(bmp, clean6)

        return bmp
    }

    /**
     * 隐写 Header：将 8 位魔数与 25 位 Payload 共 33 位写入图片的第 0 行
     * 每个像素一位，254 灰度表示 1，255 表示 0
     */
    private fun embedStegoHeader(bmp: Bitmap, codeInt: Int) {
        // A bitmap too small to hold 33 header pixels is left unchanged.
        if (bmp.width < 33 || bmp.height < 2) return
        val crc5 = computeChecksum5(codeInt)
        val packed25 = ((codeInt and 0xFFFFF) shl 5) or (crc5 and 0x1F)
        val magic: Long = 0x5AL
        // Bits 32..25 hold the 8-bit marker and bits 24..0 the same packed value as the grid.
        val full33 = (magic shl 25) or (packed25.toLong() and 0x1FFFFFFL)

        for (i in 0 until 33) {
            // Pixel 0 gets bit 32, so the header is written most-significant bit first.
            val bit = (full33 ushr (32 - i)) and 1L
            val v = if (bit == 1L) 254 else 255
            bmp.setPixel(i, 0, Color.argb(255, v, v, v))
        }
    }

    /**
     * 尝试从 Bitmap 的隐形头部（第 0 行）解码配对码
     */
    private fun tryDecodeStegoHeader(bmp: Bitmap): String? {
        if (bmp.width < 33 || bmp.height < 2) return null
        var full33: Long = 0L
        for (i in 0 until 33) {
            val px = bmp.getPixel(i, 0)
            val r = Color.red(px)
            val g = Color.green(px)
            val b = Color.blue(px)
            
            // 出现非近白像素说明不存在隐写头
            if (r < 252 || g < 252 || b < 252) {
                return null
            }
            // Only an exact 254 grey reads as 1. Any other pixel that passed the check above reads
            // as 0.
            val bit = if (r == 254 && g == 254 && b == 254) 1L else 0L
            full33 = (full33 shl 1) or bit
        }

        val magic = (full33 ushr 25).toInt() and 0xFF
        if (magic != 0x5A) return null

        val packed25 = (full33 and 0x1FFFFFF).toInt()
        val num = (packed25 ushr 5) and 0xFFFFF
        val crc = packed25 and 0x1F
        // 20 bits can hold up to 1048575, so values above 999999 are rejected together with
        // checksum mismatches.
        if (num in 0..999999 && computeChecksum5(num) == crc) {
            return num.toString().padStart(6, '0')
        }
        return null
    }

    /**
     * 从图片解码配对码
     * 依次尝试：隐写头、定位块采样、包围盒采样兜底
     */
    fun decodePairingCodeFromBitmap(bitmap: Bitmap): String? {
        // 先尝试读取隐写头
        tryDecodeStegoHeader(bitmap)?.let { return it }

        // 缩放分析图以避免超大图像阻塞
        val maxDim = 900
        // The longest side is scaled to at most 900 px, and images are never enlarged past their
        // size. For example, 1800x1200 becomes 900x600, but the 42 px minimum can still enlarge a
        // tiny image.
        val scale = minOf(1f, maxDim.toFloat() / maxOf(bitmap.width, bitmap.height))
        val w = maxOf(42, (bitmap.width * scale).roundToInt())
        val h = maxOf(42, (bitmap.height * scale).roundToInt())
        // When no resize is needed the original bitmap is read directly, without a copy.
        val scaled = if (w != bitmap.width || h != bitmap.height) {
            Bitmap.createScaledBitmap(bitmap, w, h, true)
        } else {
            bitmap
        }
        val pixels = IntArray(w * h)
        scaled.getPixels(pixels, 0, w, 0, 0, w, h)

        // 二值化前置
        val isDark = BooleanArray(w * h)
        for (i in pixels.indices) {
            val px = pixels[i]
            // 感知灰度值 < 135
            val gray = (Color.red(px) * 77 + Color.green(px) * 150 + Color.blue(px) * 29) shr 8
            isDark[i] = gray < 135
        }

        // 寻找 Finder Pattern 候选
        val finderCenters = findFinderPatternCenters(isDark, w, h)
        if (finderCenters.size >= 3) {
            // Every ordered triple of distinct candidates is tried as top-left, top-right and
            // bottom-left, so the candidates' order in the list does not matter.
            for (i in finderCenters.indices) {
                for (j in finderCenters.indices) {
                    if (i == j) continue
                    val tl = finderCenters[i]
                    val tr = finderCenters[j]
                    
                    // 假设 TR 在 TL 的右侧
                    val spanX = tr.first - tl.first
                    val dyTop = abs(tr.second - tl.second)
                    // Top-right must lie at least 28 px to the right of top-left, with vertical
                    // drift no more than 15% of that span.
                    if (spanX < 28f || dyTop > spanX * 0.15f) continue

                    for (k in finderCenters.indices) {
                        if (k == i || k == j) continue
                        val bl = finderCenters[k]
                        
                        // 假设 BL 在 TL 的下方
                        val spanY = bl.second - tl.second
                        val dxLeft = abs(bl.first - tl.first)
                        if (spanY < 28f || dxLeft > spanY * 0.15f) continue
                        
                        // 尺寸近似对称
                        if (abs(spanX - spanY) > maxOf(spanX, spanY) * 0.2f) continue

                        // Adjacent finder centers are 14 modules apart (3.5 versus 17.5). So tl
                        // (100,100) and tr (240,102) give moduleW 10, and the origin's x is 100 −
                        // 35 = 65.
                        val moduleW = spanX / 14f
                        val moduleH = spanY / 14f

                        // 由左上定位块中心回推矩阵原点，越界坐标在采样时钳位
                        val originX = tl.first - moduleW * 3.5f
                        val originY = tl.second - moduleH * 3.5f

                        val result = sampleAndVerify21(isDark, w, h, originX, originY, moduleW, moduleH)
                        if (result != null) return result
                    }
                }
            }
        }

        return tryBoundingBoxFallback(isDark, w, h)
    }

    /**
     * 通过 1:1:3:1:1 模块序列扫描定位块
     */
    private fun findFinderPatternCenters(isDark: BooleanArray, w: Int, h: Int): List<Pair<Float, Float>> {
        val rawHits = ArrayList<Pair<Float, Float>>()
        val counts = IntArray(5)

        // 水平扫描行 (隔 2 行以提高效率)
        for (y in 0 until h step 2) {
            val rowOffset = y * w
            // States 0..4 index the five runs dark, light, dark, light, dark. counts[state] grows
            // while the color stays the same.
            var state = 0 // 偶数状态为黑块，奇数状态为白块
            counts.fill(0)

            for (x in 0 until w) {
                if (isDark[rowOffset + x]) {
                    // 当前为黑像素
                    if (state and 1 == 1) { // 由白块进入下一个黑块
                        state++
                    }
                    counts[state]++
                } else {
                    // 当前为白像素
                    if (state and 1 == 0) { // 由黑块进入白块
                        // A light pixel after the fifth run closes a candidate. x is then one past
                        // its end.
                        if (state == 4) { // 已经完成一个 1:1:3:1:1 序列比对
                            if (isFinderRatio(counts)) {
                                // 验证垂直方向是否确实存在 1:1:3:1:1 序列以排除干扰
                                val totalW = counts.sum()
                                // This steps back over the last two runs and half the middle one.
                                // Runs 10,10,30,10,10 ending at x = 170 give a center of 135,
                                // inside the middle run 120..149.
                                val centerX = x - counts[4] - counts[3] - counts[2] / 2f
                                val centerY = verifyVerticalFinder(isDark, w, h, centerX.toInt(), y, counts[2], totalW)
                                if (!centerY.isNaN()) {
                                    rawHits.add(Pair(centerX, centerY))
                                }
                            }
                            // 状态滑动：丢弃前两块，继续匹配
                            counts[0] = counts[2]
                            counts[1] = counts[3]
                            counts[2] = counts[4]
                            counts[3] = 1
                            counts[4] = 0
                            state = 3
                        } else {
                            state++
                            counts[state]++
                        }
                    } else {
                        counts[state]++
                    }
                }
            }
        }

        // 合并相邻聚类点
        val clustered = ArrayList<Pair<Float, Float>>()
        for (pt in rawHits) {
            // Hits within 12 px on both axes merge into one center.
            val existingIdx = clustered.indexOfFirst {
                abs(it.first - pt.first) < 12f && abs(it.second - pt.second) < 12f
            }
            if (existingIdx < 0) {
                clustered.add(pt)
            } else {
                // 求平均优化坐标
                val old = clustered[existingIdx]
                // Each merge averages with the stored point, so a newer hit carries half the
                // weight.
                clustered[existingIdx] = Pair((old.first + pt.first) * 0.5f, (old.second + pt.second) * 0.5f)
            }
        }
        return clustered
    }

    private fun isFinderRatio(counts: IntArray): Boolean {
        val total = counts.sum()
        // With fewer than 7 px there is not even one pixel per module.
        if (total < 7) return false
        val moduleSize = total / 7f
        // Each single-module run may differ from total/7 by under 65%, and the middle run may
        // differ from three modules by under three times that. Runs 10,10,30,10,10 give a module
        // of 10, a limit of 6.5, and pass.
        val maxVar = moduleSize * 0.65f
        return abs(moduleSize - counts[0]) < maxVar &&
               abs(moduleSize - counts[1]) < maxVar &&
               abs(moduleSize * 3f - counts[2]) < 3f * maxVar &&
               abs(moduleSize - counts[3]) < maxVar &&
               abs(moduleSize - counts[4]) < maxVar
    }

    /**
     * 由水平中心点发向上下扫描，验证是否也遵循 1:1:3:1:1 的模式，
     * 并返回垂直坐标中心，若验证失败则返回 NaN
     */
    private fun verifyVerticalFinder(isDark: BooleanArray, w: Int, h: Int, centerX: Int, startY: Int, maxCount: Int, originalTotal: Int): Float {
        if (centerX < 0 || centerX >= w) return Float.NaN
        val counts = IntArray(5)
        
        // 向上部分
        var y = startY
        // The center run is counted upward and downward from the scan row. The side runs stop
        // early once they exceed the horizontal middle run's width.
        while (y >= 0 && isDark[y * w + centerX]) { counts[2]++; y-- }
        if (y < 0) return Float.NaN
        while (y >= 0 && !isDark[y * w + centerX] && counts[1] <= maxCount) { counts[1]++; y-- }
        if (y < 0 || counts[1] > maxCount) return Float.NaN
        while (y >= 0 && isDark[y * w + centerX] && counts[0] <= maxCount) { counts[0]++; y-- }
        if (counts[0] > maxCount) return Float.NaN
        
        // 向下部分
        y = startY + 1
        while (y < h && isDark[y * w + centerX]) { counts[2]++; y++ }
        if (y >= h) return Float.NaN
        while (y < h && !isDark[y * w + centerX] && counts[3] <= maxCount) { counts[3]++; y++ }
        if (y >= h || counts[3] > maxCount) return Float.NaN
        while (y < h && isDark[y * w + centerX] && counts[4] <= maxCount) { counts[4]++; y++ }
        if (counts[4] > maxCount) return Float.NaN
        
        val total = counts.sum()
        // Rejects when the vertical total differs from the horizontal total by 40% or more. For a
        // total of 70, a difference of 28 fails.
        if (abs(total - originalTotal) * 5 >= originalTotal * 2) return Float.NaN // 大小差别达到 40%

        if (isFinderRatio(counts)) {
            // 计算垂直中心
            val centerY = y - counts[4] - counts[3] - counts[2] / 2f
            return centerY
        }
        return Float.NaN
    }

    private fun sampleModule(
        originX: Float, moduleW: Float, w: Int,
        originY: Float, moduleH: Float, h: Int,
        isDark: BooleanArray, r: Int, c: Int
    ): Boolean {
        // Samples the module's center pixel. Clamping lets an origin or grid that lies partly
        // outside the image still be read.
        val cx = (originX + (c + 0.5f) * moduleW).roundToInt().coerceIn(0, w - 1)
        val cy = (originY + (r + 0.5f) * moduleH).roundToInt().coerceIn(0, h - 1)
        return isDark[cy * w + cx]
    }

    /**
     * 分别采样正向与反相两个数据区的 25 数据位，任一通过校验即输出结果
     */
    private fun sampleAndVerify21(
        isDark: BooleanArray, w: Int, h: Int,
        originX: Float, originY: Float,
        moduleW: Float, moduleH: Float
    ): String? {
        // Bits 24..5 are the value and bits 4..0 the checksum, the layout produced by
        // encodeMatrix21.
        fun binToStr(code: Int): String? {
            val num = (code ushr 5) and 0xFFFFF
            val crc = code and 0x1F
            return if (num in 0..999999 && computeChecksum5(num) == crc) {
                num.toString().padStart(6, '0')
            } else {
                null
            }
        }

        // 1. 尝试正向采样
        var packedA = 0
        for (r in 8 until 13) {
            for (c in 8 until 13) {
                val isBlack = sampleModule(originX, moduleW, w, originY, moduleH, h, isDark, r, c)
                // Each sample is shifted in, so the first module (8,8) ends up as bit 24, matching
                // the encoder's order.
                packedA = (packedA shl 1) or if (isBlack) 1 else 0
            }
        }
        binToStr(packedA)?.let { return it }

        // 2. 反相区域采样
        var packedB = 0
        for (r in 14 until 19) {
            for (c in 8 until 13) {
                val isBlack = sampleModule(originX, moduleW, w, originY, moduleH, h, isDark, r, c)
                // Light modules count as 1 here, undoing the inversion applied to this block by
                // encodeMatrix21.
                packedB = (packedB shl 1) or if (!isBlack) 1 else 0
            }
        }
        return binToStr(packedB)
    }

    /**
     * 包围盒 21x21 模块切片兜底法
     */
    private fun tryBoundingBoxFallback(isDark: BooleanArray, w: Int, h: Int): String? {
        // The starting values are out of range, so if no pixel is dark the size check below
        // rejects the image.
        var minX = w
        var minY = h
        var maxX = -1
        var maxY = -1

        for (y in 0 until h) {
            for (x in 0 until w) {
                if (isDark[y * w + x]) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }

        // Each side of the box must span at least 22 px, so that every one of the 21 modules gets
        // at least a pixel.
        if (maxX <= minX + 20 || maxY <= minY + 20) return null

        // 将深色像素包围盒均分为 21 个模块
        val moduleW = (maxX - minX + 1f) / 21f
        val moduleH = (maxY - minY + 1f) / 21f

        // 以 minX 和 minY 作为原点采样
        return sampleAndVerify21(isDark, w, h, minX.toFloat(), minY.toFloat(), moduleW, moduleH)
    }
}

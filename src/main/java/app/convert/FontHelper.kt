package app.convert

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object FontHelper {

    /**
     * Only the first n bytes are examined. Returns null when n < 4 or when no signature matches.
     */
    internal fun detectFileType(n: Int, dynamicBufferArray: ByteArray): OutputFormat? {
        if (n < 4) return null
        // "%PDF-" may appear after a few leading junk bytes
        for (i in 0..min(n - 5, 16)) {
            // The bound min(n - 5, 16) keeps i + 4 within the valid bytes. With n = 4 the range is
            // 0..-1 and the loop does nothing.
            if ((dynamicBufferArray[i].toInt() and 0xFF) == 0x25 &&
                (dynamicBufferArray[i + 1].toInt() and 0xFF) == 0x50 &&
                (dynamicBufferArray[i + 2].toInt() and 0xFF) == 0x44 &&
                (dynamicBufferArray[i + 3].toInt() and 0xFF) == 0x46 &&
                (dynamicBufferArray[i + 4].toInt() and 0xFF) == 0x2D) {
                return OutputFormat.PDF
            }
        }
        // Safe to read unconditionally because n >= 4 was checked above.
        val b0 = dynamicBufferArray[0].toInt() and 0xFF
        val b1 = dynamicBufferArray[1].toInt() and 0xFF
        val b2 = dynamicBufferArray[2].toInt() and 0xFF
        val b3 = dynamicBufferArray[3].toInt() and 0xFF
        // A JPEG start marker needs only three bytes.
        if (b0 == 0xFF && b1 == 0xD8 && b2 == 0xFF) return OutputFormat.IMAGE
        if (n >= 8 && b0 == 0x89 && b1 == 0x50 && b2 == 0x4E && b3 == 0x47 &&
            (dynamicBufferArray[4].toInt() and 0xFF) == 0x0D && (dynamicBufferArray[5].toInt() and 0xFF) == 0x0A &&
            (dynamicBufferArray[6].toInt() and 0xFF) == 0x1A && (dynamicBufferArray[7].toInt() and 0xFF) == 0x0A) return OutputFormat.IMAGE
        if (n >= 6 && b0 == 0x47 && b1 == 0x49 && b2 == 0x46 && b3 == 0x38 &&
            ((dynamicBufferArray[4].toInt() and 0xFF) == 0x37 || (dynamicBufferArray[4].toInt() and 0xFF) == 0x39) && (dynamicBufferArray[5].toInt() and 0xFF) == 0x61) return OutputFormat.IMAGE
        // A RIFF container is accepted only with the WEBP form type at bytes 8..11. The chunk size
        // at 4..7 is ignored.
        if (n >= 12 && b0 == 0x52 && b1 == 0x49 && b2 == 0x46 && b3 == 0x46 &&
            (dynamicBufferArray[8].toInt() and 0xFF) == 0x57 && (dynamicBufferArray[9].toInt() and 0xFF) == 0x45 &&
            (dynamicBufferArray[10].toInt() and 0xFF) == 0x42 && (dynamicBufferArray[11].toInt() and 0xFF) == 0x50) return OutputFormat.IMAGE
        if (n >= 14 && b0 == 0x42 && b1 == 0x4D && (dynamicBufferArray[6].toInt() and 0xFF) == 0 && (dynamicBufferArray[7].toInt() and 0xFF) == 0 && (dynamicBufferArray[8].toInt() and 0xFF) == 0 && (dynamicBufferArray[9].toInt() and 0xFF) == 0) {
            // A little-endian value from bytes 10..13. For example, 36 00 00 00 gives 54. A set
            // top bit makes it negative, which fails the range below.
            val bfSize = (dynamicBufferArray[10].toInt() and 0xFF) or ((dynamicBufferArray[11].toInt() and 0xFF) shl 8) or ((dynamicBufferArray[12].toInt() and 0xFF) shl 16) or ((dynamicBufferArray[13].toInt() and 0xFF) shl 24)
            // Values outside 14..65536 fall through, so such a "BM" header is not treated as an
            // image.
            if (bfSize in 14..0x10000) return OutputFormat.IMAGE
        }
        if ((b0 == 0x49 && b1 == 0x49 && b2 == 0x2A && b3 == 0x00) || (b0 == 0x4D && b1 == 0x4D && b2 == 0x00 && b3 == 0x2A)) return OutputFormat.IMAGE
        // An ISO base media "ftyp" box. Its brand is compared case-insensitively against the HEIF
        // and AVIF brands.
        if (n >= 12 && (dynamicBufferArray[4].toInt() and 0xFF) == 0x66 && (dynamicBufferArray[5].toInt() and 0xFF) == 0x74 && (dynamicBufferArray[6].toInt() and 0xFF) == 0x79 && (dynamicBufferArray[7].toInt() and 0xFF) == 0x70) {
            val brand = String(dynamicBufferArray, 8, 4, Charsets.US_ASCII).lowercase(Locale.US)
            if (brand in listOf("heic", "heix", "hevc", "heim", "heis", "mif1", "msf1", "avif", "avis", "avio")) return OutputFormat.IMAGE
        }
        // An RTF header opening with "{\rtf" is classified as WORD.
        if (n >= 5 && (dynamicBufferArray[0].toInt() and 0xFF) == 0x7B && (dynamicBufferArray[1].toInt() and 0xFF) == 0x5C && (dynamicBufferArray[2].toInt() and 0xFF) == 0x72 && (dynamicBufferArray[3].toInt() and 0xFF) == 0x74 && (dynamicBufferArray[4].toInt() and 0xFF) == 0x66) return OutputFormat.WORD
        return null
    }

    /**
     * Makes at most one attempt per process. The flag is set before any network use, so a run
     * where every URL failed is not retried. This does blocking network I/O and must stay off the
     * main thread.
     */
    internal fun downloadFontIndex(context: Context) {
        if (DocumentConverter.initialized2) return
        DocumentConverter.initialized2 = true
        val fontsDir = File(context.filesDir, "fonts").apply { if (!exists()) mkdirs() }
        val indexFile = File(fontsDir, "fonts_index.json")
        val urls = listOf(
            "https://fonts.example/downloads/fonts/fonts_index.json",
            "http://203.0.113.10/downloads/fonts/fonts_index.json"
        )
        for (urlStr in urls) {
            var conn: HttpURLConnection? = null
            try {
                // Each URL gets a connect timeout of 1.8 s and a read timeout of 2.5 s. Any
                // failure moves on to the next URL.
                conn = (URL(urlStr).openConnection() as HttpURLConnection).apply { connectTimeout = 1800; readTimeout = 2500; setRequestProperty("User-Agent", "HawkEyePrint-FontFetcher/1.2") }
                if (conn.responseCode == 200) {
                    val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    if (text.contains("\"fonts\"")) {
                        // The file is written before parsing, and parseFontIndex ignores malformed
                        // JSON. loadFontIndex later reuses the file only if it carries the
                        // version-4 marker.
                        indexFile.writeText(text, Charsets.UTF_8)
                        parseFontIndex(text, false)
                        return
                    }
                }
            } catch (_: Exception) {
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Returns true when the file's typeface is already in lineCache or loads from the fonts
     * directory. styleCache is set only when fileName is the category's default file.
     */
    internal fun loadCachedTypeface(context: Context, fileName: String, category: FontFamily?): Boolean {
        synchronized(DocumentConverter.styleCache) {
            DocumentConverter.lineCache[fileName]?.also { typeface ->
                if (category != null && defaultFontFileName(category) == fileName) DocumentConverter.styleCache[category] = typeface
                return true
            }
        }

        val f = File(File(context.filesDir, "fonts"), fileName)
        if (f.exists() && f.isFile && f.length() > 40_000L) {
            try {
                // Loading happens outside the lock, so two threads may load the same file and the
                // later store wins. A file that throws while loading is deleted.
                Typeface.createFromFile(f)?.also { typeface ->
                    synchronized(DocumentConverter.styleCache) {
                        DocumentConverter.lineCache[fileName] = typeface
                        if (category != null && defaultFontFileName(category) == fileName) DocumentConverter.styleCache[category] = typeface
                    }
                    return true
                }
            } catch (_: Exception) { f.delete() }
        }
        return false
    }

    fun buildCacheKey(uri: Uri): String {
        val f = if (uri.scheme == "file") uri.path?.let { File(it) } else null
        if (f != null && f.exists()) return "$uri|${f.length()}|${f.lastModified()}"
        return uri.toString()
    }

    fun putSizedCache(key: String, page: Packed1BitPage) {
        synchronized(PdfPageRenderer.sizedCacheLock) {
            // Only pages up to 4800 x 6752 px are cached. Larger ones are not stored, and nothing
            // is evicted for them.
            if (page.widthPx <= 4800 && page.heightPx <= 6752) {
                PdfPageRenderer.sizedCache[key] = page
                // Keeps at most two pages by removing the first key in the map's iteration order.
                while (PdfPageRenderer.sizedCache.size > 2) {
                    PdfPageRenderer.sizedCache.remove(PdfPageRenderer.sizedCache.keys.firstOrNull() ?: break)
                }
            }
        }
    }

    internal fun buildSliceCacheKey(uri: Uri, slice: VirtualPageSlice): String {
        val slicePart = "${slice.sourcePageIndex}@${slice.sliceId}"
        val f = if (uri.scheme == "file") uri.path?.let { File(it) } else null
        return if (f != null && f.exists()) "$uri#$slicePart|${f.length()}|${f.lastModified()}" else "$uri#$slicePart"
    }

    /**
     * The first matching branch wins, so order decides ties. "Courier Light" is MONOSPACE, and
     * "Songti Light" is SANS_LIGHT because the light branch comes before the Song branch. Null or
     * blank names give DEFAULT_SANS.
     */
    fun mapFontCategory(name: String?, monospace: Boolean): FontFamily {
        if (monospace) return FontFamily.MONOSPACE
        val raw = name?.trim().orEmpty()
        if (raw.isEmpty()) return FontFamily.DEFAULT_SANS
        val lower = raw.lowercase(Locale.US)
        return when {
            lower.contains("consolas") || lower.contains("courier") || lower.contains("monaco") || lower.contains("menlo") || lower.contains("monospace") || lower.contains("source code") || raw.contains("等宽") -> FontFamily.MONOSPACE
            raw.contains("仿宋") || lower.contains("fangsong") || lower.contains("simfang") || lower.contains("stfangsong") -> FontFamily.FANGSONG
            raw.contains("楷") || lower.contains("kaiti") || lower.contains("simkai") || lower.contains("stkaiti") || lower.contains("xingkai") || lower.contains("lxgw") || raw.contains("隶") || lower.contains("lisu") || lower.contains("simli") || raw.contains("舒体") || raw.contains("姚体") || raw.contains("新魏") -> FontFamily.KAITI
            (raw.contains("等线") || lower.contains("dengxian") || lower.startsWith("deng")) && (lower.contains("light") || raw.contains("细")) -> FontFamily.DENGXIAN_LIGHT
            // Reached only after the light DengXian test has failed. "deng" and "dengb" must match
            // exactly, so "dengl" reaches no DengXian branch.
            raw.contains("等线") || lower.contains("dengxian") || lower.equals("deng") || lower.equals("dengb") -> FontFamily.DENGXIAN
            lower.contains("light") || lower.contains("thin") || lower.contains("extralight") || raw.contains("细体") || raw.contains("细黑") || lower.contains("stxihei") -> FontFamily.SANS_LIGHT
            raw.contains("宋") || lower.contains("simsun") || lower.contains("nsimsun") || lower.contains("stsong") || lower.contains("songti") || lower.contains("noto serif") || lower.contains("source han serif") || lower.contains("mingliu") || lower.contains("pmingliu") || lower.contains("times new roman") || lower.contains("georgia") || lower.contains("cambria") || lower.contains("garamond") || lower.contains("fzxbs") -> FontFamily.SONGTI_SERIF
            // The Heiti names here must match exactly. "simhei bold" misses this branch and,
            // matching nothing below, ends as DEFAULT_SANS.
            raw == "黑体" || lower == "simhei" || lower == "stheiti" || raw.contains("华文黑体") || raw.contains("方正黑体") || raw.contains("小标黑") || raw.contains("大黑") || raw.contains("琥珀") || raw.contains("彩云") -> FontFamily.HEITI_HEAVY
            raw.contains("雅黑") || lower.contains("yahei") || raw.contains("幼圆") || lower.contains("youyuan") || lower.contains("simyou") -> FontFamily.YAHEI_SANS
            else -> FontFamily.DEFAULT_SANS
        }
    }

    internal fun clearSizedCache() { synchronized(PdfPageRenderer.sizedCacheLock) { PdfPageRenderer.sizedCache.clear() } }

    /**
     * Holds renderLock, so it serializes with other users of that lock. The next user has to open
     * a new renderer.
     */
    fun releaseRenderer() = synchronized(PdfPageRenderer.renderLock) {
        PdfPageRenderer.renderer?.closeRenderer()
        PdfPageRenderer.renderer = null
    }

    fun drawPageOne(doc: PdfDocument) {
        // 595x842 is the page size in PostScript points. Only one PdfDocument page may be open at
        // a time, so each draw function finishes its page before returning.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = doc.startPage(pageInfo)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.rgb(150, 150, 150)
        p.textSize = 9f
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        canvas.drawText("HEADER TEST: Archive Source https://example.org/doc/calibration-2026 (Toggle 'No Footer' to crop)", 42f, 24f, p)
        canvas.drawLine(42f, 30f, 553f, 30f, p)
        canvas.drawLine(42f, 808f, 553f, 808f, p)
        canvas.drawText("FOOTER TEST: Page 1 of 4  |  Downloaded from Sample Document Repository", 42f, 824f, p)
        // save/restore confines the rotation to the watermark. Paint is not restored, so
        // alignment, colour and typeface are reset by hand afterwards.
        canvas.save()
        canvas.translate(297.5f, 421f)
        canvas.rotate(-32f)
        p.color = Color.rgb(210, 210, 210)
        p.textSize = 38f
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textAlign = Paint.Align.CENTER
        canvas.drawText("SAMPLE WATERMARK", 0f, -20f, p)
        canvas.drawText("CLEAN MARK TEST", 0f, 30f, p)
        canvas.restore()
        p.textAlign = Paint.Align.LEFT
        p.color = Color.BLACK
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 18f
        canvas.drawText("HawkEye Print — 600DPI Laser Calibration (Page 1/4)", 42f, 68f, p)
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        p.textSize = 11f
        canvas.drawText("True 600x600 DPI 1-Bit Pure Black & White Vector Rasterization Benchmark", 42f, 90f, p)
        // Each line advances by its size plus 14: baselines at 130, 152, 176, 202 and 230, ending
        // at y = 262.
        var y = 130f
        for (size in listOf(8f, 10f, 12f, 14f, 18f)) {
            p.textSize = size
            p.typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
            canvas.drawText("[${size.toInt()}pt] The quick brown fox jumps over the lazy dog 0123456789", 42f, y, p)
            y += size + 14f
        }
        y += 12f
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 13f
        canvas.drawText("Multi-Language & Fine Stroke Clarity Check:", 42f, y, p)
        y += 24f
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        p.textSize = 11.5f
        for (line in listOf("• English: Crisp edges without gray halftone dots on 600DPI monochrome laser engines.", "• 中文测试：鹰眼打印 600DPI 纯黑白超清锐化，彻底解决无线打印锯齿与小字发虚。", "• 日本語テスト：600DPI レーザープリンター直接出力・文字の輪郭をくっきり再現。", "• 한국어 테스트: 600DPI 고해상도 레이저 인쇄 및 시험지 배경 화이트닝 필터 테스트.", "• Español: Impresión láser directa a 600 DPI con nitidez extrema en textos pequeños.")) {
            canvas.drawText(line, 42f, y, p)
            y += 24f
        }
        y += 20f
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.2f
        // With the preceding steps y is 438 here, so the checklist box spans 438 to 588.
        canvas.drawRoundRect(RectF(42f, y, 553f, y + 150f), 8f, 8f, p)
        p.style = Paint.Style.FILL
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 12.5f
        canvas.drawText("Interactive Filter Checklist (Try tapping the switches below):", 58f, y + 28f, p)
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        p.textSize = 11f
        canvas.drawText("1. Toggle 'Clean Mark' -> The diagonal gray 'SAMPLE WATERMARK' disappears.", 58f, y + 54f, p)
        canvas.drawText("2. Toggle 'No Footer' -> The top & bottom archive URL lines are cropped out.", 58f, y + 78f, p)
        canvas.drawText("3. Swipe to Page 2 -> Test 'Whitening', 'Darken', and 'Remove Red' on exam paper.", 58f, y + 102f, p)
        canvas.drawText("4. Tap 'START PRINT' -> Prints all 4 pages or launches the Manual Duplex Wizard.", 58f, y + 126f, p)
        doc.finishPage(page)
    }

    fun drawPageTwo(doc: PdfDocument) {
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 2).create()
        val page = doc.startPage(pageInfo)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.BLACK
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 17f
        canvas.drawText("Exam Paper Restoration & Red Stamp Filter Test (Page 2/4)", 42f, 64f, p)
        p.style = Paint.Style.FILL
        // 218 is 0xDA. The text below quotes "#DADADA", so change both together.
        p.color = Color.rgb(218, 218, 218)
        canvas.drawRoundRect(RectF(42f, 92f, 553f, 300f), 10f, 10f, p)
        p.color = Color.BLACK
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 13f
        canvas.drawText("Zone A: Simulated Camera Shadow Background (Toggle 'Whitening')", 58f, 124f, p)
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        p.textSize = 11.5f
        canvas.drawText("When photographing worksheets or exams, paper often looks gray (#DADADA).", 58f, 152f, p)
        canvas.drawText("Enable 'Whitening' to turn this entire gray box pure white while keeping text sharp!", 58f, 176f, p)
        canvas.drawText("Formula: f(x) = ∫(3x² - 2x + 1)dx = x³ - x² + x + C    [600DPI Math Symbol Check]", 58f, 212f, p)
        p.color = Color.rgb(220, 38, 38)
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 16f
        canvas.drawText("✓ Score: 98 / 100 — Excellent! (Red Grading Note)", 58f, 258f, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2.5f
        canvas.drawRoundRect(RectF(380f, 228f, 535f, 282f), 6f, 6f, p)
        p.style = Paint.Style.FILL
        p.textSize = 12f
        canvas.drawText("RED STAMP TEST", 402f, 260f, p)
        p.style = Paint.Style.STROKE
        p.color = Color.rgb(180, 180, 180)
        p.strokeWidth = 1f
        canvas.drawRoundRect(RectF(42f, 330f, 553f, 520f), 10f, 10f, p)
        p.style = Paint.Style.FILL
        // 125 is 0x7D, matching the "#7D7D7D" quoted in the paragraph.
        p.color = Color.rgb(125, 125, 125)
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 13f
        canvas.drawText("Zone B: Faded / Light Gray Text Sample (Toggle 'Darken')", 58f, 365f, p)
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        p.textSize = 11.5f
        canvas.drawText("This paragraph is intentionally rendered in medium-light gray (#7D7D7D) to simulate", 58f, 395f, p)
        canvas.drawText("low-contrast photocopies or pencil notes. Turn on 'Darken' to boost stroke density.", 58f, 420f, p)
        canvas.drawText("浅色字迹加深测试：开启【浅字加深】后，发虚的浅灰字迹将自动加黑加粗。", 58f, 450f, p)
        doc.finishPage(page)
    }

    fun drawPageThree(doc: PdfDocument) {
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 3).create()
        val page = doc.startPage(pageInfo)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.BLACK
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 17f
        canvas.drawText("Precision Vector Table & Grayscale Ramp (Page 3/4)", 42f, 64f, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f
        val cols = floatArrayOf(42f, 150f, 360f, 460f, 553f)
        // Eight rules 32 pt apart run from 96 to 320 and frame the header plus six data rows.
        for (row in 0..7) { canvas.drawLine(42f, 96f + row * 32f, 553f, 96f + row * 32f, p) }
        for (x in cols) { canvas.drawLine(x, 96f, x, 96f + 7 * 32f, p) }
        p.style = Paint.Style.FILL
        p.textSize = 11f
        val rowsData = listOf(listOf("Item ID", "Test Parameter", "Target Spec", "Result"), listOf("CAL-01", "Horizontal & Vertical Hairline", "600x600 DPI", "PASS"), listOf("CAL-02", "1-Bit Monochrome Threshold", "Pure B&W", "PASS"), listOf("CAL-03", "Floyd-Steinberg Halftone", "Smooth Ramp", "PASS"), listOf("CAL-04", "Brother PCL5e / PJL Raw Socket", "Port 9100", "PASS"), listOf("CAL-05", "IPP / AirPrint Raster Stream", "Port 631", "PASS"), listOf("CAL-06", "Manual Duplex Even Reverse", "Auto Order", "PASS"))
        for ((rowIndex, rowStr) in rowsData.withIndex()) {
            p.typeface = if (rowIndex == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // Baselines sit 21 pt below each rule.
            val textY = 96f + rowIndex * 32f + 21f
            for (i in rowStr.indices) { canvas.drawText(rowStr[i], cols[i] + 8f, textY, p) }
        }
        val rampY = 96f + 7 * 32f + 48f
        p.typeface = Typeface.DEFAULT_BOLD
        p.textSize = 13f
        canvas.drawText("Grayscale Density Ramp (10% -> 90%):", 42f, rampY, p)
        val startX = 42f
        // Nine boxes share the 511 pt text width, about 56.78 pt each. 4 pt is cut from each box
        // to leave a gap.
        val boxWidth = (511f / 9f)
        for (i in 1..9) {
            val pct = i * 10
            // Integer maths: 10% gives 229, 50% gives 127, 90% gives 25.
            val color = ((100 - pct) * 255 / 100).coerceIn(0, 255)
            p.color = Color.rgb(color, color, color)
            canvas.drawRect(startX + (i - 1) * boxWidth, rampY + 18f, startX + (i - 1) * boxWidth + boxWidth - 4f, rampY + 18f + 54f, p)
            p.color = Color.BLACK
            p.typeface = Typeface.DEFAULT
            p.textSize = 10f
            canvas.drawText("${pct}%", startX + (i - 1) * boxWidth + 12f, rampY + 18f + 72f, p)
        }
        doc.finishPage(page)
    }

    fun drawPageFour(doc: PdfDocument) {
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 4).create()
        val page = doc.startPage(pageInfo)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.BLACK
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 18f
        canvas.drawText("Manual Duplex Verification Sheet (Page 4/4 — Even Side)", 42f, 68f, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2f
        canvas.drawRoundRect(RectF(42f, 100f, 553f, 420f), 12f, 12f, p)
        p.style = Paint.Style.FILL
        p.textSize = 15f
        canvas.drawText("↑ THIS EDGE IS THE TOP OF PAGE 4 ↑", 145f, 145f, p)
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        p.textSize = 12f
        var instructionY = 190f
        // drawText does not wrap, so continuation lines are indented with leading spaces.
        for (line in listOf("How Manual Duplex Wizard Works:", "• Step 1: Prints all Odd pages first (Page 1, Page 3).", "• Step 2: Take the output stack from the top tray (without shuffling the pages),", "          keep the printed side facing UP, and push it back into the bottom paper tray.", "• Step 3: Tap 'Printed Side Up, Print Even Pages' — the app automatically reverses", "          even pages (printing Page 4 first, then Page 2) so Page 4 lands on the back", "          of Page 3 and Page 2 lands on the back of Page 1!")) {
            canvas.drawText(line, 64f, instructionY, p)
            instructionY += 26f
        }
        doc.finishPage(page)
    }

    /**
     * Runs once per process under the styleCache lock, and nests the bitmapCache lock inside it
     * through parseFontIndex. Code needing both locks must take them in this order.
     */
    fun loadFontIndex(context: Context) {
        if (DocumentConverter.initialized) return
        synchronized(DocumentConverter.styleCache) {
            if (DocumentConverter.initialized) return
            val dir = File(context.filesDir, "fonts")
            if (dir.exists() && dir.isDirectory) {
                // Files with these names are deleted before any typeface is read, so they never
                // enter lineCache.
                dir.listFiles()?.forEach { f ->
                    if (f.isFile && (f.name.endsWith("_gb2312.ttf", ignoreCase = true) || f.name.endsWith("_full.ttf", ignoreCase = true) || f.name == "cambria_math.ttf")) {
                        try { f.delete() } catch (_: Exception) {}
                    }
                }
                val indexFile = File(dir, "fonts_index.json")
                if (indexFile.exists() && indexFile.length() > 10) {
                    val text = indexFile.readText(Charsets.UTF_8)
                    // The cached index is accepted only if its text contains exactly "\"version\":
                    // 4" with one space. Otherwise it is deleted.
                    if (text.contains("\"version\": 4")) { parseFontIndex(text, false) } else { indexFile.delete() }
                }
                val userFile = File(dir, "user_fonts.json")
                if (userFile.exists() && userFile.length() > 5) {
                    // User fonts are parsed after the index into their own map, which
                    // resolveFontFileName consults first.
                    try { parseFontIndex(userFile.readText(Charsets.UTF_8), true) } catch (_: Exception) {}
                }
                dir.listFiles()?.forEach { f ->
                    val name = f.name.lowercase(Locale.US)
                    // Files of 40,000 bytes or less are skipped, the same limit loadCachedTypeface
                    // applies. Keys keep the file name's original case.
                    if (f.isFile && (name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".ttc")) && f.length() > 40_000L) {
                        try { Typeface.createFromFile(f)?.let { DocumentConverter.lineCache[f.name] = it } } catch (_: Exception) {}
                    }
                }
            }
            FontFamily.values().forEach { category ->
                val fallbackName = defaultFontFileName(category)
                if (fallbackName != null) {
                    DocumentConverter.lineCache[fallbackName]?.let { typeface -> DocumentConverter.styleCache[category] = typeface }
                }
            }
            // Set last, so the unlocked early return only sees it after the caches are filled. It
            // is set even when the fonts directory is missing, and fonts arriving later must then
            // come in through loadCachedTypeface.
            DocumentConverter.initialized = true
        }
    }

    /**
     * Returns the family (ID 1), full (ID 4) and typographic family (ID 16) names from an sfnt or
     * collection file, deduplicated in first-seen order. For collections only the first font is
     * read. On any read error, the names collected so far are returned.
     */
    fun readFontNames(file: File): LinkedHashSet<String> {
        val result = linkedSetOf<String>()
        try {
            RandomAccessFile(file, "r").use { raf ->
                val len = raf.length()
                if (len < 12) return result
                var off = 0L
                if (raf.readInt() == 0x74746366) {
                    // TrueType collection: the header holds the offset of the first font at byte 12
                    if (len < 16) return result
                    raf.seek(12); off = raf.readInt().toLong() and 0xffffffffL
                }
                if (off < 0 || off + 12 > len) return result
                // numTables is capped at 256, so the directory buffer stays at or below 4096
                // bytes. Each 16-byte record holds a tag, checksum, offset at +8 and length at
                // +12.
                raf.seek(off + 4); val numTables = raf.readUnsignedShort().coerceAtMost(256)
                val dir = ByteArray(numTables * 16)
                // read may return less than asked near the end of the file, so only whole records
                // (read / 16) are scanned.
                raf.seek(off + 12); val read = raf.read(dir)
                if (read < 16) return result
                val db = ByteBuffer.wrap(dir, 0, read).order(ByteOrder.BIG_ENDIAN)
                var nOff = -1L; var nLen = 0
                for (i in 0 until read / 16) { val doff = i * 16; if (String(dir, doff, 4, Charsets.US_ASCII) == "name") { nOff = db.getInt(doff + 8).toLong() and 0xffffffffL; nLen = db.getInt(doff + 12); break } }
                // Also rejects a missing name table (nOff -1) and a table larger than 2 shl 20 =
                // 2,097,152 bytes. A length of 2^31 or more reads as negative and fails nLen < 6.
                if (nOff <= 0 || nLen < 6 || nLen > (2 shl 20) || nOff + nLen > len) return result
                val nb = ByteArray(nLen).also { raf.seek(nOff); raf.readFully(it) }
                val bb = ByteBuffer.wrap(nb).order(ByteOrder.BIG_ENDIAN)
                // The name header is format, count at 2 and stringOffset at 4. String offsets in
                // the records are relative to stringOffset.
                val count = bb.getShort(2).toInt() and 0xffff; val so = bb.getShort(4).toInt() and 0xffff
                for (i in 0 until count) {
                    // Record i occupies bytes 6+12i up to 18+12i. The language ID at +10 is not
                    // read, so names in every language are collected.
                    val doff = i * 12; if (doff + 18 > nLen) break
                    val pid = bb.getShort(doff + 6).toInt() and 0xffff; val eid = bb.getShort(doff + 8).toInt() and 0xffff; val nid = bb.getShort(doff + 12).toInt() and 0xffff
                    if (nid != 4 && nid != 1 && nid != 16) continue
                    val l = bb.getShort(doff + 14).toInt() and 0xffff; val so2 = bb.getShort(doff + 16).toInt() and 0xffff; val soff = so + so2
                    if (l <= 0 || soff < 0 || soff + l > nLen) continue
                    // Platforms 0 and 3 are UTF-16BE. Mac platform encoding 25 (simplified
                    // Chinese) is decoded as GBK. Everything else is read as UTF-8, which leaves
                    // pure ASCII names unchanged.
                    var s = when { pid == 3 || pid == 0 -> String(nb, soff, l, Charsets.UTF_16BE); pid == 1 && eid == 25 -> String(nb, soff, l, Charset.forName("GBK")); else -> String(nb, soff, l, Charsets.UTF_8) }
                    s = s.trim().replace("\u0000", "")
                    // Keeps names of 1 to 64 characters and skips names starting with a dot, such
                    // as ".Hidden".
                    if (s.length in 1..64 && !s.startsWith(".")) result.add(s)
                }
            }
        } catch (_: Exception) {}
        return result
    }

    internal fun formatMissingFonts(missingFonts: Map<String, Int>): String {
        val isCn = Locale.getDefault().language == "zh"
        // Display names are sorted, and the counts in the map are ignored. Five fonts give "A, B
        // +3 more", or "A、B 等 5 款" in Chinese, which shows the total.
        val n = missingFonts.keys.map { displayFontName(it) }.sorted()
        return when {
            n.isEmpty() -> ""
            n.size <= 3 -> n.joinToString(if (isCn) "、" else ", ")
            isCn -> "${n.take(2).joinToString("、")} 等 ${n.size} 款"
            else -> "${n.take(2).joinToString(", ")} +${n.size - 2} more"
        }
    }

    /**
     * Matching is case-insensitive. Unknown names have "user_" stripped, then "_full.ttf" or
     * ".ttf", all case-sensitive: "user_Foo_full.ttf" becomes "Foo", while "Foo.TTF" stays as it
     * is.
     */
    internal fun displayFontName(fileName: String): String {
        val isCn = Locale.getDefault().language == "zh"
        return when (fileName.lowercase(Locale.US)) {
            "open_serif_sc_regular.ttf" -> if (isCn) "开源思源宋体" else "Source Han Serif SC"
            "open_serif_sc_bold.ttf" -> if (isCn) "开源思源标宋(粗体)" else "Source Han Serif SC Bold"
            "open_kaiti_sc.ttf" -> if (isCn) "开源公文楷体" else "LXGW WenKai SC"
            "open_fangsong_sc.ttf" -> if (isCn) "开源公文仿宋" else "Open FangSong SC"
            "open_sans_sc_regular.ttf" -> if (isCn) "开源思源黑体" else "Source Han Sans SC"
            "open_sans_sc_bold.ttf" -> if (isCn) "开源思源黑体(粗体)" else "Source Han Sans SC Bold"
            "open_sans_sc_light.ttf" -> if (isCn) "开源思源细黑" else "Source Han Sans SC Light"
            "open_serif_latin.ttf" -> if (isCn) "开源 Tinos 西文衬线" else "Tinos Serif"
            "open_serif_latin_bold.ttf" -> if (isCn) "开源 Tinos 西文衬线(粗体)" else "Tinos Serif Bold"
            "open_cambria_latin.ttf" -> if (isCn) "开源 Caladea 西文字库" else "Caladea Serif"
            "open_cambria_latin_bold.ttf" -> if (isCn) "开源 Caladea 西文(粗体)" else "Caladea Serif Bold"
            "open_calibri_latin.ttf" -> if (isCn) "开源 Carlito 西文字库" else "Carlito Sans"
            "open_calibri_latin_bold.ttf" -> if (isCn) "开源 Carlito 西文(粗体)" else "Carlito Sans Bold"
            "open_mono_latin.ttf" -> if (isCn) "开源 DejaVu 等宽字库" else "DejaVu Sans Mono"
            "open_mono_latin_bold.ttf" -> if (isCn) "开源 DejaVu 等宽(粗体)" else "DejaVu Sans Mono Bold"
            "open_sans_latin.ttf" -> if (isCn) "开源 Arimo 西文无衬线" else "Arimo Sans"
            "open_sans_latin_bold.ttf" -> if (isCn) "开源 Arimo 西文无衬线(粗体)" else "Arimo Sans Bold"
            "open_math_symbols.ttf" -> if (isCn) "开源 STIX 数学与符号字库" else "STIX Math Symbols"
            "open_serif_tc_regular.ttf" -> if (isCn) "Noto Serif TC (繁中明體)" else "Noto Serif TC"
            "open_serif_tc_bold.ttf" -> if (isCn) "Noto Serif TC Bold (繁中粗明)" else "Noto Serif TC Bold"
            "open_sans_tc_regular.ttf" -> if (isCn) "Noto Sans TC (繁中黑體)" else "Noto Sans TC"
            "open_sans_tc_bold.ttf" -> if (isCn) "Noto Sans TC Bold (繁中粗黑)" else "Noto Sans TC Bold"
            "open_kaiti_tc.ttf" -> if (isCn) "LXGW WenKai TC (繁中標楷)" else "LXGW WenKai TC"
            "open_kaiti_tc_bold.ttf" -> if (isCn) "LXGW WenKai TC Bold (繁中粗楷)" else "LXGW WenKai TC Bold"
            "open_serif_jp_regular.ttf" -> if (isCn) "Noto Serif JP (日本語明朝)" else "Noto Serif JP"
            "open_serif_jp_bold.ttf" -> "Noto Serif JP Bold"
            "open_sans_jp_regular.ttf" -> if (isCn) "Noto Sans JP (日本語ゴシック)" else "Noto Sans JP"
            "open_sans_jp_bold.ttf" -> "Noto Sans JP Bold"
            "open_serif_kr_regular.ttf" -> if (isCn) "Noto Serif KR (한국어 명조)" else "Noto Serif KR"
            "open_serif_kr_bold.ttf" -> "Noto Serif KR Bold"
            "open_sans_kr_regular.ttf" -> if (isCn) "Noto Sans KR (한국어 고딕)" else "Noto Sans KR"
            "open_sans_kr_bold.ttf" -> "Noto Sans KR Bold"
            "open_sans_arabic_regular.ttf" -> "Noto Sans Arabic"
            "open_sans_arabic_bold.ttf" -> "Noto Sans Arabic Bold"
            "open_serif_arabic_regular.ttf" -> "Amiri Arabic Serif"
            "open_serif_arabic_bold.ttf" -> "Amiri Arabic Bold"
            "open_sans_devanagari_regular.ttf" -> "Noto Sans Devanagari"
            "open_sans_devanagari_bold.ttf" -> "Noto Sans Devanagari Bold"
            "open_serif_devanagari_regular.ttf" -> "Noto Serif Devanagari"
            "open_serif_devanagari_bold.ttf" -> "Noto Serif Devanagari Bold"
            "open_sans_bengali_regular.ttf" -> "Noto Sans Bengali"
            "open_sans_bengali_bold.ttf" -> "Noto Sans Bengali Bold"
            "open_sans_tamil_regular.ttf" -> "Noto Sans Tamil"
            "open_sans_tamil_bold.ttf" -> "Noto Sans Tamil Bold"
            "open_sans_thai_regular.ttf" -> "Noto Sans Thai"
            "open_sans_thai_bold.ttf" -> "Noto Sans Thai Bold"
            "open_serif_thai_regular.ttf" -> "Sarabun Thai Standard"
            "open_serif_thai_bold.ttf" -> "Sarabun Thai Bold"
            "open_sans_hebrew_regular.ttf" -> "Noto Sans Hebrew"
            "open_sans_hebrew_bold.ttf" -> "Noto Sans Hebrew Bold"
            else -> fileName.removePrefix("user_").removeSuffix("_full.ttf").removeSuffix(".ttf")
        }
    }

    /**
     * Uses the same "absolutePath#page" key as putCachedSliceFile. An entry whose image file is
     * gone reads as a miss but stays in the cache. Any Throwable gives null.
     */
    fun getCachedSliceFile(uri: Uri?, sourcePage: Int): NativePageSourceInfo? = try {
        if (uri == null || uri.scheme != "file") null
        else uri.path?.let { File(it) }?.let { file ->
            val cacheKey = file.absolutePath + "#" + sourcePage
            synchronized(DocumentConverter.lock) {
                val cached = DocumentConverter.lruCache[cacheKey]
                if (cached == null || !cached.imageFile.exists()) null else cached
            }
        }
    } catch (_: Throwable) { null }

    /**
     * Returns the listed files that could not be loaded, in list order, so an empty map means all
     * are present. The Latin files never set styleCache because they are not category defaults.
     */
    fun buildFallbackFonts(context: Context): LinkedHashMap<String, FontFamily> {
        loadFontIndex(context)
        val fallbacks = linkedMapOf<String, FontFamily>()
        listOf(Pair("open_serif_sc_regular.ttf", FontFamily.SONGTI_SERIF), Pair("open_kaiti_sc.ttf", FontFamily.KAITI), Pair("open_sans_sc_regular.ttf", FontFamily.YAHEI_SANS), Pair("open_fangsong_sc.ttf", FontFamily.FANGSONG), Pair("open_serif_latin.ttf", FontFamily.SONGTI_SERIF), Pair("open_sans_latin.ttf", FontFamily.YAHEI_SANS)).forEach { (fileName, category) ->
            if (!loadCachedTypeface(context, fileName, category)) fallbacks[fileName] = category
        }
        return fallbacks
    }

    /**
     * A styleCache entry holding null, which createTypeface stores when no system font exists,
     * counts as no font. Takes the styleCache lock, then the bitmapCache lock.
     */
    fun hasFontFor(category: FontFamily, name: String?, bold: Boolean): Boolean = synchronized(DocumentConverter.styleCache) { resolveFontFileName(category, name, bold)?.let { DocumentConverter.lineCache[it] } != null || DocumentConverter.styleCache[category] != null }

    /**
     * Accepts the TrueType version 00 01 00 00, "OTTO" or "ttcf" as the first four bytes. A
     * shorter or unreadable file gives false.
     */
    fun isFontFile(file: File): Boolean = try { FileInputStream(file).use { s -> val b = ByteArray(4); if (s.read(b) == 4) { val v = b.map { it.toInt() }; (v[0] == 0 && v[1] == 1 && v[2] == 0 && v[3] == 0) || (v[0] == 79 && v[1] == 84 && v[2] == 84 && v[3] == 79) || (v[0] == 116 && v[1] == 116 && v[2] == 99 && v[3] == 102) } else false } } catch (_: Exception) { false }

    /**
     * Keys are trimmed and lowercased. Values are trimmed with their case kept. Only values ending
     * in .ttf, .otf or .ttc in any case are stored, and later keys overwrite earlier ones. Missing
     * "fonts" or bad JSON leaves the maps as they were.
     */
    internal fun parseFontIndex(json: String, isUserFonts: Boolean) {
        try {
            JSONObject(json).optJSONObject("fonts")?.let { fonts ->
                synchronized(DocumentConverter.bitmapCache) {
                    fonts.keys().forEach { key ->
                        val normKey = key.trim().lowercase(Locale.US)
                        var normVal = fonts.optString(key, "").trim()
                        // Only the built-in index has these four Heiti names moved from the bold
                        // file to the regular file. User mappings are kept as given.
                        if (!isUserFonts && (normKey == "黑体" || normKey == "simhei" || normKey == "华文黑体" || normKey == "stheiti") && normVal == "open_sans_sc_bold.ttf") {
                            normVal = "open_sans_sc_regular.ttf"
                        }
                        val valLower = normVal.lowercase(Locale.US)
                        if (normKey.isNotEmpty() && (valLower.endsWith(".ttf") || valLower.endsWith(".otf") || valLower.endsWith(".ttc"))) {
                            if (isUserFonts) DocumentConverter.cache[normKey] = normVal else DocumentConverter.bitmapCache[normKey] = normVal
                        }
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Rotations and forced are keyed by position in slices, not by source page. When both are
     * empty, the same list instance is returned rather than a copy.
     */
    internal fun applyPageRotations(uri: Uri, slices: ArrayList<VirtualPageSlice>, rotations: Map<Int, Int>, sourcePageSizes: List<Pair<Int, Int>>, forced: Set<Int>): List<VirtualPageSlice> {
        if (rotations.isEmpty() && forced.isEmpty()) return slices
        val out = ArrayList<VirtualPageSlice>(slices.size)
        slices.forEachIndexed { idx, slice ->
            val add = rotations[idx] ?: 0
            val forceRot = forced.contains(idx)
            if (add == 0 && !forceRot) {
                out.add(slice)
            } else {
                // Normalizes to 0..359, so -90 becomes 270 and 450 becomes 90. Angles that are not
                // right angles are dropped to 0.
                val addNorm = ((add % 360) + 360) % 360
                val addSafe = when (addNorm) { 90, 180, 270 -> addNorm; else -> 0 }
                // A forced index is rewritten and locked even when its added angle is 0. Its id
                // then gets a "_rot0" suffix.
                if (addSafe == 0 && !forceRot) {
                    out.add(slice)
                } else {
                    val crop = slice.crop
                    val isFullCrop = crop.isFullCrop()
                    val locked = slice.lockOrientation
                    val sourcePage = slice.sourcePageIndex
                    val oldRot = slice.rotateCwDeg
                    // The cached native image is used only for an untouched slice: full crop, not
                    // locked, not yet rotated, and a file URI with an lruCache entry.
                    val cachedInfo = if (isFullCrop && !locked && oldRot == 0) getCachedSliceFile(uri, sourcePage) else null
                    if (cachedInfo != null) {
                        val size = sourcePageSizes.getOrNull(sourcePage)
                        val isA4 = cachedInfo.hasA4Margin
                        // Pixel sizes stand in only when sourcePageSizes has no entry for this
                        // page.
                        val pageW = size?.first ?: if (isA4) 2480 else 4200
                        val pageH = size?.second ?: if (isA4) 3508 else 2970
                        val contentW = (cachedInfo.contentRectNorm.right - cachedInfo.contentRectNorm.left).coerceAtLeast(0.01f) * pageW
                        val contentH = (cachedInfo.contentRectNorm.bottom - cachedInfo.contentRectNorm.top).coerceAtLeast(0.01f) * pageH
                        // Only non-A4 cached images get an automatic 90 for wide content. For
                        // example, a content rect 0.8 x 0.5 of 4200x2970 is 3360 x 1485, which
                        // gives 90. Adding 90 more yields 180.
                        val internalRot = if (!isA4 && contentW > contentH * 1.05f) 90 else 0
                        val newRot = (internalRot + addSafe) % 360
                        // The crop is replaced by the cached content rectangle, and the margin is
                        // fixed by hasA4Margin regardless of the slice's own margin.
                        out.add(slice.copy(crop = cachedInfo.contentRectNorm, sliceId = "rot_${addSafe}_img", rotateCwDeg = newRot, lockOrientation = true, safeMarginRatio = if (isA4) 0.029032258f else 0.024f))
                    } else {
                        val size = sourcePageSizes.getOrNull(sourcePage)
                        val pageW = (size?.first ?: 595).toFloat()
                        val pageH = (size?.second ?: 842).toFloat()
                        val contentW = max(1f, (crop.right - crop.left).coerceAtLeast(0.01f) * pageW)
                        val contentH = max(1f, (crop.bottom - crop.top).coerceAtLeast(0.01f) * pageH)
                        // An existing right-angle rotation is kept as the base. Otherwise wide,
                        // unlocked content gets 90, using the same 1.05 ratio as
                        // renderCroppedPage.
                        val internalRot = if (oldRot in listOf(90, 180, 270)) oldRot else (if (!locked && contentW > contentH * 1.05f) 90 else 0)
                        val newRot2 = (internalRot + addSafe) % 360
                        // True when the added angle changes the orientation between portrait and
                        // landscape, which means an added 90 or 270. Example: base 90 plus 90
                        // gives 180, which counts as sideways.
                        val isSideways = (newRot2 == 90 || newRot2 == 270) != (internalRot == 90 || internalRot == 270)
                        // An existing margin is kept. Otherwise only sideways results get the
                        // 0.024 margin.
                        val extraMargin = if (slice.safeMarginRatio > 0f) slice.safeMarginRatio else if (isSideways) 0.024f else 0f
                        // The suffixed sliceId makes buildSliceCacheKey differ from the unrotated
                        // slice's key, so rotated renders never reuse its cache entry.
                        out.add(slice.copy(sliceId = "${slice.sliceId}_rot$addSafe", rotateCwDeg = newRot2, lockOrientation = true, safeMarginRatio = extraMargin))
                    }
                }
            }
        }
        return out
    }

    internal fun putCachedSliceFile(source: File, sourcePage: Int, imageFile: File, hasA4Margin: Boolean, pdfOrientCwFromExif: Int, contentRectNorm: NormalizedCropRect) {
        val cacheKey = source.absolutePath + "#" + sourcePage
        synchronized(DocumentConverter.lock) {
            val previous = DocumentConverter.lruCache.put(cacheKey, NativePageSourceInfo(imageFile, hasA4Margin, pdfOrientCwFromExif, contentRectNorm))
            // The replaced image is deleted only when it is a different file whose name starts
            // with "ai_native_src_". Other files are left alone.
            if (previous != null && previous.imageFile.absolutePath != imageFile.absolutePath && previous.imageFile.name.startsWith("ai_native_src_")) {
                try { previous.imageFile.delete() } catch (_: Throwable) {}
            }
        }
    }

    /**
     * The when in createTypeface is exhaustive, so this else covers exactly MONOSPACE and
     * DEFAULT_SANS. These have no bundled file and use the generic families.
     */
    fun defaultFontFileName(category: FontFamily): String? = when (category) {
        FontFamily.SONGTI_SERIF -> "open_serif_sc_regular.ttf"
        FontFamily.KAITI -> "open_kaiti_sc.ttf"
        FontFamily.FANGSONG -> "open_fangsong_sc.ttf"
        FontFamily.YAHEI_SANS, FontFamily.HEITI_HEAVY, FontFamily.DENGXIAN -> "open_sans_sc_regular.ttf"
        FontFamily.SANS_LIGHT, FontFamily.DENGXIAN_LIGHT -> "open_sans_sc_light.ttf"
        else -> null
    }

    /**
     * Maps the crop of a PDF page (normalized 0..1 against the page size) onto a target bitmap. It
     * fits the crop inside the target minus a safe margin on every side, optionally rotates it by
     * a right angle, and stretches it vertically by extraScale.
     */
    fun renderCroppedPage(page: PdfRenderer.Page, bitmap: Bitmap, targetWidth: Int, targetHeight: Int, extraScale: Float, shiftUpPx: Float, crop: NormalizedCropRect, rotateCwDeg: Int, lockOrientation: Boolean, safeMarginRatio: Float) {
        val pw = Math.max(1, page.width).toFloat(); val ph = Math.max(1, page.height).toFloat()
        // The crop origin is clamped to at most 0.99, and the crop size to at least 1% of the page
        // and at least one unit, so a reversed or empty crop still gives a finite, non-zero scale.
        val cx = crop.left.coerceIn(0f, 0.99f) * pw; val cy = crop.top.coerceIn(0f, 0.99f) * ph
        val cw = max(1f, (crop.right - crop.left).coerceAtLeast(0.01f) * pw); val ch = max(1f, (crop.bottom - crop.top).coerceAtLeast(0.01f) * ph)
        // An explicit 90, 180 or 270 always wins. Without one, an unlocked slice is turned 90 only
        // when the crop is more than 1.05 times wider than tall and the target is portrait. Any
        // other angle, such as 45, becomes 0.
        val rot = if (lockOrientation) { if (rotateCwDeg == 90 || rotateCwDeg == 180 || rotateCwDeg == 270) rotateCwDeg else 0 } else { if (rotateCwDeg == 90 || rotateCwDeg == 180 || rotateCwDeg == 270) rotateCwDeg else if (cw > ch * 1.05f && targetHeight > targetWidth) 90 else 0 }
        val outW = if (rot == 90 || rot == 270) ch else cw; val outH = if (rot == 90 || rot == 270) cw else ch
        val safeRate = safeMarginRatio.coerceIn(0f, 0.15f)
        // The margin rate is capped at 15%. For a 2480x3508 target with rate 0.024, each dimension
        // keeps 95.2%, giving 2360.96 x 3339.62.
        val fitW = max(1f, targetWidth.toFloat() * (1f - 2f * safeRate)); val fitH = max(1f, targetHeight.toFloat() * (1f - 2f * safeRate))
        // Continuing the example, a full 595x842 page scales by min(3.968, 3.966) = 3.966.
        // extraScale multiplies only the vertical scale.
        val baseScale = min(fitW / outW, fitH / outH); val finalScaleX = baseScale; val finalScaleY = baseScale * extraScale
        val outWpx = outW * finalScaleX; val outHpx = outH * finalScaleY
        val centerX = targetWidth.toFloat() * 0.5f
        // Locked slices are centered. Unlocked ones place the point alignCenterRatioX (clamped to
        // 0.2..0.8) of the content at the target center. The result is then clamped so content
        // narrower than the bitmap stays inside it, and wider content still covers it.
        val left = if (lockOrientation) { (targetWidth.toFloat() - outWpx) * 0.5f } else { val wanted = centerX - (crop.alignCenterRatioX.coerceIn(0.2f, 0.8f) * outWpx); wanted.coerceIn(min(0f, targetWidth - outWpx), max(0f, targetWidth - outWpx)) }
        // Vertical centering is measured against the stretched height targetHeight*extraScale, and
        // then moved up by shiftUpPx.
        val top = (targetHeight.toFloat() * extraScale - outHpx) / 2f - shiftUpPx
        // After rotating around the origin, shift the content back into positive coordinates
        val rotX = when (rot) { 90 -> ch; 180 -> cw; else -> 0f }; val rotY = when (rot) { 180 -> ch; 270 -> cw; else -> 0f }
        // The order matters: move the crop origin to 0,0, rotate about the origin, shift back,
        // scale, then place at left/top. A 90-degree turn sends x,y to -y,x, which is why the
        // shift back is ch.
        val matrix = Matrix().apply { if (cx != 0f || cy != 0f) postTranslate(-cx, -cy); when (rot) { 90 -> { postRotate(90f); postTranslate(rotX, rotY) }; 180 -> { postRotate(180f); postTranslate(rotX, rotY) }; 270 -> { postRotate(270f); postTranslate(rotX, rotY) } }; postScale(finalScaleX, finalScaleY); postTranslate(left, top) }
        // Only the unrotated full page with no margin renders without a clip. Every other case
        // clips to the placed content, so page areas outside the crop stay off the bitmap.
        if (crop.isFullCrop() && rotateCwDeg == 0 && !lockOrientation && safeMarginRatio <= 0f) { page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); return }
        // The clip is rounded outward to whole pixels and clamped to the bitmap bounds, because
        // PdfRenderer rejects a destination clip outside the bitmap.
        val cl = Math.floor(left.toDouble()).toInt().coerceIn(0, bitmap.width); val ct = Math.floor(top.toDouble()).toInt().coerceIn(0, bitmap.height)
        val cr = Math.ceil((left + outWpx).toDouble()).toInt().coerceIn(0, bitmap.width); val cb = Math.ceil((top + outHpx).toDouble()).toInt().coerceIn(0, bitmap.height)
        // A clip that collapses to nothing, with the content entirely off the bitmap, skips
        // rendering.
        if (cl < cr && ct < cb) page.render(bitmap, Rect(cl, ct, cr, cb), matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
    }

    fun renderPageFull(page: PdfRenderer.Page, bitmap: Bitmap, tw: Int, th: Int, crop: NormalizedCropRect, rot: Int, lock: Boolean, margin: Float) = renderCroppedPage(page, bitmap, tw, th, 1f, 0f, crop, rot, lock, margin)

    /**
     * Lookup order: user map bold key, user map plain key, index map bold key, index map plain
     * key, then the fixed name rules, then the category default. The first hit returns. The
     * returned file may not be loaded, so callers check lineCache.
     */
    fun resolveFontFileName(category: FontFamily, name: String?, bold: Boolean): String? {
        val raw = name?.trim().orEmpty(); val lower = raw.lowercase(Locale.US)
        if (lower.isNotEmpty()) {
            synchronized(DocumentConverter.bitmapCache) {
                // For bold text "<name> bold" is tried first. For example, bold "simhei" looks up
                // "simhei bold" before "simhei".
                if (bold) { DocumentConverter.cache["$lower bold"]?.let { return it } }
                DocumentConverter.cache[lower]?.let { return it }
                if (bold) { DocumentConverter.bitmapCache["$lower bold"]?.let { return it } }
                DocumentConverter.bitmapCache[lower]?.let { return it }
            }
            when {
                // Rules are checked top to bottom, so a narrower name must sit above a broader
                // one. For instance, "cambria math" precedes "cambria", and "calibri light"
                // precedes "calibri".
                raw.contains("小标宋") || lower.contains("fzxbs") || lower.contains("xiaobiaosong") -> return "open_serif_sc_bold.ttf"
                raw.contains("中宋") || lower.contains("zhongsong") || lower.contains("stzhongs") -> return "open_serif_sc_bold.ttf"
                raw.contains("华文宋") || lower.contains("stsong") || raw == "宋体" || raw == "新宋体" || lower == "simsun" || lower == "nsimsun" -> return if (bold) "open_serif_sc_bold.ttf" else "open_serif_sc_regular.ttf"
                raw.contains("仿") || lower.contains("fangsong") || lower.contains("simfang") || lower.contains("stfangso") -> return "open_fangsong_sc.ttf"
                raw.contains("姚体") || lower.contains("yaoti") || lower.contains("fzytk") -> return "open_fangsong_sc.ttf"
                raw.contains("楷") || lower.contains("kaiti") || lower.contains("simkai") || lower.contains("stkaiti") -> return "open_kaiti_sc.ttf"
                raw.contains("行楷") || lower.contains("xingkai") || lower.contains("stxingka") -> return "open_kaiti_sc.ttf"
                raw.contains("隶") || lower.contains("lisu") || lower.contains("simli") || lower.contains("stliti") -> return "open_kaiti_sc.ttf"
                raw.contains("新魏") || lower.contains("xinwei") || lower.contains("stxinwei") -> return "open_kaiti_sc.ttf"
                raw.contains("舒体") || lower.contains("shuti") || lower.contains("fzstk") -> return "open_kaiti_sc.ttf"
                lower.contains("stxihei") || raw.contains("华文细黑") || lower.contains("yahei light") || lower.contains("dengxian light") || raw.contains("雅黑 light") || raw.contains("等线 light") -> return "open_sans_sc_light.ttf"
                raw.contains("彩云") || lower.contains("caiyun") || lower.contains("stcaiyun") || raw.contains("琥珀") || lower.contains("hupo") || lower.contains("sthupo") || raw.contains("大黑") || raw.contains("小标黑") -> return "open_sans_sc_bold.ttf"
                raw == "黑体" || lower == "simhei" || lower == "stheiti" || raw.contains("华文黑体") || raw.contains("方正黑体") -> return if (bold) "open_sans_sc_bold.ttf" else "open_sans_sc_regular.ttf"
                raw.contains("幼圆") || lower.contains("youyuan") || lower.contains("simyou") -> return if (bold) "open_sans_sc_bold.ttf" else "open_sans_sc_regular.ttf"
                lower.contains("segoe ui symbol") || lower.contains("seguisym") || lower.contains("wingding") || lower.contains("webding") || lower == "symbol" || lower.contains("cambria math") -> return "open_math_symbols.ttf"
                lower.contains("cambria") -> return if (bold) "open_cambria_latin_bold.ttf" else "open_cambria_latin.ttf"
                lower.contains("times new roman") || lower == "times" -> return if (bold) "open_serif_latin_bold.ttf" else "open_serif_latin.ttf"
                lower.contains("calibri light") -> return "open_calibri_latin.ttf"
                lower.startsWith("calibri") -> return if (bold) "open_calibri_latin_bold.ttf" else "open_calibri_latin.ttf"
                lower.startsWith("arial") || lower.startsWith("tahoma") || lower.startsWith("verdana") -> return if (bold) "open_sans_latin_bold.ttf" else "open_sans_latin.ttf"
                lower.startsWith("consolas") || lower.startsWith("courier") -> return if (bold) "open_mono_latin_bold.ttf" else "open_mono_latin.ttf"
            }
        }
        // Only Songti and the sans families have a bold file. Bold Kaiti, Fangsong and the light
        // families fall through to their regular default.
        if (bold) { when (category) { FontFamily.SONGTI_SERIF -> return "open_serif_sc_bold.ttf"; FontFamily.YAHEI_SANS, FontFamily.HEITI_HEAVY, FontFamily.DENGXIAN -> return "open_sans_sc_bold.ttf"; else -> {} } }
        return defaultFontFileName(category)
    }

    /**
     * The first path that exists, is over 1 KB and loads wins. Returns null when none qualifies.
     */
    private fun loadSystemTypeface(paths: List<String>): Typeface? {
        for (path in paths) {
            val f = File(path)
            if (f.exists() && f.isFile && f.length() > 1024L) try { return Typeface.createFromFile(f) } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Order: a bundled file from lineCache, then one system font per CJK category, then the
     * generic Android family. fallback = true skips straight to the generic family.
     */
    internal fun createTypeface(category: FontFamily, style: Int, fallback: Boolean, name: String?, bold: Boolean): Typeface {
        if (!fallback) {
            // With a bundled file, the bold bit is stripped from style, so boldness comes only
            // from which file was chosen. BOLD_ITALIC (3) becomes ITALIC (2), and plain BOLD (1)
            // returns the file's typeface unchanged.
            resolveFontFileName(category, name, bold)?.let { fileName -> synchronized(DocumentConverter.styleCache) { DocumentConverter.lineCache[fileName] }?.let { found -> val plain = style and Typeface.BOLD.inv(); return if (plain != 0) Typeface.create(found, plain) else found } }
            // The result is stored even when null, so an absent system font is searched for only
            // once per category. Categories other than the three CJK ones store null unless
            // loadFontIndex already filled them.
            synchronized(DocumentConverter.styleCache) { if (!DocumentConverter.styleCache.containsKey(category)) { val paths = when (category) { FontFamily.SONGTI_SERIF -> listOf("/system/fonts/NotoSerifCJK-Regular.ttc", "/system/fonts/SourceHanSerifSC-Regular.otf", "/system/fonts/SimSun.ttc"); FontFamily.KAITI -> listOf("/system/fonts/SimKai.ttf", "/system/fonts/kaiti.ttf", "/system/fonts/DroidSansFallbackKai.ttf"); FontFamily.FANGSONG -> listOf("/system/fonts/SimFang.ttf", "/system/fonts/fangsong.ttf"); else -> emptyList() }; DocumentConverter.styleCache[category] = loadSystemTypeface(paths) } }
            synchronized(DocumentConverter.styleCache) { DocumentConverter.styleCache[category]?.let { return Typeface.create(it, style) } }
        }
        return when (category) {
            FontFamily.MONOSPACE -> Typeface.create(Typeface.MONOSPACE, style)
            FontFamily.SONGTI_SERIF, FontFamily.FANGSONG, FontFamily.KAITI -> Typeface.create(Typeface.SERIF, style)
            FontFamily.YAHEI_SANS, FontFamily.DEFAULT_SANS, FontFamily.HEITI_HEAVY, FontFamily.DENGXIAN -> Typeface.create(Typeface.SANS_SERIF, style)
            FontFamily.SANS_LIGHT, FontFamily.DENGXIAN_LIGHT -> Typeface.create("sans-serif-light", style)
        }
    }
}

/*
 * Draws a four-page calibration document into a caller-supplied PdfDocument, then exposes static
 * members of PdfRenderer2 and DocumentConverter under the names callers use. Each addTestPage
 * method builds one 595 x 842 point page and opens and closes it itself. PdfDocument allows only
 * one open page at a time, so the page methods must be called one after another. They should also
 * be called in the order 1 to 4 so the page numbers in their PageInfo match the document order.
 * The forwarding members add no logic of their own. The only exceptions are the non-static
 * renderCroppedPage overload, which converts its Int yOffset to Float, and formatMissingFonts,
 * which casts its map.
 */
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

/**
 * A singleton with no state of its own apart from the four alias fields, so every call goes
 * straight to the drawing code or to the delegated statics.
 */
object FontHelper {

    @JvmStatic
    fun addTestPageOne(doc: PdfDocument) {
        // 595 x 842 points is A4 at 72 points per inch, and 1 is the page number recorded for this
        // page.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = doc.startPage(pageInfo)
        val canvas = page.canvas
        // Fills the page with white first, so every later stroke and text lands on an opaque
        // background.
        canvas.drawColor(Color.WHITE)
        // One Paint is reused and mutated throughout. Each draw uses whatever colour, size,
        // typeface, style and alignment were last set, so moving a setter changes every draw after
        // it.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.rgb(150, 150, 150)
        p.textSize = 9f
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        // The header sits at baseline 24, just above the rule at 30, and the footer at baseline
        // 824, just below the rule at 808. Together they mark the top and bottom bands that the
        // checklist on this page refers to.
        canvas.drawText("HEADER TEST: Archive Source https://example.org/doc/calibration-2026 (Toggle 'No Footer' to crop)", 42f, 24f, p)
        canvas.drawLine(42f, 30f, 553f, 30f, p)
        canvas.drawLine(42f, 808f, 553f, 808f, p)
        canvas.drawText("FOOTER TEST: Page 1 of 4  |  Downloaded from Sample Document Repository", 42f, 824f, p)
        canvas.save()
        // 297.5 and 421 are half of 595 and 842, so the watermark is drawn around the page centre.
        // The negative angle tilts it counterclockwise.
        canvas.translate(297.5f, 421f)
        canvas.rotate(-32f)
        p.color = Color.rgb(210, 210, 210)
        p.textSize = 38f
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // CENTER alignment centres each watermark line on x = 0, which is the page centre after
        // the translate.
        p.textAlign = Paint.Align.CENTER
        canvas.drawText("SAMPLE WATERMARK", 0f, -20f, p)
        canvas.drawText("CLEAN MARK TEST", 0f, 30f, p)
        canvas.restore()
        // Resets the alignment left over from the watermark; without this every later line would
        // be centred on its x of 42 or 58.
        p.textAlign = Paint.Align.LEFT
        p.color = Color.BLACK
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 18f
        canvas.drawText("HawkEye Print — 600DPI Laser Calibration (Page 1/4)", 42f, 68f, p)
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        p.textSize = 11f
        canvas.drawText("True 600x600 DPI 1-Bit Pure Black & White Vector Rasterization Benchmark", 42f, 90f, p)
        var y = 130f
        for (size in listOf(8f, 10f, 12f, 14f, 18f)) {
            p.textSize = size
            p.typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
            canvas.drawText("[${size.toInt()}pt] The quick brown fox jumps over the lazy dog 0123456789", 42f, y, p)
            // Each line advances by its own size plus 14. Worked through: y goes 130, 152, 176,
            // 202, 230 and ends at 262 after the 18 pt line.
            y += size + 14f
        }
        y += 12f
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 13f
        canvas.drawText("Multi-Language & Fine Stroke Clarity Check:", 42f, y, p)
        y += 24f
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        p.textSize = 11.5f
        // Each line steps down 24 points. Starting from y = 298, the five lines land at 298
        // through 394, and y ends at 418.
        for (line in listOf("• English: Crisp edges without gray halftone dots on 600DPI monochrome laser engines.", "• 中文测试：鹰眼打印 600DPI 纯黑白超清锐化，彻底解决无线打印锯齿与小字发虚。", "• 日本語テスト：600DPI レーザープリンター直接出力・文字の輪郭をくっきり再現。", "• 한국어 테스트: 600DPI 고해상도 레이저 인쇄 및 시험지 배경 화이트닝 필터 테스트.", "• Español: Impresión láser directa a 600 DPI con nitidez extrema en textos pequeños.")) {
            canvas.drawText(line, 42f, y, p)
            y += 24f
        }
        y += 20f
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.2f
        // The box is 150 points tall, so the title at y + 28 and the four items at y + 54 to y +
        // 126 all fall inside it. With the values above, the box spans 438 to 588.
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

    @JvmStatic
    fun addTestPageTwo(doc: PdfDocument) {
        // Page number 2 of the same 595 x 842 size.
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
        // Grey 218 per channel is the #DADADA that the text of Zone A describes. The filled box is
        // drawn before the text so the text sits on top of it.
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
        // A saturated red, used for both the grading note and the stamp box below it.
        p.color = Color.rgb(220, 38, 38)
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        p.textSize = 16f
        canvas.drawText("✓ Score: 98 / 100 — Excellent! (Red Grading Note)", 58f, 258f, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2.5f
        // Outlines the area around RED STAMP TEST, which is drawn at (402, 260), inside 380 to 535
        // by 228 to 282.
        canvas.drawRoundRect(RectF(380f, 228f, 535f, 282f), 6f, 6f, p)
        p.style = Paint.Style.FILL
        p.textSize = 12f
        canvas.drawText("RED STAMP TEST", 402f, 260f, p)
        p.style = Paint.Style.STROKE
        p.color = Color.rgb(180, 180, 180)
        p.strokeWidth = 1f
        canvas.drawRoundRect(RectF(42f, 330f, 553f, 520f), 10f, 10f, p)
        p.style = Paint.Style.FILL
        // 125 per channel is the #7D7D7D that the Zone B text names.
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

    @JvmStatic
    fun addTestPageThree(doc: PdfDocument) {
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
        // Five x positions bound four text columns. 553 serves only as the right border.
        val cols = floatArrayOf(42f, 150f, 360f, 460f, 553f)
        // Rows 0 to 7 draw eight horizontal lines, framing seven rows of 32 points each from y 96
        // to 320.
        for (row in 0..7) { canvas.drawLine(42f, 96f + row * 32f, 553f, 96f + row * 32f, p) }
        // The vertical lines run the same 96 to 320 span as the row lines.
        for (x in cols) { canvas.drawLine(x, 96f, x, 96f + 7 * 32f, p) }
        p.style = Paint.Style.FILL
        p.textSize = 11f
        val rowsData = listOf(listOf("Item ID", "Test Parameter", "Target Spec", "Result"), listOf("CAL-01", "Horizontal & Vertical Hairline", "600x600 DPI", "PASS"), listOf("CAL-02", "1-Bit Monochrome Threshold", "Pure B&W", "PASS"), listOf("CAL-03", "Floyd-Steinberg Halftone", "Smooth Ramp", "PASS"), listOf("CAL-04", "Brother PCL5e / PJL Raw Socket", "Port 9100", "PASS"), listOf("CAL-05", "IPP / AirPrint Raster Stream", "Port 631", "PASS"), listOf("CAL-06", "Manual Duplex Even Reverse", "Auto Order", "PASS"))
        for ((rowIndex, rowStr) in rowsData.withIndex()) {
            p.typeface = if (rowIndex == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // The baseline sits 21 points below each row's top line, inside the 32-point row. For
            // example, row 0 draws at 117.
            val textY = 96f + rowIndex * 32f + 21f
            for (i in rowStr.indices) { canvas.drawText(rowStr[i], cols[i] + 8f, textY, p) }
        }
        // 96 + 224 + 48 = 368. This places the ramp title 48 points below the table's bottom line.
        val rampY = 96f + 7 * 32f + 48f
        p.typeface = Typeface.DEFAULT_BOLD
        p.textSize = 13f
        canvas.drawText("Grayscale Density Ramp (10% -> 90%):", 42f, rampY, p)
        val startX = 42f
        // 511 is the width from 42 to 553, split into nine slots of about 56.8 points each.
        val boxWidth = (511f / 9f)
        for (i in 1..9) {
            val pct = i * 10
            // Integer division makes the grey level step down as the percentage rises. For
            // example, 10 percent gives 90 * 255 / 100 = 229, and 90 percent gives 25. The values
            // already fall within 0 to 255.
            val color = ((100 - pct) * 255 / 100).coerceIn(0, 255)
            p.color = Color.rgb(color, color, color)
            // Each box is 4 points narrower than its slot, which leaves a gap. Boxes span 386 to
            // 440 vertically.
            canvas.drawRect(startX + (i - 1) * boxWidth, rampY + 18f, startX + (i - 1) * boxWidth + boxWidth - 4f, rampY + 18f + 54f, p)
            p.color = Color.BLACK
            p.typeface = Typeface.DEFAULT
            p.textSize = 10f
            // The label sits at rampY + 90 = 458, below each box, and 12 points in from the slot's
            // left edge.
            canvas.drawText("${pct}%", startX + (i - 1) * boxWidth + 12f, rampY + 18f + 72f, p)
        }
        doc.finishPage(page)
    }

    @JvmStatic
    fun addTestPageFour(doc: PdfDocument) {
        // Page number 4, which ends the set.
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
        // Marks the top edge of this page, so the sheet's orientation can be checked after it is
        // flipped for the second side.
        canvas.drawText("↑ THIS EDGE IS THE TOP OF PAGE 4 ↑", 145f, 145f, p)
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        p.textSize = 12f
        var instructionY = 190f
        // The lines indented with spaces continue the step above them. Every line advances 26
        // points from 190.
        for (line in listOf("How Manual Duplex Wizard Works:", "• Step 1: Prints all Odd pages first (Page 1, Page 3).", "• Step 2: Take the output stack from the top tray (without shuffling the pages),", "          keep the printed side facing UP, and push it back into the bottom paper tray.", "• Step 3: Tap 'Printed Side Up, Print Even Pages' — the app automatically reverses", "          even pages (printing Page 4 first, then Page 2) so Page 4 lands on the back", "          of Page 3 and Page 2 lands on the back of Page 1!")) {
            canvas.drawText(line, 64f, instructionY, p)
            instructionY += 26f
        }
        doc.finishPage(page)
    }

    // The calibration sample's pages above are FontHelper's own. The members below are the names
    // callers use for the render manager's and the converter's statics (PdfRenderer2, DocumentConverter).
    @JvmField val registryLock = DocumentConverter.styleCache
    /**
     * Each alias field holds the value DocumentConverter's property had when FontHelper was first
     * initialized. If that property is later reassigned, these fields do not follow it.
     */
    @JvmField val typefaceCache = DocumentConverter.lineCache
    @JvmField val familyLock = DocumentConverter.bitmapCache
    @JvmField val familyToFile = DocumentConverter.cache

    /** Creates the typefaces the sample pages draw with, so the first page does not wait for them. */
    @JvmStatic fun ensureDefaultTestFont() {
        // Creates the normal and bold styles of both the sans-serif and serif families and
        // discards the results.
        for (style in intArrayOf(Typeface.NORMAL, Typeface.BOLD)) { Typeface.create(Typeface.SANS_SERIF, style); Typeface.create(Typeface.SERIF, style) }
    }

    @JvmStatic fun clearSizedCache() = PdfRenderer2.clearSizedCache()
    @JvmStatic fun releaseRenderer() = PdfRenderer2.releaseRenderer()
    /**
     * releaseMemory, releaseAll and trimCaches all call the same PdfRenderer2.releaseBuffers.
     */
    @JvmStatic fun releaseMemory() = PdfRenderer2.releaseBuffers()
    @JvmStatic fun releaseAll() = PdfRenderer2.releaseBuffers()
    @JvmStatic fun trimCaches() = PdfRenderer2.releaseBuffers()
    /**
     * Passes its arguments through unchanged, as do the other forwarders here.
     */
    @JvmStatic fun buildSliceCacheKey(uri: Uri, slice: VirtualPageSlice) = PdfRenderer2.buildSliceCacheKey(uri, slice)
    @JvmStatic fun getCachedSliceFile(uri: Uri?, sourcePage: Int) = PdfRenderer2.getCachedSliceFile(uri, sourcePage)
    /**
     * The arguments go through positionally, so tw, th, crop, rot, lock and margin must stay in
     * PdfRenderer2's parameter order.
     */
    @JvmStatic fun renderPageFull(page: PdfRenderer.Page, bitmap: Bitmap, tw: Int, th: Int, crop: NormalizedCropRect, rot: Int, lock: Boolean, margin: Float) =
        PdfRenderer2.renderPageFull(page, bitmap, tw, th, crop, rot, lock, margin)
    /**
     * This overload takes shiftUpPx as a Float, while the overload below it takes an Int yOffset,
     * so Kotlin chooses between them by the type of that argument.
     */
    @JvmStatic fun renderCroppedPage(page: PdfRenderer.Page, bitmap: Bitmap, targetWidth: Int, targetHeight: Int, extraScale: Float, shiftUpPx: Float, crop: NormalizedCropRect, rotateCwDeg: Int, lockOrientation: Boolean, safeMarginRatio: Float) =
        PdfRenderer2.renderCroppedPage(page, bitmap, targetWidth, targetHeight, extraScale, shiftUpPx, crop, rotateCwDeg, lockOrientation, safeMarginRatio)
    /** The missing-font line of a conversion; only the font files (the keys) are shown. */
    @Suppress("UNCHECKED_CAST")
    /** The banded print raster's form: the band at [yOffset] rows down the [targetWidth] x [targetHeight] page. */
    fun renderCroppedPage(renderPage: PdfRenderer.Page, destination: Bitmap, targetWidth: Int, targetHeight: Int, scaleFactor: Float, yOffset: Int, cropRect: NormalizedCropRect,
                          rotateCwDeg: Int, lockOrientation: Boolean, safeMarginRatio: Float) =
        PdfRenderer2.renderCroppedPage(renderPage, destination, targetWidth, targetHeight, scaleFactor, yOffset.toFloat(), cropRect, rotateCwDeg, lockOrientation, safeMarginRatio)
    /** The missing-font line of a conversion; only the font files (the keys) are shown. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun formatMissingFonts(missingFonts: Map<*, *>) = DocumentConverter.formatMissingFonts(missingFonts as Map<String, Int>)
    /**
     * This forwarder and the ones below keep the arguments as given. isValidFontFile maps to
     * DocumentConverter.isFontFile, and fileNameFor maps to defaultFontFileName.
     */
    @JvmStatic fun buildFallbackFonts(context: Context) = DocumentConverter.buildFallbackFonts(context)
    @JvmStatic fun displayFontName(fileName: String) = DocumentConverter.displayFontName(fileName)
    @JvmStatic fun downloadFontIndex(context: Context) = DocumentConverter.downloadFontIndex(context)
    @JvmStatic fun loadCachedTypeface(context: Context, fileName: String, category: FontFamily?) = DocumentConverter.loadCachedTypeface(context, fileName, category)
    @JvmStatic fun isValidFontFile(file: File) = DocumentConverter.isFontFile(file)
    @JvmStatic fun fileNameFor(category: FontFamily) = DocumentConverter.defaultFontFileName(category)
}

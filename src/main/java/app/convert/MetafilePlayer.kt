/*
 * Plays EMF and WMF metafile pictures onto an Android canvas and returns the drawn bitmap.
 * renderMetafile picks the player from the leading bytes. Each player walks the records in order:
 * it updates a device-context state, keeps GDI objects in a table, and draws shapes, text and
 * bitmaps through the shared helpers paints, drawShape, drawText and dib. EMF coordinates go
 * through matrix(), which combines the world transform, the window-to-viewport mapping and the
 * device box. WMF first scans the whole file for the window and then plays every record under one
 * fixed canvas scale.
 */
package app.convert

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Windows metafile pictures of Word and PowerPoint files (EMF and WMF): the records that draw
// lines, shapes, text and bitmaps are played on an Android canvas. The device-context state is
// EmfDcState / WmfDcState with the PenObj, BrushObj and FontObj GDI objects.

/** The metafile drawn into a bitmap at most maxWidth x maxHeight; null when the bytes are no metafile. */
internal fun renderMetafile(bytes: ByteArray, maxWidth: Int, maxHeight: Int): Bitmap? {
    // The EMF check reads a 32-bit value at offset 40, so anything shorter than 44 bytes cannot be
    // checked and is rejected.
    if (bytes.size < 44) return null
    val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    return when {
        b.getInt(0) == 1 && b.getInt(40) == 0x464D4520 -> EmfPlayer(b).play(maxWidth, maxHeight)
        // A WMF is accepted either when it starts with the 32-bit value that WmfPlayer.play treats
        // as a leading bounds header, or when it has a 16-bit type of 1 or 2 followed by a header
        // size of 9.
        b.getInt(0) == 0x9AC6CDD7.toInt() || ((b.getShort(0).toInt() == 1 || b.getShort(0).toInt() == 2) && b.getShort(2).toInt() == 9) -> WmfPlayer(b).play(maxWidth, maxHeight)
        else -> null
    }
}

/** COLORREF 0x00BBGGRR as an opaque ARGB colour. */
private fun colorRef(v: Int): Int = Color.rgb(v and 0xFF, (v shr 8) and 0xFF, (v shr 16) and 0xFF)

/**
 * Negative EMF object handles resolve here after their top bit is masked off. Brush index 5 has
 * style 1 and pen index 8 has style 5, which paints() turns into no fill and no stroke. Indices 10
 * to 17 give a default font, and every other index gives a placeholder.
 */
private fun stockObject(index: Int): CacheListener = when (index) {
    0 -> BrushObj(0, Color.WHITE); 1 -> BrushObj(0, Color.LTGRAY); 2 -> BrushObj(0, Color.GRAY); 3 -> BrushObj(0, Color.DKGRAY)
    4 -> BrushObj(0, Color.BLACK); 5 -> BrushObj(1, Color.WHITE)
    6 -> PenObj(1f, 0, Color.WHITE); 7 -> PenObj(1f, 0, Color.BLACK); 8 -> PenObj(0f, 5, Color.BLACK)
    else -> if (index in 10..17) FontObj(12f, false, false, 1) else NoOpObj.INSTANCE
}

/**
 * Either paint can be null: brush style 1 means the shape gets no fill, and pen style 5 means it
 * gets no outline.
 */
private fun paints(pen: PenObj, brush: BrushObj): Pair<Paint?, Paint?> {
    val fill = if (brush.style == 1) null else Paint(Paint.ANTI_ALIAS_FLAG).apply { color = brush.color; style = Paint.Style.FILL }
    val stroke = if (pen.style == 5) null else Paint(Paint.ANTI_ALIAS_FLAG).apply { color = pen.color; style = Paint.Style.STROKE; strokeWidth = pen.width }
    return fill to stroke
}

/**
 * The fill is drawn first and the stroke second, so the outline stays on top. An unfilled shape
 * such as a line gets only the stroke.
 */
private fun drawShape(canvas: Canvas, path: Path, pen: PenObj, brush: BrushObj, filled: Boolean) {
    val (fill, stroke) = paints(pen, brush)
    if (filled && fill != null) canvas.drawPath(path, fill)
    if (stroke != null) canvas.drawPath(path, stroke)
}

/** Text of the current font and colour; the baseline follows TA_BASELINE / TA_BOTTOM, else the top. */
private fun drawText(canvas: Canvas, text: String, x: Float, y: Float, font: FontObj, color: Int, align: Int) {
    // abs() is applied because metafile font heights may be negative. The height is floored at 1
    // so the text size is never zero.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = max(1f, abs(font.height))
        typeface = Typeface.create(Typeface.SANS_SERIF, (if (font.bold) Typeface.BOLD else 0) or (if (font.italic) Typeface.ITALIC else 0))
        // Alignment bits 6 centre the text, bit 2 alone right-aligns it, and anything else
        // left-aligns it.
        textAlign = when (align and 6) { 6 -> Paint.Align.CENTER; 2 -> Paint.Align.RIGHT; else -> Paint.Align.LEFT }
    }
    // Bits 24 take y as the baseline. Bit 8 treats y as the bottom, so the descent is subtracted.
    // Otherwise y is the top, and the negative ascent is subtracted to push the baseline down.
    val baseline = when (align and 24) { 24 -> y; 8 -> y - paint.descent(); else -> y - paint.ascent() }
    canvas.drawText(text, x, baseline, paint)
}

/** A device-independent bitmap (BITMAPINFO and bits at the given offsets) decoded as a BMP file. */
private fun dib(b: ByteBuffer, info: Int, infoSize: Int, bits: Int, bitsSize: Int): Bitmap? {
    // Both ranges must lie inside the buffer, or the record is skipped.
    if (infoSize <= 0 || bitsSize <= 0 || info + infoSize > b.capacity() || bits + bitsSize > b.capacity()) return null
    val file = ByteBuffer.allocate(14 + infoSize + bitsSize).order(ByteOrder.LITTLE_ENDIAN)
    // This prepends the 14-byte BMP file header: the signature, the total size, a zero reserved
    // field, and the offset of the bits. For example, infoSize 40 and bitsSize 1000 give a file of
    // 1054 bytes with the bits at offset 54.
    file.put('B'.code.toByte()).put('M'.code.toByte()).putInt(14 + infoSize + bitsSize).putInt(0).putInt(14 + infoSize)
    file.put(b.array(), info, infoSize).put(b.array(), bits, bitsSize)
    return BitmapFactory.decodeByteArray(file.array(), 0, file.capacity())
}

/**
 * EmfPlayer plays EMF records. Each record's type and byte size sit at offsets 0 and 4 from the
 * record start, and at is passed to record() as that start.
 */
private class EmfPlayer(val b: ByteBuffer) {
    /**
     * Initial state: identity world transform, unit extents, a 1.5-wide black pen, a style-1 brush
     * that does not fill, and a font with charset 134.
     */
    var dc = EmfDcState(0f, 0f, 1f, 1f, 0f, 0f, 1f, 1f, false, false, 1f, 0f, 0f, 1f, 0f, 0f,
        PenObj(1.5f, 0, Color.BLACK), BrushObj(1, Color.WHITE), FontObj(18f, false, false, 134), Color.BLACK, 0, 0f, 0f)
    /**
     * Stack of saved states, pushed by record 33 and unwound by record 34.
     */
    val saved = ArrayList<EmfDcState>()
    /**
     * Objects created by records 38, 39 and 82, keyed by the handle the file gives. Record 40
     * deletes by the same key.
     */
    val objects = HashMap<Int, CacheListener>()
    /**
     * Non-null only between records 59 and 62–64. While it is set, shapes are collected here
     * instead of drawn.
     */
    var path: Path? = null
    /**
     * Set in play() before any record runs. matrix() depends on it.
     */
    lateinit var device: Matrix

    fun int(o: Int) = b.getInt(o)
    fun float(o: Int) = b.getFloat(o)

    fun play(maxWidth: Int, maxHeight: Int): Bitmap? {
        // The picture's bounds are inclusive, hence the +1. For example, 0..999 gives a width of
        // 1000.
        val left = int(8); val top = int(12); val right = int(16); val bottom = int(20)
        val w = max(1, right - left + 1).toFloat(); val h = max(1, bottom - top + 1).toFloat()
        // The scale fits the picture inside the limits and never enlarges it more than 4 times.
        // For example, a 1000 x 2000 picture with limits 500 x 800 gets min(0.5, 0.4) = 0.4 and
        // becomes 400 x 800.
        val scale = min(maxWidth / w, maxHeight / h).coerceAtMost(4f)
        val bitmap = Bitmap.createBitmap(max(1, (w * scale).roundToInt()), max(1, (h * scale).roundToInt()), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.TRANSPARENT)
        // Moves the bounds' top-left corner to the origin, then applies the fit scale.
        device = Matrix().apply { postTranslate(-left.toFloat(), -top.toFloat()); postScale(scale, scale) }
        val canvas = Canvas(bitmap)
        var at = 0
        while (at + 8 <= b.capacity()) {
            val type = int(at); val size = int(at + 4)
            // A size below 8 or a record running past the end stops playback, so a zero size
            // cannot loop forever.
            if (size < 8 || at + size > b.capacity()) break
            record(canvas, type, at)
            // Type 14 is the last record played. It still reaches record() first.
            if (type == 14) break
            at += size
        }
        return bitmap
    }

    /** World transform, then window → viewport, then the picture's device box onto the bitmap. */
    fun matrix(): Matrix {
        val m = Matrix()
        // The values are row-major, so x' = m11·x + m21·y + mDx and y' = m12·x + m22·y + mDy.
        m.setValues(floatArrayOf(dc.m11, dc.m21, dc.mDx, dc.m12, dc.m22, dc.mDy, 0f, 0f, 1f))
        m.postTranslate(-dc.winOrgX, -dc.winOrgY)
        // The window is scaled only when both extents have been set and the window's are nonzero.
        // For example, a window extent of 1000 with a viewport extent of 500 gives a factor of
        // 0.5.
        if (dc.hasWinExt && dc.hasViewExt && dc.winExtX != 0f && dc.winExtY != 0f) m.postScale(dc.viewExtX / dc.winExtX, dc.viewExtY / dc.winExtY)
        m.postTranslate(dc.viewOrgX, dc.viewOrgY)
        m.postConcat(device)
        return m
    }

    /**
     * Reads count points starting at at. Each point is two 16-bit values (4 bytes) or two 32-bit
     * values (8 bytes).
     */
    fun points(at: Int, count: Int, short: Boolean): List<Pair<Float, Float>> = (0 until count).map { i ->
        if (short) b.getShort(at + i * 4).toFloat() to b.getShort(at + i * 4 + 2).toFloat() else int(at + i * 8).toFloat() to int(at + i * 8 + 4).toFloat()
    }

    fun shape(canvas: Canvas, p: Path, filled: Boolean) {
        // Shapes go into the open path bracket in logical coordinates, and the transform is
        // applied when the bracket is drawn. Otherwise the transform is applied only for this one
        // shape and then restored.
        path?.addPath(p) ?: run { canvas.save(); canvas.concat(matrix()); drawShape(canvas, p, dc.curPen, dc.curBrush, filled); canvas.restore() }
    }

    fun record(canvas: Canvas, type: Int, at: Int) {
        when (type) {
            9 -> { dc.winExtX = int(at + 8).toFloat(); dc.winExtY = int(at + 12).toFloat(); dc.enableWinExt() }
            10 -> { dc.setWinOrgX(int(at + 8).toFloat()); dc.setWinOrgY(int(at + 12).toFloat()) }
            11 -> { dc.viewExtX = int(at + 8).toFloat(); dc.viewExtY = int(at + 12).toFloat(); dc.enableViewExt() }
            12 -> { dc.setViewOrgX(int(at + 8).toFloat()); dc.setViewOrgY(int(at + 12).toFloat()) }
            22 -> dc.setTextAlign(int(at + 8))
            24 -> dc.setTextColor(colorRef(int(at + 8)))
            // Moving the current position also starts a new figure in an open path bracket.
            27 -> { dc.setCurX(int(at + 8).toFloat()); dc.setCurY(int(at + 12).toFloat()); path?.moveTo(dc.curX, dc.curY) }
            54 -> {
                val x = int(at + 8).toFloat(); val y = int(at + 12).toFloat()
                shape(canvas, Path().apply { moveTo(dc.curX, dc.curY); lineTo(x, y) }, false)
                dc.setCurX(x); dc.setCurY(y)
            }
            33 -> saved.add(EmfDcState.copy(dc))
            // A negative index counts from the end of the stack. For example, with 3 saved states,
            // -1 picks index 2, that state becomes current, and the stack shrinks to 2. An index
            // outside the stack is ignored.
            34 -> { val i = int(at + 8); val index = if (i < 0) saved.size + i else i; if (index in saved.indices) { dc = saved[index]; while (saved.size > index) saved.removeAt(saved.size - 1) } }
            35 -> { dc.m11 = float(at + 8); dc.m12 = float(at + 12); dc.m21 = float(at + 16); dc.m22 = float(at + 20); dc.mDx = float(at + 24); dc.mDy = float(at + 28) }
            // Mode 1 resets to identity. Mode 2 applies the record's matrix before the current
            // one, mode 3 applies it after, and mode 4 replaces the current one.
            36 -> when (int(at + 32)) {
                1 -> { dc.m11 = 1f; dc.m12 = 0f; dc.m21 = 0f; dc.m22 = 1f; dc.mDx = 0f; dc.mDy = 0f }
                2, 3 -> {
                    val x = floatArrayOf(float(at + 8), float(at + 12), float(at + 16), float(at + 20), float(at + 24), float(at + 28))
                    val c = floatArrayOf(dc.m11, dc.m12, dc.m21, dc.m22, dc.mDx, dc.mDy)
                    val (l, r) = if (int(at + 32) == 2) x to c else c to x
                    // This is a 2x3 affine product in which l is applied first and then r. The
                    // translation row also takes r's translation.
                    dc.m11 = l[0] * r[0] + l[1] * r[2]; dc.m12 = l[0] * r[1] + l[1] * r[3]
                    dc.m21 = l[2] * r[0] + l[3] * r[2]; dc.m22 = l[2] * r[1] + l[3] * r[3]
                    dc.mDx = l[4] * r[0] + l[5] * r[2] + r[4]; dc.mDy = l[4] * r[1] + l[5] * r[3] + r[5]
                }
                4 -> { dc.m11 = float(at + 8); dc.m12 = float(at + 12); dc.m21 = float(at + 16); dc.m22 = float(at + 20); dc.mDx = float(at + 24); dc.mDy = float(at + 28) }
            }
            37 -> {
                val ih = int(at + 8)
                // Handles with the top bit set become stock objects, for example 0x80000007 gives
                // index 7, the black pen. Other handles are looked up in objects. A missing handle
                // or a placeholder changes nothing.
                when (val o = if (ih < 0) stockObject(ih and 0x7FFFFFFF) else objects[ih]) {
                    is PenObj -> dc.curPen = o
                    is BrushObj -> dc.setCurBrush(o)
                    is FontObj -> dc.setCurFont(o)
                    else -> {}
                }
            }
            // Pen: only the low 4 bits of the style are kept. The width comes from offset 16 and
            // the colour from offset 24.
            38 -> objects[int(at + 8)] = PenObj(int(at + 16).toFloat(), int(at + 12) and 0xF, colorRef(int(at + 24)))
            39 -> objects[int(at + 8)] = BrushObj(int(at + 12), colorRef(int(at + 16)))
            // Font: a weight of 600 or more counts as bold, a nonzero byte at 32 as italic, and
            // the byte at 35 as the charset.
            82 -> objects[int(at + 8)] = FontObj(int(at + 12).toFloat(), int(at + 28) >= 600, b.get(at + 32).toInt() != 0, b.get(at + 35).toInt() and 0xFF)
            40 -> objects.remove(int(at + 8))
            42, 43 -> {
                val r = RectF(int(at + 8).toFloat(), int(at + 12).toFloat(), int(at + 16).toFloat(), int(at + 20).toFloat())
                shape(canvas, Path().apply { if (type == 42) addOval(r, Path.Direction.CW) else addRect(r, Path.Direction.CW) }, true)
            }
            44 -> {
                val r = RectF(int(at + 8).toFloat(), int(at + 12).toFloat(), int(at + 16).toFloat(), int(at + 20).toFloat())
                shape(canvas, Path().apply { addRoundRect(r, int(at + 24) / 2f, int(at + 28) / 2f, Path.Direction.CW) }, true)
            }
            // Types 85–89 repeat 2–6 with 16-bit points, and kind maps them back. For example, 87
            // becomes 4. Kinds 2 and 5 draw cubic Béziers, 3 draws a closed, filled polygon, and 4
            // and 6 draw polylines. Kinds 5 and 6 continue from the current position and move it
            // to their last point.
            2, 3, 4, 5, 6, 85, 86, 87, 88, 89 -> {
                val short = type >= 85
                val kind = if (short) type - 83 else type
                val pts = points(at + 28, int(at + 24), short)
                if (pts.isNotEmpty()) {
                    val p = Path()
                    val continues = kind == 5 || kind == 6
                    if (continues) p.moveTo(dc.curX, dc.curY) else p.moveTo(pts[0].first, pts[0].second)
                    val rest = if (continues) pts else pts.drop(1)
                    // Points are used in groups of three per curve. For example, kind 2 with 7
                    // points moves to the first point and draws two curves from the other 6. An
                    // incomplete last group is dropped.
                    if (kind == 2 || kind == 5) rest.chunked(3).forEach { c -> if (c.size == 3) p.cubicTo(c[0].first, c[0].second, c[1].first, c[1].second, c[2].first, c[2].second) }
                    else rest.forEach { p.lineTo(it.first, it.second) }
                    if (kind == 3) p.close()
                    if (continues) { dc.setCurX(pts.last().first); dc.setCurY(pts.last().second) }
                    shape(canvas, p, kind == 3)
                }
            }
            59 -> path = Path()
            60 -> {}
            61 -> path?.close()
            // The path is cleared before drawing, so later shapes draw directly again. Type 62
            // uses a style-5 pen, giving fill only. Type 64 skips the fill, giving stroke only.
            // Type 63 draws both.
            62, 63, 64 -> path?.let { p -> path = null; canvas.save(); canvas.concat(matrix()); drawShape(canvas, p, if (type == 62) PenObj(0f, 5, 0) else dc.curPen, dc.curBrush, type != 64); canvas.restore() }
            84 -> {
                val x = int(at + 36).toFloat(); val y = int(at + 40).toFloat()
                val chars = int(at + 44); val off = int(at + 48)
                // The string is UTF-16LE at 2 bytes per character. Its offset is relative to the
                // record start and must end inside the buffer.
                if (chars > 0 && at + off + chars * 2 <= b.capacity()) {
                    val text = String(b.array(), at + off, chars * 2, Charsets.UTF_16LE)
                    canvas.save(); canvas.concat(matrix()); drawText(canvas, text, x, y, dc.curFont, dc.textColor, dc.textAlign); canvas.restore()
                }
            }
            // The header and bits offsets are relative to the record start. The image is stretched
            // to the width and height at offsets 72 and 76, then recycled after drawing.
            81 -> dib(b, at + int(at + 48), int(at + 52), at + int(at + 56), int(at + 60))?.let { bmp ->
                val x = int(at + 24).toFloat(); val y = int(at + 28).toFloat()
                canvas.save(); canvas.concat(matrix())
                canvas.drawBitmap(bmp, null, RectF(x, y, x + int(at + 72), y + int(at + 76)), Paint(Paint.FILTER_BITMAP_FLAG))
                canvas.restore(); bmp.recycle()
            }
        }
    }
}

/**
 * WmfPlayer plays WMF records. A record's size is counted in 16-bit words at offset 0, its
 * function code is at offset 4, and its parameters start at offset 6.
 */
private class WmfPlayer(val b: ByteBuffer) {
    var dc = WmfDcState(0f, 0f, 1f, 1f, 0f, 0f, 1f, 1f, false, PenObj(1f, 0, Color.BLACK), BrushObj(0, Color.WHITE), FontObj(12f, false, false, 1), Color.BLACK, 0, 0f, 0f)
    val saved = ArrayList<WmfDcState>()
    /**
     * Object table with null holes left by deletions. Selecting and deleting objects both use the
     * slot index.
     */
    val objects = ArrayList<CacheListener?>()
    /**
     * Records start after the 18-byte header, or 22 bytes later when the leading bounds header is
     * present.
     */
    var start = 18
    var bounds = RectF(0f, 0f, 1000f, 1000f)

    fun short(o: Int) = b.getShort(o).toInt()
    fun ushort(o: Int) = b.getShort(o).toInt() and 0xFFFF

    fun play(maxWidth: Int, maxHeight: Int): Bitmap? {
        if (b.getInt(0) == 0x9AC6CDD7.toInt()) {
            // Bounds from the leading header: left, top, right and bottom as 16-bit values.
            bounds = RectF(short(6).toFloat(), short(8).toFloat(), short(10).toFloat(), short(12).toFloat())
            start = 22 + 18
        }
        var at = start
        var windowSet = false
        var extX = 0f; var extY = 0f
        // The window, when the file sets one, defines the picture's extent.
        while (at + 6 <= b.capacity()) {
            val size = b.getInt(at) * 2; val fn = ushort(at + 4)
            // A size below 6, an overrun, or function code 0 ends the scan.
            if (size < 6 || at + size > b.capacity() || fn == 0) break
            // WMF parameters are stored in reverse order, so y comes before x. This first pass
            // only records the window origin and extent.
            if (fn == 0x020B) { bounds.left = short(at + 8).toFloat(); bounds.top = short(at + 6).toFloat() }
            if (fn == 0x020C) { extX = short(at + 8).toFloat(); extY = short(at + 6).toFloat(); windowSet = true }
            at += size
        }
        if (windowSet) { bounds.right = bounds.left + extX; bounds.bottom = bounds.top + extY }
        // Without a window, bounds that are at most 1 wide cannot be scaled, so no picture is
        // made.
        if (!windowSet && bounds.width() <= 1f) return null
        val w = max(1f, abs(bounds.width())); val h = max(1f, abs(bounds.height()))
        val scale = min(maxWidth / w, maxHeight / h).coerceAtMost(4f)
        val bitmap = Bitmap.createBitmap(max(1, (w * scale).roundToInt()), max(1, (h * scale).roundToInt()), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(bitmap)
        // Signed width and height are used, so negative extents flip the drawing. For example,
        // bounds 2000 x 1000 with limits 1000 x 1000 give a 1000 x 500 bitmap and a scale of 0.5.
        canvas.scale(bitmap.width / bounds.width(), bitmap.height / bounds.height())
        canvas.translate(-bounds.left, -bounds.top)
        at = start
        while (at + 6 <= b.capacity()) {
            val size = b.getInt(at) * 2; val fn = ushort(at + 4)
            if (size < 6 || at + size > b.capacity() || fn == 0) break
            record(canvas, fn, at + 6, size - 6)
            at += size
        }
        return bitmap
    }

    /**
     * New objects take the lowest free slot. For example, with [pen, null, brush], a new font goes
     * into slot 1.
     */
    fun add(o: CacheListener) { val free = objects.indexOf(null); if (free >= 0) objects[free] = o else objects.add(o) }

    fun record(canvas: Canvas, fn: Int, p: Int, len: Int) {
        when (fn) {
            0x020B -> { dc.winOrgY = short(p).toFloat(); dc.winOrgX = short(p + 2).toFloat() }
            0x020C -> { dc.winExtY = short(p).toFloat(); dc.winExtX = short(p + 2).toFloat() }
            0x0209 -> dc.textColor = colorRef(b.getInt(p))
            0x012E -> dc.textAlign = ushort(p)
            0x001E -> saved.add(WmfDcState.copy(dc))
            // Restoring pops only the most recent saved state, and does nothing on an empty stack.
            0x0127 -> if (saved.isNotEmpty()) dc = saved.removeAt(saved.size - 1)
            0x02FA -> add(PenObj(short(p + 2).toFloat(), ushort(p) and 0xF, colorRef(b.getInt(p + 6))))
            0x02FC -> add(BrushObj(ushort(p), colorRef(b.getInt(p + 2))))
            0x02FB -> add(FontObj(short(p).toFloat(), short(p + 8) >= 600, b.get(p + 10).toInt() != 0, b.get(p + 13).toInt() and 0xFF))
            // Objects that are not drawn still occupy a slot, so later slot numbers stay in line
            // with the file.
            0x00F7, 0x0142, 0x01F9 -> add(NoOpObj.INSTANCE)
            0x012D -> when (val o = objects.getOrNull(ushort(p))) { is PenObj -> dc.curPen = o; is BrushObj -> dc.setCurBrush(o); is FontObj -> dc.setCurFont(o); else -> {} }
            0x01F0 -> ushort(p).let { if (it < objects.size) objects[it] = null }
            0x0214 -> { dc.curY = short(p).toFloat(); dc.curX = short(p + 2).toFloat() }
            0x0213 -> {
                val y = short(p).toFloat(); val x = short(p + 2).toFloat()
                drawShape(canvas, Path().apply { moveTo(dc.curX, dc.curY); lineTo(x, y) }, dc.curPen, dc.curBrush, false)
                dc.curX = x; dc.curY = y
            }
            0x041B, 0x0418 -> {
                // Rectangle parameters are stored in reverse order: bottom, right, top, left.
                val r = RectF(short(p + 6).toFloat(), short(p + 4).toFloat(), short(p + 2).toFloat(), short(p).toFloat())
                drawShape(canvas, Path().apply { if (fn == 0x0418) addOval(r, Path.Direction.CW) else addRect(r, Path.Direction.CW) }, dc.curPen, dc.curBrush, true)
            }
            // Point count first, then points stored as x before y. 0x0324 closes and fills the
            // shape, while 0x0325 only strokes.
            0x0324, 0x0325 -> {
                val n = short(p)
                val path = Path()
                for (i in 0 until n) { val x = short(p + 2 + i * 4).toFloat(); val y = short(p + 4 + i * 4).toFloat(); if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }
                if (fn == 0x0324) path.close()
                drawShape(canvas, path, dc.curPen, dc.curBrush, fn == 0x0324)
            }
            0x0521 -> {
                val n = short(p)
                if (n > 0 && p + 2 + n <= b.capacity()) {
                    // Charset 134 decodes the text as GBK. Every other charset decodes it as
                    // ISO-8859-1.
                    val text = String(b.array(), p + 2, n, if (dc.curFont.charset == 134) charset("GBK") else Charsets.ISO_8859_1)
                    // The string is padded to an even length before the coordinates. For example,
                    // n = 5 gives 6, so y is read at p+8 and x at p+10.
                    val q = p + 2 + ((n + 1) and 1.inv())
                    drawText(canvas, text, short(q + 2).toFloat(), short(q).toFloat(), dc.curFont, dc.textColor, dc.textAlign)
                }
            }
            0x0A32 -> {
                val y = short(p).toFloat(); val x = short(p + 2).toFloat(); val n = short(p + 4); val options = ushort(p + 6)
                // When either option bit 2 or 4 is set, an 8-byte rectangle comes before the
                // string.
                val textAt = p + 8 + (if (options and 6 != 0) 8 else 0)
                if (n > 0 && textAt + n <= b.capacity()) {
                    val text = String(b.array(), textAt, n, if (dc.curFont.charset == 134) charset("GBK") else Charsets.ISO_8859_1)
                    drawText(canvas, text, x, y, dc.curFont, dc.textColor, dc.textAlign)
                }
            }
            0x0F43 -> {
                // STRETCHDIB: raster op, colour usage, source box, destination box, then the DIB.
                val dh = short(p + 14).toFloat(); val dw = short(p + 16).toFloat(); val dy = short(p + 18).toFloat(); val dx = short(p + 20).toFloat()
                val info = p + 22
                // The header size plus 4 bytes per palette entry for 8 bits per pixel or fewer.
                // The entry count comes from the used-colours field, or 2^bits when that field is
                // 0. For example, a 40-byte header with 8 bits gives 40 + 4·256 = 1064.
                val infoSize = b.getInt(info) + 4 * (if (ushort(info + 14) <= 8) (b.getInt(info + 32).takeIf { it > 0 } ?: (1 shl ushort(info + 14))) else 0)
                // The bits fill the rest of the record after the 22 bytes of fields and the
                // header.
                dib(b, info, infoSize, info + infoSize, len - 22 - infoSize)?.let { bmp ->
                    canvas.drawBitmap(bmp, null, RectF(dx, dy, dx + dw, dy + dh), Paint(Paint.FILTER_BITMAP_FLAG)); bmp.recycle()
                }
            }
        }
    }
}

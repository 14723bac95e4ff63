/*
 * Converts a PPTX package to PDF pages in two phases. readPptx reads the slide size from
 * presentation.xml and turns each slide's shape tree into PptSlideShape records: position,
 * geometry, fill and line, picture bytes, table or text paragraphs. Shapes that leave out position
 * or text defaults take them from the matching placeholder of the slide's layout. drawSlides then
 * draws one page per slide, sized in points (EMU / 12700). Shapes are drawn in tree order, so
 * later shapes paint over earlier ones. Text goes through textLayout, which builds StaticLayouts
 * from FontSpans and adds fonts that are not yet available to the caller's missing map.
 */
package app.convert

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// PowerPoint (PPTX): slides in slide-number order (ArchiveEntryOrder 2), each read into
// PptSlideModel shapes and drawn as one page of the slide's size.

/** The slides of a presentation and the slide size in EMU. */
internal class Deck(val widthEmu: Long, val heightEmu: Long, val slides: List<PptSlideModel>)

/**
 * 12700 EMU make one point, so the default line width of 9525 EMU is 0.75 pt.
 */
private const val EMU_PER_PT = 12700f

internal fun DocumentConverter.readPptx(parts: Map<String, ByteArray>): Deck {
    // A package without presentation.xml is rejected with a localized message.
    val presentation = parts["ppt/presentation.xml"]?.let { parseXml(it) }
        ?: throw IllegalStateException(PdfRenderer2.localize("不是有效的 PowerPoint 文档", "Not a valid PowerPoint document"))
    val size = presentation.findDescendant("sldSz")
    // Without sldSz the default is 9144000 × 6858000 EMU, which is 720 × 540 pt.
    val width = size?.attr("cx")?.toLongOrNull() ?: 9144000L
    val height = size?.attr("cy")?.toLongOrNull() ?: 6858000L
    // Slide parts are ordered by ArchiveEntryOrder(2). The page number is the slide's position in
    // that order plus one, not the number in the file name.
    val names = parts.keys.filter { it.startsWith("ppt/slides/slide") && it.endsWith(".xml") }.sortedWith(ArchiveEntryOrder(2))
    val slides = names.mapIndexed { index, name ->
        val rels = relations(parts, "ppt/slides/_rels/" + name.substringAfterLast('/') + ".rels", "ppt/slides/")
        // The first relationship target containing slideLayouts/ is taken as the layout. Without
        // one, placeholder shapes get no boxes and fall back to 0 for any missing position.
        val layoutBoxes = rels.values.firstOrNull { it.contains("slideLayouts/") }?.let { placeholders(parts, it) } ?: emptyMap()
        val shapes = ArrayList<PptSlideShape>()
        val tree = parseXml(parts[name]!!).findDescendant("spTree")
        // A slide without spTree still becomes a blank page.
        if (tree != null) readShapes(tree, parts, rels, layoutBoxes, shapes)
        PptSlideModel(index + 1, shapes)
    }
    return Deck(width, height, slides)
}

/** Placeholder boxes of a slide layout by placeholder type (title, body …) and index. */
private fun placeholders(parts: Map<String, ByteArray>, layoutName: String): Map<String, PlaceholderBox> {
    // A missing or unparsable-free layout part yields an empty map.
    val tree = parts[layoutName]?.let { parseXml(it) }?.findDescendant("spTree") ?: return emptyMap()
    val out = HashMap<String, PlaceholderBox>()
    for (sp in tree.getChildren("sp")) {
        // Only shapes that carry a ph and their own xfrm become boxes.
        val ph = sp.findDescendant("ph") ?: continue
        val xfrm = sp.getChild("spPr")?.getChild("xfrm") ?: continue
        val off = xfrm.getChild("off"); val ext = xfrm.getChild("ext")
        // A placeholder without a type counts as "body".
        val type = ph.attr("type") ?: "body"
        val title = type == "title" || type == "ctrTitle"
        // defRPr sz is in hundredths of a point, so 4400 gives 44 pt. The defaults are 40 pt for
        // titles and 24 pt for everything else.
        val size = sp.findDescendant("defRPr")?.attr("sz")?.toFloatOrNull()?.div(100f) ?: if (title) 40f else 24f
        val box = PlaceholderBox(off?.attr("x")?.toLongOrNull() ?: 0L, off?.attr("y")?.toLongOrNull() ?: 0L, ext?.attr("cx")?.toLongOrNull() ?: 0L,
            ext?.attr("cy")?.toLongOrNull() ?: 0L, size, title, if (title) "" else "•")
        // Each box is stored twice, under its type and under "idx" plus its index (for example
        // "idx1"), so readShapes can match by index first and by type second. A later layout shape
        // of the same type replaces an earlier one.
        out[type] = box
        ph.attr("idx")?.let { out["idx$it"] = box }
    }
    return out
}

/**
 * srgbClr is hex with full alpha forced on, so "FF0000" becomes 0xFFFF0000. sysClr uses its
 * lastClr. A schemeClr cannot be resolved here and prints as a fixed gray. Without solidFill the
 * result is null, and that fill or stroke is not drawn.
 */
private fun color(e: XmlElement?): Int? = e?.getChild("solidFill")?.let { f ->
    f.getChild("srgbClr")?.attr("val")?.toIntOrNull(16)?.or(0xFF000000.toInt()) ?: f.getChild("sysClr")?.attr("lastClr")?.toIntOrNull(16)?.or(0xFF000000.toInt())
        ?: if (f.getChild("schemeClr") != null) 0xFF444444.toInt() else null
}

private fun readShapes(tree: XmlElement, parts: Map<String, ByteArray>, rels: Map<String, String>, boxes: Map<String, PlaceholderBox>, out: MutableList<PptSlideShape>) {
    for (e in tree.children) {
        // Group shapes keep their properties in grpSpPr.
        val spPr = e.getChild("spPr") ?: e.getChild("grpSpPr")
        // graphicFrame has its xfrm directly on the element instead of inside spPr.
        val xfrm = spPr?.getChild("xfrm") ?: e.getChild("xfrm")
        val ph = e.findDescendant("nvPr")?.getChild("ph")
        // The placeholder box is looked up by "idx" plus the index first, then by type ("body"
        // when absent).
        val box = ph?.let { boxes["idx" + it.attr("idx")] ?: boxes[it.attr("type") ?: "body"] }
        // Each coordinate falls back separately: the shape's own xfrm, then the placeholder box,
        // then 0.
        val x = xfrm?.getChild("off")?.attr("x")?.toLongOrNull() ?: box?.xEmu ?: 0L
        val y = xfrm?.getChild("off")?.attr("y")?.toLongOrNull() ?: box?.yEmu ?: 0L
        val w = xfrm?.getChild("ext")?.attr("cx")?.toLongOrNull() ?: box?.wEmu ?: 0L
        val h = xfrm?.getChild("ext")?.attr("cy")?.toLongOrNull() ?: box?.hEmu ?: 0L
        // rot is in 60000ths of a degree, so 5400000 gives 90°.
        val rotation = (xfrm?.attr("rot")?.toFloatOrNull() ?: 0f) / 60000f
        val ln = spPr?.getChild("ln")
        val stroke = color(ln)
        val strokeWidth = (ln?.attr("w")?.toFloatOrNull() ?: 9525f) / EMU_PER_PT
        // grpSp recurses with the same out list, so grouped shapes join the flat list in document
        // order. Other element names are ignored.
        when (e.localName) {
            "sp", "cxnSp" -> {
                // Text exists only with a txBody. The placeholder box supplies the default size,
                // boldness and bullet.
                val paragraphs = e.getChild("txBody")?.let { paragraphs(it, box) } ?: emptyList()
                // A connector without a preset geometry becomes a line. A null geometry with no
                // custom path draws no path at all.
                val geom = spPr?.getChild("prstGeom")?.attr("prst") ?: if (e.localName == "cxnSp") "line" else null
                // Each custom path's coordinate space defaults to the shape's EMU size. Each
                // command's pt children are flattened into x,y pairs.
                val custom = spPr?.getChild("custGeom")?.getChild("pathLst")?.getChildren("path")?.map { p ->
                    PptCustomPath(p.attr("w")?.toFloatOrNull() ?: w.toFloat(), p.attr("h")?.toFloatOrNull() ?: h.toFloat(), ArrayList(p.children.map { c ->
                        CustomPathCommand(c.localName, c.getChildren("pt").flatMap { pt -> listOf(pt.attr("x")?.toFloatOrNull() ?: 0f, pt.attr("y")?.toFloatOrNull() ?: 0f) })
                    }))
                } ?: emptyList()
                // The line is dashed when prstDash is present and not "solid". Arrow heads count
                // when headEnd or tailEnd has a type other than "none".
                out.add(PptSlideShape(x, y, w, h, paragraphs, null, geom, custom, color(spPr), stroke, strokeWidth, ln?.getChild("prstDash")?.attr("val").let { it != null && it != "solid" },
                    rotation, xfrm?.attr("flipH") == "1", xfrm?.attr("flipV") == "1", ln?.getChild("headEnd")?.attr("type").let { it != null && it != "none" },
                    ln?.getChild("tailEnd")?.attr("type").let { it != null && it != "none" }, null, false, 0))
            }
            "pic" -> {
                // Picture bytes come from blip embed, then the relationship target, then the part.
                // A picture whose part is missing is dropped.
                val data = e.findDescendant("blip")?.attr("embed")?.let { rels[it] }?.let { parts[it] }
                if (data != null) out.add(PptSlideShape(x, y, w, h, emptyList<Any>(), data, null, emptyList<Any>(), null, stroke, strokeWidth, false, rotation, false, false, false, false, null, false, 0x10090))
            }
            "graphicFrame" -> e.findDescendant("tbl")?.let { tbl ->
                val cols = tbl.getChild("tblGrid")?.getChildren("gridCol")?.map { it.attr("w")?.toLongOrNull() ?: 0L } ?: emptyList()
                // Row heights and cell rows are collected in the same order, so index r matches in
                // drawSlideTable.
                val heights = ArrayList<Long>(); val rows = ArrayList<List<PptTableCell>>()
                for (tr in tbl.getChildren("tr")) {
                    // A row without h defaults to 370840 EMU, which is 29.2 pt.
                    heights.add(tr.attr("h")?.toLongOrNull() ?: 370840L)
                    // Every tc is kept, including merge continuations (hMerge/vMerge). Spans
                    // default to 1.
                    rows.add(tr.getChildren("tc").map { tc ->
                        PptTableCell(tc.getChild("txBody")?.let { paragraphs(it, null) } ?: emptyList<PptParagraph>(), tc.attr("gridSpan")?.toIntOrNull() ?: 1, tc.attr("rowSpan")?.toIntOrNull() ?: 1,
                            tc.attr("hMerge") == "1", tc.attr("vMerge") == "1", color(tc.getChild("tcPr")))
                    })
                }
                // A table shape carries only the table model; fills, lines and text stay empty.
                out.add(PptSlideShape(x, y, w, h, emptyList<Any>(), null, null, emptyList<Any>(), null, null, 0f, false, 0f, false, false, false, false,
                    PptTableModel(cols, heights, ArrayList(rows)), false, 0))
            }
            "grpSp" -> readShapes(e, parts, rels, boxes, out)
        }
    }
}

/**
 * Each a:p becomes one PptParagraph.
 */
private fun paragraphs(body: XmlElement, box: PlaceholderBox?): List<PptParagraph> = body.getChildren("p").map { p ->
    val pPr = p.getChild("pPr")
    val runs = ArrayList<DocxRun>()
    // Paragraph defaults come from the placeholder box (titles are bold), or 18 pt and not bold
    // outside a placeholder. Runs override them through rPr.
    var size = box?.defaultFontSizePt ?: 18f
    var bold = box?.isTitle ?: false
    for (r in p.children) {
        // Only text runs, fields and line breaks produce runs; pPr, endParaRPr and anything else
        // are skipped.
        if (r.localName != "r" && r.localName != "fld" && r.localName != "br") continue
        // A line break becomes a "\n" run using the paragraph defaults.
        if (r.localName == "br") { runs.add(DocxRun("\n", size, bold, false, null, 0x80)); continue }
        val rPr = r.getChild("rPr")
        // Run sz is in hundredths of a point, so 2400 gives 24 pt.
        val runSize = rPr?.attr("sz")?.toFloatOrNull()?.div(100f) ?: size
        // b="1" makes a run bold and any other value makes it plain. Without b, the run inherits
        // the paragraph default.
        val runBold = rPr?.attr("b")?.let { it == "1" } ?: bold
        runs.add(DocxRun(r.getChild("t")?.textBuilder?.toString() ?: "", runSize, runBold, rPr?.attr("i") == "1", rPr?.attr("u").let { it != null && it != "none" },
            rPr?.attr("strike").let { it != null && it != "noStrike" }, null, color(rPr), null, rPr?.getChild("ea")?.attr("typeface"), rPr?.getChild("latin")?.attr("typeface"),
            null, null, null))
    }
    // Only "ctr" and "r" change the alignment; justified and other values print left-aligned.
    val align = when (pPr?.attr("algn")) { "ctr" -> Layout.Alignment.ALIGN_CENTER; "r" -> Layout.Alignment.ALIGN_OPPOSITE; else -> Layout.Alignment.ALIGN_NORMAL }
    // An explicit buChar wins. Otherwise, non-title placeholder paragraphs with at least one run
    // get the box's bullet unless buNone is present. Titles carry "" and stay unbulleted.
    val bullet = pPr?.getChild("buChar")?.attr("char") ?: if (pPr?.getChild("buNone") == null && box != null && !box.isTitle && runs.isNotEmpty()) box.defaultBulletChar else ""
    // spcPct is in thousandths of a percent, so 150000 gives a line-spacing multiplier of 1.5.
    val spacing = pPr?.getChild("lnSpc")?.getChild("spcPct")?.attr("val")?.toFloatOrNull()?.div(100000f) ?: 1f
    // spcPts values are hundredths of a point (600 → 6 pt), and marL is EMU converted to points. A
    // paragraph whose runs are all blank is flagged. A non-empty bullet gets a trailing space.
    PptParagraph(runs, align, size, bold, runs.all { it.text.isBlank() }, spacing, pPr?.getChild("spcBef")?.findDescendant("spcPts")?.attr("val")?.toFloatOrNull()?.div(100f) ?: 0f,
        pPr?.getChild("spcAft")?.findDescendant("spcPts")?.attr("val")?.toFloatOrNull()?.div(100f) ?: 0f,
        (pPr?.attr("marL")?.toFloatOrNull() ?: 0f) / EMU_PER_PT, if (bullet.isEmpty()) "" else "$bullet ")
}

/**
 * One StaticLayout per paragraph at the given width, in the same order as the input.
 */
private fun DocumentConverter.textLayout(paragraphs: List<PptParagraph>, width: Float, missing: MutableMap<String, FontFamily?>): List<Pair<PptParagraph, StaticLayout>> =
    paragraphs.map { p ->
        val text = SpannableStringBuilder(p.bulletPrefix)
        // The bullet prefix opens the text without a span, so it draws with the plain paint.
        @Suppress("UNCHECKED_CAST")
        for (run in p.runs as List<DocxRun>) {
            // Each FontSpan covers exactly one run's range, from start to the new length.
            val start = text.length
            text.append(run.text)
            // A run with any character at or above U+2E80 prefers its east-Asian typeface; other
            // runs prefer the Latin one. Each falls back to the other name.
            val name = if (run.text.any { it.code >= 0x2E80 }) run.fontHint ?: run.asciiFontHint else run.asciiFontHint ?: run.fontHint
            val category = DocumentConverter.mapFontCategory(name, false)
            // A font whose file name resolves but which is not available is added to missing under
            // that file name.
            DocumentConverter.resolveFontFileName(category, name, run.isBold)?.let { if (!DocumentConverter.hasFontFor(category, name, run.isBold)) missing[it] = category }
            text.setSpan(FontSpan(run.fontSizePt ?: p.defaultFontSizePt, run.isBold, run.isItalic, run.isUnderline, run.isStrike, null, run.color ?: 0xFF000000.toInt(),
                category, name, false, false, 0), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The paint supplies the paragraph's default size and bold for text outside spans, such as
        // the bullet.
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = p.defaultFontSizePt; isFakeBoldText = p.defaultBold }
        // The width is reduced by the paragraph indent but kept at least 8, so zero-width or
        // narrow boxes still lay out.
        p to StaticLayout.Builder.obtain(text, 0, text.length, paint, max(8, (width - p.indentPt).toInt())).setAlignment(p.alignment).setIncludePad(false)
            .setLineSpacing(0f, p.lineSpacingMultiplier).build()
    }

/** One page per slide, the slide's size in points; shapes in document order. */
internal fun DocumentConverter.drawSlides(pdf: PdfDocument, deck: Deck, missing: MutableMap<String, FontFamily?>) {
    // Slide size converted from EMU to points, for example 720 × 540.
    val pageW = deck.widthEmu / EMU_PER_PT; val pageH = deck.heightEmu / EMU_PER_PT
    for (slide in deck.slides) {
        // The page number is the slide's number, which is its position in readPptx's order.
        val page = pdf.startPage(PdfDocument.PageInfo.Builder(pageW.roundToInt(), pageH.roundToInt(), slide.slideNumber).create())
        val canvas = page.canvas
        // Each page starts white before any shapes are drawn.
        canvas.drawColor(-1)
        @Suppress("UNCHECKED_CAST")
        for (shape in slide.shapes as List<PptSlideShape>) drawShape(canvas, shape, missing)
        pdf.finishPage(page)
    }
}

/**
 * The shape's EMU box converted to points.
 */
private fun DocumentConverter.drawShape(canvas: Canvas, s: PptSlideShape, missing: MutableMap<String, FontFamily?>) {
    val box = RectF(s.xEmu / EMU_PER_PT, s.yEmu / EMU_PER_PT, (s.xEmu + s.wEmu) / EMU_PER_PT, (s.yEmu + s.hEmu) / EMU_PER_PT)
    // save/restore confine rotation and flips to this shape, including its text, picture and
    // table.
    canvas.save()
    if (s.rotationDeg != 0f) canvas.rotate(s.rotationDeg, box.centerX(), box.centerY())
    // Flips mirror around the box centre, so the text inside is mirrored too.
    if (s.flipH || s.flipV) canvas.scale(if (s.flipH) -1f else 1f, if (s.flipV) -1f else 1f, box.centerX(), box.centerY())
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    // Strokes are at least 0.5 pt wide. Dashes are 4 on, 3 off.
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = max(0.5f, s.strokeWidthPt); if (s.isDashed) pathEffect = DashPathEffect(floatArrayOf(4f, 3f), 0f) }
    // Nothing is added to the path unless a branch below matches, and then fill and stroke draw
    // nothing.
    val path = Path()
    @Suppress("UNCHECKED_CAST")
    val custom = s.customPaths as List<PptCustomPath>
    when {
        // All custom sub-paths go into one Path, each mapped onto the box.
        custom.isNotEmpty() -> for (cp in custom) {
            // Path units are scaled onto the box: a path 100 wide on a 200 pt box gives sx 2. A
            // zero size assumes EMU and uses 1/12700.
            val sx = if (cp.w > 0f) box.width() / cp.w else 1f / EMU_PER_PT; val sy = if (cp.h > 0f) box.height() / cp.h else 1f / EMU_PER_PT
            @Suppress("UNCHECKED_CAST")
            for (c in cp.cmds as List<CustomPathCommand>) {
                // Points always come in pairs, because readShapes writes x and y for every pt.
                // Each pair is moved into page space.
                @Suppress("UNCHECKED_CAST") val pts = (c.points as List<Float>).chunked(2).map { (px, py) -> box.left + px * sx to box.top + py * sy }
                // Commands not listed, such as arcTo, are ignored. Bézier commands with too few
                // points are dropped.
                when (c.type) {
                    "moveTo" -> pts.firstOrNull()?.let { path.moveTo(it.first, it.second) }
                    "lnTo" -> pts.firstOrNull()?.let { path.lineTo(it.first, it.second) }
                    "cubicBezTo" -> if (pts.size >= 3) path.cubicTo(pts[0].first, pts[0].second, pts[1].first, pts[1].second, pts[2].first, pts[2].second)
                    "quadBezTo" -> if (pts.size >= 2) path.quadTo(pts[0].first, pts[0].second, pts[1].first, pts[1].second)
                    "close" -> path.close()
                }
            }
        }
        s.presetGeom == "ellipse" -> path.addOval(box, Path.Direction.CW)
        // The corner radius is one sixth of the shorter side, so a 120 × 60 box gets a 10 pt
        // radius.
        s.presetGeom == "roundRect" -> path.addRoundRect(box, min(box.width(), box.height()) * 0.1667f, min(box.width(), box.height()) * 0.1667f, Path.Direction.CW)
        // Lines and straight connectors run corner to corner, top-left to bottom-right. Flips
        // produce the other diagonal.
        s.presetGeom == "line" || s.presetGeom?.startsWith("straightConnector") == true -> { path.moveTo(box.left, box.top); path.lineTo(box.right, box.bottom) }
        // Any other preset is drawn as its bounding rectangle.
        s.presetGeom != null -> path.addRect(box, Path.Direction.CW)
    }
    // Fill is drawn before stroke, and a null colour skips that step.
    s.fillColor?.let { fill.color = it; canvas.drawPath(path, fill) }
    s.strokeColor?.let { stroke.color = it; canvas.drawPath(path, stroke) }
    // The picture is stretched into the box, then recycled right after drawing.
    s.imageBytes?.let { bytes -> decodePicture(bytes)?.let { canvas.drawBitmap(it, null, box, Paint(Paint.FILTER_BITMAP_FLAG)); it.recycle() } }
    s.table?.let { drawSlideTable(canvas, it, box, missing) }
    @Suppress("UNCHECKED_CAST")
    val paragraphs = s.paragraphs as List<PptParagraph>
    if (paragraphs.isNotEmpty()) {
        // Text starts 3.6 pt below the top and 7.2 pt in from the left, laid out in the width
        // minus 14.4 pt. Nothing clips it to the box height, so overflow runs below.
        var y = box.top + 3.6f
        for ((p, layout) in textLayout(paragraphs, box.width() - 14.4f, missing)) {
            y += p.spaceBeforePt
            canvas.save(); canvas.translate(box.left + 7.2f + p.indentPt, y); layout.draw(canvas); canvas.restore()
            // Paragraphs stack: space before, layout height, then space after.
            y += layout.height + p.spaceAfterPt
        }
    }
    canvas.restore()
}

/**
 * Draws a DrawingML table from the box's top-left corner. Each row is as tall as its declared
 * height or its tallest cell text, whichever is larger.
 */
private fun DocumentConverter.drawSlideTable(canvas: Canvas, t: PptTableModel, box: RectF, missing: MutableMap<String, FontFamily?>) {
    // Grid column widths converted from EMU to points.
    @Suppress("UNCHECKED_CAST") val cols = (t.colWidthsEmu as List<Long>).map { it / EMU_PER_PT }
    val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 0.75f; color = 0xFF000000.toInt() }
    var y = box.top
    @Suppress("UNCHECKED_CAST")
    for ((r, row) in (t.rows as List<List<PptTableCell>>).withIndex()) {
        val minHeight = ((t.rowHeightsEmu as List<Long>).getOrNull(r) ?: 0L) / EMU_PER_PT
        var x = box.left
        // x advances one grid column per tc, and each cell's width adds the gridSpan columns
        // starting at its index. A span of 2 at c = 1 covers cols[1] + cols[2]. A missing column
        // adds 0.
        val cells = row.mapIndexed { c, cell -> val w = cols.drop(c).take(max(1, cell.gridSpan)).sum(); val cx = x; x += cols.getOrElse(c) { 0f }; Triple(cell, cx, w) }
        @Suppress("UNCHECKED_CAST")
        val layouts = cells.map { (cell, _, w) -> if (cell.hMerge || cell.vMerge) emptyList() else textLayout(cell.paragraphs as List<PptParagraph>, w - 14.4f, missing) }
        // The row height is the declared height or the tallest cell's text plus 7.2 pt, whichever
        // is larger. Text of 40 pt in a 29.2 pt row gives 47.2 pt.
        val height = max(minHeight, layouts.maxOfOrNull { l -> l.sumOf { it.second.height.toDouble() }.toFloat() + 7.2f } ?: 0f)
        for ((i, c) in cells.withIndex()) {
            val (cell, cx, w) = c
            // hMerge cells draw nothing, because the spanning cell's width already covers them.
            // vMerge cells still draw their fill and border.
            if (cell.hMerge) continue
            // The fill goes first, so text and border sit on top.
            cell.fillColor?.let { canvas.drawRect(cx, y, cx + w, y + height, Paint().apply { color = it }) }
            var ty = y + 3.6f
            // Cell paragraphs stack without their spacing, starting 3.6 pt below the row top and
            // 7.2 pt in.
            for ((_, layout) in layouts[i]) { canvas.save(); canvas.translate(cx + 7.2f, ty); layout.draw(canvas); canvas.restore(); ty += layout.height }
            // Every drawn cell gets its own 0.75 pt black border.
            canvas.drawRect(cx, y, cx + w, y + height, line)
        }
        // Rows are not split or moved to new pages; each one simply follows the previous.
        y += height
    }
}

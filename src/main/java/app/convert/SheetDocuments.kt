/*
 * Turns spreadsheet data into PDF tables in two steps. readXlsx turns a workbook's parts into
 * Sheet grids: shared strings by index, display names through the workbook relationships, and each
 * worksheet's cells placed by their references into a padded row/column list of strings.
 * drawSheets then prints each non-empty Sheet on its own run of pages. It measures columns once
 * per sheet, shrinks them together when they overflow the printable width, and cuts rows into
 * pages by height. While drawing, fonts that resolve to a file but are not yet available are added
 * to the caller's missing map.
 */
package app.convert

import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.text.TextPaint
import android.text.TextUtils
import kotlin.math.max
import kotlin.math.min

// Excel (XLSX) and CSV/TSV: every sheet a grid of text cells, printed as tables on A4 pages.

/** One sheet: its name and its rows of cell texts. */
internal class Sheet(val name: String, val rows: List<List<String>>)

/** Worksheets in sheet-number order (ArchiveEntryOrder 1) with their names from the workbook. */
internal fun DocumentConverter.readXlsx(parts: Map<String, ByteArray>): List<Sheet> {
    /**
     * Shared strings are kept by position, because "s" cells below store an index into this list.
     * A plain si uses its t text, and a rich-text si joins the t texts of its r runs. Without
     * sharedStrings.xml the list is empty and every "s" cell prints blank.
     */
    val strings = parts["xl/sharedStrings.xml"]?.let { parseXml(it) }?.findDescendant("sst")?.getChildren("si")?.map { si ->
        si.getChild("t")?.textBuilder?.toString() ?: si.getChildren("r").joinToString("") { it.getChild("t")?.textBuilder?.toString() ?: "" }
    } ?: emptyList()
    /**
     * Relationship ids of the workbook map to worksheet part names, resolved relative to xl/.
     */
    val rels = relations(parts, "xl/_rels/workbook.xml.rels", "xl/")
    /**
     * Keyed by the worksheet's part name, so the loop below can find the display name from the
     * part it is reading.
     */
    val names = HashMap<String, String>()
    parts["xl/workbook.xml"]?.let { parseXml(it) }?.findDescendant("sheets")?.getChildren("sheet")?.forEach { s ->
        val target = s.attr("id")?.let { rels[it] } ?: return@forEach
        names[target] = s.attr("name") ?: ""
    }
    /**
     * Only parts under xl/worksheets/ named sheet*.xml count, ordered by ArchiveEntryOrder(1).
     * parts[name]!! holds because name comes from parts.keys.
     */
    return parts.keys.filter { it.startsWith("xl/worksheets/sheet") && it.endsWith(".xml") }.sortedWith(ArchiveEntryOrder(1)).map { name ->
        val grid = ArrayList<MutableList<String>>()
        // A worksheet without sheetData yields an empty grid, and drawSheets skips it.
        parseXml(parts[name]!!).findDescendant("sheetData")?.getChildren("row")?.forEach { row ->
            val r = (row.attr("r")?.toIntOrNull() ?: (grid.size + 1)) - 1
            while (grid.size <= r) grid.add(ArrayList())
            // next tracks one past the last placed cell, so cells without a reference fill the
            // following columns.
            var next = 0
            for (c in row.getChildren("c")) {
                val col = c.attr("r")?.let { column(it) } ?: next
                next = col + 1
                val v = c.getChild("v")?.textBuilder?.toString()
                // Cell type: "s" is a shared-string index (an out-of-range index prints ""),
                // inlineStr holds its own text, "b" prints TRUE only for "1", and anything else
                // goes through number().
                val text = when (c.attr("t")) {
                    "s" -> v?.toIntOrNull()?.let { strings.getOrNull(it) } ?: ""
                    "inlineStr" -> c.getChild("is")?.getChild("t")?.textBuilder?.toString() ?: ""
                    "b" -> if (v == "1") "TRUE" else "FALSE"
                    else -> v?.let { number(it) } ?: ""
                }
                val cells = grid[r]
                // The row is padded with empty strings up to col, so sparse cells leave blank
                // columns before them.
                while (cells.size <= col) cells.add("")
                cells[col] = text
            }
        }
        // Trailing rows that are empty or all blank are dropped. A sheet left with no rows is
        // skipped when drawing.
        while (grid.isNotEmpty() && grid.last().all { it.isEmpty() }) grid.removeAt(grid.size - 1)
        // Falls back to the part's file name without .xml, for example "sheet3", when the workbook
        // gave no name or an empty one.
        Sheet(names[name]?.takeIf { it.isNotEmpty() } ?: name.substringAfterLast('/').removeSuffix(".xml"), grid)
    }
}

/** "B12" → 1. */
private fun column(ref: String): Int {
    // Letters are read as base 26 with A=1, stopping at the first non-letter. For "B12", B gives 2
    // and the result is 1; for "AA1", 1*26+1 = 27 and the result is 26.
    var n = 0
    for (ch in ref) { if (!ch.isLetter()) break; n = n * 26 + (ch.uppercaseChar() - 'A' + 1) }
    return n - 1
}

/** Numbers as written, without a trailing ".0". */
private fun number(v: String): String = v.toDoubleOrNull()?.let { d -> if (d == Math.floor(d) && kotlin.math.abs(d) < 1e15) d.toLong().toString() else d.toString() } ?: v

/**
 * Prints each sheet as a table on A4 pages (landscape when it has more than six columns): the
 * sheet name above, columns as wide as their text (scaled down to fit the page), cells cut with
 * an ellipsis, rows continued on the next page.
 */
internal fun DocumentConverter.drawSheets(pdf: PdfDocument, sheets: List<Sheet>, missing: MutableMap<String, FontFamily?>) {
    // Page numbers run on across sheets, so each sheet continues where the previous one ended.
    var pageNumber = 0
    for (sheet in sheets) {
        if (sheet.rows.isEmpty()) continue
        // The widest row sets the column count, and shorter rows print blank cells.
        val columns = sheet.rows.maxOf { it.size }
        val landscape = columns > 6
        // A4 in points, swapped for landscape.
        val pageW = if (landscape) 842 else 595; val pageH = if (landscape) 595 else 842
        val margin = 36f
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 9f; color = 0xFF000000.toInt() }
        // One character at or above U+2E80 anywhere in the sheet switches the whole sheet to
        // YAHEI_SANS.
        val cjk = sheet.rows.any { row -> row.any { cell -> cell.any { it.code >= 0x2E80 } } }
        val category = if (cjk) FontFamily.YAHEI_SANS else FontFamily.DEFAULT_SANS
        // If a font file name resolves for the category but that font is not available yet, it
        // goes into missing, keyed by file name.
        DocumentConverter.resolveFontFileName(category, null, false)?.let { if (!DocumentConverter.hasFontFor(category, null, false)) missing[it] = category }
        paint.typeface = DocumentConverter.createTypeface(category, 0, false, null, false)
        // Each column is as wide as its widest text at 9 pt plus 8 pt, clamped to 24..200 pt.
        val widths = FloatArray(columns) { c -> min(200f, max(24f, sheet.rows.maxOf { r -> paint.measureText(r.getOrElse(c) { "" }) } + 8f)) }
        val available = pageW - 2 * margin
        // The scale only ever shrinks. Portrait leaves 523 pt; widths summing to 1046 give a scale
        // of 0.5, and every width is halved.
        val scale = min(1f, available / widths.sum())
        for (i in widths.indices) widths[i] *= scale
        // Text shrinks with the columns but never below 60 % of 9 pt. At a scale of 0.5 it is 5.4
        // pt, so ellipsize may still cut cells.
        paint.textSize = 9f * max(scale, 0.6f)
        val rowH = paint.textSize * 1.6f
        val title = TextPaint(paint).apply { textSize = 11f; isFakeBoldText = true }
        val line = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 0.5f; color = 0xFF808080.toInt() }
        var r = 0
        // Each pass makes one page, and r carries on from where the previous page stopped.
        while (r < sheet.rows.size) {
            val page = pdf.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, ++pageNumber).create())
            val canvas = page.canvas
            canvas.drawColor(-1)
            // The sheet name sits 8 pt above the top margin and repeats on every page of the
            // sheet.
            canvas.drawText(sheet.name, margin, margin - 8f, title)
            var y = margin
            // Rows are added while the next row still ends above the bottom margin.
            while (r < sheet.rows.size && y + rowH <= pageH - margin) {
                var x = margin
                for (c in 0 until columns) {
                    val text = sheet.rows[r].getOrElse(c) { "" }
                    canvas.drawRect(x, y, x + widths[c], y + rowH, line)
                    if (text.isNotEmpty()) {
                        // The text is cut with an ellipsis to the cell width minus 2 pt padding on
                        // each side.
                        val shown = TextUtils.ellipsize(text, paint, widths[c] - 4f, TextUtils.TruncateAt.END).toString()
                        // The baseline sits 0.45 of the text size above the row's bottom edge.
                        canvas.drawText(shown, x + 2f, y + rowH - paint.textSize * 0.45f, paint)
                    }
                    x += widths[c]
                }
                y += rowH
                r++
            }
            // PdfDocument allows only one open page, so each page is finished before the next
            // startPage.
            pdf.finishPage(page)
        }
    }
}

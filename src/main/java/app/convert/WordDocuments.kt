/*
 * Reads Word-like input into DocxDocumentModel and draws it onto a PdfDocument. DOCX packages go
 * through unzip, parseXml and relations. readDocx then resolves document defaults, styles,
 * numbering, theme fonts, body paragraphs and tables, section size and margins, and the default
 * header and footer. RTF and plain text become one paragraph per line through rtfText or
 * decodeText and plainDocument. drawDocx flows the model down pages made by PdfPageDrawTask,
 * keeping the canvas and y position in shared locals so paragraphs, pictures and table rows can
 * move to new pages. paragraphLayout turns one paragraph into a StaticLayout and records
 * unavailable fonts in the missing map.
 */
package app.convert

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.zip.ZipInputStream
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Word documents (DOCX, and RTF or plain text as simple documents): read into DocxDocumentModel
// and drawn on PdfDocument pages. Lengths in the models are points; pages are drawn at 4 units
// per point (PdfPageDrawTask scales the canvas), so layouts are laid out in points.

/** The entries of an OOXML package by name. */
internal fun unzip(bytes: ByteArray): Map<String, ByteArray> {
    // LinkedHashMap keeps archive order. A later entry with the same name replaces an earlier one.
    val parts = LinkedHashMap<String, ByteArray>()
    ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        while (true) {
            val entry = zip.nextEntry ?: break
            // Directory entries are skipped. A leading slash is stripped so names match lookups
            // like "word/document.xml". readBytes reads only the current entry.
            if (!entry.isDirectory) parts[entry.name.trimStart('/')] = zip.readBytes()
        }
    }
    return parts
}

/**
 * Reads XML into XmlElement nodes: localName without prefix; the element's attributes (xmlns
 * declarations too) by their written name, so lookupUri("val") finds w:val; character data in
 * textBuilder.
 */
internal fun parseXml(bytes: ByteArray): XmlElement {
    val parser = Xml.newPullParser()
    // With namespace processing off, names keep their prefixes: the element name is cut after ':',
    // and attributes keep the prefixed form.
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
    parser.setInput(ByteArrayInputStream(bytes), null)
    // A synthetic "#document" root holds the top element, so findDescendant can search the whole
    // tree from it.
    val root = XmlElement("#document", LinkedHashMap())
    // The last stack entry is the element now open, and new elements and text attach to it.
    val stack = ArrayList<XmlElement>().apply { add(root) }
    while (true) {
        when (parser.next()) {
            XmlPullParser.START_TAG -> {
                val attrs = LinkedHashMap<String, String>()
                for (i in 0 until parser.attributeCount) attrs[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                val element = XmlElement(parser.name.substringAfter(':'), attrs)
                stack.last().children.add(element)
                stack.add(element)
            }
            // Each end tag closes the innermost open element.
            XmlPullParser.END_TAG -> stack.removeAt(stack.size - 1)
            // Every text event is appended, including whitespace between elements. Text split
            // around child elements joins into one builder.
            XmlPullParser.TEXT -> stack.last().textBuilder.append(parser.text)
            // Returns at end of input. Unclosed elements simply stay on the stack.
            XmlPullParser.END_DOCUMENT -> return root
        }
    }
}

/**
 * Every reader in these files goes through this lookup for attribute values.
 */
internal fun XmlElement.attr(name: String): String? = lookupUri(name)

/** w:b, w:i …: present and not "0"/"false"/"none". */
private fun XmlElement?.flag(): Boolean? = this?.let { val v = it.attr("val"); v == null || (v != "0" && v != "false" && v != "none") }

/**
 * Twips are twentieths of a point, so 1440 becomes 72 pt.
 */
private fun twips(v: String?): Float? = v?.toFloatOrNull()?.div(20f)

/**
 * Only six hex digits give a colour, with full alpha forced on: "1F4E79" becomes 0xFF1F4E79.
 * "auto", short or longer values give null.
 */
private fun hexColor(v: String?): Int? = v?.takeIf { it.length == 6 && it != "auto" }?.toIntOrNull(16)?.or(0xFF000000.toInt())

/**
 * Named w:highlight values map to opaque colours. Names not in this map give null, and readDocx
 * then tries shading instead.
 */
private val HIGHLIGHTS = mapOf("yellow" to 0xFFFFFF00.toInt(), "green" to 0xFF00FF00.toInt(), "cyan" to 0xFF00FFFF.toInt(), "magenta" to 0xFFFF00FF.toInt(),
    "blue" to 0xFF0000FF.toInt(), "red" to 0xFFFF0000.toInt(), "darkGray" to 0xFF808080.toInt(), "lightGray" to 0xFFC0C0C0.toInt(), "black" to 0xFF000000.toInt())

/** Text bytes: UTF-8 or UTF-16 by byte-order mark, else UTF-8 when valid, else GBK. */
internal fun decodeText(bytes: ByteArray): String {
    // Byte-order marks are checked first and stripped from the decoded text.
    if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
    if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
    if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
    return try {
        // A strict UTF-8 decode throws on the first malformed or unmappable byte instead of
        // substituting characters. Empty input decodes to "".
        Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(bytes)).toString()
    } catch (_: CharacterCodingException) {
        // Text that is not valid UTF-8 is read as GBK.
        String(bytes, Charset.forName("GBK"))
    }
}

/** The text of an RTF file: paragraphs end at \par, destinations such as font tables are skipped. */
internal fun rtfText(bytes: ByteArray): String {
    // ISO-8859-1 maps each byte to one char, so raw bytes and \'hh escapes keep their byte values.
    val s = String(bytes, Charsets.ISO_8859_1)
    val out = StringBuilder()
    // Bytes decode as windows-1252 until \ansicpg changes it.
    var charset = Charset.forName("windows-1252")
    // \'hh bytes collect here, so multi-byte sequences such as GBK decode together. Every other
    // kind of output flushes them first.
    val pending = java.io.ByteArrayOutputStream()
    fun flush() { if (pending.size() > 0) { out.append(String(pending.toByteArray(), charset)); pending.reset() } }
    // One entry per open group, true while that group is skipped. A new group inherits its
    // parent's state.
    val skipDepth = ArrayList<Boolean>().apply { add(false) }
    var ucSkip = 1
    var toSkip = 0
    var i = 0
    while (i < s.length) {
        val c = s[i]
        val skipping = skipDepth.last()
        when {
            // A nested group starts with the enclosing group's skip state.
            c == '{' -> { skipDepth.add(skipping); i++ }
            // The outermost entry is never popped, so surplus closing braces cannot empty the
            // stack.
            c == '}' -> { if (skipDepth.size > 1) skipDepth.removeAt(skipDepth.size - 1); i++ }
            c == '\\' && i + 1 < s.length -> {
                val n = s[i + 1]
                when {
                    n == '\'' && i + 3 < s.length -> {
                        if (!skipping) { if (toSkip > 0) toSkip-- else s.substring(i + 2, i + 4).toIntOrNull(16)?.let { pending.write(it) } }
                        i += 4
                    }
                    // \* marks the current group as a destination to skip.
                    n == '*' -> { skipDepth[skipDepth.size - 1] = true; i += 2 }
                    n.isLetter() -> {
                        var j = i + 1
                        // A control word is letters, then an optional signed number, then one
                        // optional space that belongs to the word.
                        while (j < s.length && s[j].isLetter()) j++
                        val word = s.substring(i + 1, j)
                        var k = j
                        if (k < s.length && (s[k] == '-' || s[k].isDigit())) { k++; while (k < s.length && s[k].isDigit()) k++ }
                        val arg = s.substring(j, k).toIntOrNull()
                        if (k < s.length && s[k] == ' ') k++
                        if (!skipping) {
                            when (word) {
                                "par", "line", "row" -> { flush(); out.append('\n') }
                                "tab", "cell" -> { flush(); out.append('\t') }
                                "u" -> { flush(); if (arg != null) out.append((if (arg < 0) arg + 65536 else arg).toChar()); toSkip = ucSkip }
                                "uc" -> ucSkip = arg ?: 1
                                "ansicpg" -> if (arg != null) charset = runCatching { Charset.forName(if (arg == 936) "GBK" else "windows-$arg") }.getOrDefault(charset)
                                "fonttbl", "colortbl", "stylesheet", "info", "pict", "header", "footer" -> skipDepth[skipDepth.size - 1] = true
                            }
                        }
                        // Parsing resumes after the argument and its delimiter space.
                        i = k
                    }
                    else -> { if (!skipping && (n == '\\' || n == '{' || n == '}')) { flush(); out.append(n) }; i += 2 }
                }
            }
            // Raw line breaks are ignored; only \par, \line and \row produce newlines.
            c == '\r' || c == '\n' -> i++
            else -> { if (!skipping) { if (toSkip > 0) toSkip-- else { flush(); out.append(c) } }; i++ }
        }
    }
    // Bytes still pending at the end are decoded too.
    flush()
    return out.toString()
}

/** A document of one paragraph per line, 10.5 pt, on A4 with the default margins. */
internal fun plainDocument(text: String): DocxDocumentModel {
    val elements = ArrayList<TextNode>()
    // \r\n and lone \r become \n. Each line, empty ones included, becomes one paragraph with a
    // single run, so a trailing newline adds a final empty paragraph.
    for (line in text.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
        elements.add(ParaElement(DocxParagraph(arrayListOf(DocxRun(line, 10.5f, false, false, null, 0x84)), 0f, 0f, 10.5f, false, false, 0x101818)))
    }
    // Zero page size and margins are passed here rather than the DOCX defaults.
    return DocxDocumentModel(0f, 0f, 0f, 0f, elements, 0x3C)
}

/** One resolved set of run properties. */
private class RunProps(val size: Float, val bold: Boolean, val italic: Boolean, val underline: Boolean, val strike: Boolean, val vertAlign: String?,
                       val color: Int?, val highlight: Int?, val eastAsia: String?, val ascii: String?)

/** Reads a DOCX package into the document model: styles, numbering, theme fonts, body, section, header and footer. */
internal fun DocumentConverter.readDocx(parts: Map<String, ByteArray>): DocxDocumentModel {
    /**
     * A package without word/document.xml is rejected with a localized message.
     */
    val doc = parts["word/document.xml"]?.let { parseXml(it) } ?: throw IllegalStateException(PdfRenderer2.localize("不是有效的 Word 文档", "Not a valid Word document"))
    /**
     * rels is a var because section() swaps in a header's or footer's relationships while reading
     * it.
     */
    var rels = relations(parts, "word/_rels/document.xml.rels", "word/")
    /**
     * Only theme1.xml is read, for the east-Asian and Latin typefaces of the major and minor
     * fonts.
     */
    val theme = parts["word/theme/theme1.xml"]?.let { parseXml(it) }?.let { t ->
        fun font(group: String, script: String) = t.findDescendant(group)?.getChild(script)?.attr("typeface")
        ThemeFonts(font("majorFont", "ea"), font("minorFont", "ea"), font("majorFont", "latin"), font("minorFont", "latin"))
    } ?: ThemeFonts(null, null, null, null)
    val styles = HashMap<String, DocxStyleDef>()
    /**
     * Used when styles.xml has no docDefaults: 10.5 pt, no space after, line multiplier 1.08.
     */
    var base = RunProps(10.5f, false, false, false, false, null, null, null, null, null)
    var baseAfter = 0f
    var baseLine = 1.08f
    var defaultParagraphStyle: String? = null
    parts["word/styles.xml"]?.let { parseXml(it) }?.findDescendant("styles")?.let { root ->
        root.getChild("docDefaults")?.let { d ->
            styleDef("__defaults", "paragraph", false, null, d.getChild("pPrDefault")?.getChild("pPr"), d.getChild("rPrDefault")?.getChild("rPr"), theme).let { s ->
                base = RunProps(s.fontSizePt ?: 10.5f, false, false, false, false, null, null, null, s.fontHint, s.asciiFontHint)
                // Document defaults contribute only size, fonts, space after and line spacing.
                baseAfter = s.spaceAfterPt ?: 0f
                baseLine = s.lineSpacingMultiplier ?: 1.08f
            }
        }
        for (st in root.getChildren("style")) {
            // Styles without a styleId are skipped.
            val id = st.attr("styleId") ?: continue
            val def = styleDef(id, st.attr("type") ?: "paragraph", st.attr("default") == "1", st.getChild("basedOn")?.attr("val"), st.getChild("pPr"), st.getChild("rPr"), theme)
            styles[id] = def
            // If several paragraph styles are marked default, the last one wins.
            if (def.isDefault && def.type == "paragraph") defaultParagraphStyle = id
        }
    }
    val numbering = readNumbering(parts["word/numbering.xml"])
    /**
     * One counter array per numId, one slot per level 0..8, each starting at 0 (unused).
     */
    val counters = HashMap<String, IntArray>()
    /**
     * A document without body produces no elements but still gets a section with default page
     * values.
     */
    val body = doc.findDescendant("body") ?: XmlElement("body", LinkedHashMap())

    fun paragraph(p: XmlElement, out: MutableList<TextNode>) {
        val pPr = p.getChild("pPr")
        // The paragraph's direct pPr and rPr become a pseudo-style "__direct", based on its pStyle
        // or the default paragraph style. Resolving it therefore walks direct formatting and then
        // the style chain.
        val direct = styleDef("__direct", "paragraph", false, pPr?.getChild("pStyle")?.attr("val") ?: defaultParagraphStyle, pPr, pPr?.getChild("rPr"), theme)
        // Resolution uses a copy of the style map that also holds "__direct", so the shared styles
        // map stays unchanged.
        val style = StyleResolver(base.size, base.ascii, base.eastAsia, Layout.Alignment.ALIGN_NORMAL, false, HashMap<String, DocxStyleDef>(styles).apply { put("__direct", direct) }, "__direct").resolve()
        val runs = ArrayList<DocxRun>()
        // Numbering: the level's text with its counters, as the first run.
        val numId = pPr?.getChild("numPr")?.getChild("numId")?.attr("val") ?: style?.numId?.toString()
        // numId and ilvl come from the paragraph's numPr, else from its style. The level defaults
        // to 0.
        val ilvl = pPr?.getChild("numPr")?.getChild("ilvl")?.attr("val")?.toIntOrNull() ?: style?.numIlvl ?: 0
        var numberIndent: DocxNumberingLevel? = null
        numbering[numId]?.let { levels ->
            val counter = counters.getOrPut(numId!!) { IntArray(9) }
            // A level missing from the definition, or outside 0..8, adds no number.
            // numbering[numId] is non-null here, so numId!! holds.
            val level = levels.firstOrNull { it.ilvl == ilvl }
            if (level != null && ilvl in 0..8) {
                // First use of a level shows its start value, and each later use adds one. Deeper
                // levels reset to 0, so a new parent item restarts its children's numbering.
                counter[ilvl] = if (counter[ilvl] == 0) level.start else counter[ilvl] + 1
                for (deeper in ilvl + 1..8) counter[deeper] = 0
                var text = level.lvlText
                // %1..%9 are replaced by each level's counter in that level's format. Counters
                // still at 0 show the level's start. "%1.%2." with counters 3 and 1 gives "3.1.".
                for (l in 0..8) text = text.replace("%${l + 1}", formatNumber(counter[l].coerceAtLeast(levels.firstOrNull { it.ilvl == l }?.start ?: 1), levels.firstOrNull { it.ilvl == l }?.numFmt ?: "decimal"))
                // Bullet text that is empty, starts in 0xF000..0xF0FF, or starts with '·' is shown
                // as "•".
                if (level.numFmt == "bullet") text = if (text.isEmpty() || text[0].code in 0xF000..0xF0FF || text[0] == '·') "•" else text
                // The number plus a tab becomes the paragraph's first run, in the paragraph
                // style's size, bold and colour.
                runs.add(DocxRun("$text\t", style?.fontSizePt ?: base.size, style?.isBold ?: false, false, style?.color, 0))
                numberIndent = level
            }
        }
        // Indices into runs where w:br type="page" occurred, so the paragraph can be split there.
        val breaks = ArrayList<Int>()
        fun run(r: XmlElement, rStyleChain: DocxStyleDef?) {
            val rPr = r.getChild("rPr")
            // The run's direct rPr becomes a character pseudo-style "__run".
            val d = styleDef("__run", "character", false, null, null, rPr, theme)
            // A character style from rStyle is resolved on its own. Every call in readDocx passes
            // null for rStyleChain.
            val cs = rPr?.getChild("rStyle")?.attr("val")?.let { StyleResolver(base.size, null, null, Layout.Alignment.ALIGN_NORMAL, false, styles, it).resolve() } ?: rStyleChain
            // Each property takes the first non-null value in this order: direct run formatting,
            // character style, paragraph style.
            fun <T> pick(f: (DocxStyleDef) -> T?): T? = f(d) ?: cs?.let(f) ?: style?.let(f)
            // Without a named highlight, the run's shading fill is used as its highlight.
            val props = RunProps(pick { it.fontSizePt } ?: base.size, pick { it.isBold } ?: false, pick { it.isItalic } ?: false, pick { it.isUnderline } ?: false,
                pick { it.isStrike } ?: false, rPr?.getChild("vertAlign")?.attr("val"), pick { it.color }, rPr?.getChild("highlight")?.attr("val")?.let { HIGHLIGHTS[it] }
                    ?: hexColor(rPr?.getChild("shd")?.attr("fill")), pick { it.fontHint } ?: base.eastAsia, pick { it.asciiFontHint } ?: base.ascii)
            val text = StringBuilder()
            // Accumulated text becomes one DocxRun with the resolved properties, and the buffer is
            // cleared.
            fun flushText() {
                if (text.isEmpty()) return
                runs.add(DocxRun(text.toString(), props.size, props.bold, props.italic, props.underline, props.strike, props.vertAlign, props.color, props.highlight, props.eastAsia, props.ascii, null, null, null))
                text.setLength(0)
            }
            // delText (deleted text) adds nothing. A page break flushes first, so its index falls
            // between runs; other breaks become '\n'. sym characters in 0xF000..0xF0FF print as
            // '•'.
            for (c in r.children) when (c.localName) {
                "t", "delText" -> if (c.localName == "t") text.append(c.textBuilder)
                "tab" -> text.append('\t')
                "br", "cr" -> if (c.attr("type") == "page") { flushText(); breaks.add(runs.size) } else text.append('\n')
                "noBreakHyphen" -> text.append('\u2011')
                "sym" -> c.attr("char")?.toIntOrNull(16)?.let { text.append(if (it in 0xF000..0xF0FF) '•' else it.toChar()) }
                "drawing", "pict", "object" -> {
                    // The picture reference is a DrawingML blip embed, else a VML imagedata id.
                    val blip = c.findDescendant("blip")?.attr("embed") ?: c.findDescendant("imagedata")?.attr("id")
                    val target = blip?.let { rels[it] }
                    val data = target?.let { parts[it] }
                    if (data != null) {
                        flushText()
                        val extent = c.findDescendant("extent")
                        // The extent is in EMU, so cx 1270000 gives 100 pt. Without an extent,
                        // drawPicture uses the bitmap's own size.
                        val wPt = extent?.attr("cx")?.toFloatOrNull()?.div(12700f)
                        val hPt = extent?.attr("cy")?.toFloatOrNull()?.div(12700f)
                        // A picture is an empty-text run carrying the image bytes. Text before it
                        // was flushed first, so order is kept.
                        runs.add(DocxRun("", props.size, false, false, false, false, null, null, null, null, null, data, wPt, hPt))
                    }
                }
            }
            flushText()
        }
        // Only direct runs and runs one level inside hyperlink, ins, smartTag and fldSimple are
        // read.
        for (c in p.children) when (c.localName) {
            "r" -> run(c, null)
            "hyperlink", "ins", "smartTag", "fldSimple" -> for (r in c.getChildren("r")) run(r, null)
        }
        val align = style?.alignment ?: Layout.Alignment.ALIGN_NORMAL
        // *Chars indents are in hundredths of a character at the style's size: 200 at 10.5 pt
        // gives 21 pt. They take precedence over the twip values.
        val firstChars = style?.firstLineIndentChars?.let { it / 100f * (style.fontSizePt ?: base.size) }
        val hangChars = style?.hangingIndentChars?.let { it / 100f * (style.fontSizePt ?: base.size) }
        val borders = pPr?.getChild("pBdr")?.let { boxBorders(it) } ?: BoxBorders()
        // A numbering level's left and hanging indents override the style's. Missing spacing falls
        // back to the document defaults.
        fun para(rs: ArrayList<DocxRun>) = DocxParagraph(rs, align, style?.justify ?: false, style?.spaceBeforePt ?: 0f, style?.spaceAfterPt ?: baseAfter,
            style?.lineSpacingMultiplier ?: baseLine, style?.exactLineHeightPt, firstChars ?: style?.firstLineIndentPt ?: 0f,
            numberIndent?.hangingIndentPt ?: hangChars ?: style?.hangingIndentPt ?: 0f, numberIndent?.leftIndentPt ?: style?.leftIndentPt ?: 0f, style?.rightIndentPt ?: 0f,
            style?.fontSizePt ?: base.size, style?.isBold ?: false, style?.isItalic ?: false, style?.color ?: 0xFF000000.toInt(), style?.fontHint ?: base.eastAsia,
            style?.asciiFontHint ?: base.ascii, style?.snapToGrid ?: true, hexColor(pPr?.getChild("shd")?.attr("fill")), borders,
            pPr?.getChild("pageBreakBefore").flag() ?: false, false, false)
        // Runs are cut at each page-break index. Each piece before a break is followed by an empty
        // paragraph built at the base size.
        var from = 0
        for (at in breaks) {
            out.add(ParaElement(para(ArrayList(runs.subList(from, at)))))
            out.add(ParaElement(DocxParagraph(ArrayList<DocxRun>(), 0f, 0f, base.size, false, true, 0x818)))
            from = at
        }
        // The tail is added when runs follow the last break, or when there were no breaks, so a
        // paragraph without runs still yields one element.
        if (breaks.isEmpty() || from < runs.size) out.add(ParaElement(para(ArrayList(runs.subList(from, runs.size)))))
    }

    fun table(t: XmlElement): DocxTable {
        val grid = ArrayList<Int>()
        // Grid widths stay in twips, and drawTable divides them by 20.
        t.getChild("tblGrid")?.getChildren("gridCol")?.forEach { grid.add(it.attr("w")?.toIntOrNull() ?: 0) }
        val tblBorders = t.getChild("tblPr")?.getChild("tblBorders")?.let { boxBorders(it) } ?: BoxBorders()
        val rows = ArrayList<DocxTableRow>()
        for (tr in t.getChildren("tr")) {
            val cells = ArrayList<DocxTableCell>()
            for (tc in tr.getChildren("tc")) {
                val tcPr = tc.getChild("tcPr")
                val paragraphs = ArrayList<TextNode>()
                for (c in tc.children) when (c.localName) {
                    "p" -> paragraph(c, paragraphs)
                    "tbl" -> for (row in c.getChildren("tr")) for (cell in row.getChildren("tc")) for (p in cell.getChildren("p")) paragraph(p, paragraphs)
                }
                // A vMerge without val means "continue". "restart" and other values are kept as
                // written.
                val vMerge = tcPr?.getChild("vMerge")?.let { it.attr("val") ?: "continue" }
                // A cell's own tcBorders override the table borders. The cast holds because
                // paragraph() only adds ParaElement.
                cells.add(DocxTableCell(paragraphs.map { (it as ParaElement).paragraph }, tcPr?.getChild("tcW")?.attr("w")?.toIntOrNull() ?: 0,
                    tcPr?.getChild("gridSpan")?.attr("val")?.toIntOrNull() ?: 1, vMerge, tcPr?.getChild("tcBorders")?.let { boxBorders(it) } ?: tblBorders,
                    3f, 3f, 4f, 4f, hexColor(tcPr?.getChild("shd")?.attr("fill"))))
            }
            rows.add(DocxTableRow(cells))
        }
        return DocxTable(rows, grid, tblBorders)
    }

    val elements = ArrayList<TextNode>()
    /**
     * Body order is kept. Content controls (sdt) contribute their paragraphs and tables; other
     * elements are ignored.
     */
    for (c in body.children) when (c.localName) {
        "p" -> paragraph(c, elements)
        "tbl" -> elements.add(TableElement(table(c)))
        "sdt" -> c.getChild("sdtContent")?.children?.forEach { if (it.localName == "p") paragraph(it, elements) else if (it.localName == "tbl") elements.add(TableElement(table(it))) }
    }
    /**
     * The body's last direct sectPr describes the final section, used for the whole document;
     * otherwise any sectPr found is used.
     */
    val sect = body.getChildren("sectPr").lastOrNull() ?: body.findDescendant("sectPr")
    val size = sect?.getChild("pgSz"); val mar = sect?.getChild("pgMar")
    fun section(kind: String): List<DocxParagraph> {
        // The "default" header or footer reference is preferred, then the first one.
        val id = sect?.getChildren(kind + "Reference")?.let { refs -> (refs.firstOrNull { it.attr("type") == "default" } ?: refs.firstOrNull())?.attr("id") } ?: return emptyList()
        val name = rels[id] ?: return emptyList()
        val xml = parts[name]?.let { parseXml(it) } ?: return emptyList()
        val list = ArrayList<TextNode>()
        // The part's directory with a trailing slash, for example "word/" for "word/header1.xml".
        val dir = name.substringBeforeLast('/', "").let { if (it.isEmpty()) it else "$it/" }
        val bodyRels = rels
        // While the header or footer is read, rels points at its own relationships, so its
        // pictures resolve. The body's map is restored afterwards.
        rels = relations(parts, dir + "_rels/" + name.substringAfterLast('/') + ".rels", dir)
        xml.findDescendant(if (kind == "header") "hdr" else "ftr")?.getChildren("p")?.forEach { paragraph(it, list) }
        rels = bodyRels
        // Only paragraphs are read from headers and footers.
        return list.map { (it as ParaElement).paragraph }
    }
    /**
     * Missing values default to A4 (595.3 × 841.9 pt), 72 pt top and bottom margins, 90 pt side
     * margins, an 18 pt line pitch, one column and 21.25 pt column spacing.
     */
    return DocxDocumentModel(twips(size?.attr("w")) ?: 595.3f, twips(size?.attr("h")) ?: 841.9f, twips(mar?.attr("top")) ?: 72f, twips(mar?.attr("bottom")) ?: 72f,
        twips(mar?.attr("left")) ?: 90f, twips(mar?.attr("right")) ?: 90f, twips(sect?.getChild("docGrid")?.attr("linePitch")) ?: 18f,
        sect?.getChild("cols")?.attr("num")?.toIntOrNull() ?: 1, twips(sect?.getChild("cols")?.attr("space")) ?: 21.25f, true, section("header"), section("footer"), elements)
}

/** Relationship id → part name, for the part whose .rels is [relsName]; targets are relative to [baseDir]. */
internal fun relations(parts: Map<String, ByteArray>, relsName: String, baseDir: String): Map<String, String> {
    // A missing .rels part yields an empty map, and every reference through it resolves to
    // nothing.
    val xml = parts[relsName]?.let { parseXml(it) } ?: return emptyMap()
    val out = HashMap<String, String>()
    xml.findDescendant("Relationships")?.getChildren("Relationship")?.forEach { r ->
        val id = r.attr("Id") ?: return@forEach
        val target = r.attr("Target") ?: return@forEach
        // Targets starting with '/' are package-absolute; others are relative to baseDir.
        // "../media/image1.png" from "ppt/slides/" normalizes to "ppt/media/image1.png".
        out[id] = normalizePath(if (target.startsWith("/")) target.substring(1) else baseDir + target)
    }
    return out
}

private fun normalizePath(path: String): String {
    val out = ArrayList<String>()
    // Empty and "." segments are dropped, and ".." removes the previous segment; ".." at the start
    // is ignored.
    for (p in path.split('/')) when (p) { "", "." -> {}; ".." -> if (out.isNotEmpty()) out.removeAt(out.size - 1); else -> out.add(p) }
    return out.joinToString("/")
}

/** A style (or a paragraph's or run's direct properties) as DocxStyleDef; null fields are not set here. */
private fun styleDef(id: String, type: String, isDefault: Boolean, basedOn: String?, pPr: XmlElement?, rPr: XmlElement?, theme: ThemeFonts): DocxStyleDef {
    val jc = pPr?.getChild("jc")?.attr("val")
    // center and right/end set the alignment; other jc values, including both and distribute,
    // print left-aligned. Without jc the value stays null, so the style chain decides.
    val align = when (jc) { "center" -> Layout.Alignment.ALIGN_CENTER; "right", "end" -> Layout.Alignment.ALIGN_OPPOSITE; null -> null; else -> Layout.Alignment.ALIGN_NORMAL }
    val spacing = pPr?.getChild("spacing")
    // With no lineRule or "auto", line is a multiple of 240 (360 → 1.5). With any other rule it is
    // an exact height in twips (240 → 12 pt).
    val line = spacing?.attr("line")?.toFloatOrNull()
    val rule = spacing?.attr("lineRule")
    val ind = pPr?.getChild("ind")
    val fonts = rPr?.getChild("rFonts")
    // Font sizes are half-points, so sz 21 gives 10.5 pt. Explicit font names win over theme
    // references.
    return DocxStyleDef(id, type, isDefault, basedOn, align, jc?.let { it == "both" || it == "distribute" }, twips(spacing?.attr("before")), twips(spacing?.attr("after")),
        if (line != null && (rule == null || rule == "auto")) line / 240f else null, if (line != null && rule != null && rule != "auto") line / 20f else null,
        twips(ind?.attr("firstLine")), ind?.attr("firstLineChars")?.toFloatOrNull(), twips(ind?.attr("hanging")), ind?.attr("hangingChars")?.toFloatOrNull(),
        twips(ind?.attr("left") ?: ind?.attr("start")), twips(ind?.attr("right") ?: ind?.attr("end")), pPr?.getChild("snapToGrid").flag(),
        rPr?.getChild("sz")?.attr("val")?.toFloatOrNull()?.div(2f), rPr?.getChild("b").flag(), rPr?.getChild("i").flag(), rPr?.getChild("u")?.let { it.attr("val") != "none" },
        rPr?.getChild("strike").flag(), hexColor(rPr?.getChild("color")?.attr("val")), fonts?.attr("eastAsia") ?: theme.resolveFont(fonts?.attr("eastAsiaTheme")),
        fonts?.attr("ascii") ?: theme.resolveFont(fonts?.attr("asciiTheme")), pPr?.getChild("numPr")?.getChild("numId")?.attr("val")?.toIntOrNull(),
        pPr?.getChild("numPr")?.getChild("ilvl")?.attr("val")?.toIntOrNull())
}

private fun boxBorders(e: XmlElement): BoxBorders {
    fun side(vararg names: String): BorderSpec {
        // The first listed child found describes the side, so "left" is preferred over "start". A
        // side missing from the element becomes BorderSpec(0).
        val b = names.firstNotNullOfOrNull { e.getChild(it) } ?: return BorderSpec(0)
        val v = b.attr("val")
        // A side is visible when val is present and not none or nil. Widths are eighths of a point
        // (sz 4 → 0.5 pt), and colours default to black.
        return BorderSpec(v != null && v != "none" && v != "nil", (b.attr("sz")?.toFloatOrNull() ?: 4f) / 8f, hexColor(b.attr("color")) ?: 0xFF000000.toInt())
    }
    return BoxBorders(side("top"), side("bottom"), side("left", "start"), side("right", "end"), side("insideH"), side("insideV"))
}

/** numId → its levels (from the abstract numbering the num points at). */
private fun readNumbering(bytes: ByteArray?): Map<String, List<DocxNumberingLevel>> {
    // Missing or empty numbering yields an empty map, and no paragraph is numbered.
    val root = bytes?.let { parseXml(it) }?.findDescendant("numbering") ?: return emptyMap()
    val abstract = HashMap<String, List<DocxNumberingLevel>>()
    for (a in root.getChildren("abstractNum")) {
        // Abstract definitions are read first. Levels default to start 1, decimal format and empty
        // text.
        abstract[a.attr("abstractNumId") ?: continue] = a.getChildren("lvl").map { l ->
            val ind = l.getChild("pPr")?.getChild("ind")
            DocxNumberingLevel(l.attr("ilvl")?.toIntOrNull() ?: 0, l.getChild("start")?.attr("val")?.toIntOrNull() ?: 1, l.getChild("numFmt")?.attr("val") ?: "decimal",
                l.getChild("lvlText")?.attr("val") ?: "", twips(ind?.attr("left") ?: ind?.attr("start")) ?: 0f, twips(ind?.attr("hanging")) ?: 0f)
        }
    }
    val out = HashMap<String, List<DocxNumberingLevel>>()
    for (n in root.getChildren("num")) {
        val id = n.attr("numId") ?: continue
        // A num whose abstractNumId is unknown is left out.
        abstract[n.getChild("abstractNumId")?.attr("val")]?.let { out[id] = it }
    }
    return out
}

/**
 * Letters repeat every 26: 27 gives 'a' again. "bullet" and "none" add no number. Unlisted formats
 * print decimal digits.
 */
private fun formatNumber(n: Int, fmt: String): String = when (fmt) {
    "lowerLetter" -> ('a' + (n - 1) % 26).toString()
    "upperLetter" -> ('A' + (n - 1) % 26).toString()
    "lowerRoman" -> roman(n).lowercase()
    "upperRoman" -> roman(n)
    "chineseCounting", "chineseCountingThousand", "ideographTraditional", "japaneseCounting" -> chinese(n)
    "bullet", "none" -> ""
    else -> n.toString()
}

private fun roman(n: Int): String {
    var v = n; val sb = StringBuilder()
    // The largest values are subtracted first: 1994 gives M, CM, XC, IV → "MCMXCIV". 0 gives "".
    for ((value, s) in listOf(1000 to "M", 900 to "CM", 500 to "D", 400 to "CD", 100 to "C", 90 to "XC", 50 to "L", 40 to "XL", 10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I")) {
        while (v >= value) { sb.append(s); v -= value }
    }
    return sb.toString()
}

private fun chinese(n: Int): String {
    val digits = "零一二三四五六七八九"
    // Chinese numerals cover only up to 99: 15 → 十五, 20 → 二十, 35 → 三十五. 100 and above print in
    // Arabic digits.
    if (n < 10) return digits[n].toString()
    if (n < 20) return "十" + (if (n % 10 == 0) "" else digits[n % 10].toString())
    if (n < 100) return digits[n / 10] + "十" + (if (n % 10 == 0) "" else digits[n % 10].toString())
    return n.toString()
}

/**
 * The paragraph as a StaticLayout [width] points wide: every run a FontSpan (font category from
 * its font name), pictures left out (drawn as blocks). Fonts that the runs ask for and that are
 * not loaded go to [missing] (font file → category).
 */
internal fun DocumentConverter.paragraphLayout(p: DocxParagraph, width: Float, missing: MutableMap<String, FontFamily?>?): StaticLayout {
    // Picture and empty runs are left out, so the text holds only drawable characters.
    val text = SpannableStringBuilder()
    @Suppress("UNCHECKED_CAST")
    for (run in p.runs as List<DocxRun>) {
        if (run.embeddedImageBytes != null || run.text.isEmpty()) continue
        val start = text.length
        text.append(run.text)
        // Same choice as for slides: runs containing characters at or above U+2E80 prefer the
        // east-Asian font name, others the ASCII one.
        val name = if (run.text.any { it.code >= 0x2E80 }) run.fontHint ?: run.asciiFontHint else run.asciiFontHint ?: run.fontHint
        val category = DocumentConverter.mapFontCategory(name, false)
        // With a null missing map, no font availability is checked.
        if (missing != null) DocumentConverter.resolveFontFileName(category, name, run.isBold)?.let { file ->
            if (!DocumentConverter.hasFontFor(category, name, run.isBold)) missing[file] = category
        }
        text.setSpan(FontSpan(run.fontSizePt ?: p.defaultFontSizePt, run.isBold, run.isItalic, run.isUnderline, run.isStrike, run.vertAlign,
            run.color ?: p.defaultColor, category, name, false, false, 0), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The highlight is a BackgroundColorSpan over the same range as the run's FontSpan.
        run.highlightColor?.let { text.setSpan(android.text.style.BackgroundColorSpan(it), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = p.defaultFontSizePt; color = p.defaultColor }
    // The width is at least 8, so empty or negative widths still build a layout.
    val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, max(8f, width).toInt())
        .setAlignment(p.alignment)
        .setIncludePad(false)
        .setIndents(intArrayOf((p.leftIndentPt + p.firstLineIndentPt - p.hangingIndentPt).toInt(), p.leftIndentPt.toInt()), intArrayOf(p.rightIndentPt.toInt()))
    // An exact line height adds extra = exact − 1.17 × size, clamped at 0. Exact 20 at 10.5 pt
    // adds 7.715 pt. Otherwise the multiplier is applied.
    p.exactLineHeightPt?.let { exact -> builder.setLineSpacing(max(0f, exact - p.defaultFontSizePt * 1.17f), 1f) } ?: builder.setLineSpacing(0f, p.lineSpacingMultiplier)
    // Justification spreads space between words only.
    if (p.justify) builder.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD)
    return builder.build()
}

/**
 * Draws the document on PdfDocument pages (PdfPageDrawTask starts each page with its header and
 * footer): paragraphs flow line by line and break across pages, tables row by row, pictures as
 * blocks scaled into the text width.
 */
internal fun DocumentConverter.drawDocx(pdf: PdfDocument, model: DocxDocumentModel, missing: MutableMap<String, FontFamily?>) {
    // All drawing happens in points between the margins.
    val contentWidth = model.pageWidthPt - model.marginLeftPt - model.marginRightPt
    val top = model.marginTopPt
    val bottom = model.pageHeightPt - model.marginBottomPt
    // These holders are shared with PdfPageDrawTask: the page number, the open page and its
    // canvas.
    val counter = Ref.IntRef()
    val current = Ref.ObjectRef<PdfDocument.Page?>()
    val holder = Ref.ObjectRef<Canvas?>()
    // Header and footer sit at half the top and bottom margins, never closer than 12 pt to the
    // page edge.
    val newPage = PdfPageDrawTask(counter, current, pdf, (model.pageWidthPt * 4).roundToInt(), (model.pageHeightPt * 4).roundToInt(), holder, false, 1f, 0f, 0f,
        model, contentWidth, this, model.marginLeftPt, max(12f, top / 2f), model.pageHeightPt - max(12f, model.marginBottomPt / 2f))
    // If no first page can be made, nothing is drawn and no page is finished.
    var canvas = newPage.invoke() as Canvas? ?: return
    var y = top
    // Each page break fetches a new canvas and resets y to the top margin. False stops all further
    // drawing.
    fun breakPage(): Boolean { canvas = newPage.invoke() as Canvas? ?: return false; y = top; return true }

    // Draws a layout from y onward, spreading its lines over as many pages as needed.
    fun drawLayout(layout: StaticLayout, x: Float): Boolean {
        var line = 0
        while (line < layout.lineCount) {
            val from = layout.getLineTop(line)
            var to = line
            // Lines are taken while they end above the bottom margin. If none fits and y is below
            // the top, the page breaks and the line retries. At the top, one line is drawn anyway
            // so an over-tall line cannot loop forever.
            while (to < layout.lineCount && y + layout.getLineBottom(to) - from <= bottom) to++
            if (to == line) { if (y > top) { if (!breakPage()) return false; continue }; to = line + 1 }
            val height = layout.getLineBottom(to - 1) - from
            canvas.save()
            // The clip limits drawing to this page's run of lines (with 2 pt side slack), since
            // the whole layout is drawn each time.
            canvas.clipRect(x - 2f, y, x + layout.width + 2f, y + height)
            // Shifts so the first line of this run lands at y.
            canvas.translate(x, y - from)
            layout.draw(canvas)
            canvas.restore()
            y += height
            line = to
            if (line < layout.lineCount && !breakPage()) return false
        }
        return true
    }

    fun drawPicture(run: DocxRun, x: Float, width: Float): Boolean {
        // A picture that cannot be decoded is skipped, and the flow continues.
        val bitmap = decodePicture(run.embeddedImageBytes!!) ?: return true
        try {
            // Without a size in the file, pixels × 0.75 give points: 800 × 600 px becomes 600 ×
            // 450 pt.
            var w = run.imageWidthPt ?: (bitmap.width * 0.75f)
            var h = run.imageHeightPt ?: (bitmap.height * 0.75f)
            // Pictures are never enlarged, only shrunk to the text width and page height. 600 pt
            // wide in 415 pt scales by about 0.69.
            val scale = min(1f, min(width / w, (bottom - top) / h))
            w *= scale; h *= scale
            // A picture that does not fit moves to a new page, unless y is already at the top.
            if (y + h > bottom && y > top && !breakPage()) return false
            canvas.drawBitmap(bitmap, null, RectF(x, y, x + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
            y += h
        } finally {
            // The bitmap is recycled even when drawing throws.
            bitmap.recycle()
        }
        return true
    }

    fun drawParagraph(p: DocxParagraph, x: Float, width: Float): Boolean {
        // A page break before the paragraph is skipped at the top of a page, so no empty page
        // appears.
        if (p.pageBreakBefore && y > top && !breakPage()) return false
        y += p.spaceBeforePt
        val layout = paragraphLayout(p, width, missing)
        // The background covers only what fits on the current page and is not repeated on later
        // pages.
        p.bgColor?.let { fill -> canvas.drawRect(x, y, x + width, y + min(layout.height.toFloat(), bottom - y), Paint().apply { color = fill }) }
        @Suppress("UNCHECKED_CAST")
        val hasText = (p.runs as List<DocxRun>).any { it.embeddedImageBytes == null && it.text.isNotEmpty() }
        @Suppress("UNCHECKED_CAST")
        val pictures = (p.runs as List<DocxRun>).filter { it.embeddedImageBytes != null }
        // An empty paragraph still draws its layout, so it takes one line of height. A paragraph
        // holding only pictures does not.
        if (hasText || pictures.isEmpty()) { if (!drawLayout(layout, x)) return false }
        // Pictures follow the text, one below another, inside the paragraph's side indents.
        for (picture in pictures) if (!drawPicture(picture, x + p.leftIndentPt, width - p.leftIndentPt - p.rightIndentPt)) return false
        y += p.spaceAfterPt
        return true
    }

    fun drawTable(t: DocxTable): Boolean {
        // Grid widths converted from twips to points.
        @Suppress("UNCHECKED_CAST") val grid = (t.gridColWidths as List<Int>).map { it / 20f }
        @Suppress("UNCHECKED_CAST") val rows = t.rows as List<DocxTableRow>
        // The column count is the larger of the grid size and the widest row's span total. No
        // columns means nothing is drawn.
        val columns = max(grid.size, rows.maxOfOrNull { r -> (r.cells as List<DocxTableCell>).sumOf { it.gridSpan.coerceAtLeast(1) } } ?: 0)
        if (columns == 0) return true
        // Missing or zero grid widths fall back to an equal share of the content width.
        val widths = FloatArray(columns) { grid.getOrNull(it)?.takeIf { w -> w > 0f } ?: (contentWidth / columns) }
        val total = widths.sum()
        // Too-wide tables shrink proportionally: three 300 pt columns in 450 pt become 150 pt
        // each.
        if (total > contentWidth) for (i in widths.indices) widths[i] = widths[i] * contentWidth / total
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        for (row in rows) {
            @Suppress("UNCHECKED_CAST") val cells = row.cells as List<DocxTableCell>
            val spans = ArrayList<Triple<DocxTableCell, Float, Float>>()
            var col = 0
            for (cell in cells) {
                val span = cell.gridSpan.coerceAtLeast(1)
                // Cells are placed by running grid column, so a gridSpan of 2 moves the next cell
                // two columns over.
                val x = model.marginLeftPt + widths.take(col).sum()
                spans.add(Triple(cell, x, widths.drop(col).take(span).sum()))
                col += span
            }
            @Suppress("UNCHECKED_CAST")
            val layouts = spans.map { (cell, _, w) -> if (cell.vMerge == "continue") emptyList() else (cell.paragraphs as List<DocxParagraph>).map { it to paragraphLayout(it, w - cell.padLeftPt - cell.padRightPt, missing) } }
            // The row is as tall as its tallest cell: top and bottom padding plus each paragraph's
            // height and spacing.
            val height = spans.indices.maxOfOrNull { i -> spans[i].first.padTopPt + spans[i].first.padBottomPt + layouts[i].sumOf { (p, l) -> (l.height + p.spaceBeforePt + p.spaceAfterPt).toDouble() }.toFloat() } ?: 0f
            // A row that does not fit moves whole to the next page. A row taller than a page is
            // not split.
            if (y + height > bottom && y > top && !breakPage()) return false
            for ((i, s) in spans.withIndex()) {
                val (cell, x, w) = s
                cell.bgColor?.let { canvas.drawRect(x, y, x + w, y + height, Paint().apply { color = it }) }
                var ty = y + cell.padTopPt
                for ((p, layout) in layouts[i]) {
                    ty += p.spaceBeforePt
                    canvas.save(); canvas.translate(x + cell.padLeftPt, ty); layout.draw(canvas); canvas.restore()
                    ty += layout.height + p.spaceAfterPt
                }
                val b = cell.borders
                fun edge(spec: BorderSpec, x0: Float, y0: Float, x1: Float, y1: Float) {
                    if (!spec.visible) return
                    line.color = spec.color; line.strokeWidth = spec.widthPt
                    canvas.drawLine(x0, y0, x1, y1, line)
                }
                // Continuation cells skip the top edge, so a merged block has no line across it.
                edge(if (cell.vMerge == "continue") BorderSpec(0) else b.top, x, y, x + w, y)
                edge(b.bottom, x, y + height, x + w, y + height)
                edge(b.left, x, y, x, y + height)
                edge(b.right, x + w, y, x + w, y + height)
                // insideH is drawn on each cell's bottom, and insideV on the left of every cell
                // but the first.
                if (b.insideH.visible) edge(b.insideH, x, y + height, x + w, y + height)
                if (b.insideV.visible && i > 0) edge(b.insideV, x, y, x, y + height)
            }
            y += height
        }
        // A 4 pt gap follows every table.
        y += 4f
        return true
    }

    // Elements other than paragraphs and tables are passed over. A failed page break ends the
    // loop.
    for (element in model.elements) {
        val ok = when (element) {
            is ParaElement -> drawParagraph(element.paragraph, model.marginLeftPt, contentWidth)
            is TableElement -> drawTable(element.table)
            else -> true
        }
        if (!ok) break
    }
    // Only the page still open in current is finished here.
    current.element?.let { pdf.finishPage(it) }
}

/** A picture of a document: bitmaps through BitmapFactory, EMF and WMF through their players. */
internal fun decodePicture(bytes: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: renderMetafile(bytes, 1600, 1600)

/*
 * Converts content the user opens into PDF files under the cache directory and keeps the
 * process-wide font registry that drawing relies on. detectFormat sniffs leading bytes through
 * detectFileType and ZIP part names, and only then falls back to the file name and MIME type.
 * convertImagesToPdf and convertToPdf read the input, build pages and write one file through
 * helper tasks. The companion's maps are shared static state: the font index and user fonts are
 * guarded by bitmapCache, and loaded typefaces and per-category typefaces are guarded by
 * styleCache. loadFontIndex fills them once per process and convertToPdf calls it before drawing;
 * createTypeface then resolves a font name to a file, a category typeface, a system font file or a
 * platform family, in that order.
 */
package app.convert

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.text.Layout
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns what the user opens into a PDF the renderer can show: images become A4 pages (the own
 * PdfWriter), Word (DOCX, RTF, TXT), PowerPoint (PPTX) and Excel (XLSX, CSV, TSV) files are read
 * into the app's models and drawn on PdfDocument pages. It also keeps the font registry used
 * while drawing: the font index, downloaded and user fonts, and the fonts a conversion missed.
 */
open class DocumentConverter(@JvmField val context: Context) {

    /** Font files the last conversion wanted and did not have, with the font category each serves (for FontDownloader). */
    @JvmField var lazyValue: Map<String, FontFamily?> = emptyMap()

    /**
     * The kind of [uri]: by its first bytes (PDF, images, RTF; inside a ZIP the OOXML part names),
     * else by the extension of [name] or by [mime]. Null when nothing matches.
     */
    fun detectFormat(uri: Uri, name: String?, mime: String?): OutputFormat? {
        // Sixty-four bytes cover every offset detectFileType reads; its farthest check starts at
        // byte 16.
        val head = ByteArray(64)
        // If the stream cannot be opened, n is 0, so detectFileType returns null and the ZIP test
        // is skipped; only the name and MIME rules are left. A short file leaves n below 64.
        val n = context.contentResolver.openInputStream(uri)?.use { readUpTo(it, head) } ?: 0
        detectFileType(n, head)?.let { return it }
        // The first stream is already consumed, so a second one is opened to walk the ZIP entries
        // in stored order. The first of the three part names found decides; a ZIP with none of
        // them falls through to the name rules.
        if (n >= 4 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte() && head[2] == 3.toByte() && head[3] == 4.toByte()) {
            context.contentResolver.openInputStream(uri)?.use { input ->
                ZipInputStream(input).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        when (entry.name) {
                            "word/document.xml" -> return OutputFormat.WORD
                            "ppt/presentation.xml" -> return OutputFormat.PPT
                            "xl/workbook.xml" -> return OutputFormat.EXCEL
                        }
                    }
                }
            }
        }
        // Names without a dot yield "", and case is folded, so "Report.DOCX" gives "docx".
        val ext = name?.substringAfterLast('.', "")?.lowercase(Locale.US).orEmpty()
        val type = mime?.lowercase(Locale.US).orEmpty()
        // Branches are tried in order, so a PDF extension or type wins over any later rule; for
        // example, "a.csv" sent as application/pdf is treated as PDF.
        return when {
            ext == "pdf" || type == "application/pdf" -> OutputFormat.PDF
            // The legacy doc, xls and ppt extensions are accepted here, but convertToPdf rejects
            // their compound-file content later.
            ext in setOf("doc", "docx", "rtf", "txt", "text", "md", "log") || type == "text/plain" || type == "application/rtf" || type.contains("wordprocessingml") || type == "application/msword" -> OutputFormat.WORD
            ext in setOf("xls", "xlsx", "csv", "tsv") || type == "text/csv" || type == "text/tab-separated-values" || type.contains("spreadsheetml") || type == "application/vnd.ms-excel" -> OutputFormat.EXCEL
            ext in setOf("ppt", "pptx") || type.contains("presentationml") || type == "application/vnd.ms-powerpoint" -> OutputFormat.PPT
            ext in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "tif", "tiff", "avif") || type.startsWith("image/") -> OutputFormat.IMAGE
            else -> null
        }
    }

    /**
     * Writes the images as one PDF, one A4 page each: every picture is decoded no larger than
     * 2480 x 3508 (A4 at 300 dpi), centred on a white A4 sheet and stored as JPEG. [progress] gets
     * (images done, total). The file lands in the cache as [fileName].pdf.
     */
    fun convertImagesToPdf(images: List<*>, name: String, fileName: String, progress: Function2<Any?, Any?, Any?>?): File {
        // The target is cache/converted/<sanitized name>.pdf; an existing file of that name is
        // overwritten.
        val out = outputFile(fileName, "")
        FileOutputStream(out).use { stream ->
            val writer = PdfWriter(stream.buffered())
            // Each item must be a Uri; any other element throws a ClassCastException and ends the
            // whole conversion.
            images.forEachIndexed { index, item ->
                val uri = item as Uri
                // The header listener gets the A4-at-300-dpi bounds, 2480 x 3508 pixels, that the
                // sheet below uses.
                val picture = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri), DownscaleHeaderListener(2480, 3508))
                val sheet = Bitmap.createBitmap(2480, 3508, Bitmap.Config.ARGB_8888)
                try {
                    sheet.eraseColor(Color.WHITE)
                    // The factor never exceeds 1, so small pictures keep their size. A 4000 x 3000
                    // photo gets min(0.62, 1.169) = 0.62, which is 2480 x 1860, drawn at left 0
                    // and top (3508 - 1860) / 2 = 824.
                    val scale = min(2480f / picture.width, 3508f / picture.height).coerceAtMost(1f)
                    // The floor of 1 keeps a very thin picture from collapsing to an empty
                    // rectangle.
                    val w = max(1, (picture.width * scale).toInt()); val h = max(1, (picture.height * scale).toInt())
                    val left = (2480 - w) / 2; val top = (3508 - h) / 2
                    Canvas(sheet).drawBitmap(picture, null, Rect(left, top, left + w, top + h), Paint(Paint.FILTER_BITMAP_FLAG))
                    val jpeg = ByteArrayOutputStream()
                    // Each page is stored as a JPEG at quality 90, and its bytes are handed with
                    // the page size to the writer.
                    sheet.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
                    JpegImageWriteContinuation(writer, jpeg.toByteArray(), 2480, 3508, null).invokeSuspend(Unit)
                } finally {
                    // Recycling happens even when compressing or writing throws; one white sheet
                    // alone is 2480 x 3508 x 4 = 34,799,360 bytes.
                    sheet.recycle()
                    picture.recycle()
                }
                // Progress is reported after each finished page, e.g. (1, 3), (2, 3), (3, 3) for
                // three images.
                progress?.invoke(index + 1, images.size)
            }
            // The finishing step runs once, after all pages. The writer wraps a buffered stream
            // that closing the file stream does not flush, so without the flush its last bytes
            // would be lost.
            PdfFinishContinuation(writer, null).invokeSuspend(Unit)
            writer.out.flush()
        }
        return out
    }

    /**
     * Converts a Word, Excel or PowerPoint file (as detected) to a PDF in the cache and records the
     * fonts it missed in [lazyValue]. [suffix] keeps a re-conversion ("_hq") apart from the first.
     */
    fun convertToPdf(uri: Uri, name: String, mime: String?, format: OutputFormat, suffix: String): File {
        // The whole file is read into memory; a stream that cannot be opened fails with a
        // localized message.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException(PdfRenderer2.localize("无法读取文件: $name", "Unable to read file: $name"))
        // Fills the font registry before any drawing looks up typefaces; later calls return at
        // once.
        loadFontIndex(context)
        // Insertion order is kept, so missing fonts are listed in the order drawing met them.
        val missing = LinkedHashMap<String, FontFamily?>()
        // Only the first two ZIP signature bytes are checked here, unlike the four in
        // detectFormat.
        val zip = bytes.size >= 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()
        // Word 97-2003, Excel 97-2003 and PowerPoint 97-2003 files (OLE compound files) are not read.
        if (bytes.size >= 4 && bytes[0] == 0xD0.toByte() && bytes[1] == 0xCF.toByte() && bytes[2] == 0x11.toByte() && bytes[3] == 0xE0.toByte()) {
            throw IllegalArgumentException(PdfRenderer2.localize("不支持旧版 Office 格式，请另存为 docx/xlsx/pptx 后再打开: $name", "Old Office formats are not supported; save as docx/xlsx/pptx and open again: $name"))
        }
        // The extension matters only for choosing tab-separated parsing below.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
        val pdf = PdfDocument()
        try {
            // Word content splits three ways: a ZIP package, RTF, or anything else decoded as
            // plain text. PowerPoint needs a ZIP, while Excel is either a ZIP or delimited text.
            // Every other case, including PDF and IMAGE, throws the unsupported-format error.
            when {
                format == OutputFormat.WORD && zip -> drawDocx(pdf, readDocx(unzip(bytes)), missing)
                // detectFileType yields WORD only for the RTF opening bytes, so this branch
                // handles just RTF.
                format == OutputFormat.WORD && detectFileType(bytes.size, bytes) == OutputFormat.WORD -> drawDocx(pdf, plainDocument(rtfText(bytes)), missing)
                format == OutputFormat.WORD -> drawDocx(pdf, plainDocument(decodeText(bytes)), missing)
                format == OutputFormat.PPT && zip -> drawSlides(pdf, readPptx(unzip(bytes)), missing)
                format == OutputFormat.EXCEL && zip -> drawSheets(pdf, readXlsx(unzip(bytes)), missing)
                format == OutputFormat.EXCEL -> {
                    val text = decodeText(bytes)
                    // Tabs are chosen by extension, by MIME type, or by content that has a tab and
                    // no comma: "a\tb" splits on tabs, while "a,b\tc" splits on commas.
                    val tabs = ext == "tsv" || mime == "text/tab-separated-values" || (text.contains('\t') && !text.contains(','))
                    val parser = CsvLineParser(tabs, this)
                    @Suppress("UNCHECKED_CAST")
                    val rows = text.lines().dropLastWhile { it.isEmpty() }.map { parser.invoke(it) as List<String> }
                    // Delimited text becomes a single sheet named after the file without its
                    // extension.
                    drawSheets(pdf, listOf(Sheet(name.substringBeforeLast('.'), rows)), missing)
                }
                else -> throw IllegalArgumentException(PdfRenderer2.localize("不支持的文件格式: $name", "Unsupported file format: $name"))
            }
            // A document that produced no pages fails instead of writing an empty PDF.
            if (pdf.pages.isEmpty()) throw IllegalStateException(PdfRenderer2.localize("文档没有可打印的内容", "The document has nothing to print"))
            val out = outputFile(name.substringBeforeLast('.'), suffix)
            FileOutputStream(out).use { stream -> PdfWriteJob(pdf, stream, null).invokeSuspend(Unit) }
            // lazyValue changes only after the file is written, so a failed conversion leaves the
            // previous list in place.
            lazyValue = missing
            return out
        } finally {
            // Closing in finally releases the page document on success and on every exception
            // path.
            pdf.close()
        }
    }

    private fun outputFile(base: String, suffix: String): File {
        val dir = File(context.cacheDir, "converted").apply { mkdirs() }
        // Characters other than ASCII letters, digits, '.', '_', '-' and CJK ideographs
        // U+4E00..U+9FA5 become '_'. An empty result becomes "document", and a lower-case ".pdf"
        // ending is removed, so "my file.pdf" with suffix "_hq" gives "my_file_hq.pdf".
        val safe = base.replace(Regex("[^a-zA-Z0-9._\\-\\u4e00-\\u9fa5]"), "_").ifEmpty { "document" }.removeSuffix(".pdf")
        return File(dir, "$safe$suffix.pdf")
    }

    private fun readUpTo(input: java.io.InputStream, buffer: ByteArray): Int {
        var n = 0
        // read may return fewer bytes than asked, so the loop continues until the buffer is full
        // or the stream ends.
        while (n < buffer.size) { val r = input.read(buffer, n, buffer.size - n); if (r <= 0) break; n += r }
        return n
    }

    companion object {
        /** Typeface per font category (the category's default file or a system font); also the registry lock. */
        @JvmField val styleCache = HashMap<FontFamily, Typeface?>()
        /** Loaded typefaces by font file name. */
        @JvmField val lineCache = HashMap<String, Typeface>()
        /** The font index: lower-case font name → font file; also its lock. */
        @JvmField val bitmapCache = HashMap<String, String>()
        /** The same map, read under [lock] by the user-font list. */
        @JvmField val fontFiles = bitmapCache
        /** The user's own fonts: lower-case font name → file (user_fonts.json). */
        @JvmField val cache = HashMap<String, String>()
        /** Smart-processed page images by "source path#page" (putCachedSliceFile), under [lock]. */
        @JvmField val lruCache = LinkedHashMap<String, NativePageSourceInfo>()
        @JvmField val lock = Any()
        /** loadFontIndex ran; downloadFontIndex ran. */
        @JvmField @Volatile var initialized = false
        @JvmField @Volatile var initialized2 = false
        /** Font files whose download failed; they are not tried again in this process. */
        @JvmField val loadingFonts = HashSet<String>()
        /** One lock object per font file being downloaded. */
        @JvmField val fallbackFonts = HashMap<String, Any>()

        /**
         * Where fonts come from. The setting zallevex.fonts.hosts (comma-separated base URLs, e.g.
         * http://127.0.0.2:8716) replaces the hosts of [defaults] and keeps their paths.
         */
        @JvmStatic fun fontUrls(defaults: List<String>): List<String> {
            // The property is split on commas; each host is trimmed, trailing slashes are dropped,
            // and blank entries are discarded.
            val hosts = System.getProperty("zallevex.fonts.hosts")?.split(',')?.map { it.trim().trimEnd('/') }?.filter { it.isNotEmpty() }
            if (hosts.isNullOrEmpty()) return defaults
            val path = defaults.first().let { it.substring(it.indexOf('/', it.indexOf("//") + 2)) }
            return hosts.map { it + path }
        }

        /** Runs the image conversion off the main thread (ImageExportTask) and returns its ConvertedPdfSource. */
        @JvmStatic suspend fun runInBackground(converter: DocumentConverter, images: List<*>, outputName: String, progress: Function2<Any?, Any?, Any?>?): Any? =
            withContext(Dispatchers.IO) { ImageExportTask(images, converter, outputName, outputName, progress, null).invoke(this, null) }

        /**
         * Draws the header and footer paragraphs of [model] on a page that PdfPageDrawTask just
         * started: the header from [top] down, the footer ending at [bottom], [width] wide from [left].
         */
        @JvmStatic fun drawSectionItems(model: DocxDocumentModel, width: Float, converter: DocumentConverter, left: Float, top: Float, bottom: Float, canvas: Canvas) {
            // Header layouts stack downward from top, each translated by the heights drawn so far.
            var y = top
            @Suppress("UNCHECKED_CAST")
            for (p in model.headerParagraphs as List<DocxParagraph>) {
                val layout = converter.paragraphLayout(p, width, null)
                canvas.save(); canvas.translate(left, y); layout.draw(canvas); canvas.restore()
                y += layout.height
            }
            @Suppress("UNCHECKED_CAST")
            val footer = (model.footerParagraphs as List<DocxParagraph>).map { converter.paragraphLayout(it, width, null) }
            var f = bottom - footer.sumOf { it.height }
            for (layout in footer) { canvas.save(); canvas.translate(left, f); layout.draw(canvas); canvas.restore(); f += layout.height }
        }

        // Names the font callers use for the members above.
        @JvmStatic fun ensureFontsLoaded(context: Context) = loadFontIndex(context)
        @JvmStatic fun prepare(context: Context) = loadFontIndex(context)
        @JvmStatic fun readFontFamilyNames(file: File): LinkedHashSet<String> = readFontNames(file)
        @JvmStatic fun loadAssetFont(context: Context, fileName: String, category: FontFamily?): Boolean = loadCachedTypeface(context, fileName, category)
        @JvmStatic fun loadMappings(context: Context): LinkedHashMap<String, FontFamily> = buildFallbackFonts(context)
        @JvmStatic fun renderPageFull(page: android.graphics.pdf.PdfRenderer.Page, bitmap: Bitmap, tw: Int, th: Int, crop: NormalizedCropRect, rot: Int, lock: Boolean, margin: Float) =
            PdfRenderer2.renderPageFull(page, bitmap, tw, th, crop, rot, lock, margin)

        @JvmStatic @JvmName("detectFileType")
        internal fun detectFileType(n: Int, dynamicBufferArray: ByteArray): OutputFormat? {
            // Fewer than four bytes can match nothing, so the result is null.
            if (n < 4) return null
            // "%PDF-" may appear after a few leading junk bytes
            for (i in 0..min(n - 5, 16)) {
                // Offsets 0..16 are tried while keeping all five bytes within n; with n = 64 all
                // 17 offsets are checked, and with n = 6 only 0 and 1.
                if ((dynamicBufferArray[i].toInt() and 0xFF) == 0x25 &&
                    (dynamicBufferArray[i + 1].toInt() and 0xFF) == 0x50 &&
                    (dynamicBufferArray[i + 2].toInt() and 0xFF) == 0x44 &&
                    (dynamicBufferArray[i + 3].toInt() and 0xFF) == 0x46 &&
                    (dynamicBufferArray[i + 4].toInt() and 0xFF) == 0x2D) {
                    return OutputFormat.PDF
                }
            }
            val b0 = dynamicBufferArray[0].toInt() and 0xFF
            val b1 = dynamicBufferArray[1].toInt() and 0xFF
            val b2 = dynamicBufferArray[2].toInt() and 0xFF
            val b3 = dynamicBufferArray[3].toInt() and 0xFF
            // The rules below test, in turn, the JPEG start marker, the 8-byte PNG signature, GIF
            // 87a/89a, RIFF containers of type WEBP, BMP, TIFF in both byte orders, ISO-media
            // "ftyp" brands, and finally the RTF opening.
            if (b0 == 0xFF && b1 == 0xD8 && b2 == 0xFF) return OutputFormat.IMAGE
            if (n >= 8 && b0 == 0x89 && b1 == 0x50 && b2 == 0x4E && b3 == 0x47 &&
                (dynamicBufferArray[4].toInt() and 0xFF) == 0x0D && (dynamicBufferArray[5].toInt() and 0xFF) == 0x0A &&
                (dynamicBufferArray[6].toInt() and 0xFF) == 0x1A && (dynamicBufferArray[7].toInt() and 0xFF) == 0x0A) return OutputFormat.IMAGE
            if (n >= 6 && b0 == 0x47 && b1 == 0x49 && b2 == 0x46 && b3 == 0x38 &&
                ((dynamicBufferArray[4].toInt() and 0xFF) == 0x37 || (dynamicBufferArray[4].toInt() and 0xFF) == 0x39) && (dynamicBufferArray[5].toInt() and 0xFF) == 0x61) return OutputFormat.IMAGE
            if (n >= 12 && b0 == 0x52 && b1 == 0x49 && b2 == 0x46 && b3 == 0x46 &&
                (dynamicBufferArray[8].toInt() and 0xFF) == 0x57 && (dynamicBufferArray[9].toInt() and 0xFF) == 0x45 &&
                (dynamicBufferArray[10].toInt() and 0xFF) == 0x42 && (dynamicBufferArray[11].toInt() and 0xFF) == 0x50) return OutputFormat.IMAGE
            if (n >= 14 && b0 == 0x42 && b1 == 0x4D && (dynamicBufferArray[6].toInt() and 0xFF) == 0 && (dynamicBufferArray[7].toInt() and 0xFF) == 0 && (dynamicBufferArray[8].toInt() and 0xFF) == 0 && (dynamicBufferArray[9].toInt() and 0xFF) == 0) {
                // Bytes 10..13 are combined little-endian; e.g. 36 00 00 00 gives 54, which lies
                // in 14..65536 and is accepted.
                val bfSize = (dynamicBufferArray[10].toInt() and 0xFF) or ((dynamicBufferArray[11].toInt() and 0xFF) shl 8) or ((dynamicBufferArray[12].toInt() and 0xFF) shl 16) or ((dynamicBufferArray[13].toInt() and 0xFF) shl 24)
                if (bfSize in 14..0x10000) return OutputFormat.IMAGE
            }
            if ((b0 == 0x49 && b1 == 0x49 && b2 == 0x2A && b3 == 0x00) || (b0 == 0x4D && b1 == 0x4D && b2 == 0x00 && b3 == 0x2A)) return OutputFormat.IMAGE
            if (n >= 12 && (dynamicBufferArray[4].toInt() and 0xFF) == 0x66 && (dynamicBufferArray[5].toInt() and 0xFF) == 0x74 && (dynamicBufferArray[6].toInt() and 0xFF) == 0x79 && (dynamicBufferArray[7].toInt() and 0xFF) == 0x70) {
                // The four brand bytes after "ftyp" are compared in lower case against the image
                // brands listed.
                val brand = String(dynamicBufferArray, 8, 4, Charsets.US_ASCII).lowercase(Locale.US)
                if (brand in listOf("heic", "heix", "hevc", "heim", "heis", "mif1", "msf1", "avif", "avis", "avio")) return OutputFormat.IMAGE
            }
            if (n >= 5 && (dynamicBufferArray[0].toInt() and 0xFF) == 0x7B && (dynamicBufferArray[1].toInt() and 0xFF) == 0x5C && (dynamicBufferArray[2].toInt() and 0xFF) == 0x72 && (dynamicBufferArray[3].toInt() and 0xFF) == 0x74 && (dynamicBufferArray[4].toInt() and 0xFF) == 0x66) return OutputFormat.WORD
            return null
        }

        @JvmStatic @JvmName("downloadFontIndex")
        internal fun downloadFontIndex(context: Context) {
            // The flag is set before any request, so the download is attempted at most once per
            // process, even if every host fails.
            if (DocumentConverter.initialized2) return
            DocumentConverter.initialized2 = true
            val fontsDir = File(context.filesDir, "fonts").apply { if (!exists()) mkdirs() }
            val indexFile = File(fontsDir, "fonts_index.json")
            val urls = fontUrls(listOf(
                "https://fonts.example/downloads/fonts/fonts_index.json",
                "http://203.0.113.10/downloads/fonts/fonts_index.json"
            ))
            // Hosts are tried in order, and the first accepted reply ends the method.
            for (urlStr in urls) {
                var conn: HttpURLConnection? = null
                try {
                    // A 1.8 s connect timeout and a 2.5 s read timeout keep a dead host from
                    // stalling the attempt for long.
                    conn = (URL(urlStr).openConnection() as HttpURLConnection).apply { connectTimeout = 1800; readTimeout = 2500; setRequestProperty("User-Agent", "HawkEyePrint-FontFetcher/1.2") }
                    if (conn.responseCode == 200) {
                        val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        // A body is accepted only if it contains the text "fonts" in quotes. It is
                        // saved and parsed as the shared index; loadFontIndex in a later process
                        // deletes it unless it also contains the exact text "version": 4.
                        if (text.contains("\"fonts\"")) {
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

        @JvmStatic @JvmName("loadCachedTypeface")
        internal fun loadCachedTypeface(context: Context, fileName: String, category: FontFamily?): Boolean {
            synchronized(DocumentConverter.styleCache) {
                // Fast path: an already loaded file is reused. It becomes the category's typeface
                // only when it is that category's default file.
                DocumentConverter.lineCache[fileName]?.also { typeface ->
                    if (category != null && defaultFontFileName(category) == fileName) DocumentConverter.styleCache[category] = typeface
                    return true
                }
            }

            val f = File(File(context.filesDir, "fonts"), fileName)
            // Files of 40,000 bytes or less are not loaded and give false.
            if (f.exists() && f.isFile && f.length() > 40_000L) {
                try {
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

        @JvmStatic
        fun mapFontCategory(name: String?, monospace: Boolean): FontFamily {
            // The monospace flag overrides any name; a blank or null name gives DEFAULT_SANS.
            if (monospace) return FontFamily.MONOSPACE
            val raw = name?.trim().orEmpty()
            if (raw.isEmpty()) return FontFamily.DEFAULT_SANS
            val lower = raw.lowercase(Locale.US)
            // Rules run in order, so earlier matches win; a name such as "X Light" without "deng"
            // hits the light rule before the sans rules below it.
            return when {
                lower.contains("consolas") || lower.contains("courier") || lower.contains("monaco") || lower.contains("menlo") || lower.contains("monospace") || lower.contains("source code") || raw.contains("等宽") -> FontFamily.MONOSPACE
                raw.contains("仿宋") || lower.contains("fangsong") || lower.contains("simfang") || lower.contains("stfangsong") -> FontFamily.FANGSONG
                raw.contains("楷") || lower.contains("kaiti") || lower.contains("simkai") || lower.contains("stkaiti") || lower.contains("xingkai") || lower.contains("lxgw") || raw.contains("隶") || lower.contains("lisu") || lower.contains("simli") || raw.contains("舒体") || raw.contains("姚体") || raw.contains("新魏") -> FontFamily.KAITI
                (raw.contains("等线") || lower.contains("dengxian") || lower.startsWith("deng")) && (lower.contains("light") || raw.contains("细")) -> FontFamily.DENGXIAN_LIGHT
                raw.contains("等线") || lower.contains("dengxian") || lower.equals("deng") || lower.equals("dengb") -> FontFamily.DENGXIAN
                lower.contains("light") || lower.contains("thin") || lower.contains("extralight") || raw.contains("细体") || raw.contains("细黑") || lower.contains("stxihei") -> FontFamily.SANS_LIGHT
                raw.contains("宋") || lower.contains("simsun") || lower.contains("nsimsun") || lower.contains("stsong") || lower.contains("songti") || lower.contains("noto serif") || lower.contains("source han serif") || lower.contains("mingliu") || lower.contains("pmingliu") || lower.contains("times new roman") || lower.contains("georgia") || lower.contains("cambria") || lower.contains("garamond") || lower.contains("fzxbs") -> FontFamily.SONGTI_SERIF
                // Heiti names must match exactly or contain one of these specific phrases; a name
                // that merely contains the heiti character does not land here.
                raw == "黑体" || lower == "simhei" || lower == "stheiti" || raw.contains("华文黑体") || raw.contains("方正黑体") || raw.contains("小标黑") || raw.contains("大黑") || raw.contains("琥珀") || raw.contains("彩云") -> FontFamily.HEITI_HEAVY
                raw.contains("雅黑") || lower.contains("yahei") || raw.contains("幼圆") || lower.contains("youyuan") || lower.contains("simyou") -> FontFamily.YAHEI_SANS
                else -> FontFamily.DEFAULT_SANS
            }
        }

        @JvmStatic
        fun loadFontIndex(context: Context) {
            // Double-checked locking: the volatile flag skips the lock once loading is done, and
            // the second check stops two threads from both loading.
            if (DocumentConverter.initialized) return
            synchronized(DocumentConverter.styleCache) {
                if (DocumentConverter.initialized) return
                val dir = File(context.filesDir, "fonts")
                if (dir.exists() && dir.isDirectory) {
                    // Files with these name endings, or with exactly this name, are deleted before
                    // anything is loaded.
                    dir.listFiles()?.forEach { f ->
                        if (f.isFile && (f.name.endsWith("_gb2312.ttf", ignoreCase = true) || f.name.endsWith("_full.ttf", ignoreCase = true) || f.name == "cambria_math.ttf")) {
                            try { f.delete() } catch (_: Exception) {}
                        }
                    }
                    val indexFile = File(dir, "fonts_index.json")
                    // The index must be over 10 bytes and contain the exact text "version": 4 with
                    // one space; otherwise the file is deleted and the index stays empty.
                    if (indexFile.exists() && indexFile.length() > 10) {
                        val text = indexFile.readText(Charsets.UTF_8)
                        if (text.contains("\"version\": 4")) { parseFontIndex(text, false) } else { indexFile.delete() }
                    }
                    val userFile = File(dir, "user_fonts.json")
                    // User fonts are parsed into their own map after the index; a broken user file
                    // is ignored.
                    if (userFile.exists() && userFile.length() > 5) {
                        try { parseFontIndex(userFile.readText(Charsets.UTF_8), true) } catch (_: Exception) {}
                    }
                    // Every font file over 40,000 bytes is loaded by file name, including files
                    // the index does not mention.
                    dir.listFiles()?.forEach { f ->
                        val name = f.name.lowercase(Locale.US)
                        if (f.isFile && (name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".ttc")) && f.length() > 40_000L) {
                            try { Typeface.createFromFile(f)?.let { DocumentConverter.lineCache[f.name] = it } } catch (_: Exception) {}
                        }
                    }
                }
                // Categories whose default file loaded get it as their typeface. The others stay
                // absent, so createTypeface later searches the system font paths for them.
                FontFamily.values().forEach { category ->
                    val fallbackName = defaultFontFileName(category)
                    if (fallbackName != null) {
                        DocumentConverter.lineCache[fallbackName]?.let { typeface -> DocumentConverter.styleCache[category] = typeface }
                    }
                }
                // The flag is set last, inside the lock, so a thread that sees it true finds the
                // maps filled. A fonts directory created later is not rescanned; such files load
                // only through loadCachedTypeface.
                DocumentConverter.initialized = true
            }
        }

        @JvmStatic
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
                    // Rejects a collection offset that leaves no room for the 12-byte font header.
                    if (off < 0 || off + 12 > len) return result
                    // The table count is capped at 256, so the directory buffer holds at most
                    // 4,096 bytes.
                    raf.seek(off + 4); val numTables = raf.readUnsignedShort().coerceAtMost(256)
                    val dir = ByteArray(numTables * 16)
                    raf.seek(off + 12); val read = raf.read(dir)
                    // read may return fewer bytes; only whole 16-byte records are examined, and
                    // fewer than one ends the search.
                    if (read < 16) return result
                    val db = ByteBuffer.wrap(dir, 0, read).order(ByteOrder.BIG_ENDIAN)
                    var nOff = -1L; var nLen = 0
                    // Each table record holds a 4-byte tag, a checksum, an offset at +8 and a
                    // length at +12.
                    for (i in 0 until read / 16) { val doff = i * 16; if (String(dir, doff, 4, Charsets.US_ASCII) == "name") { nOff = db.getInt(doff + 8).toLong() and 0xffffffffL; nLen = db.getInt(doff + 12); break } }
                    // The table must be 6 bytes to 2 MiB (2 shl 20 = 2,097,152) and lie inside the
                    // file.
                    if (nOff <= 0 || nLen < 6 || nLen > (2 shl 20) || nOff + nLen > len) return result
                    val nb = ByteArray(nLen).also { raf.seek(nOff); raf.readFully(it) }
                    val bb = ByteBuffer.wrap(nb).order(ByteOrder.BIG_ENDIAN)
                    // The record count is at byte 2 and the string storage offset at byte 4, both
                    // relative to the table start.
                    val count = bb.getShort(2).toInt() and 0xffff; val so = bb.getShort(4).toInt() and 0xffff
                    for (i in 0 until count) {
                        // Name records are 12 bytes starting at byte 6; a record that would extend
                        // past the table ends the loop.
                        val doff = i * 12; if (doff + 18 > nLen) break
                        val pid = bb.getShort(doff + 6).toInt() and 0xffff; val eid = bb.getShort(doff + 8).toInt() and 0xffff; val nid = bb.getShort(doff + 12).toInt() and 0xffff
                        // Only name IDs 1, 4 and 16 are kept.
                        if (nid != 4 && nid != 1 && nid != 16) continue
                        val l = bb.getShort(doff + 14).toInt() and 0xffff; val so2 = bb.getShort(doff + 16).toInt() and 0xffff; val soff = so + so2
                        if (l <= 0 || soff < 0 || soff + l > nLen) continue
                        // Platforms 0 and 3 are decoded as UTF-16BE, platform 1 with encoding 25
                        // as GBK, and anything else as UTF-8.
                        var s = when { pid == 3 || pid == 0 -> String(nb, soff, l, Charsets.UTF_16BE); pid == 1 && eid == 25 -> String(nb, soff, l, Charset.forName("GBK")); else -> String(nb, soff, l, Charsets.UTF_8) }
                        s = s.trim().replace("\u0000", "")
                        // Names of 1 to 64 characters are kept, except ones that start with '.'.
                        if (s.length in 1..64 && !s.startsWith(".")) result.add(s)
                    }
                }
            } catch (_: Exception) {}
            return result
        }

        @JvmStatic @JvmName("formatMissingFonts")
        internal fun formatMissingFonts(missingFonts: Map<String, Int>): String {
            val isCn = Locale.getDefault().language == "zh"
            // Only the file-name keys are used; the counts are ignored. Display names are sorted.
            val n = missingFonts.keys.map { displayFontName(it) }.sorted()
            // Up to three names are all listed. More are shortened: five names give "A, B +3 more"
            // in English or "A、B 等 5 款" in Chinese.
            return when {
                n.isEmpty() -> ""
                n.size <= 3 -> n.joinToString(if (isCn) "、" else ", ")
                isCn -> "${n.take(2).joinToString("、")} 等 ${n.size} 款"
                else -> "${n.take(2).joinToString(", ")} +${n.size - 2} more"
            }
        }

        @JvmStatic @JvmName("displayFontName")
        internal fun displayFontName(fileName: String): String {
            val isCn = Locale.getDefault().language == "zh"
            // Known file names are matched case-insensitively. Any other file loses a "user_"
            // prefix and then a "_full.ttf" or ".ttf" ending, so "user_MyFont.ttf" shows as
            // "MyFont".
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

        @JvmStatic
        fun buildFallbackFonts(context: Context): LinkedHashMap<String, FontFamily> {
            // Returns the bundled default files that could not be loaded, each with the category
            // it would serve, in the listed order; with no fonts present all six are returned.
            loadFontIndex(context)
            val fallbacks = linkedMapOf<String, FontFamily>()
            listOf(Pair("open_serif_sc_regular.ttf", FontFamily.SONGTI_SERIF), Pair("open_kaiti_sc.ttf", FontFamily.KAITI), Pair("open_sans_sc_regular.ttf", FontFamily.YAHEI_SANS), Pair("open_fangsong_sc.ttf", FontFamily.FANGSONG), Pair("open_serif_latin.ttf", FontFamily.SONGTI_SERIF), Pair("open_sans_latin.ttf", FontFamily.YAHEI_SANS)).forEach { (fileName, category) ->
                if (!loadCachedTypeface(context, fileName, category)) fallbacks[fileName] = category
            }
            return fallbacks
        }

        @JvmStatic
        fun hasFontFor(category: FontFamily, name: String?, bold: Boolean): Boolean = synchronized(DocumentConverter.styleCache) { resolveFontFileName(category, name, bold)?.let { DocumentConverter.lineCache[it] } != null || DocumentConverter.styleCache[category] != null }

        @JvmStatic
        fun isFontFile(file: File): Boolean = try { FileInputStream(file).use { s -> val b = ByteArray(4); if (s.read(b) == 4) { val v = b.map { it.toInt() }; (v[0] == 0 && v[1] == 1 && v[2] == 0 && v[3] == 0) || (v[0] == 79 && v[1] == 84 && v[2] == 84 && v[3] == 79) || (v[0] == 116 && v[1] == 116 && v[2] == 99 && v[3] == 102) } else false } } catch (_: Exception) { false }

        @JvmStatic @JvmName("parseFontIndex")
        internal fun parseFontIndex(json: String, isUserFonts: Boolean) {
            try {
                JSONObject(json).optJSONObject("fonts")?.let { fonts ->
                    synchronized(DocumentConverter.bitmapCache) {
                        fonts.keys().forEach { key ->
                            val normKey = key.trim().lowercase(Locale.US)
                            var normVal = fonts.optString(key, "").trim()
                            // In the shared index only, these heiti names mapped to the bold sans
                            // file are pointed at the regular sans file instead.
                            if (!isUserFonts && (normKey == "黑体" || normKey == "simhei" || normKey == "华文黑体" || normKey == "stheiti") && normVal == "open_sans_sc_bold.ttf") {
                                normVal = "open_sans_sc_regular.ttf"
                            }
                            val valLower = normVal.lowercase(Locale.US)
                            // Entries without a key or without a .ttf, .otf or .ttc file are
                            // skipped.
                            if (normKey.isNotEmpty() && (valLower.endsWith(".ttf") || valLower.endsWith(".otf") || valLower.endsWith(".ttc"))) {
                                if (isUserFonts) DocumentConverter.cache[normKey] = normVal else DocumentConverter.bitmapCache[normKey] = normVal
                            }
                        }
                    }
                }
            } catch (_: Exception) {}
        }

        @JvmStatic
        fun defaultFontFileName(category: FontFamily): String? = when (category) {
            FontFamily.SONGTI_SERIF -> "open_serif_sc_regular.ttf"
            FontFamily.KAITI -> "open_kaiti_sc.ttf"
            FontFamily.FANGSONG -> "open_fangsong_sc.ttf"
            FontFamily.YAHEI_SANS, FontFamily.HEITI_HEAVY, FontFamily.DENGXIAN -> "open_sans_sc_regular.ttf"
            FontFamily.SANS_LIGHT, FontFamily.DENGXIAN_LIGHT -> "open_sans_sc_light.ttf"
            else -> null
        }

        @JvmStatic
        fun resolveFontFileName(category: FontFamily, name: String?, bold: Boolean): String? {
            val raw = name?.trim().orEmpty(); val lower = raw.lowercase(Locale.US)
            if (lower.isNotEmpty()) {
                synchronized(DocumentConverter.bitmapCache) {
                    if (bold) { DocumentConverter.cache["$lower bold"]?.let { return it } }
                    DocumentConverter.cache[lower]?.let { return it }
                    if (bold) { DocumentConverter.bitmapCache["$lower bold"]?.let { return it } }
                    DocumentConverter.bitmapCache[lower]?.let { return it }
                }
                when {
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
            // Only serif and sans categories have bold files; the other categories ignore bold
            // here.
            if (bold) { when (category) { FontFamily.SONGTI_SERIF -> return "open_serif_sc_bold.ttf"; FontFamily.YAHEI_SANS, FontFamily.HEITI_HEAVY, FontFamily.DENGXIAN -> return "open_sans_sc_bold.ttf"; else -> {} } }
            return defaultFontFileName(category)
        }

        /**
         * The first existing file over 1,024 bytes that loads wins; load errors move on to the
         * next path.
         */
        private fun loadSystemTypeface(paths: List<String>): Typeface? {
            for (path in paths) {
                val f = File(path)
                if (f.exists() && f.isFile && f.length() > 1024L) try { return Typeface.createFromFile(f) } catch (_: Exception) {}
            }
            return null
        }

        @JvmStatic @JvmName("createTypeface")
        internal fun createTypeface(category: FontFamily, style: Int, fallback: Boolean, name: String?, bold: Boolean): Typeface {
            if (!fallback) {
                // The bold bit is cleared from style because the resolved file already reflects
                // bold; other bits are kept. Style BOLD_ITALIC (3) becomes ITALIC (2), and style
                // BOLD alone returns the loaded typeface unchanged.
                resolveFontFileName(category, name, bold)?.let { fileName -> synchronized(DocumentConverter.styleCache) { DocumentConverter.lineCache[fileName] }?.let { found -> val plain = style and Typeface.BOLD.inv(); return if (plain != 0) Typeface.create(found, plain) else found } }
                // The first lookup for a category searches its system font paths and caches the
                // result even when it is null, so each category is searched once. Only three
                // categories have paths.
                synchronized(DocumentConverter.styleCache) { if (!DocumentConverter.styleCache.containsKey(category)) { val paths = when (category) { FontFamily.SONGTI_SERIF -> listOf("/system/fonts/NotoSerifCJK-Regular.ttc", "/system/fonts/SourceHanSerifSC-Regular.otf", "/system/fonts/SimSun.ttc"); FontFamily.KAITI -> listOf("/system/fonts/SimKai.ttf", "/system/fonts/kaiti.ttf", "/system/fonts/DroidSansFallbackKai.ttf"); FontFamily.FANGSONG -> listOf("/system/fonts/SimFang.ttf", "/system/fonts/fangsong.ttf"); else -> emptyList() }; DocumentConverter.styleCache[category] = loadSystemTypeface(paths) } }
                // The category typeface is used with the full style, bold included.
                synchronized(DocumentConverter.styleCache) { DocumentConverter.styleCache[category]?.let { return Typeface.create(it, style) } }
            }
            // The final fallback maps each category to a platform generic family.
            return when (category) {
                FontFamily.MONOSPACE -> Typeface.create(Typeface.MONOSPACE, style)
                FontFamily.SONGTI_SERIF, FontFamily.FANGSONG, FontFamily.KAITI -> Typeface.create(Typeface.SERIF, style)
                FontFamily.YAHEI_SANS, FontFamily.DEFAULT_SANS, FontFamily.HEITI_HEAVY, FontFamily.DENGXIAN -> Typeface.create(Typeface.SANS_SERIF, style)
                FontFamily.SANS_LIGHT, FontFamily.DENGXIAN_LIGHT -> Typeface.create("sans-serif-light", style)
            }
        }
    }
}

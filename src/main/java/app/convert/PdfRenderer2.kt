package app.convert

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.zallevex.brotherprint.core.render.BitmapTo1BitPacker
import java.io.File
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Resolutions of the banded print raster (PdfRenderTask): 300 and 600 dpi are drawn whole, 1200 in native bands. */
enum class Resolution(val dpi: Int) { DPI_300(300), DPI_600(600), DPI_1200(1200) }

/** PageRenderer2 and ManualSplitPageLoader name the document/render manager PdfPageRenderer. */
typealias PdfPageRenderer = PdfRenderer2

/**
 * The document and render manager of the open document: it opens PDFs through PdfRenderer, keeps
 * the virtual pages (A3 split slices, manual rotations) of the current document, and renders a
 * page (or slice) for the screen preview in colour or black and white, at 600 or 1200 dpi, or as
 * a packed 1-bit page for printing. The packing is the core BitmapTo1BitPacker's.
 */
class PdfRenderer2(@JvmField val context: Context) {

    /** A renderer kept open by [withDocument] callers that hold it across calls; none is kept today. */
    class OpenRenderer(val uri: Uri, val pdf: PdfRenderer) {
        fun closeRenderer() = pdf.close()
    }

    @Volatile private var sourceUri: Uri? = null
    @Volatile private var slices: List<VirtualPageSlice> = emptyList()

    fun localized(zh: String, en: String): String = Companion.localized(zh, en)

    /**
     * Opens [uri] read-only, hands the PdfRenderer to [block] and closes it again. A provider that
     * gives no descriptor ends with IllegalStateException([message]); a protected PDF throws the
     * SecurityException PdfRenderer throws, which callers turn into their own message.
     */
    fun <T> withDocument(uri: Uri, message: String, block: (PdfRenderer) -> T): T {
        val fd = context.contentResolver.openFileDescriptor(uri, "r") ?: throw IllegalStateException(message)
        fd.use { descriptor ->
            val renderer = synchronized(renderLock) { PdfRenderer(descriptor) }
            try {
                return block(renderer)
            } finally {
                synchronized(renderLock) { renderer.close() }
            }
        }
    }

    fun <T> tryLoad(uri: Uri, message: String, block: Function1<PdfRenderer, T>): T = withDocument(uri, message) { block.invoke(it) }

    fun <T> useDocument(uri: Uri, message: String, block: (PdfRenderer) -> T): T = withDocument(uri, message, block)

    /** PdfPageLoader's thumbnail render: the page's own size comes back. */
    @Suppress("UNCHECKED_CAST")
    fun useDocument(uri: Uri, message: String, render: PageRenderer): Pair<Int, Int> = withDocument(uri, message) { render.invoke(it) as Pair<Int, Int> }

    fun <T> readPage(uri: Uri, message: String, block: (PdfRenderer) -> T): T = withDocument(uri, message, block)

    /** Opens the document and reads its pages and sizes (DocumentImportJob). */
    suspend fun load(uri: Uri?, name: String?, format: OutputFormat?): PdfMeta =
        DocumentImportJob(this, requireNotNull(uri), requireNotNull(format), name ?: "")

    suspend fun loadMeta(uri: Uri, name: String, format: OutputFormat): PdfMeta = load(uri, name, format)

    /**
     * Makes [uri] the current source: its virtual pages are planned from [analysis] in [mode] the
     * way PdfMeta.withSplitMode plans them, so sliceFor agrees with the document's page list.
     */
    fun setSource(uri: Uri, analysis: PageLayout?, mode: ImpositionMode) {
        val count = analysis?.sourcePageCount ?: 0
        @Suppress("UNCHECKED_CAST")
        val planned = if (analysis == null) emptyList() else PdfMeta(uri, "", count, OutputFormat.PDF, count, analysis, mode, emptyList<Any>(), emptyList<Any>(), emptyMap<Any, Any>(), emptySet<Any>(), 0).pagesForMode(mode) as List<VirtualPageSlice>
        synchronized(this) { sourceUri = uri; slices = planned }
    }

    fun prepareImport(uri: Uri, analysis: PageLayout?, mode: ImpositionMode) = setSource(uri, analysis, mode)

    fun applyImposition(uri: Uri, analysis: PageLayout?, mode: ImpositionMode) = setSource(uri, analysis, mode)

    /** The document's own page list (split slices, manual rotations) becomes the current one. */
    @Suppress("UNCHECKED_CAST")
    fun setDocument(meta: PdfMeta) = synchronized(this) { sourceUri = meta.uri; slices = ArrayList(meta.virtualPages as List<VirtualPageSlice>) }

    fun updateDocument(meta: PdfMeta) = setDocument(meta)

    /** The slice shown as page [pageIndex]; pages of another document, or past the list, are whole source pages. */
    fun sliceFor(uri: Uri, pageIndex: Int): VirtualPageSlice {
        val own = synchronized(this) { if (uri == sourceUri) slices.getOrNull(pageIndex) else null }
        return own ?: VirtualPageSlice(max(0, pageIndex), NormalizedCropRect.DEFAULT, "full", 0, 56)
    }

    /** As [sliceFor], with the source page kept inside a document of [pageCount] pages. */
    fun sliceFor(uri: Uri, pageIndex: Int, pageCount: Int): VirtualPageSlice {
        val slice = sliceFor(uri, pageIndex)
        val last = max(0, pageCount - 1)
        return if (slice.sourcePageIndex <= last) slice else VirtualPageSlice.`copy$default`(slice, last, null, null, 0, false, 0f, 62)
    }

    fun resolveSlice(uri: Uri, pageIndex: Int, pageCount: Int) = sliceFor(uri, pageIndex, pageCount)

    fun resolvePageSlice(uri: Uri, pageIndex: Int, pageCount: Int) = sliceFor(uri, pageIndex, pageCount)

    /** True when the smart-processed image of the page's source page is ready (putCachedSliceFile). */
    fun hasSliceFor(uri: Uri, pageIndex: Int): Boolean = getCachedSliceFile(uri, sliceFor(uri, pageIndex).sourcePageIndex) != null

    fun hasPage(uri: Uri, pageIndex: Int): Boolean = hasSliceFor(uri, pageIndex)

    fun isSmartProcessed(uri: Uri, pageIndex: Int): Boolean = hasSliceFor(uri, pageIndex)

    fun clearCache() = releaseBuffers()

    fun releaseRenderMemory() = releaseBuffers()

    fun trimCaches() = releaseBuffers()

    /** The whole page (not its slice) as Pdf600DpiRenderer's 1-bit preview, or its colour page (full-screen zoom). */
    suspend fun renderFullPage1BitPreview(uri: Uri, pageIndex: Int, threshold: Int, preserveMicroGaps: Boolean, removePaperShadow: Boolean, enableHalftone: Boolean,
                                          highResForZoom: Boolean, colorPreviewMode: Boolean): Bitmap =
        com.zallevex.brotherprint.core.render.Pdf600DpiRenderer(context).renderFullPage1BitPreview(uri, pageIndex, threshold, preserveMicroGaps, removePaperShadow, enableHalftone, highResForZoom, colorPreviewMode)

    /** Renders one source page whole, white behind it, its long side near [targetWidth] (manual split). */
    fun renderAutoboxSourcePage(renderer: PdfRenderer, pageIndex: Int, targetWidth: Int): Bitmap =
        AutoboxPageRenderer(this, pageIndex, targetWidth).invoke(renderer) as Bitmap

    /** The slice of page [pageIndex] drawn in colour on a white targetWidth x targetHeight bitmap. */
    fun renderColor(uri: Uri, pageIndex: Int, targetWidth: Int, targetHeight: Int): Bitmap =
        withDocument(uri, localized("无法渲染页面", "Unable to render page")) { renderColor(it, uri, pageIndex, targetWidth, targetHeight) }

    /** As [renderColor], on a document already open. */
    fun renderColor(document: PdfRenderer, uri: Uri, pageIndex: Int, targetWidth: Int, targetHeight: Int): Bitmap {
        if (document.pageCount <= 0) throw IllegalStateException(localized("文档页数为空", "Document has no pages"))
        val slice = sliceFor(uri, pageIndex, document.pageCount)
        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        try {
            bitmap.eraseColor(Color.WHITE)
            synchronized(renderLock) {
                document.openPage(slice.sourcePageIndex).use { page ->
                    renderPageFull(page, bitmap, targetWidth, targetHeight, slice.crop, slice.rotateCwDeg, slice.lockOrientation, slice.safeMarginRatio)
                }
            }
        } catch (t: Throwable) {
            bitmap.recycle()
            throw t
        }
        return bitmap
    }

    /**
     * The screen preview of page [width] (the page index, as PreviewLoader passes it) at
     * targetWidth x targetHeight. ORIGINAL without [sharpen] is the colour page; every other
     * filter shows the black-and-white page the printer gets: threshold [height] (the filter's own
     * when 0 or less), [dither] keeps micro gaps, [sharpen] or a shadow-removing filter whitens
     * the paper, [rotate] turns the halftone on. At 1200 dpi the page is drawn at twice the size
     * and reduced, so fine strokes come out as they print.
     */
    fun render(uri: Uri, width: Int, height: Int, sharpen: Boolean, dither: Boolean, rotate: Boolean, watermarkMode: ScanFilterMode,
               targetWidth: Int, targetHeight: Int, darkenOverrideEnabled: Boolean, dpiMode: PrintDpi, background: Boolean): Bitmap? {
        activeRenders.incrementAndGet()
        try {
            val scale = if (dpiMode == PrintDpi.DPI_600) 1 else 2
            val colour = renderColor(uri, width, targetWidth * scale, targetHeight * scale)
            if (watermarkMode == ScanFilterMode.ORIGINAL && !sharpen) return downscale(colour, targetWidth, targetHeight)
            val threshold = (if (height > 0) height else watermarkMode.code) + (if (darkenOverrideEnabled) 12 else 0)
            val bw = try {
                BitmapTo1BitPacker.render1BitPreviewBitmap(colour, threshold, dither, sharpen || watermarkMode.removesShadow, rotate)
            } finally {
                colour.recycle()
            }
            return downscale(bw, targetWidth, targetHeight)
        } finally {
            activeRenders.decrementAndGet()
        }
    }

    /** WatermarkedPreviewLoader's render: colour unless a clean-watermark pass is asked for. */
    fun loadAndRender(uri: Uri, width: Int, height: Int, cleanWatermark: Boolean, background: Boolean, enhance: Boolean,
                      watermarkMode: ScanFilterMode, targetWidth: Int, targetHeight: Int): Bitmap? =
        render(uri, width, height, cleanWatermark, false, enhance, watermarkMode, targetWidth, targetHeight, false, PrintDpi.DPI_600, background)

    /**
     * The preview page for the page view: [targetPx] wide, A4 tall. [color] keeps the colour page
     * when the filter is ORIGINAL; [removeShadow], [halftone] and [preserveMicroGaps] are the
     * black-and-white options.
     */
    fun renderPage(uri: Uri, pageIndex: Int, targetPx: Int, removeShadow: Boolean, color: Boolean, preserveMicroGaps: Boolean,
                   dpi: PrintDpi, halftone: Boolean, darken: Boolean, filter: ScanFilterMode): Bitmap {
        val w = max(64, targetPx)
        val h = (w * 6752f / 4800f).roundToInt()
        val mode = if (color) filter else if (filter == ScanFilterMode.ORIGINAL) ScanFilterMode.BW_CLEAN_BG else filter
        return render(uri, pageIndex, 0, removeShadow, preserveMicroGaps, halftone, mode, w, h, darken, dpi, false)!!
    }

    /**
     * The print raster of one page: the page's slice drawn on an A4 page (4800 x 6752 at 600 dpi
     * and HQ 1200, 9600 x 13504 at native 1200) and packed to 1 bit, MSB first, 1 = black, with
     * the page's filter values. HQ 1200 draws the page twice as tall in 8 bands and merges each
     * pair of rows; native 1200 draws 16 bands of 844 rows. Packed pages are cached (at most two).
     */
    suspend fun renderPageTo1Bit(uri: Uri, pageIndex: Int, dpi: PrintDpi, filter: EffectivePageFilterParams, onProgress: ((Int) -> Unit)?): Packed1BitPage =
        withContext(Dispatchers.Default) {
            val slice = sliceFor(uri, pageIndex)
            val key = cacheKey(buildSliceCacheKey(uri, slice), dpi, filter.threshold, filter.enableHalftone, filter.removePaperShadow, filter.preserveMicroGaps, filter.scanFilterMode)
            synchronized(sizedCacheLock) { sizedCache[key] }?.let { onProgress?.invoke(100); return@withContext it }
            activeRenders.incrementAndGet()
            try {
                val page = withDocument(uri, localized("无法打开文档执行打印渲染", "Unable to open document for print rendering")) { document ->
                    if (document.pageCount <= 0) throw IllegalStateException(localized("文档页数为空", "Document has no pages"))
                    val s = sliceFor(uri, pageIndex, document.pageCount)
                    synchronized(renderLock) {
                        document.openPage(s.sourcePageIndex).use { pdfPage -> rasterize(pdfPage, s, dpi, filter, onProgress) }
                    }
                }
                putSizedCache(key, page)
                page
            } finally {
                activeRenders.decrementAndGet()
            }
        }

    /**
     * Writes the pages as an A4 PDF, one picture per page: the colour page when every option is
     * at its default (threshold 146, halftone, no shadow removal or micro gaps, ORIGINAL), else
     * the black-and-white page. Pages outside [selectedPages] (when given) keep the original
     * filter. [progress] gets (index, total, page number).
     */
    suspend fun renderPages(uri: Uri, pages: List<Int>, threshold: Int, preserveMicroGaps: Boolean, removePaperShadow: Boolean,
                            enableHalftone: Boolean, filter: ScanFilterMode, selectedPages: Set<Int>?, out: OutputStream,
                            progress: Function3<Int, Int, Int, Unit>?) = withContext(Dispatchers.Default) {
        val pdf = PdfDocument()
        try {
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            val total = max(1, pages.size)
            pages.forEachIndexed { index, pageIndex ->
                progress?.invoke(index, total, pageIndex + 1)
                val selected = selectedPages == null || pageIndex in selectedPages
                val mode = if (selected) filter else ScanFilterMode.ORIGINAL
                val colour = mode == ScanFilterMode.ORIGINAL && (!selected || (threshold == 146 && enableHalftone && !removePaperShadow && !preserveMicroGaps))
                val bitmap = if (colour) renderColor(uri, pageIndex, 2432, 3448)
                    else render(uri, pageIndex, if (selected) threshold else 146, selected && removePaperShadow, selected && preserveMicroGaps, !selected || enableHalftone,
                        if (mode == ScanFilterMode.ORIGINAL) ScanFilterMode.BW_CLEAN_BG else mode, 2432, 3448, false, PrintDpi.DPI_600, false)!!
                try {
                    val page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, index + 1).create())
                    page.canvas.drawColor(Color.WHITE)
                    page.canvas.drawBitmap(bitmap, null, RectF(0f, 0f, 595f, 842f), paint)
                    pdf.finishPage(page)
                } finally {
                    bitmap.recycle()
                }
            }
            withContext(Dispatchers.IO) { pdf.writeTo(out); out.flush() }
        } finally {
            pdf.close()
        }
    }

    /**
     * The print raster at 300 or 600 dpi (2400 x 3376 or 4800 x 6752), packed with [threshold];
     * [enhance] keeps micro gaps, a shadow-removing [mode] whitens the paper, [textOnly] turns the
     * halftone off. A page already packed with the same values comes from the cache when
     * [useCacheFirst]. [token] is checked between the steps.
     */
    fun renderWithFallback(uri: Uri, pageIndex: Int, dpi: Resolution, threshold: Int, enhance: Boolean, watermarkAware: Boolean, textOnly: Boolean,
                           mode: ScanFilterMode, progress: ((Int) -> Unit)?, token: () -> Unit, useCacheFirst: Boolean): Packed1BitPage {
        val filter = EffectivePageFilterParams(mode, mode.removesShadow, !textOnly, threshold, enhance)
        val key = cacheKey(buildSliceCacheKey(uri, sliceFor(uri, pageIndex)) + "|" + dpi.name, PrintDpi.DPI_600, threshold, !textOnly, watermarkAware, enhance, mode)
        if (useCacheFirst) synchronized(sizedCacheLock) { sizedCache[key] }?.let { return it }
        token()
        val scale = if (dpi == Resolution.DPI_300) 2 else 1
        val page = withDocument(uri, localized("无法打开文档执行打印渲染", "Unable to open document for print rendering")) { document ->
            if (document.pageCount <= 0) throw IllegalStateException(localized("文档页数为空", "Document has no pages"))
            val s = sliceFor(uri, pageIndex, document.pageCount)
            val bitmap = Bitmap.createBitmap(4800 / scale, 6752 / scale, Bitmap.Config.ARGB_8888)
            try {
                bitmap.eraseColor(Color.WHITE)
                synchronized(renderLock) { document.openPage(s.sourcePageIndex).use { renderPageFull(it, bitmap, bitmap.width, bitmap.height, s.crop, s.rotateCwDeg, s.lockOrientation, s.safeMarginRatio) } }
                token()
                progress?.invoke(45)
                toPage(BitmapTo1BitPacker.packBitmapTo1Bit(bitmap, filter.threshold, filter.preserveMicroGaps, filter.removePaperShadow, filter.enableHalftone) { progress?.invoke(45 + it * 55 / 100) })
            } finally {
                bitmap.recycle()
            }
        }
        putSizedCache(key, page)
        return page
    }

    /** The plain 600 dpi raster, without the smart page processing: the last resort after running out of memory. */
    fun renderFallbackPage(uri: Uri, pageIndex: Int, threshold: Int, smart: Boolean, enhance: Boolean, textOnly: Boolean, mode: ScanFilterMode,
                           progressListener: ((Int) -> Unit)?, token: () -> Unit): Packed1BitPage =
        renderWithFallback(uri, pageIndex, Resolution.DPI_600, threshold, enhance, false, textOnly, mode, progressListener, token, false)

    private fun rasterize(page: PdfRenderer.Page, s: VirtualPageSlice, dpi: PrintDpi, f: EffectivePageFilterParams, onProgress: ((Int) -> Unit)?): Packed1BitPage {
        val native = dpi == PrintDpi.DPI_1200_NATIVE
        val width = if (native) 9600 else 4800
        val height = if (native) 13504 else 6752
        if (dpi == PrintDpi.DPI_600) {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            try {
                bitmap.eraseColor(Color.WHITE)
                onProgress?.invoke(15)
                renderPageFull(page, bitmap, width, height, s.crop, s.rotateCwDeg, s.lockOrientation, s.safeMarginRatio)
                onProgress?.invoke(45)
                return toPage(BitmapTo1BitPacker.packBitmapTo1Bit(bitmap, f.threshold, f.preserveMicroGaps, f.removePaperShadow, f.enableHalftone) { onProgress?.invoke(45 + it * 55 / 100) })
            } finally {
                bitmap.recycle()
            }
        }
        // HQ draws 8 bands of 1688 rows at twice the height and merges row pairs; native draws 16 bands of 844.
        val bands = if (native) 16 else 8
        val rowsPerBand = height / bands
        val drawRows = if (native) rowsPerBand else rowsPerBand * 2
        val band = Bitmap.createBitmap(width, drawRows, Bitmap.Config.ARGB_8888)
        val merged = if (native) band else Bitmap.createBitmap(width, rowsPerBand, Bitmap.Config.ARGB_8888)
        try {
            val rows = ArrayList<ByteArray>(height)
            var ratio = 0f
            val a = IntArray(width); val b = IntArray(width)
            for (i in 0 until bands) {
                band.eraseColor(Color.WHITE)
                renderCroppedPage(page, band, width, height, if (native) 1f else 2f, (i * drawRows).toFloat(), s.crop, s.rotateCwDeg, s.lockOrientation, s.safeMarginRatio)
                if (!native) {
                    for (y in 0 until rowsPerBand) {
                        band.getPixels(a, 0, width, 0, 2 * y, width, 1)
                        band.getPixels(b, 0, width, 0, 2 * y + 1, width, 1)
                        for (x in 0 until width) {
                            val p = a[x]; val q = b[x]
                            a[x] = Color.rgb((((p ushr 16) and 0xFF) + ((q ushr 16) and 0xFF)) shr 1, (((p ushr 8) and 0xFF) + ((q ushr 8) and 0xFF)) shr 1, ((p and 0xFF) + (q and 0xFF)) shr 1)
                        }
                        merged.setPixels(a, 0, width, 0, y, width, 1)
                    }
                }
                val packed = BitmapTo1BitPacker.packBitmapTo1Bit(merged, f.threshold, f.preserveMicroGaps, f.removePaperShadow, f.enableHalftone)
                rows.addAll(packed.rawRows)
                ratio += packed.blackPixelRatio
                onProgress?.invoke((i + 1) * 100 / bands)
            }
            return Packed1BitPage(width, height, width / 8, rows, ratio / bands)
        } finally {
            band.recycle()
            if (merged !== band) merged.recycle()
        }
    }

    private fun toPage(p: BitmapTo1BitPacker.Packed1BitPage) = Packed1BitPage(p.widthPx, p.heightPx, p.bytesPerRow, ArrayList(p.rawRows), p.blackPixelRatio)

    private fun downscale(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        if (bitmap.width == width && bitmap.height == height) return bitmap
        val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
        if (scaled !== bitmap) bitmap.recycle()
        return scaled
    }

    companion object {
        /** Held while a page renders, so previews, prints and the A3 scan take turns (renderMutex). */
        @JvmField val disposer = Mutex()
        val renderMutex: Mutex get() = disposer
        /** Foreground previews running; background preloads give way while it is above 0. */
        @JvmField val backgroundCount = AtomicInteger()
        /** Renders running; the A3 scan waits for 0 in preview mode. */
        @JvmField val activeRenders = AtomicInteger()
        /** PdfRenderer allows one open page at a time: opening, rendering and closing hold this lock. */
        @JvmField val renderLock = Any()
        @JvmField var renderer: OpenRenderer? = null
        /** Packed print pages by cacheKey, at most two (putSizedCache); cacheLock/pageCache are the same objects. */
        @JvmField val sizedCacheLock = Any()
        @JvmField val sizedCache = LinkedHashMap<String, Packed1BitPage>()
        @JvmField val cacheLock = sizedCacheLock
        @JvmField val pageCache = sizedCache
        /** Callers touch these to load the class; all three are this companion. */
        @JvmField val defaultValue: Any = this
        @JvmField val defaultRenderer: Any = this
        @JvmField val coroutines: Any = this

        /** The Chinese text on a zh device, the English one elsewhere. */
        @JvmStatic fun localize(zh: String, en: String): String = if (Locale.getDefault().language == "zh") zh else en
        fun localized(zh: String, en: String): String = localize(zh, en)
        @JvmStatic fun pick(zh: String, en: String): String = localize(zh, en)

        /** Key of a packed page: the slice key plus every value that changes the raster. */
        @JvmStatic fun cacheKey(sliceKey: String, dpi: PrintDpi, threshold: Int, halftone: Boolean, watermark: Boolean, secondary: Boolean, filter: ScanFilterMode): String =
            "$sliceKey|${dpi.name}|$threshold|$halftone|$watermark|$secondary|${filter.name}"

        /** Width and height of an open page in points. */
        @JvmStatic fun pageSize(page: PdfRenderer.Page): Pair<Int, Int> = Pair(page.width, page.height)

        @JvmStatic fun releaseBuffers() { clearSizedCache(); releaseRenderer() }
        @JvmStatic fun trimMemory() = releaseBuffers()
        @JvmStatic fun clearCaches() = releaseBuffers()

        /** The smart-processed image of a source page, when one is ready (getCachedSliceFile). */
        @JvmStatic fun peekNativePageSourceInfoSafe(uri: Uri?, sourcePage: Int): NativePageSourceInfo? = getCachedSliceFile(uri, sourcePage)

        /** The typefaces the smart re-typesetting may use: every loaded font file by name, after the fallback fonts are loaded. */
        @JvmStatic fun loadProviders(context: Context): Map<String, android.graphics.Typeface> {
            DocumentConverter.buildFallbackFonts(context)
            return synchronized(DocumentConverter.styleCache) { LinkedHashMap(DocumentConverter.lineCache) }
        }

        @JvmStatic
        fun buildCacheKey(uri: Uri): String {
            val f = if (uri.scheme == "file") uri.path?.let { File(it) } else null
            if (f != null && f.exists()) return "$uri|${f.length()}|${f.lastModified()}"
            return uri.toString()
        }

        @JvmStatic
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

        @JvmStatic @JvmName("buildSliceCacheKey")
        internal fun buildSliceCacheKey(uri: Uri, slice: VirtualPageSlice): String {
            val slicePart = "${slice.sourcePageIndex}@${slice.sliceId}"
            val f = if (uri.scheme == "file") uri.path?.let { File(it) } else null
            return if (f != null && f.exists()) "$uri#$slicePart|${f.length()}|${f.lastModified()}" else "$uri#$slicePart"
        }

        @JvmStatic @JvmName("clearSizedCache")
        internal fun clearSizedCache() { synchronized(PdfPageRenderer.sizedCacheLock) { PdfPageRenderer.sizedCache.clear() } }

        /**
         * Holds renderLock, so it serializes with other users of that lock. The next user has to open
         * a new renderer.
         */
        @JvmStatic
        fun releaseRenderer() = synchronized(PdfPageRenderer.renderLock) {
            PdfPageRenderer.renderer?.closeRenderer()
            PdfPageRenderer.renderer = null
        }

        /**
         * Uses the same "absolutePath#page" key as putCachedSliceFile. An entry whose image file is
         * gone reads as a miss but stays in the cache. Any Throwable gives null.
         */
        @JvmStatic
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
         * Rotations and forced are keyed by position in slices, not by source page. When both are
         * empty, the same list instance is returned rather than a copy.
         */
        @JvmStatic @JvmName("applyPageRotations")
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

        @JvmStatic @JvmName("putCachedSliceFile")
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
         * Maps the crop of a PDF page (normalized 0..1 against the page size) onto a target bitmap. It
         * fits the crop inside the target minus a safe margin on every side, optionally rotates it by
         * a right angle, and stretches it vertically by extraScale.
         */
        @JvmStatic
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

        @JvmStatic
        fun renderPageFull(page: PdfRenderer.Page, bitmap: Bitmap, tw: Int, th: Int, crop: NormalizedCropRect, rot: Int, lock: Boolean, margin: Float) = renderCroppedPage(page, bitmap, tw, th, 1f, 0f, crop, rot, lock, margin)

    }
}

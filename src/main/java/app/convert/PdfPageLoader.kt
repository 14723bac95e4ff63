package app.convert

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import app.render.PageUtils
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Reads page sizes for the document and marks which pages are candidate double-column A3 pages,
 * returning the sizes, the layout and the analysis limit.
 */
class PdfPageLoader(
    private val renderer: PdfRenderer2,
    private val uri: Uri,
    private val pageList: List<Pair<Int, Int>>,
    private val maxPages: Int,
    private val docType: OutputFormat,
    private val isPreview: Boolean
) {
    suspend fun load(scope: CoroutineScope): A3ScanResult {
        val password = PdfRenderer2.localized(
            "无法打开文档描述符: $uri",
            "Unable to open document: $uri"
        )
        val pageCount = try {
            renderer.useDocument(uri, password) { it.pageCount }
        } catch (e: SecurityException) {
            throw IllegalStateException(
                PdfRenderer2.localized(
                    "该 PDF 已加密或受权限限制，请先解密后再导入",
                    "This PDF is password-protected or restricted. Please decrypt it before importing."
                ),
                e
            )
        }
        val pageSizes = ArrayList<Pair<Int, Int>>(pageCount)
        var lastSize = pageList.firstOrNull() ?: Pair(595, 842)
        // maxPages is clamped to the sizes that are already known. For example, maxPages 20,
        // pageCount 10 and 30 listed sizes give 10. A negative maxPages gives 0.
        val initialEnd = maxPages.coerceIn(0, minOf(pageCount, pageList.size))

        for (index in 0 until initialEnd) {
            pageSizes += pageList[index]
        }

        // At most 512 pages are opened to read sizes. Pages after that are padded with lastSize
        // further down.
        val maxScanPages = minOf(pageCount, 512)
        val end = Ref.IntRef()
        end.element = initialEnd
        if (end.element < maxScanPages) {
            awaitRenderIdle(scope, isPreview)
            // Read the remaining page sizes in batches of 16
            while (true) {
                // Each pass opens the document once for up to 16 pages. For example, with end 5
                // and maxScanPages 40 the pass reads pages 5 until 21.
                val targetSize = minOf(maxScanPages, end.element + 16)
                val range = renderer.useDocument(uri, password) { document ->
                    val sizes = ArrayList<Pair<Int, Int>>(maxOf(targetSize - end.element, 0))
                    for (index in end.element until targetSize) {
                        val page = document.openPage(index)
                        sizes += PdfRenderer2.pageSize(page)
                        page.close()
                    }
                    sizes
                }
                for (size in range) {
                    // lastSize is replaced only when no size was known before this batch.
                    if (pageSizes.isEmpty()) {
                        lastSize = size
                    }
                    pageSizes += size
                }
                // An empty batch means no progress was made, so the loop stops instead of
                // spinning.
                if (range.isEmpty()) {
                    break
                }
                // pageSizes began with initialEnd entries, so its size is the next unread page
                // index.
                end.element = pageSizes.size
                if (end.element >= maxScanPages) {
                    break
                }
                awaitRenderIdle(scope, isPreview)
            }
        }

        // Pads pageSizes to exactly pageCount entries, because the loops below index every page up
        // to pageCount.
        while (pageSizes.size < pageCount) {
            pageSizes += lastSize
        }
        // Both operands are at most pageCount, so for a 1000-page document this is 512.
        val analysisLimit = minOf(pageCount, maxOf(initialEnd, maxScanPages))

        // PPT and EXCEL output skip rendering, and every page is a non-candidate. At least one
        // entry is produced even when pageCount is 0.
        if (docType == OutputFormat.PPT || docType == OutputFormat.EXCEL) {
            val analyses = ArrayList<SourcePageA3Analysis>(maxOf(pageCount, 1))
            for (i in 0 until maxOf(pageCount, 1)) {
                analyses += SourcePageA3Analysis(pageIndex = i, isCandidateDoubleColumnA3 = false)
            }
            return A3ScanResult(
                PageLayout(
                    analyses,
                    maxOf(pageCount, 1),
                    0
                ),
                pageSizes,
                analysisLimit
            )
        }

        // Images accept a wider ratio window than documents. An A4 page gives 842/595 ≈ 1.415,
        // which falls inside both windows.
        val candidateMinRatio = if (docType == OutputFormat.IMAGE) 1.16f else 1.18f
        val candidateMaxRatio = if (docType == OutputFormat.IMAGE) 2.35f else 1.68f
        val analyses = arrayOfNulls<SourcePageA3Analysis>(pageCount)
        val fullRenderIndices = ArrayList<Int>()
        val portraitOnlyIndices = ArrayList<Int>()

        for (index in 0 until pageCount) {
            val size = pageSizes[index]
            val width = size.first
            val height = size.second
            val landscapeRatio = width / height.toFloat()
            val portraitRatio = height / width.toFloat()
            val candidateAspect =
                width < height && portraitRatio in candidateMinRatio..candidateMaxRatio
            val candidateAspectAny =
                width >= height && landscapeRatio in candidateMinRatio..candidateMaxRatio
            // Landscape pages inside the window are checked first. Portrait pages inside the
            // window need rotation detection. A square page has ratio 1.0, which is never inside
            // the window, so it is resolved here without rendering.
            when {
                candidateAspectAny -> fullRenderIndices += index
                candidateAspect -> portraitOnlyIndices += index
                else -> {
                    analyses[index] = SourcePageA3Analysis(pageIndex = index, isCandidateDoubleColumnA3 = false, isPortraitSourcePage = height > width)
                }
            }
        }

        // One bitmap is shared by every render. The finally block recycles it even when
        // cancellation throws.
        val previewBuffer = Ref.ObjectRef<Bitmap?>()
        try {
            renderPages(analyses, pageSizes, previewBuffer, renderer, uri, password, scope, docType == OutputFormat.IMAGE, isPreview, fullRenderIndices, isUnknownPortrait = false)
            renderPages(analyses, pageSizes, previewBuffer, renderer, uri, password, scope, docType == OutputFormat.IMAGE, isPreview, portraitOnlyIndices, isUnknownPortrait = true)
        } finally {
            previewBuffer.element?.takeIf { !it.isRecycled }?.recycle()
        }

        val pageAnalyses = ArrayList<SourcePageA3Analysis>(pageCount)
        for (index in 0 until pageCount) {
            val analysis = analyses[index] ?: run {
                val pageSize = pageSizes[index]
                val width = pageSize.first
                val height = pageSize.second
                val isPortrait = height > width
                SourcePageA3Analysis(pageIndex = index, isCandidateDoubleColumnA3 = false, isPortraitSourcePage = isPortrait)
            }
            pageAnalyses += analysis
        }
        val candidateCount = pageAnalyses.count { it.isCandidateDoubleColumnA3 }
        return A3ScanResult(
            PageLayout(
                pageAnalyses,
                pageCount,
                candidateCount
            ),
            pageSizes,
            analysisLimit
        )
    }

    private suspend fun renderPages(
        outputAnalyses: Array<SourcePageA3Analysis?>,
        pageSizes: List<Pair<Int, Int>>,
        previewBufferRef: Ref.ObjectRef<Bitmap?>,
        renderer: PdfRenderer2,
        uri: Uri,
        password: String,
        scope: CoroutineScope,
        isImage: Boolean,
        isPreview: Boolean,
        candidateIndices: List<Int>,
        isUnknownPortrait: Boolean
    ) {
        if (candidateIndices.isEmpty()) {
            return
        }
        // Render a small sample first to decide whether the rest is worth rendering
        val sampleIndices = if (candidateIndices.size <= 6) {
            candidateIndices
        } else {
            linkedSetOf(
                candidateIndices[0],
                candidateIndices[1],
                candidateIndices[2],
                candidateIndices[candidateIndices.size / 4],
                candidateIndices[candidateIndices.size / 2]
            ).toList()
        }
        var rendered = 0
        var template: SourcePageA3Analysis? = null
        for (index in sampleIndices) {
            val analysis = renderPage(pageSizes, previewBufferRef, renderer, uri, password, scope, isImage, isPreview, index)
            outputAnalyses[index] = analysis
            rendered++
            if (analysis.isCandidateDoubleColumnA3 && template == null) {
                template = analysis
            }
        }
        // When no sampled page is a candidate, the unrendered pages are marked non-candidate
        // without being rendered.
        if (template == null) {
            for (index in candidateIndices) {
                if (outputAnalyses[index] != null) {
                    continue
                }
                outputAnalyses[index] = SourcePageA3Analysis(
                    pageIndex = index,
                    isCandidateDoubleColumnA3 = false,
                    isPortraitSourcePage = isUnknownPortrait
                )
            }
            return
        }
        // Past 12 rendered pages, the remaining ones reuse the first candidate's analysis
        for (index in candidateIndices) {
            if (outputAnalyses[index] != null) {
                continue
            }
            // rendered already counts the samples. After 5 samples, 7 more pages are rendered
            // before copying begins.
            val analysis = if (rendered < 12) {
                renderPage(pageSizes, previewBufferRef, renderer, uri, password, scope, isImage, isPreview, index)
            } else {
                // The copy keeps every other field of the template, including preRotateCwDeg.
                template.copy(pageIndex = index)
            }
            outputAnalyses[index] = analysis
            if (rendered < 12) {
                rendered++
            }
        }
    }

    private suspend fun renderPage(
        pageSizes: List<Pair<Int, Int>>,
        previewBufferRef: Ref.ObjectRef<Bitmap?>,
        renderer: PdfRenderer2,
        uri: Uri,
        password: String,
        scope: CoroutineScope,
        isImage: Boolean,
        isPreview: Boolean,
        index: Int
    ): SourcePageA3Analysis {
        awaitRenderIdle(scope, isPreview)
        val pageSize = pageSizes[index]
        val width = pageSize.first
        val height = pageSize.second
        val ratio = width / height.toFloat()
        // The long side is 640 and the short side is scaled and clamped to 280–560. A 595×842 page
        // renders at 452×640, and an 842×595 page at 640×452.
        val targetWidth = if (width >= height) 640 else (640f * ratio).roundToInt().coerceIn(280, 560)
        val targetHeight = if (width >= height) (640f / ratio).roundToInt().coerceIn(280, 560) else 640
        // The shared buffer is reused only while it still has the target size
        var buffer = previewBufferRef.element
        if (buffer == null || buffer.isRecycled || buffer.width != targetWidth || buffer.height != targetHeight) {
            if (buffer != null && !buffer.isRecycled) {
                buffer.recycle()
            }
            buffer = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            previewBufferRef.element = buffer
        }
        // The reused buffer still holds the previous page's pixels.
        buffer.eraseColor(Color.WHITE)
        val renderTarget = PageRenderer(
            index = index,
            buffer = buffer,
            nextRenderWidth = targetWidth,
            nextRenderHeight = targetHeight
        )
        val imageWidth: Float
        val imageHeight: Float
        val size = renderer.useDocument(uri, password, renderTarget)
        imageWidth = size.first.toFloat()
        imageHeight = size.second.toFloat()
        scope.ensureActive()
        val aspectMin = if (isImage) 1.16f else 1.18f
        val aspectMax = if (isImage) 2.35f else 1.68f
        // Clamping to 1 keeps a zero reported size from dividing by zero.
        val canonicalWidth = imageWidth.coerceAtLeast(1.0f)
        val canonicalHeight = imageHeight.coerceAtLeast(1.0f)
        val landscapeRatio = canonicalWidth / canonicalHeight
        return if (canonicalWidth >= canonicalHeight) {
            PageUtils.analyzePage(index, buffer, landscapeRatio, aspectMin, aspectMax)
        } else {
            val portraitRatio = canonicalHeight / canonicalWidth
            if (portraitRatio !in aspectMin..aspectMax) {
                SourcePageA3Analysis(pageIndex = index, isCandidateDoubleColumnA3 = false, isPortraitSourcePage = true)
            } else {
                val preferredRotation = BitmapUtils.rotation(buffer)
                // Only a quarter turn can make a portrait page landscape, so any other rotation is
                // a non-candidate.
                if (preferredRotation != 90 && preferredRotation != 270) {
                    SourcePageA3Analysis(pageIndex = index, isCandidateDoubleColumnA3 = false, isPortraitSourcePage = true)
                } else {
                    val rotatedBitmap = BitmapUtils.rotate(buffer, preferredRotation)
                    try {
                        PageUtils.analyzePage(index, rotatedBitmap, portraitRatio, aspectMin, aspectMax)
                    } finally {
                        // rotate may return the shared buffer itself, which must stay alive for
                        // later pages.
                        if (rotatedBitmap != buffer && !rotatedBitmap.isRecycled) {
                            rotatedBitmap.recycle()
                        }
                    }.copy(
                        preRotateCwDeg = preferredRotation,
                        isPortraitSourcePage = true
                    )
                }
            }
        }
    }

    /**
     * In preview mode this polls every 35 ms until no render is active and checks cancellation on
     * each poll. Otherwise it only checks cancellation.
     */
    private suspend fun awaitRenderIdle(scope: CoroutineScope, isPreview: Boolean) {
        scope.ensureActive()
        if (!isPreview) {
            return
        }
        while (PdfRenderer2.activeRenders.get() > 0) {
            delay(35L)
            scope.ensureActive()
        }
    }
}

/*
 * Works out the page sizes of a PDF and marks which pages may be double-column A3 spreads,
 * returning both in an A3ScanResult. Sizes come first from the supplied pageList, then from the
 * document in batches, and pages past the scan limit reuse a fallback size. PPT and EXCEL outputs
 * get only non-candidate entries. Other formats sort pages by aspect ratio and pass the landscape
 * and portrait candidates to two renderPages calls that share one bitmap holder.
 */
package app.convert

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import app.convert.A3PdfConverter.awaitRenderIdle
import app.convert.A3PdfConverter.renderPages
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * At most maxPages sizes are taken from pageList for the leading pages, and isPreview is passed
 * through to awaitRenderIdle and renderPages.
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
        // A SecurityException while opening is rethrown as IllegalStateException with a localized
        // decrypt message, keeping the original as cause; other exceptions propagate unchanged.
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
        // This is the fallback size for unscanned pages: the first pageList entry, else 595x842.
        // When initialEnd is 0, the first size read from the document replaces it.
        var lastSize = pageList.firstOrNull() ?: Pair(595, 842)
        // Example: maxPages 10, pageCount 30 and four pageList entries give initialEnd 4, and a
        // negative maxPages gives 0.
        val initialEnd = maxPages.coerceIn(0, minOf(pageCount, pageList.size))

        for (index in 0 until initialEnd) {
            pageSizes += pageList[index]
        }

        // Sizes are read for at most 512 pages, and later pages are padded with lastSize below.
        val maxScanPages = minOf(pageCount, 512)
        val end = Ref.IntRef()
        end.element = initialEnd
        if (end.element < maxScanPages) {
            awaitRenderIdle(scope, isPreview)
            // Read the remaining page sizes in batches of 16
            while (true) {
                // Example with initialEnd 4 and 40 pages: the batches cover 4..20, 20..36 and
                // 36..40, then end reaches 40 and the loop stops.
                val targetSize = minOf(maxScanPages, end.element + 16)
                // Each batch runs in its own useDocument call, with awaitRenderIdle between
                // batches.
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
                    if (pageSizes.isEmpty()) {
                        lastSize = size
                    }
                    pageSizes += size
                }
                // An empty batch means no progress was made, so the loop stops instead of
                // repeating it forever.
                if (range.isEmpty()) {
                    break
                }
                end.element = pageSizes.size
                if (end.element >= maxScanPages) {
                    break
                }
                awaitRenderIdle(scope, isPreview)
            }
        }

        while (pageSizes.size < pageCount) {
            pageSizes += lastSize
        }
        // This usually equals maxScanPages, and exceeds it only when more than 512 pageList sizes
        // were taken.
        val analysisLimit = minOf(pageCount, maxOf(initialEnd, maxScanPages))

        if (docType == OutputFormat.PPT || docType == OutputFormat.EXCEL) {
            val analyses = ArrayList<SourcePageA3Analysis>(maxOf(pageCount, 1))
            // At least one entry is produced even when pageCount is 0, and the candidate count is
            // fixed at 0.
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

        // IMAGE accepts long-to-short side ratios from 1.16 to 2.35, and other formats accept 1.18
        // to 1.68.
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
            // Example: an A4 portrait page of 595x842 has ratio about 1.415 and goes to
            // portraitOnlyIndices, and 842x595 goes to fullRenderIndices. A square page matches
            // neither and is settled at once.
            val candidateAspect =
                width < height && portraitRatio in candidateMinRatio..candidateMaxRatio
            val candidateAspectAny =
                width >= height && landscapeRatio in candidateMinRatio..candidateMaxRatio
            when {
                candidateAspectAny -> fullRenderIndices += index
                candidateAspect -> portraitOnlyIndices += index
                else -> {
                    analyses[index] = SourcePageA3Analysis(pageIndex = index, isCandidateDoubleColumnA3 = false, isPortraitSourcePage = height > width)
                }
            }
        }

        // Both renderPages calls share this holder, and the finally recycles whatever bitmap it
        // holds, even after an exception or cancellation.
        val previewBuffer = Ref.ObjectRef<Bitmap?>()
        try {
            renderPages(analyses, pageSizes, previewBuffer, renderer, uri, password, scope, docType == OutputFormat.IMAGE, isPreview, fullRenderIndices, isUnknownPortrait = false)
            renderPages(analyses, pageSizes, previewBuffer, renderer, uri, password, scope, docType == OutputFormat.IMAGE, isPreview, portraitOnlyIndices, isUnknownPortrait = true)
        } finally {
            previewBuffer.element?.takeIf { !it.isRecycled }?.recycle()
        }

        val pageAnalyses = ArrayList<SourcePageA3Analysis>(pageCount)
        for (index in 0 until pageCount) {
            // Only entries still null after renderPages get a non-candidate analysis here, with
            // the portrait flag taken from the page size.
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
}

package app.preview

import app.convert.A3PrintMode
import app.convert.PageLayout
import app.convert.PdfMeta
import app.convert.PdfPageLoader
import app.convert.SourcePageA3Analysis
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Background coroutine that waits for [MainActivity.rendererInitJob], then
 * scans the pages of [doc] with the PdfRenderer.
 *
 * On success, updates [document] with the [PageLayout] / corrected page-size list
 * and shows the print confirmation when [A3PrintMode.NONE_SHRINK_1_A4] is active,
 * A3 pages are present and no preview, dialog or load job is active.
 *
 * On failure, falls back to a synthetic [PageLayout] that treats all pages as
 * non-A3.
 */
suspend fun MainActivity.renderPdfPage(openVersion: Long, doc: PdfMeta) {
    val sourceUri = doc.uri
    try {
        // The version is checked again after the wait, because another document may have been
        // opened in the meantime.
        rendererInitJob?.join()
        if (documentVersion != openVersion || !isActivityAlive()) return

        // The renderer is read once, so the scan uses this reference even if the property is
        // reassigned during it.
        val capturedRenderer = pdfRenderer

        val scan = kotlinx.coroutines.withContext(Dispatchers.Default) {
            PdfPageLoader(
                renderer = capturedRenderer,
                renderUri = sourceUri,
                cachedPageSizes = doc.sourcePageSizes,
                cachedScannedCount = doc.exactPageSizeScannedCount,
                cachedFormat = doc.format,
                needPageSizes = true
            )
        }
        // A newer open or a finished Activity during the scan discards its result.
        if (documentVersion != openVersion || !isActivityAlive()) return

        val currentDoc = document ?: return
        // The document can be replaced without a version change, so its URI is compared too.
        if (currentDoc.uri != sourceUri) return
        // Existing manual page splits are kept; only the counts and page analyses come from the
        // scan.
        val mergedAnalysis = if (currentDoc.a3Analysis?.manualPageSplits?.isNotEmpty() == true) {
            PageLayout(
                sourcePageCount = scan.analysis.sourcePageCount,
                a3PageCount = scan.analysis.a3PageCount,
                pageAnalyses = scan.analysis.pageAnalyses,
                manualPageSplits = currentDoc.a3Analysis.manualPageSplits
            )
        } else {
            scan.analysis
        }
        val updatedDoc = currentDoc.copy(
            a3Analysis = mergedAnalysis,
            sourcePageSizes = if (scan.sourcePageSizes.size == currentDoc.sourcePageCount) {
                scan.sourcePageSizes
            } else {
                currentDoc.sourcePageSizes
            },
            exactPageSizeScannedCount = scan.exactPageSizeScannedCount
        )
        document = updatedDoc

        updateStatusBanner(updatedDoc)

        if (mergedAnalysis.hasA3Pages() && updatedDoc.a3SplitMode == A3PrintMode.NONE_SHRINK_1_A4) {
            // An active preview, dialog or load suppresses the confirmation for this scan, and
            // this function does not retry it.
            if (previewController?.isRunning() == true) return
            if (alertDialog?.isShowing == true) return
            if (loadJob?.isActive == true) return
            showPrintConfirmation(updatedDoc, isPreview = false)
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (t: Throwable) {
        if (documentVersion != openVersion || !isActivityAlive()) return
        val currentDoc = document ?: return
        // The fallback only fills a missing analysis and never overwrites an existing one.
        if (currentDoc.uri != sourceUri || currentDoc.a3Analysis != null) return
        // A page count of 0 still yields one non-A3 page.
        val pageCount = currentDoc.sourcePageCount.coerceAtLeast(1)
        val pages = ArrayList<SourcePageA3Analysis>(pageCount).apply {
            repeat(pageCount) { i ->
                add(SourcePageA3Analysis(sourcePageIndex = i, isA3 = false))
            }
        }
        document = currentDoc.copy(
            a3Analysis = PageLayout(
                pageAnalyses = pages,
                a3PageCount = 0,
                sourcePageCount = pageCount
            )
        )
    }
}

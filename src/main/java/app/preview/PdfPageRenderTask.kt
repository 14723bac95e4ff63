package app.preview

import app.convert.ImpositionMode
import app.convert.PageLayout
import app.convert.PdfMeta
import app.convert.PdfPageLoader
import app.convert.SourcePageA3Analysis
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Background coroutine that waits for [MainActivity.rendererInitJob], then
 * scans the pages of [doc] with the PdfRenderer.
 *
 * On success, updates [document] with the [PageLayout] / corrected page-size list
 * and shows the print confirmation when [ImpositionMode.NONE_SHRINK_1_A4] is active,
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
                uri = sourceUri,
                pageList = doc.sourcePageSizes as List<Pair<Int, Int>>,
                maxPages = doc.exactPageSizeScannedCount,
                docType = doc.format,
                isPreview = true
            ).load(this)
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
                scan.analysis.sourcePageCount,
                scan.analysis.a3PageCount,
                scan.analysis.pageAnalyses,
                currentDoc.a3Analysis.manualPageSplits
            )
        } else {
            scan.analysis
        }
        // Mask 1732 keeps the page count, split mode, virtual pages, rotations and locked pages.
        val updatedDoc = PdfMeta.copy(currentDoc, 0,
            mergedAnalysis, null, null,
            if (scan.sourcePageSizes.size == currentDoc.sourcePageCount) {
                scan.sourcePageSizes
            } else {
                currentDoc.sourcePageSizes
            }, null, null,
            scan.exactPageSizeScannedCount, 1732
        )
        document = updatedDoc

        updateStatusBanner(updatedDoc)

        if (mergedAnalysis.hasA3Pages() && updatedDoc.a3SplitMode == ImpositionMode.NONE_SHRINK_1_A4) {
            // An active preview, dialog or load suppresses the confirmation for this scan, and
            // this function does not retry it.
            if (previewController?.isRunning() == true) return
            if (alertDialog?.isShowing == true) return
            if (loadJob?.isActive == true) return
            showPrintConfirmation(updatedDoc, false)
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
                add(SourcePageA3Analysis(i, false, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, false, 0, false, 32764))
            }
        }
        // Mask 4036 keeps every field but the analysis.
        document = PdfMeta.copy(currentDoc, 0,
            PageLayout(
                pages,
                pageCount,
                0
            ), null, null, null, null, null, 0, 4036
        )
    }
}

/** The form the screen launches, `launch(scope, ctx, start, new PdfPageRenderTask(activity, openVersion, doc, null))`; the last (continuation) slot of that form is not used. */
class PdfPageRenderTask(
    private val activity: MainActivity,
    private val openVersion: Long,
    private val doc: PdfMeta,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.renderPdfPage(openVersion, doc)
}

/*
 * Renders one page at high resolution for the preview. pdfRenderer.renderPage draws the page, and
 * MainActivity.findRenderedPage builds a page transform for the same uri, page and settings. Both
 * are passed to previewController.pageCallback, but only when a controller exists and isAttached
 * returns true; otherwise the bitmap is dropped. Every failure except cancellation is swallowed,
 * so a failed render leaves the preview as it was. RenderHighResPageTask stores its arguments and
 * forwards them positionally on invoke.
 */
package app.preview

import app.convert.PdfMeta
import app.convert.PrintDpi
import app.convert.ScanFilterMode
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

suspend fun MainActivity.renderHighResPageTask(doc: PdfMeta, pageIndex: Int, targetPixels: Int, invert: Boolean, greyscale: Boolean, filterMode: ScanFilterMode, darkenScans: Boolean, renderDpi: PrintDpi, outputFilter: ScanFilterMode, contentRotation: Int, cropEnabled: Boolean, applyFilters: Boolean) {
    try {
        // The current document's uri wins when one is set; the uri of the PdfMeta given at launch
        // is used only when document is null.
        val uri = document?.uri ?: doc.uri
        val bitmap = pdfRenderer.renderPage(uri, pageIndex, targetPixels, false, invert, greyscale, renderDpi, true, darkenScans, filterMode)
        val pageTransform = MainActivity.findRenderedPage(this, outputFilter, renderDpi, contentRotation, cropEnabled, applyFilters, uri, pageIndex, darkenScans)
        val ctrl = previewController
        if (ctrl != null && ctrl.isAttached()) {
            ctrl.pageCallback(pageIndex, darkenScans, bitmap, pageTransform)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
    }
}

/** The form the screen launches, `launch(scope, ctx, start, new RenderHighResPageTask(activity, doc, page, …, null))`; the continuation slot of that form is not used. */
class RenderHighResPageTask(
    private val activity: MainActivity,
    private val doc: PdfMeta,
    private val pageIndex: Int,
    private val threshold: Int,
    private val removeShadow: Boolean,
    private val halftone: Boolean,
    private val filterMode: ScanFilterMode,
    private val colour: Boolean,
    private val dpi: PrintDpi,
    private val outputFilter: ScanFilterMode,
    private val outputThreshold: Int,
    private val outputRemoveShadow: Boolean,
    private val outputHalftone: Boolean,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.renderHighResPageTask(
        doc, pageIndex, threshold, removeShadow, halftone, filterMode, colour, dpi, outputFilter, outputThreshold, outputRemoveShadow, outputHalftone,
    )
}

package app.preview

import app.convert.PdfMeta
import app.convert.PrintDpi
import app.convert.ScanFilterMode
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.CancellationException

suspend fun MainActivity.renderHighResPageTask(doc: PdfMeta, pageIndex: Int, targetPixels: Int, invert: Boolean, greyscale: Boolean, renderDpi: PrintDpi, darkenScans: Boolean, filterMode: ScanFilterMode, outputDpi: PrintDpi, contentRotation: Int, cropEnabled: Boolean, applyFilters: Boolean) {
    try {
        // The loaded document's uri, when present, is used instead of doc.uri.
        val uri = document?.uri ?: doc.uri
        val bitmap = pdfRenderer.renderPage(uri, pageIndex, targetPixels, false, invert, greyscale, renderDpi, true, darkenScans, filterMode)
        val pageTransform = MainActivity.buildPageTransform(this, outputDpi, filterMode, contentRotation, cropEnabled, applyFilters, uri, pageIndex, darkenScans)
        val ctrl = previewController
        // With no attached controller the rendered bitmap is discarded.
        if (ctrl != null && ctrl.isAttached()) {
            ctrl.pageCallback(pageIndex, darkenScans, bitmap, pageTransform)
        }
    } catch (e: CancellationException) {
        // Cancellation propagates; any other render failure leaves the preview unchanged.
        throw e
    } catch (_: Throwable) {
    }
}

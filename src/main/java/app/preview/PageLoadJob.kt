/*
 * Loads one page bitmap on the Default dispatcher using that page's own filter, smoothing,
 * halftone and threshold settings. It then passes the bitmap and its packed rendered page to
 * callback. A Smart page without a slice, when it is not the target page, first gets a short wait
 * and is dropped if it has gone stale. completion is called on that early exit, on any error, and
 * on cancellation of a preview load; on success only callback is called.
 */
package app.preview

import android.graphics.Bitmap
import android.widget.Toast
import app.convert.Packed1BitPage
import app.convert.PdfMeta
import app.convert.PreviewLoader
import app.convert.PrintDpi
import app.convert.ScanFilterMode
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// --- Load a page bitmap ---

 class PageLoadJob(
    private val activity: MainActivity,
    private val meta: PdfMeta,
    private val pageIndex: Int,
    private val strategy: ScanFilterMode,
    private val useSmoothing: Boolean,
    private val forceRender: Boolean,
    private val dpi: Int,
    private val targetPage: Int,
    private val completion: () -> Unit,
    private val preferThumbnail: Boolean,
    private val settings: PrintDpi,
    private val isPreview: Boolean,
    private val callback: (Bitmap, Packed1BitPage) -> Unit
) {
    suspend fun run() {
        try {
            // Prefer the URI of the open document, falling back to the requested one
            val activePdfUri = activity.document?.uri ?: meta.uri
            val pageFilterStrategy = activity.effectiveFilter(pageIndex, strategy)
            val pageSmoothing = activity.isPrintable(pageIndex, useSmoothing)
            val pageForceRender = activity.isHalftoneEnabled(pageIndex, forceRender)
            val pageDpi = activity.thresholdFor(pageIndex, dpi)

            // Smart mode without a ready slice for a non-target page: wait briefly, then stop if the load went stale.
            val needsSmartRender = pageFilterStrategy == ScanFilterMode.SMART_OPTIMIZE &&
                    !activity.pdfRenderer.hasSliceFor(activePdfUri, pageIndex) &&
                    pageIndex != targetPage
            if (needsSmartRender) {
                // Gives the Smart slice 120 ms to appear before deciding whether the load still
                // matters.
                delay(120)

                // Abandons the load when no preview controller is active or the user is no longer
                // on this page.
                if (activity.previewController?.isActive() != true || activity.currentPage != pageIndex) {
                    completion()
                    return
                }
            }

            val loadedBitmap = withContext(
                Dispatchers.Default,
                PreviewLoader(
                    isPreview,
                    activity.pdfRenderer,
                    activePdfUri,
                    pageIndex,
                    pageDpi,
                    false,
                    pageSmoothing,
                    pageForceRender,
                    pageFilterStrategy,
                    true,
                    preferThumbnail,
                    settings
                )
            )

            // Passes the job's original strategy, dpi, smoothing and halftone values rather than
            // the per-page ones computed above.
            val packedPage = MainActivity.findRenderedPage(
                activity, strategy, settings, dpi, useSmoothing, forceRender,
                activePdfUri, pageIndex, preferThumbnail
            )
            // A null bitmap from the loader throws here and is handled by the generic catch, which
            // shows the failure toast.
            callback(loadedBitmap!!, packedPage)

            // Non-preview Smart loads start rendering for the whole document only after the
            // callback has received the page.
            if (!isPreview && pageFilterStrategy == ScanFilterMode.SMART_OPTIMIZE) {
                activity.startRendering(meta)
            }
        } catch (cancellation: CancellationException) {
            // Only preview loads call completion on cancellation; the exception is always
            // rethrown.
            if (isPreview) completion()
            throw cancellation
        } catch (error: Throwable) {
            completion()
            if (!isPreview) {
                // Shows the page number 1-based, so pageIndex 2 appears as page 3; a missing error
                // message becomes "Error".
                Toast.makeText(
                    activity,
                    activity.getString(R.string.page_load_failed, pageIndex + 1, error.localizedMessage ?: "Error"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}

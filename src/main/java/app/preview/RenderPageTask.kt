package app.preview

import app.convert.FontHelper
import app.convert.PdfMeta
import app.convert.PdfRenderer2
import app.convert.PrintDpi
import app.convert.ScanFilterMode
import app.imaging.DocumentEnhancer
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Renders one page, caches it along with its neighbours' keys, and paints it only if that page is
 * still the one on screen.
 */
private suspend fun MainActivity.renderPageTask(
    useSliceKey: Boolean,
    dir: Int,
    virtualDoc: PdfMeta,
    pageIndex: Int,
    renderWidth: Int,
    isColor: Boolean,
    isNightMode: Boolean,
    enhanceMode: ScanFilterMode,
    isDeskewEnabled: Boolean,
    normalizedSliceDpi: PrintDpi,
    checkPrinter: Boolean,
    filterSnapshot: ScanFilterMode,
    generation: Int,
    dark: Boolean,
    nightSnapshot: Boolean,
) {
    try {
        // When sliding between pages, a 140 ms wait lets rapid flips cancel this task before any
        // rendering starts.
        if (useSliceKey && dir != 0) delay(140)
        System.nanoTime()
        val originalBitmap = pdfRenderer.renderPage(
            virtualDoc.uri, pageIndex, renderWidth,
            false, isColor, isNightMode, enhanceMode, false, isDeskewEnabled, normalizedSliceDpi,
        )
        System.nanoTime()
        // Keys for the page and both neighbours. At page 0 the lower neighbour's index is -1, and
        // its key is still built.
        val key = setOf(
            MainActivity.pageCacheKey(generation, pageIndex, filterSnapshot, virtualDoc, this, dark, nightSnapshot, isDeskewEnabled),
            MainActivity.pageCacheKey(generation, pageIndex - 1, filterSnapshot, virtualDoc, this, dark, nightSnapshot, isDeskewEnabled),
            MainActivity.pageCacheKey(generation, pageIndex + 1, filterSnapshot, virtualDoc, this, dark, nightSnapshot, isDeskewEnabled),
        )
        // The page is cached before the staleness checks, so even a render that is dropped below
        // stays available.
        cacheBitmap(
            MainActivity.pageCacheKey(generation, pageIndex, filterSnapshot, virtualDoc, this, dark, nightSnapshot, isDeskewEnabled),
            originalBitmap,
            key,
        )
        val pageDisplayBitmap = originalBitmap
        // Guard: between renderPage returning and main-thread entry,
        // the user may have navigated to another page. Drop the
        // now-stale render so we don't repaint the preview with the
        // wrong page or overwrite the filter-mode label.
        val latestSliceId = virtualDoc.virtualPages.getOrNull(pageIndex)?.sliceId
        if (currentPage != pageIndex) return
        if (document?.uri != virtualDoc.uri) return
        if (document?.a3SplitMode != virtualDoc.a3SplitMode) return
        // The slice id comes from the snapshot, so a changed slice layout under the same URI and
        // split mode still counts as stale.
        if (document?.virtualPages?.getOrNull(pageIndex)?.sliceId != latestSliceId) return
        previewBitmap = pageDisplayBitmap
        MainActivity.updateAdjacentPages(pageIndex, generation, filterSnapshot, virtualDoc, this, dark, nightSnapshot, isDeskewEnabled)
        // When checkPrinter is set, direction is forced to 0, so the page is set without a slide.
        binding.previewView.setPageBitmap(pageDisplayBitmap, if (checkPrinter) 0 else dir, null)
        // While Smart Optimize runs, the filter label shows a status
        // unless a load job is still active.
        if (filterSnapshot == ScanFilterMode.SMART_OPTIMIZE &&
            filterMode == ScanFilterMode.SMART_OPTIMIZE &&
            !(loadJob?.isActive == true)
        ) {
            // The page prefix is 1-based, so pageIndex 2 shows as page 3.
            binding.label9.text = if (enhanceMode == ScanFilterMode.SMART_OPTIMIZE)
                getString(R.string.smart_optimize_optimizing)
            else
                getString(R.string.smart_optimize_page_prefix, pageIndex + 1)
        }
        if (enhanceMode == ScanFilterMode.SMART_OPTIMIZE) startSmartOptimize(virtualDoc)
        startLoad(virtualDoc, pageIndex, generation, dark, nightSnapshot, isDeskewEnabled, filterSnapshot)
    } catch (e: CancellationException) {
        // Cancellation must propagate so the coroutine is finalized by its scope.
        throw e
    } catch (e: Throwable) {
        // Covers both OOM and other failures. Restore the user-visible
        // state so the page doesn't stay frozen on whatever was rendered before.
        val isOom = e is OutOfMemoryError
        if (isOom) {
            // Release cached memory so the app can recover, then hint gc().
            clearPreviews()
            PdfRenderer2.releaseBuffers()
            FontHelper.clearSizedCache()
            DocumentEnhancer.clearCaches(release = true)
            HawkeyeNativeAi.trimArena()
            System.gc()
        }
        // Bail out silently when the Activity is gone or the user has
        // switched pages or documents.
        if (!isActivityAlive || currentPage != pageIndex || document?.uri != virtualDoc.uri) return
        // A running load job owns the label, so the error text is not written over it.
        if (loadJob?.isActive == true) return
        // When there is no localized message, the exception class name is shown instead.
        binding.label9.text = if (isOom)
            getString(R.string.error_oom_recovered)
        else
            getString(R.string.error_prefix, e.localizedMessage ?: e.javaClass.simpleName)
    }
}

package app.preview

import app.convert.FontHelper
import app.convert.PdfMeta
import app.convert.PdfRenderer2
import app.convert.PrintDpi
import app.convert.ScanFilterMode
import app.convert.VirtualPageSlice
import app.imaging.DocumentEnhancer
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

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
            false, isColor, isNightMode, normalizedSliceDpi, false, isDeskewEnabled, enhanceMode,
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
        MainActivity.cacheBitmap(
            this,
            MainActivity.pageCacheKey(generation, pageIndex, filterSnapshot, virtualDoc, this, dark, nightSnapshot, isDeskewEnabled),
            originalBitmap,
            key,
        )
        val pageDisplayBitmap = originalBitmap
        // Guard: between renderPage returning and main-thread entry,
        // the user may have navigated to another page. Drop the
        // now-stale render so we don't repaint the preview with the
        // wrong page or overwrite the filter-mode label.
        val latestSliceId = (virtualDoc.virtualPages.getOrNull(pageIndex) as VirtualPageSlice?)?.sliceId
        if (currentPage != pageIndex) return
        if (document?.uri != virtualDoc.uri) return
        if (document?.a3SplitMode != virtualDoc.a3SplitMode) return
        // The slice id comes from the snapshot, so a changed slice layout under the same URI and
        // split mode still counts as stale.
        if ((document?.virtualPages?.getOrNull(pageIndex) as VirtualPageSlice?)?.sliceId != latestSliceId) return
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
        if (enhanceMode == ScanFilterMode.SMART_OPTIMIZE) startRendering(virtualDoc)
        cachePages(virtualDoc, pageIndex, generation, dark, nightSnapshot, isDeskewEnabled, filterSnapshot)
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
            DocumentEnhancer.clearCaches(true)
            HawkeyeNativeAi.INSTANCE.trimArena()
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

/** The form the screen launches, `launch(scope, ctx, start, new RenderPageTask(useSliceKey, dir, activity, …, null))`; the continuation slot of that form is not used. */
class RenderPageTask(
    private val useSliceKey: Boolean,
    private val dir: Int,
    private val activity: MainActivity,
    private val virtualDoc: PdfMeta,
    private val pageIndex: Int,
    private val renderWidth: Int,
    private val isColor: Boolean,
    private val isNightMode: Boolean,
    private val enhanceMode: ScanFilterMode,
    private val isDeskewEnabled: Boolean,
    private val normalizedSliceDpi: PrintDpi,
    private val checkPrinter: Boolean,
    private val filterSnapshot: ScanFilterMode,
    private val generation: Int,
    private val dark: Boolean,
    private val nightSnapshot: Boolean,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.renderPageTask(
        useSliceKey, dir, virtualDoc, pageIndex, renderWidth, isColor, isNightMode, enhanceMode, isDeskewEnabled, normalizedSliceDpi,
        checkPrinter, filterSnapshot, generation, dark, nightSnapshot,
    )
}

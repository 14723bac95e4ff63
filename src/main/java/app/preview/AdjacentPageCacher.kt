/*
 * Pre-renders the pages on either side of the centre page and hands them to the preview view as
 * its previous and next bitmaps. After a short pause it gives up while a preview controller or
 * page load job is active. Otherwise it renders the right neighbour, then the left, on the Default
 * dispatcher and stores each bitmap in the activity's cache. It refreshes the view only while the
 * activity still shows the same page and document layout. Cache keys come from buildPageKey, which
 * applies the same per-page settings that the render call uses.
 */
package app.preview

import app.convert.ImageCache
import app.convert.PdfMeta
import app.convert.PdfRenderer2
import app.convert.PreviewLoader
import app.convert.PrintDpi
import app.convert.ScanFilterMode
import app.imaging.DocumentEnhancer
import com.zallevex.brotherprint.core.ai.HawkeyeNativeAi
import com.zallevex.brotherprint.ui.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

// --- Pre-cache adjacent pages ---

 class AdjacentPageCacher(
    private val activity: MainActivity,
    private val centerPage: Int,
    private val request: PdfMeta,
    private val strategy: ScanFilterMode,
    private val dpi: Int,
    private val smoothing: Boolean,
    private val forceRender: Boolean,
    private val thumbnail: Boolean,
    private val settings: PrintDpi
) : suspend (CoroutineScope) -> Unit {

    /** The form cachePages launches, `new AdjacentPageCacher(…, null)`; the continuation slot of that form is not used. */
    constructor(
        activity: MainActivity,
        centerPage: Int,
        request: PdfMeta,
        strategy: ScanFilterMode,
        dpi: Int,
        smoothing: Boolean,
        forceRender: Boolean,
        thumbnail: Boolean,
        settings: PrintDpi,
        @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    ) : this(activity, centerPage, request, strategy, dpi, smoothing, forceRender, thumbnail, settings)

    /**
     * Lets an instance be launched directly as a coroutine block; the scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()
    suspend fun run() {
        try {
            // Waits 220 ms before checking for foreground work, so prefetch starts only if nothing
            // else has begun in the meantime.
            delay(220)
            if (activity.previewController?.isActive() == true || activity.loadJob?.isActive == true) return

            // Keys are built even for out-of-range neighbours such as page -1. The loop never
            // renders those; the set is only passed along with each cache insert.
            val keepKeys = setOf(keyFor(centerPage), keyFor(centerPage - 1), keyFor(centerPage + 1))

            // Order: Right (+1) first, then Left (-1).
            val adjacentPages = listOf(centerPage + 1, centerPage - 1)

            // Rechecking foreground activity on every iteration lets a new load stop the second
            // neighbour from rendering.
            for (adjacentPage in adjacentPages) {
                if (activity.previewController?.isActive() == true || activity.loadJob?.isActive == true) break
                // With pageCount 5 and centerPage 4, page 5 is skipped and only page 3 is
                // rendered.
                if (adjacentPage < 0 || adjacentPage >= request.pageCount) continue

                // The per-page filter can differ from the cacher's strategy. A Smart page is
                // skipped until the renderer has its slice.
                val pageStrategy = activity.effectiveFilter(adjacentPage, strategy)
                // Skip Smart pages whose slice isn't ready yet
                if (pageStrategy == ScanFilterMode.SMART_OPTIMIZE &&
                    !activity.pdfRenderer.hasSliceFor(request.uri, adjacentPage)
                ) continue

                // A cached entry that has been recycled counts as missing, so that page is
                // rendered again.
                val adjacentKey = keyFor(adjacentPage)
                // Skip if already in cache
                if (activity.bitmapCache[adjacentKey]?.isRecycled == false) continue

                // Uses the same per-page threshold, smoothing and halftone values as keyFor, so
                // the stored bitmap matches its key.
                val adjacentBitmap = withContext(
                    Dispatchers.Default,
                    PreviewLoader(true, activity.pdfRenderer, request.uri, adjacentPage, activity.thresholdFor(adjacentPage, dpi), false, activity.isPrintable(adjacentPage, smoothing), activity.isHalftoneEnabled(adjacentPage, forceRender), pageStrategy, false, thumbnail, settings)
                )

                // Cache the rendered page together with the keys around the center page
                MainActivity.cacheBitmap(activity, adjacentKey, adjacentBitmap, keepKeys)
                // Runs after each page, so the right neighbour can appear before the left one is
                // rendered.
                updatePreview()
            }
        } catch (c: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being swallowed
            // below.
            throw c
        } catch (t: Throwable) {
            // All other errors are dropped silently. An OutOfMemoryError also empties the preview,
            // renderer, image, enhancer and native caches before requesting garbage collection.
            if (t is OutOfMemoryError) {
                // Out of memory: drop cached previews and renderer caches
                activity.clearPreviews()
                PdfRenderer2.clearSizedCache()
                ImageCache.clear()
                DocumentEnhancer.clearCaches(true)
                HawkeyeNativeAi.INSTANCE.trimArena()
                System.gc()
            }
        }
    }

    private fun keyFor(page: Int) = buildPageKey(activity, request, dpi, smoothing, forceRender, thumbnail, strategy, settings, page)

    private fun updatePreview() {
        // Returns without touching the view if the user moved to another page, or if the
        // document's URI, split mode, rotations or virtual pages differ from the request.
        if (activity.currentPage != centerPage || activity.document?.uri != request.uri || activity.document?.a3SplitMode != request.a3SplitMode || activity.document?.manualPageRotations != request.manualPageRotations || activity.document?.virtualPages != request.virtualPages) return
        // There is no previous bitmap at page 0, and a neighbour that is not cached yet gives
        // null.
        activity.binding.previewView.setPrevPageBitmap(if (centerPage > 0) activity.bitmapCache[keyFor(centerPage - 1)] else null)
        // For the last page (centerPage == pageCount - 1) the next bitmap is set to null.
        activity.binding.previewView.setNextPageBitmap(if (centerPage < request.pageCount - 1) activity.bitmapCache[keyFor(centerPage + 1)] else null)
        activity.binding.previewView.invalidate()
    }

    companion object {
        /**
         * Resolves the per-page threshold, smoothing, halftone and filter from the given defaults
         * before building the key, with the final argument fixed at 0.
         */
        fun buildPageKey(activity: MainActivity, meta: PdfMeta, dpi: Int, smoothing: Boolean, forceRender: Boolean, thumb: Boolean, smart: ScanFilterMode, settings: PrintDpi, pageIndex: Int): String =
            MainActivity.buildRenderKey(activity, meta.uri, pageIndex, activity.thresholdFor(pageIndex, dpi), activity.isPrintable(pageIndex, smoothing), activity.isHalftoneEnabled(pageIndex, forceRender), thumb, activity.effectiveFilter(pageIndex, smart), settings, meta, 0)
    }
}

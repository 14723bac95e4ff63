/*
 * Renders a page preview as a suspendable function of a coroutine scope, with each render
 * serialised through the shared PdfRenderer2.disposer lock. Foreground calls raise
 * PdfRenderer2.backgroundCount for their whole run, and background calls cancel themselves while
 * it is above zero, so previews never wait behind preloads. The size comes from enhanceFlag; after
 * an OutOfMemoryError, caches are dropped and one smaller retry follows.
 */
package app.convert

import android.graphics.Bitmap
import android.net.Uri
import app.imaging.DocumentEnhancer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class PreviewLoader(
    private val background: Boolean,
    private val loaderRef: PdfRenderer2,
    private val uri: Uri,
    private val width: Int,
    private val height: Int,
    private val sharpenFlag: Boolean,
    private val ditherFlag: Boolean,
    private val rotateFlag: Boolean,
    private val watermarkMode: ScanFilterMode,
    private val enhanceFlag: Boolean,
    private val darkenFlag: Boolean,
    private val dpiMode: PrintDpi
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        scope.coroutineContext.ensureActive()
        // Checked before waiting on the lock, so a background preload cancels at once instead of
        // queueing.
        if (background && PdfRenderer2.backgroundCount.get() > 0) {
            throw CancellationException("Yield background preload to foreground preview")
        }
        // Raised before taking the lock so that waiting background calls see it on their recheck;
        // the outer finally lowers it even when rendering throws.
        if (!background) PdfRenderer2.backgroundCount.incrementAndGet()
        try {
            PdfRenderer2.disposer.lock()
            try {
                scope.coroutineContext.ensureActive()
                // Rechecked after acquiring the lock, since a foreground call may have started
                // while this one waited.
                if (background && PdfRenderer2.backgroundCount.get() > 0) {
                    throw CancellationException("Yield background preload to foreground preview")
                }

                // For example, enhanceFlag true gives 2400 x 3376 and false gives 1440 x 2026.
                val targetWidth = if (enhanceFlag) 2400 else 1440
                val targetHeight = if (enhanceFlag) 3376 else 2026
                try {
                    return loaderRef.render(
                        uri,
                        width,
                        height,
                        sharpenFlag,
                        ditherFlag,
                        rotateFlag,
                        watermarkMode,
                        targetWidth,
                        targetHeight,
                        darkenFlag,
                        dpiMode,
                        background
                    )
                } catch (_: OutOfMemoryError) {
                    // Free caches and retry at a lower resolution
                    FontHelper.releaseRenderer()
                    DocumentEnhancer.clearCaches(true)
                    ImageCache.clear()
                    DocSuperResOnnxEngine.sessionHolder = null
                    System.gc()
                    // The retry uses 1200 x 1688 at DPI_600 and is not caught, so a second
                    // OutOfMemoryError propagates.
                    scope.coroutineContext.ensureActive()
                    return loaderRef.render(
                        uri,
                        width,
                        height,
                        sharpenFlag,
                        ditherFlag,
                        rotateFlag,
                        watermarkMode,
                        1200,
                        1688,
                        darkenFlag,
                        PrintDpi.DPI_600,
                        background
                    )
                }
            } finally {
                PdfRenderer2.disposer.unlock(null)
            }
        } finally {
            if (!background) PdfRenderer2.backgroundCount.decrementAndGet()
        }
    }
}

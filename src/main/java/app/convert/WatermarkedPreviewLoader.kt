/*
 * Produces a preview bitmap, choosing the filter mode and the render route from its flags. A
 * foreground, enhanced call in ORIGINAL mode with sizeCode 146 is handed to PageRenderer2 on
 * Dispatchers.Default without taking the shared lock. Every other call renders through
 * loaderRef.loadAndRender while holding PdfRenderer2.disposer, and falls back to a fixed
 * ENHANCE_TEXT render after an OutOfMemoryError.
 */
package app.convert

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private class WatermarkedPreviewLoader(
    private val watermarkMode: ScanFilterMode,
    private val cleanWatermark: Boolean,
    private val background: Boolean,
    private val enhance: Boolean,
    private val sizeCode: Int,
    private val loaderRef: PdfRenderer2,
    private val uri: Uri,
    private val cropWidth: Int,
    private val cropHeight: Int,
    private val rotation: Int
) {
    suspend operator fun invoke(scope: CoroutineScope): Bitmap? {
        var mode = watermarkMode
        // ORIGINAL becomes CLEAN_WATERMARK when cleanWatermark is set, so mode stays ORIGINAL only
        // with cleanWatermark false.
        if (mode == ScanFilterMode.ORIGINAL) {
            mode = if (cleanWatermark) {
                ScanFilterMode.CLEAN_WATERMARK
            } else {
                ScanFilterMode.ORIGINAL
            }
        }

        if (mode == ScanFilterMode.ORIGINAL &&
            !cleanWatermark &&
            !background &&
            enhance &&
            sizeCode == 146
        ) {
            return withContext(
                Dispatchers.Default,
                PageRenderer2(cropHeight, rotation, loaderRef, uri, cropWidth)
            )
        }

        val disposer = PdfRenderer2.disposer
        disposer.lock()
        try {
            // Checked after the lock wait, so a call cancelled while queued skips the render.
            scope.coroutineContext.ensureActive()
            return try {
                loaderRef.loadAndRender(
                    uri = uri,
                    width = cropWidth,
                    height = sizeCode,
                    cleanWatermark = cleanWatermark,
                    background = background,
                    enhance = enhance,
                    watermarkMode = mode,
                    targetWidth = cropHeight,
                    targetHeight = rotation
                )
            } catch (_: OutOfMemoryError) {
                // The fallback renders at 1654 x 2339 and DPI_600, with darkening forced on and
                // background false. It is not caught, so a second OutOfMemoryError propagates,
                // though the finally still releases the lock.
                PdfRenderer2.trimMemory()
                System.gc()
                loaderRef.render(
                    uri = uri,
                    width = cropWidth,
                    height = sizeCode,
                    sharpen = background,
                    dither = false,
                    rotate = enhance,
                    watermarkMode = ScanFilterMode.ENHANCE_TEXT,
                    targetWidth = 1654,
                    targetHeight = 2339,
                    darkenOverrideEnabled = true,
                    dpiMode = PrintDpi.DPI_600,
                    background = false
                )
            }
        } finally {
            disposer.unlock(null)
        }
    }
}

/*
 * Loads one source page as a bitmap for manual splitting while holding the shared disposer lock,
 * then turns it to the nearest quarter rotation. The read first tries the requested width. If that
 * runs out of memory, it releases renderer and enhancer caches and retries once at half the width,
 * but never below 800. The lock is taken before the try and released in the outer finally, so it
 * stays held through reading and rotating.
 */
package app.convert

import android.graphics.Bitmap
import android.net.Uri
import app.render.PageUtils
import app.imaging.DocumentEnhancer
import kotlinx.coroutines.CoroutineScope

internal class ManualSplitPageLoader(
    private val minWidth: Int,
    private val minHeight: Int,
    private val owner: PdfRenderer2,
    private val sourceUri: Uri,
    private val pageIndex: Int,
) : suspend (CoroutineScope) -> Bitmap {

    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        PdfRenderer2.disposer.lock()
        try {
            val rawBitmap = try {
                readSourcePage(owner, sourceUri, pageIndex, minWidth)
            } catch (error: OutOfMemoryError) {
                // Frees cached memory before the single retry. A second OutOfMemoryError from the
                // retry is not caught and reaches the caller.
                FontHelper.releaseRenderer()
                DocumentEnhancer.clearCaches(true)
                System.gc()
                // Example: minWidth 3000 retries at 1500, and minWidth 1200 retries at 800.
                readSourcePage(owner, sourceUri, pageIndex, maxOf(800, minWidth / 2))
            }
            // minHeight is taken as degrees and brought into 0..359 even when negative. Example:
            // -90 gives ((-90 % 360) + 360) % 360 = 270.
            val rotationDegrees = ((minHeight % 360) + 360) % 360
            // Snaps to the nearest quarter turn with 45-degree boundaries. Example: 44 stays 0,
            // 100 becomes 90, 300 becomes 270.
            val quadrantRotation = when {
                rotationDegrees in 45..134 -> 90
                rotationDegrees in 135..224 -> 180
                rotationDegrees in 225..314 -> 270
                else -> 0
            }
            return if (quadrantRotation == 0) {
                rawBitmap
            } else {
                try {
                    PageUtils.rotateBitmap(rawBitmap, quadrantRotation)
                } finally {
                    // The unrotated bitmap is recycled whether or not rotation throws, so only the
                    // rotated result is handed back.
                    if (!rawBitmap.isRecycled) {
                        rawBitmap.recycle()
                    }
                }
            }
        } finally {
            PdfRenderer2.disposer.unlock()
        }
    }

    private companion object {
        fun readSourcePage(
            renderer: PdfRenderer2,
            uri: Uri,
            pageIndex: Int,
            targetWidth: Int,
        ): Bitmap {
            return try {
                renderer.readPage(
                    uri,
                    renderer.localized(
                        "无法读取源页面用于手动框选",
                        "Unable to read source page for manual split"
                    )
                ) { document ->
                    renderer.renderAutoboxSourcePage(
                        renderer = document,
                        pageIndex = pageIndex,
                        targetWidth = targetWidth
                    )
                }
            } catch (error: SecurityException) {
                // A SecurityException from reading the page is rethrown as IllegalStateException
                // with a localized message, and the original is kept as the cause.
                throw IllegalStateException(
                    renderer.localized(
                        "该 PDF 已加密或受权限限制，请先解密后再导入",
                        "This PDF is password-protected or restricted. Please decrypt it before importing."
                    ),
                    error
                )
            }
        }
    }
}

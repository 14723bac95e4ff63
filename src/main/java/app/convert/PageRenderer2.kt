/*
 * Renders one PDF page to a color bitmap, as a suspend function value that takes a CoroutineScope.
 * Rendering runs under PdfPageRenderer.renderMutex, so only one render through it runs at a time.
 * An out-of-memory failure releases caches and retries once at a fixed size, and a
 * SecurityException becomes an IllegalStateException with a localized message.
 */
package app.convert

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal class PageRenderer2(
    private val pageWidth: Int,
    private val pageHeight: Int,
    private val document: PdfPageRenderer,
    private val uri: Uri,
    private val dpi: Int,
) : suspend (CoroutineScope) -> Bitmap {
    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        scope.coroutineContext.ensureActive()
        return PdfPageRenderer.renderMutex.withLock {
            // Cancellation is checked again because the scope may have been cancelled while
            // waiting for the mutex.
            scope.coroutineContext.ensureActive()
            try {
                renderPage(document, uri, dpi, pageWidth, pageHeight)
            } catch (_: OutOfMemoryError) {
                // Free cached memory and retry at A4 size (1654 x 2339 px is A4 at 200 dpi)
                FontHelper.releaseMemory()
                document.trimCaches()
                System.gc()
                // A second OutOfMemoryError from this retry is not caught and propagates to the
                // caller.
                scope.coroutineContext.ensureActive()
                renderPage(document, uri, dpi, 1654, 2339)
            }
        }
    }

    companion object {
        fun renderPage(
            document: PdfPageRenderer,
            uri: Uri,
            dpi: Int,
            pageWidth: Int,
            pageHeight: Int,
        ): Bitmap = try {
            document.withDocument(uri, PdfPageRenderer.localized(
                "无法渲染原彩打印页面",
                "Unable to render color print page"
            )) { pdf ->
                document.renderColor(pdf, uri, dpi, pageWidth, pageHeight)
            }
        } catch (error: SecurityException) {
            throw IllegalStateException(PdfPageRenderer.localized(
                    "该 PDF 已加密或受权限限制，请先解密后再导入",
                    "This PDF is password-protected or restricted. Please decrypt it before importing."
                ),
                error
            )
        }
    }
}

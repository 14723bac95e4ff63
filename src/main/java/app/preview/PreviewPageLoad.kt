package app.preview

import android.graphics.Bitmap
import app.convert.Packed1BitPage
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One page render of the full-screen preview dialog (PageUtils.requestPageRender launches it in
 * the activity's scope): the page is rendered off the main thread with the dialog's settings,
 * resolved for that page as the screen resolves them, and handed to onLoaded on the main thread;
 * any failure but cancellation goes to onFailure.
 */
class PreviewPageLoad(
    private val config: PrintJobConfig,
    private val page: Int,
    private val output: Boolean,
    private val onLoaded: Function2<Any?, Any?, Any?>,
    private val onFailure: Function0<Any?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val rendered = try {
            withContext(Dispatchers.Default) { config.activity.renderPreviewPage(config, page, output) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        if (rendered == null) onFailure.invoke() else onLoaded.invoke(rendered.first, rendered.second)
    }
}

/**
 * Renders one page for the preview dialog as renderHighResPageTask does: the page's own
 * threshold, shadow removal, halftone and filter for the bitmap, the dialog's settings for the
 * packed page. PrintJobConfig holds the dialog's (filter, removeShadow, halftone, threshold, page,
 * dpi) under its field names (filterMode, gammaEnabled, mirrorX, outputWidth, outputHeight,
 * targetDpi).
 */
internal suspend fun MainActivity.renderPreviewPage(config: PrintJobConfig, page: Int, output: Boolean): Pair<Bitmap, Packed1BitPage?> {
    val uri = config.document.uri
    val bitmap = pdfRenderer.renderPage(
        uri, page, thresholdFor(page, config.outputWidth), false,
        isPrintable(page, config.gammaEnabled), isHalftoneEnabled(page, config.mirrorX),
        config.targetDpi, true, output, effectiveFilter(page, config.filterMode),
    )
    val packed = MainActivity.findRenderedPage(
        this, config.filterMode, config.targetDpi, config.outputWidth, config.gammaEnabled, config.mirrorX, uri, page, output,
    )
    return Pair(bitmap, packed)
}

/*
 * Runs a batch conversion for the open document and then refreshes the preview. FontDownloader
 * runs on the IO dispatcher with a StatusPostCallback tied to the launch version.
 * finishBatchConvert then clears the enhancer, sized-font, image and bitmap caches, shows a
 * stopped banner for 4000 ms and returns to page 0. The version captured at launch is compared
 * with documentVersion, so a task overtaken by another document changes nothing on screen.
 * BatchConvertTask wraps the call so the screen can launch it.
 */
package app.preview

import app.convert.FontDownloader
import app.convert.FontHelper
import app.convert.ImageCache
import app.convert.PdfMeta
import app.imaging.DocumentEnhancer
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

suspend fun MainActivity.batchConvertTask(folderName: String, entries: Map<*, *>, version: Long, meta: PdfMeta) {
    try {
        showBanner(getString(R.string.toast_converting_batch, folderName), false, 0L)
        val converter = docConverter
        val stats = StatusPostCallback(this, version)
        val downloadedFaceMap = withContext(Dispatchers.IO) { FontDownloader(entries, converter, stats) }
        // A false download result, a newer document version or an active load all end the task as
        // incomplete. The banner is hidden only while this task's document is still current.
        if (!downloadedFaceMap || documentVersion != version || loadJob?.isActive == true) {
            conversionIncomplete = true
            if (documentVersion == version) showBanner(null, false, 0L)
            return@batchConvertTask
        }
        // Let a running page render finish before the caches are dropped
        if (renderJob?.isActive == true) renderJob?.join()
        finishBatchConvert(folderName, version, meta)
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so the coroutine stops and conversionIncomplete is left
        // untouched.
        throw e
    } catch (e: Throwable) {
        conversionIncomplete = true
        if (documentVersion == version) showBanner(null, false, 0L)
    }
}

private fun MainActivity.finishBatchConvert(folderName: String, version: Long, meta: PdfMeta) {
    // This is checked again because the join above may suspend while another document or load
    // starts.
    if (documentVersion != version) return
    if (loadJob?.isActive == true) return
    DocumentEnhancer.clearCaches()
    FontHelper.clearSizedCache()
    ImageCache.clearCache()
    bitmapCache.clear()
    showBanner(getString(R.string.batch_export_stopped, folderName), true, 4000L)
    showPage(0)
    previewController?.setPageCount(meta.pageCount)
}

/** The form the screen launches, `launch(scope, ctx, start, new BatchConvertTask(activity, folderName, entries, version, meta, null))`; the last (continuation) slot of that form is not used. */
class BatchConvertTask(
    private val activity: MainActivity,
    private val folderName: String,
    private val entries: Map<*, *>,
    private val version: Long,
    private val meta: PdfMeta,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.batchConvertTask(folderName, entries, version, meta)
}

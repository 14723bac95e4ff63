package app.preview

import android.net.Uri
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Filters *uris* on a background thread. Two or more results are passed to
 * [MainActivity.onImagesSelected]; otherwise the first URI is passed to
 * [MainActivity.loadDocument]. A failed filter counts as an empty result.
 *
 * Results are discarded if [documentVersion] no longer equals [fileId]
 * or the Activity is no longer alive.
 */
suspend fun MainActivity.openSelectedFiles(fileId: Long, uris: List<Uri>, title: String?) {
    val filtered = try {
        withContext(Dispatchers.IO) {
            ImageUriFilter(uris, this@openSelectedFiles, title, null).invokeSuspend(Unit) as List<Uri>
        }
    } catch (e: CancellationException) {
        // Rethrown so the catch below does not turn cancellation into an empty result.
        throw e
    } catch (_: Throwable) {
        emptyList()
    }
    // A newer file selection or a finished Activity makes this result stale.
    if (documentVersion != fileId || !isActivityAlive()) return
    // Fewer than two filtered images, including a failed filter, opens the first original URI as a
    // single document.
    if (filtered.size >= 2) onImagesSelected(filtered)
    else MainActivity.loadDocument(this, uris[0], title, false, 4)
}

/** The form the screen launches, `launch(scope, ctx, start, new OpenSelectedFilesTask(fileId, activity, null, mimeType, uris))`; the continuation slot of that form is not used. */
class OpenSelectedFilesTask(
    private val fileId: Long,
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val mimeType: String?,
    private val uris: List<Uri>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.openSelectedFiles(fileId, uris, mimeType)
}

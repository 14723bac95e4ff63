package app.preview

import app.imaging.DocumentEnhancer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

suspend fun delayedCleanupTask(clearCaches: Boolean) {
    try {
        // Waits 1200 ms when clearCaches is true, else 400 ms; any failure other than cancellation
        // ends the task.
        delay(if (clearCaches) 1200L else 400L)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        return
    }
    try {
        // Warm-up runs only after the models load; its errors are ignored.
        if (DocumentEnhancer.loadPipelineModels()) {
            DocumentEnhancer.warmUpNativeAi()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
    }
}

/** The form the screen launches, `launch(scope, ctx, start, new DelayedCleanupTask(clearCaches, null))`; the last (continuation) slot of that form is not used. */
class DelayedCleanupTask(
    private val clearCaches: Boolean,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = delayedCleanupTask(clearCaches)
}

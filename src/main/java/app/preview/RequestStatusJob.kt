package app.preview

import com.zallevex.brotherprint.ui.MainActivity
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Waits for the pending connection job, then shows the printer status if
 * [requestId] is still the current request, the activity is alive, a status
 * is available and neither of the two dialogs is showing.
 */
suspend fun MainActivity.requestStatus(requestId: Long) {
    try {
        pageRenderJob?.join()
    } catch (_: CancellationException) {
        // Cancellation during the wait ends here without showing status.
        return
    }
    // Only the call whose id still matches documentVersion goes on; other callers return without
    // showing anything.
    if (documentVersion == requestId && isActivityAlive) {
        val status = document ?: return
        val dialog = progressDialog
        if (dialog == null || !dialog.isShowing) {
            val otherDialog = errorDialog
            if (otherDialog == null || !otherDialog.isShowing) {
                showPrintConfirmation(status, true)
            }
        }
    }
}

/** The form the screen launches, `launch(scope, ctx, start, new RequestStatusJob(requestId, activity, null))`; the continuation slot of that form is not used. */
class RequestStatusJob(
    private val requestId: Long,
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.requestStatus(requestId)
}

package app.preview

import android.view.View
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Wait [delayMs] then clear the banner message and hide the status
 * label.
 */
suspend fun MainActivity.clearStatusJob(delayMs: Long) {
    // Cancelling during the wait leaves the message and label untouched.
    delay(delayMs)
    bannerMessage = null
    binding.label4.visibility = View.GONE
    previewController?.takeIf { it.isAttached() }?.statusCallback?.invoke(null, false)
}

/** The form the screen launches, `launch(scope, ctx, start, new ClearStatusJob(delayMs, activity, null))`; the continuation slot of that form is not used. */
class ClearStatusJob(
    private val delayMs: Long,
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.clearStatusJob(delayMs)
}

package app.preview

import android.view.View
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.delay

/**
 * Wait [delayMs] then clear the page selection and hide the status
 * label.
 */
suspend fun MainActivity.clearStatusJob(delayMs: Long) {
    // Cancelling during the wait leaves the selection and label untouched.
    delay(delayMs)
    pageSelection = null
    binding.label4.visibility = View.GONE
    previewController?.takeIf { it.isAttached() }?.statusCallback?.invoke(null, false)
}

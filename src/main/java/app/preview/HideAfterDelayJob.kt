package app.preview

import com.zallevex.brotherprint.ui.MainActivity
import android.view.View
import kotlinx.coroutines.delay

/**
 * Brief delay before making the preview visibility change.
 */
suspend fun MainActivity.hideAfterDelayJob() {
    // Cancelling during this delay skips the visibility change.
    delay(65)
    binding.previewView.visibility = View.INVISIBLE
}

/*
 * Waits 35 seconds in a coroutine, then hides the activity's button2; cancellation skips the
 * hiding.
 */
package app.preview

import android.view.View
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.delay

class BannerHideTask(
    private val activity: MainActivity,
) {

    suspend fun execute() {
        delay(35000)
        activity.binding.button2.visibility = View.GONE
    }
}

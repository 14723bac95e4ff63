package app.preview

import com.zallevex.brotherprint.ui.MainActivity
import java.util.concurrent.CancellationException

/**
 * Waits for the pending connection job, then shows the printer status if
 * [requestId] is still the current request, the activity is alive, a status
 * is available and neither of the two dialogs is showing.
 */
suspend fun MainActivity.requestStatus(requestId: Long) {
    try {
        connectionState?.join()
    } catch (_: CancellationException) {
        // Cancellation during the wait ends here without showing status.
        return
    }
    // Only the call whose id still matches statusRequestId goes on; other callers return without
    // showing anything.
    if (statusRequestId == requestId && isActivityAlive) {
        val status = printerStatus ?: return
        val dialog = statusDialog
        if (dialog == null || !dialog.isShowing) {
            val otherDialog = errorDialog
            if (otherDialog == null || !otherDialog.isShowing) {
                showPrinterStatus(status, true)
            }
        }
    }
}

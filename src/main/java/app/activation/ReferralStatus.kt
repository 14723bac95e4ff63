/*
 * Fetches the referral status for the given device code. It then hands the reply, the panel
 * dialog, both text views and the layout to StatusRefresher on the main thread.
 */
package app.activation

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ReferralStatus(private val manager: LicenseManager, private val deviceCode: String, private val activity: Activity, private val panel: AlertDialog, private val statusView: TextView, private val messageView: TextView, private val layout: LinearLayout) {
    suspend operator fun invoke() {
        // The reply may be null and is forwarded unchanged.
        val env: JSONObject? = manager.requestServer(mapOf(
            "action" to "referral_status",
            "device_code" to deviceCode
        ))
        withContext(Dispatchers.Main) {
            StatusRefresher(manager, activity, panel, env, statusView, messageView, layout).invoke()
        }
    }
}

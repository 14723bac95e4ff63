/*
 * Sends a card activation request with the card code and this device's code, then hands the reply,
 * the dialog, activity and callback to RedeemCodeAction on the main thread.
 */
package app.activation

import android.app.Activity
import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ActivateCard(private val manager: LicenseManager, private val cardCode: String, private val dialog: ProgressDialog, private val activity: Activity, private val callback: () -> Unit) {
    suspend operator fun invoke() {
        val deviceCode = manager.getDeviceCode()
        val json = mapOf(
            "action" to "activate",
            "card_code" to cardCode,
            "device_code" to deviceCode
        )
        
        val env = manager.requestServer(json)
        // The request runs in the caller's context, and only the reply handling switches to Main.
        withContext(Dispatchers.Main) {
            RedeemCodeAction(manager, dialog, activity, env, callback).invoke()
        }
    }
}

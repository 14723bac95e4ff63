/*
 * Asks the server to bind the inviter code to the given device code, then passes the reply,
 * inviter code, enabled flag and completion to InviteBindingCoroutine on the main thread.
 */
package app.activation

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class BindInviter(private val manager: LicenseManager, private val deviceCode: String, private val inviterCode: String, private val activity: Activity, private val enabled: Boolean, private val completion: (Boolean, JSONObject?) -> Unit) {
    suspend operator fun invoke() {
        val env = manager.requestServer(mapOf(
            "action" to "bind_inviter",
            "device_code" to deviceCode,
            "inviter_code" to inviterCode
        ))
        
        withContext(Dispatchers.Main) {
            InviteBindingCoroutine(manager, activity, env, inviterCode, enabled, completion).invoke()
        }
    }
}

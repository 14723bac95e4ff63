/*
 * Reports this device's print counts to the server and applies the reply through
 * ApplyLicenseCoroutine on the main thread.
 */
package app.activation

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class Heartbeat(private val manager: LicenseManager, private val deltaPrinted: Int, private val realPrinted: Int, private val activity: Activity) {
    suspend fun execute() {
        // Negative deltas are clamped to zero before being sent as strings, so -3 is sent as "0"
        // while 5 stays "5".
        val json = mapOf(
            "action" to "heartbeat",
            "device_code" to manager.getDeviceCode(),
            "printed_delta" to deltaPrinted.coerceAtLeast(0).toString(),
            "real_printed_delta" to realPrinted.coerceAtLeast(0).toString()
        )
        
        val env: JSONObject? = manager.requestServer(json)
        withContext(Dispatchers.Main) {
            ApplyLicenseCoroutine(manager, env, activity).invoke()
        }
    }
}

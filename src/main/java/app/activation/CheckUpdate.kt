package app.activation

import android.app.Activity
import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class CheckUpdate(private val manager: LicenseManager, private val dialog: ProgressDialog, private val activity: Activity) {
    suspend operator fun invoke() {
        val json = mapOf(
            "action" to "check_update",
            "device_code" to manager.getDeviceCode()
        )
        
        val env: JSONObject? = manager.requestServer(json)
        // The result action uses the dialog and activity, so it runs on the main thread, and a
        // null reply is still passed in.
        withContext(Dispatchers.Main) {
            UpdateCheckResultAction(manager, dialog, activity, env).invoke()
        }
    }
}

/*
 * Requests an update check for this device and passes the server reply to UpdateCheckCoroutine on
 * the main thread. The class also implements a suspend function over CoroutineScope, so it can be
 * passed directly as a launch block. Both entry points end in the same no-argument invoke.
 */
package app.activation

import android.app.Activity
import android.app.ProgressDialog
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class CheckUpdate(private val manager: LicenseManager, private val dialog: ProgressDialog, private val activity: Activity) : suspend (CoroutineScope) -> Unit {
    /** The form the Java launchers use (ActionClickListener): a trailing continuation slot, null there. */
    constructor(manager: LicenseManager, dialog: ProgressDialog, activity: Activity, @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?) : this(manager, dialog, activity)

    /** As a launch block. */
    override suspend fun invoke(scope: CoroutineScope) = invoke()

    suspend operator fun invoke() {
        val json = mapOf(
            "action" to "check_update",
            "device_code" to manager.getDeviceCode()
        )
        
        // A null reply is passed on unchanged.
        val env: JSONObject? = manager.requestServer(json)
        withContext(Dispatchers.Main) {
            UpdateCheckCoroutine(manager, dialog, activity, env).invoke()
        }
    }
}

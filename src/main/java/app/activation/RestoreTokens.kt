/*
 * Restores license tokens from the server unless the device already has both a license file and a
 * paid license, in which case it reports success at once. Each entry in the reply's tokens array
 * is offered to storeToken, and the accepted ones are counted. A nonzero count triggers
 * backupLicense. Like CheckUpdate, the class can serve as a launch block.
 */
package app.activation

import android.app.Activity
import android.app.ProgressDialog
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestoreTokens(private val manager: LicenseManager, private val dialog: ProgressDialog, private val callback: RestoreCallback, private val activity: Activity) : suspend (CoroutineScope) -> Unit {
    /** The form the Java launchers use (BindDeviceClickListener): a trailing continuation slot, null there. */
    constructor(manager: LicenseManager, dialog: ProgressDialog, callback: RestoreCallback, activity: Activity, @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?) : this(manager, dialog, callback, activity)

    /** As a launch block. */
    override suspend fun invoke(scope: CoroutineScope) = invoke()

    suspend operator fun invoke() {
        // The request is skipped only when both a license file and a paid license are present.
        if (!LicenseManager.hasLicenseFile(manager) || !manager.hasPaidLicense()) {
            val env = manager.requestServer(mapOf(
                "action" to "restore",
                "device_code" to manager.getDeviceCode()
            ))
            var restoredCount = 0
            if (env != null) {
                val tokens = env.optJSONArray("tokens")
                if (tokens != null) {
                    val size = tokens.length()
                    for (i in 0 until size) {
                        // A missing or null entry becomes an empty string and is still offered to
                        // storeToken. Only a true return is counted, so three tokens with two
                        // accepted give 2.
                        val token = tokens.optString(i, "")
                        if (manager.storeToken(token, false)) {
                            restoredCount++
                        }
                    }
                }
                if (restoredCount > 0) {
                    manager.backupLicense()
                }
            }
            withContext(Dispatchers.Main) {
                RestoreResultAction(manager, dialog, activity, env, restoredCount, callback).invoke()
            }
        } else {
            withContext(Dispatchers.Main) {
                RestoreSuccessAction(manager, dialog, callback, activity).invoke()
            }
        }
    }
}

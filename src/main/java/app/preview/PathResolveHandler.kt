/*
 * Resolves a content Uri to a file path on the IO dispatcher. It then passes the path to prefs, or
 * shows a toast if nothing was found or resolution failed. Results are dropped once the activity
 * is no longer alive.
 */
package app.preview

import android.net.Uri
import android.widget.Toast
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

 class PathResolveHandler(
    private val activity: MainActivity,
    private val prefs: (String) -> Unit,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = run()
    suspend fun run() {
        try {
            // A non-String result fails the cast and lands in the generic catch below.
            val resolvedPath = withContext(Dispatchers.IO) { DecodeImageCoroutine(activity, uri, null).invokeSuspend(Unit) as String? }
            // A result arriving after the activity has died triggers neither the callback nor a
            // toast.
            if (!activity.isActivityAlive()) return

            // Hand the resolved path on, or report that nothing was found
            if (resolvedPath != null) {
                prefs(resolvedPath)
            } else {
                Toast.makeText(activity, activity.getString(R.string.msg_file_not_found), Toast.LENGTH_LONG).show()
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            // The failure toast also requires a live activity.
            if (activity.isActivityAlive()) {
                Toast.makeText(activity, activity.getString(R.string.msg_load_failed_detail, t.localizedMessage ?: "Error"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/*
 * Runs UserFontLoader on the IO dispatcher for targetUri. When it yields a font file name, the
 * enhancer and sized-font caches are cleared, the name is reported by toast and banner, and the
 * source document may be reloaded. OpenUriJob only wraps the function as a launchable suspend
 * lambda.
 */
package app.preview

import android.net.Uri
import android.widget.Toast
import app.convert.FontHelper
import app.imaging.DocumentEnhancer
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

suspend fun openUriJob(
    activity: MainActivity,
    sourceUri: Uri?,
    targetUri: Uri,
    fileName: String
) {
    val fontFileName = withContext(Dispatchers.IO) {
        UserFontLoader(activity, targetUri, fileName, null).invokeSuspend(Unit)
    } as String?
    if (fontFileName != null) {
        DocumentEnhancer.reset()
        DocumentEnhancer.deleteCacheFiles()
        FontHelper.clearSizedCache()
        Toast.makeText(activity, activity.getString(2131624242, fontFileName), 1).show()
        val bannerMessage = activity.getString(2131624234, fontFileName)
        activity.showBanner(bannerMessage, true, 4500L)
        // Reloads only when sourceUri exists, differs from targetUri and its scheme is not
        // "hawkeye", ignoring case. A null scheme passes this check.
        if (sourceUri != null &&
            sourceUri != targetUri &&
            !sourceUri.scheme.equals("hawkeye", ignoreCase = true)
        ) {
            MainActivity.loadDocument(activity, sourceUri, null, true, 2)
        }
    } else {
        Toast.makeText(activity, activity.getString(2131624243), 0).show()
    }
    return
}

/** The form the screen launches, `launch(scope, ctx, start, new OpenUriJob(activity, sourceUri, targetUri, fileName, null))`; the last (continuation) slot of that form is not used. */
class OpenUriJob(
    private val activity: MainActivity,
    private val sourceUri: Uri?,
    private val targetUri: Uri,
    private val fileName: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = openUriJob(activity, sourceUri, targetUri, fileName)
}

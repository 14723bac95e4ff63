package app.preview

import android.net.Uri
import android.widget.Toast
import app.convert.FontHelper
import app.imaging.DocumentEnhancer
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a user font from targetUri. On success, caches built with the old fonts are dropped and
 * the source document is reloaded to render with the new font.
 */
suspend fun openUriJob(
    activity: MainActivity,
    sourceUri: Uri?,
    targetUri: Uri,
    fileName: String
) {
    val fontFileName = withContext(Dispatchers.IO) {
        UserFontLoader(activity, targetUri, fileName)
    } as String?
    if (fontFileName != null) {
        DocumentEnhancer.reset()
        DocumentEnhancer.deleteCacheFiles()
        FontHelper.clearSizedCache()
        Toast.makeText(activity, activity.getString(2131624242, fontFileName), 1).show()
        val bannerMessage = activity.getString(2131624234, fontFileName)
        activity.showBanner(bannerMessage, true, 4500L)
        // Skipped when there is no separate source, or when its scheme is "hawkeye".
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

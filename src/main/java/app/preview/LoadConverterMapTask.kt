package app.preview

import app.convert.FontDownloader
import app.convert.FontHelper
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

suspend fun MainActivity.loadConverterMapTask() {
    try {
        val fontCache = FontHelper.buildFallbackFonts(applicationContext)
        // With no fallback fonts there is nothing to pass to FontDownloader.
        if (fontCache.isEmpty()) return@loadConverterMapTask
        val converter = docConverter
        val stats = UnitCallback()
        withContext(Dispatchers.IO) { FontDownloader(fontCache, converter, stats) }
    } catch (_: Throwable) {
        // Every failure, cancellation included, is ignored here
    }
}

/** The form the screen launches, `launch(scope, ctx, start, new LoadConverterMapTask(activity, null))`; the last (continuation) slot of that form is not used. */
class LoadConverterMapTask(
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.loadConverterMapTask()
}

package app.preview

import app.convert.FontDownloader
import app.convert.FontHelper
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

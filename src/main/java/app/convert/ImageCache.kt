package app.convert

import android.graphics.Bitmap

/** Rendered page images kept for the preview; every document or layout change empties it. */
object ImageCache {
    private val bitmaps = LinkedHashMap<String, Bitmap>()

    @JvmStatic fun clear() = synchronized(bitmaps) { bitmaps.clear() }

    @JvmStatic fun clearCache() = clear()
}

package app.preview

import android.widget.Toast
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates a PDF file on an IO thread and loads it into the app.
 *
 * When [silent] is `true` the result is only applied while
 * [MainActivity.documentVersion] is 0L, and no toast is shown.
 */
suspend fun MainActivity.sharePdfFile(silent: Boolean) {
    val cacheFile = try {
        withContext(Dispatchers.IO) { PdfSampleWriter(this@sharePdfFile) }
    } catch (_: Throwable) {
        // A failed write ends quietly, with no toast even when silent is false.
        return
    }
    try {
        // A silent result is dropped once documentVersion is no longer 0L, so it never replaces a
        // document opened meanwhile.
        if (silent && documentVersion != 0L) return
        val shareUri = android.net.Uri.fromFile(cacheFile)
        loadDocument(shareUri)
        if (!silent) Toast.makeText(this, getString(R.string.pdf_share_created), Toast.LENGTH_SHORT).show()
    } catch (_: Throwable) {
        // Errors while loading the file are ignored
    }
}

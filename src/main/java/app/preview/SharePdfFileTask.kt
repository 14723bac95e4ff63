package app.preview

import android.widget.Toast
import java.io.File
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Creates a PDF file on an IO thread and loads it into the app.
 *
 * When [silent] is `true` the result is only applied while
 * [MainActivity.documentVersion] is 0L, and no toast is shown.
 */
suspend fun MainActivity.sharePdfFile(silent: Boolean) {
    val cacheFile = try {
        withContext(Dispatchers.IO) { PdfSampleWriter(this@sharePdfFile, null).invokeSuspend(Unit) as File }
    } catch (e: Throwable) {
        // A failed write ends the call; a toast reports it when silent is false.
        if (!silent) Toast.makeText(this, getString(R.string.error_prefix, e.localizedMessage ?: "Error"), Toast.LENGTH_LONG).show()
        return
    }
    try {
        // A silent result is dropped once documentVersion is no longer 0L, so it never replaces a
        // document opened meanwhile.
        if (silent && documentVersion != 0L) return
        val shareUri = android.net.Uri.fromFile(cacheFile)
        MainActivity.loadDocument(this, shareUri, null, false, 0)
        if (!silent) Toast.makeText(this, getString(R.string.pdf_share_created), Toast.LENGTH_SHORT).show()
    } catch (e: Throwable) {
        // Errors while loading the file are reported by a toast when silent is false
        if (!silent) Toast.makeText(this, getString(R.string.error_prefix, e.localizedMessage ?: "Error"), Toast.LENGTH_LONG).show()
    }
}

/** The form the screen launches, `launch(scope, ctx, start, new SharePdfFileTask(silent, activity, null))`; the continuation slot of that form is not used. */
class SharePdfFileTask(
    private val silent: Boolean,
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.sharePdfFile(silent)
}

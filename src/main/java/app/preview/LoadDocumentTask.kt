/*
 * Loads a document into the preview. On the IO dispatcher it runs StartPrintCoroutine, converts
 * the uri with PrintConversionCoroutine, then imports the converted PDF through DocumentImportJob.
 * Back on the caller's context it stores the result in document and fills the format, page-count
 * and name labels. It then shows page 0 and requests a page render. If the conversion reported
 * missing fonts, loadDocumentJob is launched and kept in exportJob. Errors other than cancellation
 * show a toast and an error line, but only while documentVersion still matches this load's
 * version.
 */
package app.preview

import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.convert.DocumentImportJob
import app.convert.FontHelper
import app.convert.OutputFormat
import app.convert.PrintConversionCoroutine
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

suspend fun MainActivity.loadDocumentTask(documentUri: Uri, fileName: String, password: String, version: Long, resetPageToFirst: Boolean) {
    try {
        withContext(Dispatchers.IO) { StartPrintCoroutine(2, null).invokeSuspend(Unit) }
        val converter = docConverter
        val session = withContext(Dispatchers.IO) { PrintConversionCoroutine(converter, documentUri, fileName, password, "") }
        val rendererPdf = pdfRenderer
        val info = withContext(Dispatchers.IO) { DocumentImportJob(rendererPdf, session.pdfUri, session.format, session.originalName) }
        // If another load changed documentVersion during the IO steps, nothing below touches the
        // screen.
        if (documentVersion != version) return@loadDocumentTask
        document = info
        currentPage = 0
        // invoke passes the negation of keepPageFilter here, so true resets the selection and
        // false only refreshes the page summary.
        if (!resetPageToFirst) updatePageSummary() else resetSelection()
        // Image inputs get a fixed image-to-PDF label; every other format shows its own label.
        val typeLabel = info.format.let { t -> if (t == OutputFormat.IMAGE) getString(R.string.format_image_to_pdf) else t.label }
        binding.label5.text = getString(R.string.preview_meta_fmt, typeLabel, info.pageCount)
        binding.label8.text = info.displayName
        binding.label2.visibility = View.GONE
        updateStatusBanner(info)
        showPage(0)
        previewController?.setPageCount(info.pageCount)
        MainActivity.requestPageRender(version, info, this)
        val missing = session.missingFonts
        if (missing.isNotEmpty()) {
            val missingMsg = FontHelper.formatMissingFonts(missing)
            // The local copies fix the values the job sees. The job is launched on lifecycleScope
            // rather than as a child of this coroutine, so cancelling this task does not cancel
            // it.
            val captured = info
            val ctxUri = documentUri
            val ctxName = fileName
            val ctxPassword = password
            exportJob = lifecycleScope.launch {
                loadDocumentJob(this@loadDocumentTask, missingMsg, missing as Map<String, Any>, captured, version, ctxUri, ctxName, ctxPassword)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if (documentVersion != version) return@loadDocumentTask
        Toast.makeText(this, getString(R.string.error_prefix, e.localizedMessage ?: "Error"), Toast.LENGTH_LONG).show()
        binding.label8.text = getString(R.string.preview_file_error, e.localizedMessage ?: "Error")
    }
}

/** The form the screen launches, `launch(scope, ctx, start, new LoadDocumentTask(activity, documentUri, fileName, mimeType, version, keepPageFilter, null))`; the last (continuation) slot of that form is not used. */
class LoadDocumentTask(
    private val activity: MainActivity,
    private val documentUri: Uri,
    private val fileName: String,
    private val mimeType: String?,
    private val version: Long,
    private val keepPageFilter: Boolean,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.loadDocumentTask(documentUri, fileName, mimeType ?: "", version, !keepPageFilter)
}

/*
 * Converts a list of input files into one PDF in the background, loads its metadata and installs
 * it as the screen's document, then refreshes the labels, first page and page count. The suspend
 * function does all the work. ConvertAndShowJob only wraps it as a suspend lambda on a
 * CoroutineScope so that it can be launched. Results and errors are both dropped unless
 * activity.documentVersion still equals requestId, so a newer request silently wins.
 */
package app.preview

import android.net.Uri
import android.widget.Toast
import app.convert.ConvertedPdfSource
import app.convert.DocumentImportJob
import app.convert.DocumentConverter
import app.convert.PdfMeta
import com.zallevex.brotherprint.ui.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

suspend fun convertAndShowJob(
    requestId: Long,
    activity: MainActivity,
    outputName: String,
    inputFiles: List<Uri>
) {
    try {
        withContext(Dispatchers.IO) {
            PrintTestJob(2, null).invokeSuspend(Unit)
        }
        val settings = activity.docConverter
        // A result that is not a ConvertedPdfSource throws ClassCastException. The generic catch
        // below reports it like any other failure.
        val converted = DocumentConverter.runInBackground(settings, inputFiles, outputName, StatusUpdater(activity, requestId)) as ConvertedPdfSource
        val renderer = activity.pdfRenderer
        val pdfMeta = withContext(Dispatchers.IO) {
            DocumentImportJob(
                renderer,
                converted.pdfUri,
                converted.format,
                converted.originalName
            )
        } as PdfMeta
        // If another load changed documentVersion while conversion ran, return without touching
        // the screen.
        if (activity.documentVersion != requestId) return
        activity.documentUri = converted.pdfUri
        activity.document = pdfMeta
        activity.currentPage = 0
        activity.resetSelection()
        val formatLabel = activity.getString(2131623974)
        val pageCount = pdfMeta.pageCount
        activity.binding.label5.text = activity.getString(2131623975, formatLabel, pageCount)
        activity.binding.label8.text = pdfMeta.displayName
        activity.binding.label2.visibility = 8
        activity.updateStatusBanner(pdfMeta)
        val doneMessage = activity.getString(2131624579, pageCount)
        // label9 gets the completion text only when no loadJob is active, so a running load keeps
        // its own status line; the toast below is shown either way.
        if (activity.loadJob?.isActive != true) {
            activity.binding.label9.text = doneMessage
        }
        activity.showPage(0)
        activity.previewController?.onCountChanged(pageCount)
        Toast.makeText(activity, doneMessage, Toast.LENGTH_SHORT).show()
        MainActivity.requestPageRender(requestId, pdfMeta, activity)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine ends as cancelled instead of showing an error
        // toast.
        throw e
    } catch (throwable: Throwable) {
        if (activity.documentVersion == requestId) {
            val safeMessage = throwable.localizedMessage
            // A null localizedMessage falls back to the literal "Error" in both the toast and
            // label8.
            val errorMessage = activity.getString(2131624573, safeMessage ?: "Error")
            Toast.makeText(activity, errorMessage, 1).show()
            val bannerText = activity.getString(2131624518, safeMessage ?: "Error")
            activity.binding.label8.text = bannerText
        }
    }
    return
}

/** The form the screen launches, `launch(scope, ctx, start, new ConvertAndShowJob(requestId, activity, null, outputName, inputFiles))`; the continuation slot of that form is not used. */
class ConvertAndShowJob(
    private val requestId: Long,
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val outputName: String,
    private val inputFiles: List<Uri>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = convertAndShowJob(requestId, activity, outputName, inputFiles)
}

/*
 * Replaces the current preview document with a re-conversion of the same source that uses the
 * "_hq" suffix, keeping the user's page, split mode and manual rotations. First it announces the
 * work in the status message, label8, label9 and a toast. It then calls FontDownloader on IO, and
 * only a true result on a current request with no active loadJob leads to PrintConversionCoroutine
 * and new metadata. Every UI write is guarded by documentVersion == requestId. On failure or no
 * result, label8 goes back to the old display name.
 */
package app.preview

import android.net.Uri
import android.widget.Toast
import app.convert.ConvertedPdfSource
import app.convert.FontDownloader
import app.convert.FontHelper
import app.convert.ImageCache
import app.convert.ImpositionMode
import app.convert.OutputFormat
import app.convert.PdfMeta
import app.convert.PrintConversionCoroutine
import app.imaging.DocumentEnhancer
import app.util.HashUtil
import com.zallevex.brotherprint.ui.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadDocumentJob(
    activity: MainActivity,
    documentName: String,
    pages: Map<String, Any>,
    document: PdfMeta,
    requestId: Long,
    outputUri: Uri,
    baseName: String,
    extension: String
) {
    // Captured before anything changes, so the failure and no-result paths can restore label8.
    val previousDisplayName = document.displayName
    try {
        val initialMessage = activity.getString(2131624147, documentName, pages.size)
        MainActivity.showStatusMessage(activity, initialMessage, 4)
        val cardText = activity.getString(2131624149, previousDisplayName, documentName)
        activity.binding.label8.text = cardText
        val progressText = activity.getString(2131624153, documentName)
        activity.binding.label9.text = progressText
        Toast.makeText(activity, activity.getString(2131624154, documentName), 0).show()
        val settings = activity.docConverter
        val callback = UiDispatchFunction(requestId, document, activity)
        val fontsDownloaded = withContext(Dispatchers.IO) {
            FontDownloader(pages, settings, callback)
        } as Boolean
        // Stays null when FontDownloader returns false, the request is stale or a loadJob is
        // active; each of these takes the restore branch below.
        var convertedDocument: PdfMeta? = null
        if (fontsDownloaded && activity.documentVersion == requestId) {
            if (activity.loadJob?.isActive != true) {
                activity.showBanner(activity.getString(2131624152, documentName), false, 0L)
                val convertSettings = activity.docConverter
                // Re-convert the source at high quality
                val convertedPdf = withContext(Dispatchers.IO) {
                    PrintConversionCoroutine(
                        convertSettings,
                        outputUri,
                        baseName,
                        extension,
                        "_hq"
                    )
                } as ConvertedPdfSource
                val renderer = activity.pdfRenderer
                convertedDocument = renderer.loadMeta(
                    convertedPdf.pdfUri,
                    convertedPdf.originalName,
                    convertedPdf.format
                )
            }
        }
        // The restore and banner happen only for a current request, but the function returns in
        // either case.
        if (convertedDocument == null) {
            if (activity.documentVersion == requestId) {
                activity.binding.label8.text = previousDisplayName
                activity.showBanner(activity.getString(2131624148), false, 5000L)
            }
            return
        }
        // Re-checked because the activity may have moved on while conversion ran on IO.
        if (activity.documentVersion == requestId && activity.loadJob?.isActive != true) {
            activity.installCrashDiagnostics?.cancel()
            activity.previewJob?.cancel()
            val previousMeta = activity.document
            // Carried over from the old document. With no old document, the defaults are
            // NONE_SHRINK_1_A4, no rotations and no locked pages.
            val splitMode = previousMeta?.a3SplitMode ?: ImpositionMode.NONE_SHRINK_1_A4
            val previousRotations = previousMeta?.manualPageRotations ?: emptyMap<Any?, Any?>()
            val previousLockedPages = previousMeta?.lockedZeroRotationPages ?: emptySet<Any?>()
            // The split mode is reapplied only when it is not the default and the new metadata has
            // an a3Analysis; otherwise the new metadata is used as it is.
            val metaWithSplitMode = if (splitMode != ImpositionMode.NONE_SHRINK_1_A4 && convertedDocument.a3Analysis != null) {
                convertedDocument.withSplitMode(splitMode)
            } else {
                convertedDocument
            }
            val metaWithRotations = metaWithSplitMode.withManualRotations(previousRotations, previousLockedPages)
            activity.pdfRenderer.setDocument(metaWithRotations)
            // Keeps the same page, clamped to the new range. For example, currentPage 7 with 5
            // pages gives 4. With 0 pages the upper bound is coerced to 0, so the result is 0.
            val targetPage = activity.currentPage.coerceIn(0, (metaWithRotations.pageCount - 1).coerceAtLeast(0))
            // Bitmap, image, enhancer and sized-font caches are all cleared before the new
            // document is shown, so nothing rendered earlier is reused.
            activity.bitmapCache.clear()
            ImageCache.clear()
            DocumentEnhancer.reset()
            DocumentEnhancer.deleteCacheFiles()
            FontHelper.clearSizedCache()
            activity.document = metaWithRotations
            activity.currentPage = targetPage
            activity.updateStatusBanner(metaWithRotations)
            val finalFormatText = if (metaWithRotations.format == OutputFormat.IMAGE) {
                activity.getString(2131623974)
            } else {
                if (metaWithRotations.format == OutputFormat.IMAGE) {
                    if (!HashUtil.isLanguage("zh")) "IMAGE" else metaWithRotations.format.label
                } else {
                    metaWithRotations.format.label
                }
            }
            activity.binding.label5.text = activity.getString(2131623975, finalFormatText, metaWithRotations.pageCount)
            activity.binding.label8.text = metaWithRotations.displayName
            activity.binding.label9.text = activity.getString(2131624145, documentName)
            activity.showBanner(activity.getString(2131624144, documentName), true, 4500L)
            Toast.makeText(activity, activity.getString(2131624146, documentName), 0).show()
            activity.showPage(targetPage)
            activity.previewController?.onCountChanged(metaWithRotations.pageCount)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (throwable: Throwable) {
        // For a current request, an error restores label8 and calls showStatusMessage with null
        // text and code 6.
        if (activity.documentVersion == requestId) {
            activity.binding.label8.text = previousDisplayName
            MainActivity.showStatusMessage(activity, null, 6)
        }
    }
    return
}

/*
 * Renders the chosen PDF pages into one cache file through activity.pdfRenderer, then hands that
 * file to the system print dialog via PrintHelper. Between those steps it clears the activity's
 * loadJob and re-enables button32 and button15. It also updates the quota and lifetime page
 * counters in quotaManager's preferences and launches a Heartbeat report on the billing manager's
 * IO scope. Cancellation resets the same activity state and rethrows. Any other Throwable also
 * resets it and shows the error in label9 and a toast, first dropping preview memory on
 * OutOfMemoryError.
 */
package app.preview

import android.view.View
import android.widget.Toast
import app.activation.DialogTask
import app.activation.Heartbeat
import app.convert.ActionRunner
import app.convert.PdfMeta
import app.convert.ScanFilterMode
import app.printer.DuplexMode
import app.printer.PrintHelper
import app.util.ProgressCallback
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Typed as a suspend (CoroutineScope) -> Unit so an instance can be passed straight to launch;
 * invoke ignores the scope and runs execute.
 */
class PdfPrintTask(
    private val activity: MainActivity,
    private val pages: List<Int>,
    private val billed: Boolean,
    private val document: PdfMeta,
    private val printCallbackHolder: DuplexMode,
    private val quality: Int,
    private val grayscale: Boolean,
    private val settings: ScanFilterMode,
    private val selectedPages: LinkedHashSet<Int>?,
    private val callback: DialogTask?,
) : suspend (CoroutineScope) -> Unit {

    /** The form startPrint launches, `new PdfPrintTask(…, null)`; the continuation slot of that form is not used. */
    constructor(
        activity: MainActivity,
        pages: List<Int>,
        billed: Boolean,
        document: PdfMeta,
        printCallbackHolder: DuplexMode,
        quality: Int,
        grayscale: Boolean,
        settings: ScanFilterMode,
        selectedPages: LinkedHashSet<Int>?,
        callback: DialogTask?,
        @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    ) : this(activity, pages, billed, document, printCallbackHolder, quality, grayscale, settings, selectedPages, callback)

    override suspend fun invoke(scope: CoroutineScope) = execute()

    suspend fun execute() {
        // Every run reuses this fixed cache file, and FileOutputStream truncates it, so each job
        // starts from an empty file.
        val printPdf = File(activity.cacheDir, "zallevex_system_print.pdf")

        try {
            // 'use' closes the file after writing, even if rendering fails halfway through
            FileOutputStream(printPdf).use { outputStream ->
                activity.pdfRenderer.renderPages(
                    document.uri,
                    pages,
                    quality,
                    false,
                    grayscale,
                    activity.binding.switch2.isChecked,
                    settings,
                    selectedPages,
                    outputStream,
                    ProgressCallback(1, activity)
                )
            }

            // Reached only after rendering returned and the stream closed, so the job counts as
            // finished before the print dialog opens.
            activity.loadJob = null
            activity.binding.progressBar.progress = 100
            activity.binding.button32.isEnabled = true
            activity.binding.button15.isEnabled = true

            // The label reports pages.size, so a three-page selection formats pdf_saved with 3.
            activity.binding.label9.text = activity.getString(R.string.pdf_saved, pages.size)

            val prefs = activity.quotaManager
            // Billed jobs without a valid LAN status go through consumePages, e.g. 5 pages
            // consumes 5; every other job only raises the lifetime total directly.
            if (billed && !activity.billingManager.getLanStatus().valid) {
                prefs.consumePages(pages.size)
                activity.refreshQuotaUi()
            } else {
                // Not billed or unlimited: only the lifetime statistic is counted
                if (pages.isNotEmpty()) {
                    // Read-then-write of the stored count; apply updates the in-memory value at
                    // once and persists asynchronously.
                    val currentTotal = prefs.preferences.getInt("total_printed_pages_ever", 0)
                    prefs.preferences.edit().putInt("total_printed_pages_ever", currentTotal + pages.size)
                        .apply()
                }
            }

            // Track real printed pages regardless of billing
            if (pages.isNotEmpty()) {
                // real_printed_pages_ever grows by pages.size in both billing branches.
                val currentReal = prefs.preferences.getInt("real_printed_pages_ever", 0)
                prefs.preferences.edit().putInt("real_printed_pages_ever", currentReal + pages.size)
                    .apply()
            }

            // Report the printed pages in the background
            val billingMgr = activity.billingManager
            // Both counts equal pages.size here; unlike the socket path, no demo case lowers the
            // real count.
            val healthyPages = pages.size
            val realPages = pages.size

            // The report runs in the billing manager's own scope, so it is not awaited and is not
            // cancelled with this task.
            billingMgr.ioScope.launch {
                Heartbeat(billingMgr, healthyPages, realPages, activity).execute()
            }

            // Hand the generated PDF to the system print dialog
            PrintHelper.printPdf(
                activity,
                document.displayName,
                printPdf,
                pages.size,
                printCallbackHolder,
                ActionRunner(3, callback)
            )

        } catch (e: CancellationException) {
            // Cancelled: release the locks so the user can try again.
            activity.loadJob = null
            // The label is left unchanged here, and any partly written cache file stays in place.
            activity.binding.button32.isEnabled = true
            activity.binding.button15.isEnabled = true
            activity.binding.progressBar.visibility = View.GONE
            // Rethrow so the coroutine is cancelled properly
            throw e

        } catch (t: Throwable) {
            activity.loadJob = null
            // On OutOfMemoryError, the previews and the renderer's cache are dropped and a
            // collection is requested before more UI work.
            if (t is OutOfMemoryError) {
                activity.clearPreviews()
                activity.pdfRenderer.clearCache()
                System.gc()
            }
            activity.binding.button32.isEnabled = true
            activity.binding.button15.isEnabled = true
            activity.binding.progressBar.visibility = View.GONE

            // When the throwable has no localized message, its simple class name is shown instead,
            // e.g. IOException.
            val errorMsg = activity.getString(
                R.string.pdf_save_failed,
                t.localizedMessage ?: t.javaClass.simpleName
            )
            activity.binding.label9.text = errorMsg
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
        }
    }
}

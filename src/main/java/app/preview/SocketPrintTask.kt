/*
 * Runs a PrintJob against activity.printController on the IO dispatcher, then turns its
 * PrintResult into UI, quota and statistics updates back on the calling context. Any Throwable
 * other than cancellation is folded into a PrintResult built here, so one path handles both thrown
 * and reported failures; cancellation resets the activity and rethrows. On success it saves the
 * printer and bills result.pagesPrinted times pageMultiplier against the remote or local quota. It
 * also records lifetime and real page counts, starts a Heartbeat report, and either runs the
 * callback or shows a result dialog. A print-again button appears when more copies were requested,
 * and BannerHideTask hides it after 35 seconds.
 */
package app.preview

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.activation.DialogTask
import app.activation.Heartbeat
import app.printer.PrintJob
import app.printer.PrintJobConfig
import app.printer.PrintResult
import app.printer.Transport
import app.printing.PrinterUtils
import listener.ActivityClickListener
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Same shape as the PDF task: usable as a launch block, with invoke ignoring the scope and calling
 * execute.
 */
class SocketPrintTask(
    private val activity: MainActivity,
    private val printer: PrintJobConfig,
    private val interactive: Boolean,
    private val address: String,
    private val pageMultiplier: Int,
    private val billable: Boolean,
    private val copies: Int,
    private val callback: DialogTask?,
) : suspend (CoroutineScope) -> Unit {

    /** The form startPrint launches, `new SocketPrintTask(…, null)`; the continuation slot of that form is not used. */
    constructor(
        activity: MainActivity,
        printer: PrintJobConfig,
        interactive: Boolean,
        address: String,
        pageMultiplier: Int,
        billable: Boolean,
        copies: Int,
        callback: DialogTask?,
        @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    ) : this(activity, printer, interactive, address, pageMultiplier, billable, copies, callback)

    override suspend fun invoke(scope: CoroutineScope) = execute()

    suspend fun execute() {
        val result = try {
            // The job runs off the caller's dispatcher; everything after withContext returns runs
            // back on the caller's context, where the view updates happen.
            withContext(Dispatchers.IO) {
                PrintJob(
                    activity.printController,
                    printer,
                    MainActivityCallback(activity, 9)
                ).run()
            }
        } catch (c: CancellationException) {
            activity.loadJob = null
            activity.binding.button32.isEnabled = true
            activity.binding.button15.isEnabled = true
            activity.binding.progressBar.visibility = View.GONE
            // Unlike the PDF task, cancellation here also hides the print-again button2.
            activity.binding.button2.visibility = View.GONE
            // Rethrow so the coroutine is cancelled properly
            throw c

        } catch (e: Throwable) {
            // Any other failure, including OutOfMemoryError, becomes a failed result
            val isOOM = e is OutOfMemoryError
            if (isOOM) {
                activity.clearPreviews()
                activity.pdfRenderer.clearCache()
                System.gc() // Free memory before building the error message
            }

            // An OutOfMemoryError gets a fixed message; other errors include their localized
            // message or their class name.
            val errorMsg = if (isOOM) {
                activity.getString(R.string.print_error_oom)
            } else {
                activity.getString(
                    R.string.print_error_generic,
                    e.localizedMessage ?: e.javaClass.simpleName
                )
            }

            // The exception becomes an ordinary PrintResult carrying errorMsg, so the code after
            // the try handles thrown and reported failures alike.
            PrintResult(
                false,
                interactive,
                0,
                0L,
                errorMsg,
                false
            )
        }

        // Runs for every result that reaches this point, including a cancelled one, so the job
        // reference and both buttons are released in each case.
        activity.loadJob = null
        activity.binding.button32.isEnabled = true
        activity.binding.button15.isEnabled = true
        activity.binding.label9.text = result.summaryMessage

        // A result reporting cancellation hides the progress bar and button2, then stops before
        // any saving, billing, reporting or dialog.
        if (result.isCancelled) {
            activity.binding.progressBar.visibility = View.GONE
            activity.binding.button2.visibility = View.GONE
            return
        }

        if (result.success) {
            // Save printer only on success
            if (address.isNotEmpty() && !result.isDemoMode) {
                // An empty printerName falls back to a name built from the address; saving happens
                // only for a non-empty address and a non-demo result.
                val finalSaveName = activity.printerName.ifEmpty {
                    "Printer ($address)"
                }
                // The activity's current transport, ippPath and duplexSupported are stored
                // together with the address.
                activity.setPrinter(
                    address,
                    finalSaveName,
                    activity.transport,
                    activity.ippPath,
                    activity.duplexSupported,
                    null,
                    null
                )
            }

            // Determine whether this job goes through the remote network:
            // gateway mode sends every page remotely, otherwise the address decides.
            val useCellularMath =
                (activity.transport == Transport.REMOTE_GATEWAY || PrinterUtils.isRemoteHost(
                    address
                ))

            if (billable) {
                // Bill the printed pages times the page multiplier
                val actualHardwarePages = result.pagesPrinted * pageMultiplier

                // With pagesPrinted 4 and pageMultiplier 2, a remote job without a valid remote
                // status adds 8 to used_remote_pages_total and total_printed_pages_ever. A local
                // job without a valid LAN status calls consumePages(8) instead. A valid matching
                // status consumes nothing.
                if (useCellularMath && !activity.billingManager.getRemoteStatus().valid) {
                    // Remote job without a remote subscription: count against the remote quota
                    if (actualHardwarePages > 0) {
                        val currentRemote =
                            activity.quotaManager.preferences.getInt("used_remote_pages_total", 0)
                        val currentTotal =
                            activity.quotaManager.preferences.getInt("total_printed_pages_ever", 0)
                        activity.quotaManager.preferences.edit()
                            .putInt("used_remote_pages_total", currentRemote + actualHardwarePages)
                            .putInt("total_printed_pages_ever", currentTotal + actualHardwarePages)
                            .apply()
                    }
                } else if (!useCellularMath && !activity.billingManager.getLanStatus().valid) {
                    // Local job without an unlimited subscription: use the local quota
                    activity.quotaManager.consumePages(actualHardwarePages)
                }
                // The quota display is refreshed even when neither quota branch changed anything.
                activity.refreshQuotaUi()

            } else {
                // Not billed: only the lifetime statistic is counted
                val actualHardwarePages = result.pagesPrinted * pageMultiplier
                // Unbilled jobs only raise total_printed_pages_ever, and only when at least one
                // hardware page was counted.
                if (actualHardwarePages > 0) {
                    val currentTotal =
                        activity.quotaManager.preferences.getInt("total_printed_pages_ever", 0)
                    activity.quotaManager.preferences.edit()
                        .putInt("total_printed_pages_ever", currentTotal + actualHardwarePages)
                        .apply()
                }
                activity.refreshQuotaUi()
            }

            // Track real physical pages and report them for any print
            val actualHardwarePages = result.pagesPrinted * pageMultiplier
            // Zero counted pages skip both the real counter and the Heartbeat report.
            if (actualHardwarePages > 0) {
                // Demo prints don't count as real pages
                if (!result.isDemoMode) {
                    val currentReal =
                        activity.quotaManager.preferences.getInt("real_printed_pages_ever", 0)
                    activity.quotaManager.preferences.edit()
                        .putInt("real_printed_pages_ever", currentReal + actualHardwarePages)
                        .apply()
                }

                // Report the printed pages in the background
                val billingMgr = activity.billingManager
                val healthyPages = actualHardwarePages
                // Demo prints report every page as healthy but none as real, matching the skipped
                // real counter above.
                val realPages = if (result.isDemoMode) 0 else actualHardwarePages

                // Launched in the billing manager's scope, so the report is not awaited and is not
                // cancelled with this task.
                billingMgr.ioScope.launch {
                    Heartbeat(billingMgr, healthyPages, realPages, activity).execute()
                }
            }

            // Offer to print again when more copies were requested
            if (!result.isDemoMode && copies > 1) {
                activity.binding.button2.visibility = View.VISIBLE
                activity.binding.button2.text = activity.getString(R.string.btn_print_again)
                // The hide job is kept in previewJob2; BannerHideTask hides button2 after 35
                // seconds unless that job is cancelled first.
                activity.previewJob2 = activity.lifecycleScope.launch {
                    BannerHideTask(activity).execute()
                }
            } else {
                activity.binding.button2.visibility = View.GONE
            }

            // A supplied callback replaces the dialog entirely; with no callback and an activity
            // that is no longer alive, nothing is shown.
            if (callback != null) {
                callback.invoke()
            } else if (activity.isActivityAlive()) {
                val confirmBuilder = AlertDialog.Builder(activity)
                val title =
                    if (result.isDemoMode) R.string.title_demo_complete else R.string.title_print_success
                confirmBuilder.setTitle(activity.getString(title))
                confirmBuilder.setMessage(result.summaryMessage)
                confirmBuilder.setNegativeButton(activity.getString(R.string.button_ok), null)

                // The print-again button follows the same rule as button2: not a demo, and more
                // than one copy.
                if (!result.isDemoMode && copies > 1) {
                    confirmBuilder.setPositiveButton(
                        activity.getString(R.string.dialog_print_again),
                        ActivityClickListener(activity, 11)
                    )
                }
                // Any earlier dialog is dismissed first so confirmDialog holds only the newest
                // one; if show throws, the exception is swallowed and confirmDialog becomes null.
                MainActivity.dismissSafely(activity.confirmDialog)
                activity.confirmDialog = try {
                    confirmBuilder.show()
                } catch (e: Throwable) {
                    null
                }
            }
        } else {
            // Print failed: show the error
            activity.binding.button2.visibility = View.GONE // Hide on fail
            // The failure dialog uses the same liveness check and dismiss-then-show pattern as the
            // success dialog.
            if (activity.isActivityAlive()) {
                MainActivity.dismissSafely(activity.confirmDialog)
                activity.confirmDialog = try {
                    AlertDialog.Builder(activity).apply {
                        setTitle(activity.getString(R.string.title_print_failed))
                        setMessage(result.summaryMessage)
                        setNegativeButton(activity.getString(R.string.button_ok), null)
                    }.show()
                } catch (e: Throwable) {
                    null
                }
            }
        }
    }
}

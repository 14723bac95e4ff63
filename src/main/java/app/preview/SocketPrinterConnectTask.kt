package app.preview

import android.view.View
import android.widget.Toast
import app.printer.StopPrintJob
import app.printer.Transport
import app.printing.PrinterUtils
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the socket printer job for [host] on the IO dispatcher, then re-enables
 * the buttons, hides the progress views and shows the resulting message.
 */
suspend fun MainActivity.connectSocketPrinter(host: String) {
    val result = try {
        // Either the IPP_631 transport or an inkjet model name marks the job as inkjet.
        val isInkjet = transport == Transport.IPP_631 ||
            PrinterUtils.isInkjetModel(printerName)
        withContext(Dispatchers.IO) {
            StopPrintJob(printController, host, isInkjet)
        }
    } catch (e: CancellationException) {
        // The reset after the try never runs on cancellation, so the controls are restored here.
        // The exception is then rethrown so the coroutine still ends as cancelled.
        binding.button32.isEnabled = true
        binding.button15.isEnabled = true
        binding.progressBar.visibility = View.GONE
        binding.button2.visibility = View.GONE
        binding.button2.isEnabled = true
        throw e
    } catch (t: Throwable) {
        // Any other failure becomes the message shown, using the generic text when the exception
        // has no message.
        t.localizedMessage ?: getString(R.string.connect_failed)
    }
    binding.button32.isEnabled = true
    binding.button15.isEnabled = true
    binding.progressBar.visibility = View.GONE
    binding.button2.visibility = View.GONE
    binding.button2.isEnabled = true
    // The controls are reset in every case, but the label and toast are skipped once the Activity
    // is gone.
    if (isActivityAlive()) {
        binding.label9.text = result
        Toast.makeText(this, result, Toast.LENGTH_LONG).show()
    }
}

/** The form the screen launches, `launch(scope, ctx, start, new SocketPrinterConnectTask(activity, host, null))`; the last (continuation) slot of that form is not used. */
class SocketPrinterConnectTask(
    private val activity: MainActivity,
    private val host: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.connectSocketPrinter(host)
}

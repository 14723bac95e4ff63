package app.preview

import android.widget.Toast
import app.printer.DiscoveredPrinter
import app.printer.PrinterResolver
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Resolve [printerName] through the discovery manager and select the printer
 * if found.
 *
 * Re-enables [binding.button4] on every exit path (success, miss, error or
 * cancellation). Errors other than cancellation are reported as "not found".
 */
suspend fun MainActivity.loadPrinterJob(printerName: String) {
    val found: DiscoveredPrinter? = try {
        withContext(Dispatchers.IO) {
            // The blocking lookup runs on the IO dispatcher.
            PrinterResolver(1000, discoveryManager, printerName).resolve()
        }
    } catch (e: CancellationException) {
        binding.button4.isEnabled = true
        binding.button4.text = getString(R.string.btn_printer)
        throw e
    } catch (_: Throwable) {
        // Any other failure is treated like a miss and reported as "not found".
        null
    }

    binding.button4.isEnabled = true
    binding.button4.text = getString(R.string.btn_printer)

    // Drop silently if the activity is no longer alive.
    if (!isActivityAlive) return

    if (found != null) {
        // The demo switch follows the resolved printer, so choosing a demo entry turns it on.
        binding.switch1.isChecked = found.isDemo
        setPrinter(
            found.ip,
            found.name,
            found.transport,
            found.ippPath,
            found.supportsDuplex,
            found.supportedMediaSources,
            found.supportedOutputBins,
        )
        Toast.makeText(this@loadPrinterJob,
            getString(R.string.pmsg_printer_ready, found.name),
            Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this@loadPrinterJob,
            getString(R.string.pmsg_printer_not_found_label, printerName),
            Toast.LENGTH_LONG).show()
    }
}

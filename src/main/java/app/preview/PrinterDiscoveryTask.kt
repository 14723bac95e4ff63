package app.preview

import app.printer.PrinterPicker
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Runs printer discovery on the IO dispatcher and selects the printer it
 * returns, or shows the no-printer message and calls
 * [MainActivity.onPrinterNotFound] if none is returned.
 */
suspend fun MainActivity.discoverPrinter() {
    // Discovery runs off the main thread; the binding updates below run back on the caller's
    // context after withContext returns.
    val printer = withContext(Dispatchers.IO) { PrinterPicker(discoveryManager).pick() }
    if (printer != null) {
        binding.switch1.isChecked = false
        val supplies = printer.supportedMediaSources
        val bins = printer.supportedOutputBins
        setPrinter(printer.ip, printer.name, printer.transport, printer.ippPath, printer.supportsDuplex, supplies, bins)
        binding.label9.text = getString(R.string.lookup_connected, printer.name)
    } else {
        // The message is set before onPrinterNotFound, so that handler can still replace it.
        binding.label9.text = getString(R.string.connect_no_printer)
        swapLayouts()
    }
}

/** The form the screen launches, `launch(scope, ctx, start, new PrinterDiscoveryTask(activity, null))`; the last (continuation) slot of that form is not used. */
class PrinterDiscoveryTask(
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.discoverPrinter()
}

package app.preview

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.activation.SwitchingClickListener
import app.calls.HomeGatewayRelay
import app.calls.PairingCodec
import app.printer.DiscoveredPrinter
import app.printer.IppHelper
import app.printer.PrinterDiscoveryTask
import app.printer.Transport
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body for the "discover devices" button flow.
 *
 * Runs local discovery, then turns every saved remote gateway into a list
 * entry. Remote gateways are listed first, local printers after them. Any
 * failure other than cancellation leaves the whole list empty (the dialog
 * then falls back to the "no devices found" message).
 *
 * The combined list is shown as a single selection dialog; the chosen
 * printer is handed to [onPrinterSelected].
 */
suspend fun MainActivity.deviceDiscoveryJob(onPrinterSelected: ((DiscoveredPrinter) -> Unit)?) {
    // Stays empty when discovery or gateway loading throws, which leads to the "no printers" toast
    // rather than an error.
    var printers: List<DiscoveredPrinter> = emptyList()
    try {
        val localPrinters = withContext(Dispatchers.IO) {
            // The blocking execute() runs on the IO dispatcher; the rest resumes on the caller's
            // context.
            PrinterDiscoveryTask(discoveryManager, 2200L).execute()
        }.toMutableList()

        // Translate each saved gateway into a DiscoveredPrinter so it flows
        // through the same dialog + selection pipeline as local printers.
        val savedGateways = HomeGatewayRelay.loadSavedGateways(applicationContext)
        // With no saved gateways this is empty and only local printers are listed.
        val remoteEntries = savedGateways.map { entry ->
            val supportsDuplex = entry.isDemo ||
                IppHelper.isDuplexCapable(entry.printerModel) ||
                IppHelper.isDuplexCapable(entry.name)
            // Media-source and output-bin lists come from the cached pairing,
            // if there is one.
            val info = HomeGatewayRelay.getCachedPairing(entry.code)
            // The ip and port are placeholders; the REMOTE_GATEWAY description never shows them,
            // so no "IP:" line appears.
            DiscoveredPrinter(
                name = "\u2601\ufe0f ${entry.name}" +
                    " [${PairingCodec.formatCodeGroups(entry.code)}]",
                ip = "remote://" + entry.code,
                port = 0,
                transport = app.printer.Transport.REMOTE_GATEWAY,
                model = entry.model,
                supportsDuplex = supportsDuplex,
                supportedMediaSources = info?.supportedMediaSources ?: emptyList(),
                supportedOutputBins = info?.supportedOutputBins ?: emptyList(),
            )
        }

        // The dialog items are mapped from this list in the same order, so a clicked position
        // indexes straight into printers.
        printers = ArrayList<DiscoveredPrinter>().apply {
            // Shared printers are listed first; local printers follow.
            addAll(remoteEntries)
            addAll(localPrinters)
        }
    } catch (e: CancellationException) {
        // Restore the button before rethrowing so a cancelled discovery never leaves it disabled;
        // rethrowing keeps the coroutine cancelled and skips everything below.
        enableDiscoveryButton()
        throw e
    } catch (_: Throwable) {
        // Any other failure leaves the list empty.
    }
    enableDiscoveryButton()

    // Drop silently if the activity is no longer alive.
    if (!isActivityAlive) return
    if (printers.isEmpty()) {
        Toast.makeText(this@deviceDiscoveryJob, getString(R.string.pmsg_no_printers),
            Toast.LENGTH_SHORT).show()
        return
    }

    // Read once here rather than for every printer inside the map.
    val duplexSuffix = getString(R.string.label_printer_duplex_suffix)
    val items = printers.map { printer ->
        // Localized description for each transport.
        val description = when (printer.transport) {
            Transport.REMOTE_GATEWAY -> getString(R.string.discovery_remote_shared)
            Transport.SYSTEM_PRINT -> getString(R.string.discovery_fingerprint_shared, printer.ip)
            Transport.DEMO -> getString(R.string.discovery_p2p_wlan, printer.ip)
            else -> {
                // As an expression over the enum this must name every Transport value, so the
                // three handled above appear again here.
                val transportRes = when (printer.transport) {
                    Transport.REMOTE_GATEWAY -> R.string.transport_remote_gateway
                    Transport.SYSTEM_PRINT -> R.string.transport_firebase
                    Transport.DEMO -> R.string.transport_p2p
                    Transport.IPP_631 -> R.string.transport_wlan
                    Transport.RAW_9100 -> R.string.transport_service
                }
                "IP: ${printer.ip}:${printer.port} · [" + getString(transportRes) + "]"
            }
        }
        // The check uses the trimmed suffix, so a name already ending in it, spacing aside, is not
        // suffixed twice.
        var name = printer.name
        // Surface the duplex capability in the name, except for demo entries
        // and names that already end with the suffix.
        if (printer.supportsDuplex && !printer.isDemo && !name.endsWith(duplexSuffix.trim())) {
            name += duplexSuffix
        }
        "$name\n$description"
    }.toTypedArray()

    // A failure while building the dialog leaves no dialog stored.
    MainActivity.dismissSafely(alertDialog)
    alertDialog = try {
        AlertDialog.Builder(this@deviceDiscoveryJob)
            .setTitle(getString(R.string.discovery_result_prefix, printers.size))
            .setItems(items, SwitchingClickListener(printers, this@deviceDiscoveryJob, onPrinterSelected, 3))
            .setNegativeButton(getString(R.string.action_cancel), null)
            .show()
    } catch (_: Throwable) {
        null
    }
}

/**
 * Called on success, failure and cancellation alike.
 */
private fun MainActivity.enableDiscoveryButton() {
    binding.button45.isEnabled = true
    binding.button45.text = getString(R.string.btn_device_discovery)
}

/** The form the screen launches, `launch(scope, ctx, start, new DeviceDiscoveryJob(activity, onPrinterSelected, null))`; the last (continuation) slot of that form is not used. */
class DeviceDiscoveryJob(
    private val activity: MainActivity,
    private val onPrinterSelected: ((DiscoveredPrinter) -> Unit)?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.deviceDiscoveryJob(onPrinterSelected)
}

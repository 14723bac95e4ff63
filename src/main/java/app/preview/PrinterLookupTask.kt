/*
 * Picks the printer the activity should use for an address and transport, then hands the chosen
 * values to setPrinter. Relay addresses first ask the gateway for its status by pairing code. If
 * it answers, the display name comes from the saved gateway or the status, and the duplex flag is
 * settled before returning. Otherwise the port is probed; a host that cannot be reached only shows
 * an error. Names that are generic, end with the IP, or look like the wrong device are re-resolved
 * on the IO dispatcher, falling back to the caller's values. PrinterLookupTask wraps this as a
 * launchable suspend lambda.
 */
package app.preview

import app.calls.HomeGatewayRelay
import app.calls.PairingCodec
import app.printer.IppHelper
import app.printer.PrinterResolver
import app.printer.Transport
import app.printing.PrinterUtils
import com.zallevex.brotherprint.R
import com.zallevex.brotherprint.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Every path ends in exactly one setPrinter call, except when the probe fails, which only shows an
 * error.
 */
private suspend fun MainActivity.printerLookupTask(
    ip: String,
    transport: Transport,
    displayName: String,
    ippPath: String?,
    supportsDuplex: Boolean,
    mediaSources: List<String>,
    outputBins: List<String>,
) {
    // ── Relay printer ──
    if (PrinterUtils.isRemoteHost(ip) || transport == Transport.REMOTE_GATEWAY) {
        val code = PairingCodec.normalizeCode(ip)
        
        val statusInfo = HomeGatewayRelay.checkGatewayStatus(code)
        // A null status falls through to the port probe, which uses the raw ip rather than the
        // normalized code.
        if (statusInfo != null) {
            // Check if already paired to inherit a previously saved display name
            val gateways = HomeGatewayRelay.loadSavedGateways(this@printerLookupTask)
            val existing = gateways.find { it.pairingCode == code }
            val stableCustomName = statusInfo.printerName
            val duplex = statusInfo.supportsDuplex
            
            // Prefer the saved name unless it is a generic title
            val activeName: String? = if (existing != null && !PrinterUtils.isGenericTitle(existing.customName)) {
                // The name is chosen in this order: a saved name that is not generic, then a
                // reported name that is not generic, then a saved name even if generic, then
                // empty.
                existing.customName
            } else if (!PrinterUtils.isGenericTitle(stableCustomName)) {
                // Save the reported printer name
                HomeGatewayRelay.savePairedGateway(this@printerLookupTask, code, stableCustomName, stableCustomName, statusInfo.ippPath, duplex)
                // The gateway is saved only in this branch, with the reported name passed as both
                // name arguments.
                stableCustomName
            } else if (existing != null) {
                existing.customName
            } else {
                ""
            }

            // An empty chosen name falls back to the caller's displayName, so the label shows no
            // grouped code.
            val label = if (!activeName.isNullOrBlank()) {
                "☁️ $activeName [${PairingCodec.formatCodeGroups(code)}]"
            } else {
                displayName
            }
            
            // Duplex determination
            val isDuplex = if (!duplex && (existing == null || !existing.supportsDuplex)) {
                 // The model-name check runs only when neither the status nor the saved gateway
                 // reports duplex.
                 IppHelper.isDuplexModel(stableCustomName) || IppHelper.isDuplexModel(label)
            } else {
                 true
            }
            
            val printerId = "remote://" + code
            setPrinter(printerId, label, Transport.REMOTE_GATEWAY, statusInfo.ippPath, isDuplex, statusInfo.supportedMediaSources, statusInfo.supportedOutputBins)
            return
        }
    }

    // Probe the port before storing.
    val port = if (transport == Transport.IPP_631) 631 else 9100
    // Only IPP_631 probes port 631; every other transport, including a relay that gave no status,
    // probes 9100.
    val connected = discoveryManager.probePrinterAsync(ip, port)
    if (!connected) {
        showProgress(getString(R.string.error_printer_unreachable))
        return
    }

    // Resolve the printer when the name is generic, ends with the IP, or the model needs checking.
    val hasSpecificName = !PrinterUtils.isGenericTitle(displayName) && !displayName.endsWith(ip)
    // For example, a name ending in the ip string is not specific, so the resolver runs even on a
    // reachable host.
    val isScannerInsteadOfPrinter =
            (transport == Transport.IPP_631 && PrinterUtils.isNonPrinter(displayName)) ||
            (transport == Transport.RAW_9100 && PrinterUtils.isInkjetModel(displayName)) ||
            (transport == Transport.IPP_631 && mediaSources.isEmpty())
            
    if (!hasSpecificName || isScannerInsteadOfPrinter) {
        val resolved = withContext(Dispatchers.IO) {
            PrinterResolver(1000, discoveryManager, address = ip).resolve()
        }
        // A null result keeps the caller's original values at the final call.
        if (resolved != null) {
            setPrinter(resolved.ip, resolved.name, resolved.transport, resolved.ippPath, resolved.supportsDuplex, resolved.supportedMediaSources, resolved.supportedOutputBins)
            return
        }
    }

    setPrinter(ip, displayName, transport, ippPath, supportsDuplex, mediaSources, outputBins)
}

/** The form the screen launches, `launch(scope, ctx, start, new PrinterLookupTask(ip, transport, activity, displayName, mediaSources, ippPath, supportsDuplex, outputBins, null))`; the continuation slot of that form is not used. */
class PrinterLookupTask(
    private val ip: String,
    private val transport: Transport,
    private val activity: MainActivity,
    private val displayName: String,
    private val mediaSources: List<String>,
    private val ippPath: String?,
    private val supportsDuplex: Boolean,
    private val outputBins: List<String>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; the call only delegates.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        activity.printerLookupTask(ip, transport, displayName, ippPath, supportsDuplex, mediaSources, outputBins)
}

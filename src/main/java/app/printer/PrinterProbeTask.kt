/*
 * Probes one subnet host on ports 9100 and 631. If either port answers, it queries IPP, resolves a
 * name and usability, and merges the result into infoByHost. It reads recorded ports, mDNS names
 * and model names from the shared maps, and writes probeResults and responsesByHost.
 */
package app.printer

import app.printing.PrinterUtils
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.ConcurrentHashMap

class PrinterProbeTask(
    private val prefix: String,
    private val octet: Int,
    private val limiter: Semaphore,
    private val discovery: PrinterDiscovery,
    private val probeResults: ConcurrentHashMap<String, Any>,
    private val portsByHost: ConcurrentHashMap<String, Any>,
    private val namesByHost: ConcurrentHashMap<String, Any>,
    private val responsesByHost: ConcurrentHashMap<String, Any>,
    private val modelNamesByHost: ConcurrentHashMap<String, Any>,
    private val infoByHost: ConcurrentHashMap<String, Any>,
    private val cache: ConcurrentHashMap<String, Any>
) {
    suspend fun run() {
        // The subnet prefix and the last octet make the host's address, which the port checks
        // receive and which keys every map.
        val key = "$prefix.$octet"
        val rawOpen: Boolean
        val ippOpen: Boolean
        // Only the quick port checks run under the limiter
        limiter.withPermit {
            rawOpen = PrinterDiscovery.isPortOpen(discovery, key, 9100, 210)
            // When 9100 has already answered, port 631 gets 160 ms instead of 210 ms.
            ippOpen = if (!rawOpen) PrinterDiscovery.isPortOpen(discovery, key, 631, 210) else PrinterDiscovery.isPortOpen(discovery, key, 631, 160)
        }
        // A host with neither port open in the quick pass is dropped without any retry.
        if (!rawOpen && !ippOpen) return

        // Outside the limiter, each closed port gets one slower 350 ms retry. For example, if 9100
        // is open and 631 fails at 160 ms but answers at 350 ms, the result is Pair(true, true).
        val rawReady = rawOpen || PrinterDiscovery.isPortOpen(discovery, key, 9100, 350)
        val ippReady = ippOpen || PrinterDiscovery.isPortOpen(discovery, key, 631, 350)
        probeResults[key] = Pair(rawReady, ippReady)

        val ippPort = portsByHost[key] as Int? ?: 631
        val mdnsModel = namesByHost[key] as String?
        val attr = if (!ippReady && !portsByHost.containsKey(key)) null else {
            // IPP is queried when 631 is ready or a port is recorded for this host, using that
            // recorded port or else 631.
            IppHelper.sendRequest(key, ippPort, 900, mdnsModel)
        }
        if (attr != null) {
            responsesByHost[key] = attr
        }
        // The hint prefers the recorded model name and otherwise falls back to an earlier
        // DiscoveredPrinter's name.
        val modelHint = modelNamesByHost[key] as String? ?: (infoByHost[key] as DiscoveredPrinter?)?.name
        val name = PrinterDiscovery.resolvePrinterName(
            discovery,
            key,
            rawReady,
            attr,
            modelHint
        )
        // IPP counts as available when 631 was ready or a response came back over a recorded port.
        val usable = PrinterUtils.isUsableModel(
            name,
            rawReady,
            ippReady || attr != null,
            attr
        )

        val info = PrinterRequestBuilder(
            name,
            attr,
            cache,
            key,
            namesByHost,
            usable,
            ippPort
        )
        // compute applies ResultBiFunction atomically against any entry already stored for this
        // host.
        infoByHost.compute(key, ResultBiFunction(info, 3))
    }
}

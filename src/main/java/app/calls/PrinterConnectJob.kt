package app.calls

import app.printer.IppHelper
import app.printer.Transport
import app.printing.PrinterUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** Fact gathering run after the paired printer address and protocol are known. */
class PrinterConnectJob(
    private val address: String,
    private val authToken: String,
    private val protocol: Transport,
    private val model: String,
    private val timeout: Long,
    private val name: String,
    private val cacheMap: ConcurrentHashMap<String, Any>,
    private val resultMap: ConcurrentHashMap<String, Any>,
    private val pendingMap: ConcurrentHashMap<String, Any>,
    private val listener: CoroutineScope
) {
    suspend fun run(scope: CoroutineScope) {
        val relay = HomeGatewayRelay
        val ipState = if (address.isNotBlank()
            && !address.startsWith("usb://", ignoreCase = true)
            && !address.startsWith("winprint://", ignoreCase = true)) {
            // A null result leaves every relay capability field untouched, and control goes
            // straight to node selection.
            IppHelper.sendRequest(address, 631, 800, authToken)
        } else null

        if (ipState != null) {
            if (protocol == Transport.IPP_631) {
                // True when either the configured model or the name the printer reports counts as
                // inkjet; it only keeps such printers off RAW_9100.
                val effectiveModel = PrinterUtils.isInkjetModel(model) ||
                    PrinterUtils.isInkjetModel(ipState.displayName)
                if (!ipState.supportsAnyRasterFormat() && !effectiveModel) {
                    relay.transport = Transport.RAW_9100
                } else if (ipState.supportsAnyRasterFormat()) {
                    relay.supportsPdf = ipState.supportsPdf
                    relay.supportsPwg = ipState.supportsPwgRaster
                    relay.supportsUrf = ipState.supportsUrf
                    // True only for URF-only printers: PDF false, PWG false and URF true. It
                    // steers both the colour check and the resolution pick.
                    val preferImage = !ipState.supportsPdf && !ipState.supportsPwgRaster && ipState.supportsUrf
                    relay.supportsColor = ipState.isRasterColorSupported(preferImage)
                    relay.rasterDpi = ipState.pickResolutionDpi(relay.supportsColor, preferImage)
                    // A printPath that is already set wins over the path the printer reports.
                    if (relay.printPath.isNullOrBlank()) {
                        relay.printPath = ipState.ippPath
                    }
                } else {
                    relay.supportsPdf = false
                    relay.supportsPwg = true
                    relay.supportsColor = true
                    // A resolution learned earlier is kept; otherwise Epson models get 360 and all
                    // others 300.
                    if (relay.rasterDpi <= 0) {
                        relay.rasterDpi = if (model.contains("epson", ignoreCase = true)) 360 else 300
                    }
                }
            }
            // These values only switch on or get replaced. A printer reporting no duplex, or empty
            // lists, leaves earlier values in place.
            if (ipState.supportsDuplex) relay.supportsDuplex = true
            if (ipState.mediaSources.isNotEmpty()) relay.mediaSources = ipState.mediaSources.toList()
            if (ipState.outputBins.isNotEmpty()) relay.outputBins = ipState.outputBins.toList()
        }

        if (relay.selectedNodeIndex == -1 && relay.remoteSource == null) {
            relay.notifyListener(relay.chooseText(
                "⚡ 正在自动测速并选择最优云节点...", "⚡ Benchmarking relay nodes for lowest latency..."
            ))
            withContext(Dispatchers.IO) { relay.benchmarkRelayNodes(2) }
        }
        val sorted = relay.orderedRelayNodes(null)
        // first() throws NoSuchElementException if orderedRelayNodes returns an empty list.
        val selected = sorted.first()
        val url = relay.nodeLabel(selected)
        relay.notifyListener(relay.chooseText("🔄 正在连接 $url...", "🔄 Connecting to $url..."))
        // Each node gets its own coroutine, and index 0 becomes the primary, so the order from
        // orderedRelayNodes decides which one. run returns without waiting for these jobs.
        sorted.forEachIndexed { index, node ->
            scope.launch {
                RelayConnectJob(timeout, node, index, name, cacheMap, resultMap, pendingMap, listener)
                    .run()
            }
        }
    }
}

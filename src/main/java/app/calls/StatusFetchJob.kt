/*
 * Refreshes the relay's printer capabilities from one IPP query. The answer is dropped when the
 * query yields null or when relay.printerIp no longer matches this address.
 */
package app.calls

import app.printer.IppHelper
import app.printer.Transport

/** Query printer capabilities and store them on the relay while this printer is still the selected one. */
class StatusFetchJob(
    private val address: String,
    private val token: String,
    private val protocol: Transport
) {
    suspend fun run() {
        val relay = HomeGatewayRelay
        val state = IppHelper.sendRequest(address, 631, 800, token) ?: return
        // Checked after the suspending request, so a printer switched during the query does not
        // receive stale capabilities.
        if (relay.printerIp != address) return
        if (protocol == Transport.IPP_631 && state.supportsAnyRasterFormat()) {
            relay.supportsPdf = state.supportsPdf
            relay.supportsPwg = state.supportsPwgRaster
            relay.supportsUrf = state.supportsUrf
            val preferImage = !state.supportsPdf && !state.supportsPwgRaster && state.supportsUrf
            relay.supportsColor = state.isRasterColorSupported(preferImage)
            relay.rasterDpi = state.pickResolutionDpi(relay.supportsColor, preferImage)
            if (relay.printPath.isNullOrBlank()) relay.printPath = state.ippPath
        }
        // Unlike the raster fields, these apply to any protocol and only set or replace values
        // when the printer reports something.
        if (state.supportsDuplex) relay.supportsDuplex = true
        if (state.mediaSources.isNotEmpty()) relay.mediaSources = state.mediaSources.toList()
        if (state.outputBins.isNotEmpty()) relay.outputBins = state.outputBins.toList()
    }
}

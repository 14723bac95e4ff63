/*
 * Reports whether a print target is reachable. Local hosts are checked by TCP on the given port
 * and then on the other of 9100 and 631. Remote hosts are checked by asking the home gateway relay
 * about the normalized code.
 */
package app.printer

import app.calls.HomeGatewayRelay
import app.calls.PairingCodec
import app.printing.PrinterUtils

class PrinterReachabilityCheck(
    private val target: String,
    private val discovery: PrinterDiscovery,
    private val port: Int,
    private val timeoutMillis: Int
) {
    suspend operator fun invoke(): Boolean {
        val host = target.trim()
        if (host.isEmpty()) return false
        // Targets starting with system.print, and hosts flagged by isBlockedHost, count as
        // reachable without any network check.
        if (host.trim().startsWith("system.print")) return true
        if (PrinterUtils.isBlockedHost(host)) return true
        if (!PrinterUtils.isRemoteHost(host)) {
            if (PrinterDiscovery.isPortOpen(discovery, host, port, timeoutMillis)) return true
            // Port 9100 falls back to 631, and any other port, including 631, falls back to 9100.
            val fallbackPort = if (port == 9100) 631 else 9100
            return PrinterDiscovery.isPortOpen(discovery, host, fallbackPort, timeoutMillis)
        }
        val homeCode = PairingCodec.normalizeCode(host)
        return HomeGatewayRelay.checkGatewayStatus(homeCode) != null
    }
}

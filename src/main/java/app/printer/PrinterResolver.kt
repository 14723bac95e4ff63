/*
 * Maps a user-entered address to a DiscoveredPrinter, checking cases in a fixed order. A blank
 * address gives null, and a remote host is looked up through the home gateway. A system.print
 * prefix gives the system print entry, a blocked host gives a demo entry, and anything else is
 * probed on the network. Because the remote and blocked checks come first, those addresses never
 * open a probe socket.
 */
package app.printer

import app.calls.HomeGatewayRelay
import app.calls.PairingCodec
import app.printing.PrinterUtils
import com.zallevex.brotherprint.R

class PrinterResolver(
    private val port: Int,
    private val owner: PrinterDiscovery,
    private val address: String
) {

    suspend fun resolve(): DiscoveredPrinter? {
        val addr = address.trim()
        if (addr.isEmpty()) return null

        // An unknown or unreachable gateway gives null rather than falling through to the later
        // cases.
        if (PrinterUtils.isRemoteHost(addr)) {
            val pairingCode = PairingCodec.normalizeCode(addr)
            val status = HomeGatewayRelay.checkGatewayStatus(pairingCode)
            return if (status != null) {
                // Transport is always REMOTE_GATEWAY here; the gateway's reported transport only
                // chooses port 631 or 9100.
                DiscoveredPrinter(
                    name = owner.context.getString(
                        R.string.discovery_remote_printer,
                        status.printerName,
                        PairingCodec.formatCodeGroups(status.pairingCode)
                    ),
                    ip = "remote://${status.pairingCode}",
                    port = if (status.transport == Transport.IPP_631) 631 else 9100,
                    transport = Transport.REMOTE_GATEWAY,
                    ippPath = status.ippPath,
                    supportsDuplex = status.supportsDuplex,
                    supportedMediaSources = status.supportedMediaSources,
                    supportedOutputBins = status.supportedOutputBins
                )
            } else null
        }

        if (addr.startsWith("system.print")) {
            return DiscoveredPrinter(owner.context.getString(R.string.discovery_system_print), "system.print", 0, Transport.SYSTEM_PRINT, supportsDuplex = false)
        }

        if (PrinterUtils.isBlockedHost(addr)) {
            return DiscoveredPrinter(
                owner.context.getString(R.string.discovery_demo_printer),
                addr,
                9100,
                Transport.DEMO,
                isDemo = true,
                supportsDuplex = true
            )
        }

        val probe = PrinterProbe(port, owner, addr)
        return probe.probe()
    }
}

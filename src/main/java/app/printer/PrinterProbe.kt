/*
 * Checks one host for open printer ports and builds a DiscoveredPrinter from what answers, or null
 * if nothing does. IPP attributes are fetched only when the IPP check passes. The model name and
 * those attributes decide between IPP on 631 and raw on 9100, and whether duplex is reported. A
 * PJL query on 9100 is the last fallback for duplex.
 */
package app.printer

import app.printing.PrinterUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale

class PrinterProbe(
    private val port: Int,
    private val owner: PrinterDiscovery,
    private val host: String
) {
    /**
     * Both checks start before either is awaited, so the wait is roughly the slower check rather
     * than the sum of both.
     */
    suspend fun probe(): DiscoveredPrinter? = coroutineScope {
        val rawOpen = async { EncodeJpegBlock(port, owner, host) }
        val ippOpen = async { PageRenderBlock(port, owner, host) }
        val hasRaw = rawOpen.await()
        val hasIpp = ippOpen.await()
        if (!hasRaw && !hasIpp) return@coroutineScope null

        val ipp = if (hasIpp) IppHelper.sendDefault(host) else null
        val printerName = resolvePrinterName(owner, host, hasRaw, ipp, null)
        val usable = PrinterUtils.isUsableModel(printerName, hasRaw, hasIpp, ipp)
        // The short-circuit order means the PJL socket call happens only when the raw port is
        // open, the model is not usable over IPP, it is not an inkjet, and duplex is not already
        // known from IPP or the model list.
        val duplex = hasRaw && !usable && !PrinterUtils.isInkjetModel(printerName) && ipp?.supportsDuplex != true && !IppHelper.isDuplexModel(printerName) && probePjlDuplex()
        val hasDuplex = PrinterUtils.isSupportedModel(printerName, ipp, pjlDuplex = duplex)

        return@coroutineScope DiscoveredPrinter(
            name = printerName,
            ip = host,
            port = if (usable) 631 else 9100,
            transport = if (usable) Transport.IPP_631 else Transport.RAW_9100,
            ippPath = ipp?.ippPath,
            supportsDuplex = hasDuplex,
            supportedMediaSources = ipp?.supportedMediaSources?.toList() ?: emptyList(),
            supportedOutputBins = ipp?.supportedOutputBins?.toList() ?: emptyList()
        )
    }

    /**
     * Any connect, write or read failure, including the 450 ms timeouts, yields false; only one
     * read of up to 1024 bytes is examined.
     */
    private fun probePjlDuplex(): Boolean = try {
        Socket().use { socket ->
            socket.soTimeout = 450
            socket.connect(InetSocketAddress(host, 9100), 450)
            socket.getOutputStream().write("\u001B%-12345X@PJL INFO CONFIG\r\n\u001B%-12345X\r\n".toByteArray(Charsets.US_ASCII))
            socket.getOutputStream().flush()
            val buffer = ByteArray(1024)
            val read = socket.getInputStream().read(buffer)
            if (read <= 0) return@use false
            val response = String(buffer, 0, read, Charsets.UTF_8).uppercase(Locale.ROOT)
            response.contains("DUPLEX") &&
                !response.contains("DUPLEX=NONE") &&
                !response.contains("DUPLEX = NONE") &&
                !response.contains("DUPLEX=NO")
        }
    } catch (_: Exception) {
        false
    }
}

/*
 * Delivers a reassembled payload to the bound LAN printer, either as an IPP request or as a raw
 * TCP stream. The payload's leading bytes decide its document format; only IPP_631 jobs with a
 * recognised format go through IppHelper, and everything else is streamed to port 9100. Every
 * failure is thrown as an exception for the caller to report.
 */
package app.calls

import app.calls.HomeGatewayRelay.activeSocket
import app.calls.HomeGatewayRelay.chooseText
import app.calls.HomeGatewayRelay.isInkjetModel
import app.calls.HomeGatewayRelay.mediaSources
import app.calls.HomeGatewayRelay.outputBins
import app.calls.HomeGatewayRelay.printPath
import app.calls.HomeGatewayRelay.printerIp
import app.calls.HomeGatewayRelay.printerName
import app.printer.IppHelper
import app.printer.PrinterOptionUtils
import app.printer.MediaSource
import app.printer.OutputBin
import app.printer.PrintRequest
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.sendPrinterJob(job: PrintJob, payload: ByteArray) {
    val printerLocalIp = printerIp
    if (printerLocalIp.isBlank()) {
        throw IllegalStateException(chooseText(
            "家中网关尚未绑定局域网打印机，请在网关端连上家里 Wi-Fi 并搜索打印机",
            "Home Gateway is not bound to a LAN printer. Connect the gateway device to home Wi-Fi and scan for printers."
        ))
    }
    // Each flag matches the payload's first bytes against a fixed signature; the when below takes
    // the first match in the order raw, URF, PDF, else octet-stream.
    val isRaw = payload.size >= 4 && payload[0].toInt() == 0x52 && payload[1].toInt() == 0x61 && payload[2].toInt() == 0x53 && payload[3].toInt() == 0x32
    val isUrf = payload.size >= 8 && payload[0].toInt() == 0x55 && payload[1].toInt() == 0x4E && payload[2].toInt() == 0x49 && payload[3].toInt() == 0x52 && payload[4].toInt() == 0x41 && payload[5].toInt() == 0x53 && payload[6].toInt() == 0x54
    val isPdf = payload.size >= 4 && payload[0].toInt() == 0x25 && payload[1].toInt() == 0x50 && payload[2].toInt() == 0x44 && payload[3].toInt() == 0x46
    val contentType = when {
        isRaw -> "image/pwg-raster"
        isUrf -> "image/urf"
        isPdf -> "application/pdf"
        else -> "application/octet-stream"
    }

    // An IPP_631 job whose format is unrecognised falls through to the port 9100 branch.
    if (job.transport == "IPP_631" && contentType != "application/octet-stream") {
        // Media source and output bin are resolved only when given and non-blank; otherwise null
        // is sent.
        val resolvedMedia = job.mediaSource?.takeIf { it.isNotBlank() }?.let { raw ->
            val sourceObj = MediaSource.findInputSource(raw)
            PrinterOptionUtils.resolvePaperSource(sourceObj, mediaSources, raw)
        }
        val resolvedBin = job.outputBin?.takeIf { it.isNotBlank() }?.let { raw ->
            val binObj = OutputBin.findOutputBin(raw)
            PrinterOptionUtils.resolveOutputBin(binObj, outputBins, raw)
        }
        
        // Copies are clamped to 1..99, so 0 becomes 1 and 150 becomes 99; a null printPath falls
        // back to /ipp/print.
        val req = PrintRequest(
            port = 631,
            path = printPath ?: "/ipp/print",
            destination = printerLocalIp,
            mediaSource = resolvedMedia,
            outputBin = resolvedBin,
            paperSize = null,
            copies = job.copies.coerceIn(1, 99),
            jobName = job.docTitle,
            documentFormat = contentType,
            duplexMode = job.duplexMode,
            payload = payload
        )
        
        val res = withContext(Dispatchers.IO) { IppHelper.sendRequest(req) }
        // A failed IPP response becomes an exception carrying the helper's message.
        if (!res.success) {
            throw IllegalStateException(res.message)
        }
    } else {
        // Safe check against inkjet models rendering garbled characters over 9100 PCL redirection
        if (contentType == "application/octet-stream" && isInkjetModel(printerName)) {
            throw IllegalStateException(chooseText(
                "喷墨打印机【${printerName}】不支持 9100 激光 PCL 指令，已拦截转发以防打印乱码。请在打印机后台开启 IPP (631) 后重新绑定网关。",
                "Inkjet printer [${printerName}] does not support Port 9100 laser PCL commands; blocked forwarding to prevent garbled pages."
            ))
        }
        
        // The socket is kept in activeSocket while in use; the finally clears it only if it still
        // holds this socket, so a newer one set meanwhile is kept.
        withContext(Dispatchers.IO) { Socket().use { sock ->
            activeSocket = sock
            try {
                // Connecting waits up to 6 seconds, and each later blocking read up to 30 seconds.
                sock.connect(InetSocketAddress(printerLocalIp, 9100), 6000)
                sock.soTimeout = 30000
                sock.tcpNoDelay = true
                val out = sock.getOutputStream()
                var offset = 0
                while (offset < payload.size) {
                    // Writes blocks of at most 32768 bytes: a 70000-byte payload goes out as
                    // 32768, 32768 and 4464.
                    val chunk = minOf(32768, payload.size - offset)
                    out.write(payload, offset, chunk)
                    offset += chunk
                }
                out.flush()
                try {
                    // Half-closes the connection to mark the end of the data; failures here are
                    // ignored because all bytes were already flushed.
                    sock.shutdownOutput()
                } catch (e: Throwable) {
                }
            } finally {
                if (activeSocket === sock) activeSocket = null
            }
        } }
    }
}

/*
 * Sends a fully received relay print job to the LAN printer bound to the gateway. IPP jobs go as a
 * PDF to port 631, and every other transport is written raw to port 9100. The printer IP and IPP
 * path are read from shared ZalleVexCloudRelay state. During a raw write the open socket is
 * published in activeForwardSocket. Failures reach the caller as exceptions, not as a return
 * value.
 */
package com.zallevex.brotherprint.core.remote

import com.zallevex.brotherprint.core.printer.UniversalIppPrinter
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun forwardBytesToLocalPrinter(job: ZalleVexCloudRelay.IncomingPrintJob, fullBytes: ByteArray) {
    withContext(Dispatchers.IO) {
        // A blank IP means no printer is bound yet, so the job aborts before any connection is
        // attempted.
        val targetIp = ZalleVexCloudRelay.activeGatewayPrinterIp.ifBlank {
            throw IllegalStateException("家中网关尚未绑定局域网打印机，请在网关端连上家里 Wi-Fi 并搜索打印机")
        }
        // Only the exact string "IPP_631" selects IPP; any other value, unknown ones included,
        // falls through to raw printing.
        if (job.transport == "IPP_631") {
            // A failed IPP result is turned into an exception carrying its message, so both paths
            // fail the same way. Copies is fixed at 1.
            UniversalIppPrinter.sendPdfPrintJob(
                ip = targetIp,
                port = 631,
                preferredPath = ZalleVexCloudRelay.activeGatewayIppPath ?: "/ipp/print",
                pdfBytes = fullBytes,
                copies = 1,
                jobTitle = job.docTitle
            ).also { if (!it.success) throw IllegalStateException(it.message) }
        } else {
            // 其余传输方式直接走 9100 端口的 RAW 打印
            Socket().use { socket ->
                ZalleVexCloudRelay.activeForwardSocket = socket
                try {
                    // The connect step is bounded at 6 seconds.
                    socket.connect(InetSocketAddress(targetIp, 9100), 6000)
                    socket.soTimeout = 30000
                    val os = socket.getOutputStream()
                    os.write(fullBytes)
                    os.flush()
                } finally {
                    // The field is cleared only if it still holds this socket, so a newer forward
                    // that replaced it is not wiped. The socket itself is closed by use
                    // afterwards.
                    if (ZalleVexCloudRelay.activeForwardSocket === socket) {
                        ZalleVexCloudRelay.activeForwardSocket = null
                    }
                }
            }
        }
    }
}

package app.printer

import app.calls.JobCancelSender
import app.calls.PairingCodec
import app.printing.PrinterUtils
import com.zallevex.brotherprint.core.printer.BrotherGdiProtocolEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Stops the running print job (the Cancel button): raises the engine's cancel flag and closes its
 * socket so no further page goes out, then tells the printer to drop what it already holds. A
 * laser on raw 9100 gets 2048 NUL bytes and a PJL reset over a fresh connection; a remote gateway
 * gets a JOB_CANCEL through the relay; inkjets and IPP printers only stop receiving. Returns the
 * message to show.
 */
suspend fun StopPrintJob(controller: PrintController, host: String, isInkjet: Boolean): String = withContext(Dispatchers.IO) {
    // The flag goes up before the socket is closed, so a write failing on the closed socket is
    // already seen as a stop.
    controller.stopRequested = true
    runCatching { controller.activeSocket?.close() }
    controller.activeSocket = null
    val target = host.trim()
    if (target.isEmpty() || PrinterUtils.isBlockedHost(target) || target.startsWith("system.print")) {
        return@withContext controller.localize("🛑 已停止当前模拟打印任务", "🛑 Demo print job stopped")
    }
    if (PrinterUtils.isRemoteHost(target)) {
        val code = PairingCodec.normalizeCode(target)
        val sent = runCatching { JobCancelSender(code, null).invoke(null, null) == true }.getOrDefault(false)
        return@withContext if (sent) {
            controller.localize("🛑 已向家中网关 (${PairingCodec.formatCodeGroups(code)}) 发送紧急停止与打印机复位指令",
                "🛑 Stop and printer reset sent to the home gateway (${PairingCodec.formatCodeGroups(code)})")
        } else {
            controller.localize("🛑 已停止本地远程传输任务", "🛑 Local remote transfer stopped")
        }
    }
    if (isInkjet) {
        return@withContext controller.localize("🛑 已停止发送后续页面（喷墨/IPP 打印机请在面板上取消已接收的页面）",
            "🛑 Remaining pages stopped (cancel pages already received on the printer's panel)")
    }
    try {
        Socket().use { socket ->
            socket.tcpNoDelay = true
            socket.soTimeout = 3000
            socket.connect(InetSocketAddress(target, PrintController.RAW_PORT), 2500)
            socket.getOutputStream().apply {
                write(BrotherGdiProtocolEncoder.buildAbortAndResetSequence())
                flush()
            }
        }
        controller.localize("🛑 已中断传输并向打印机 ($target) 发送复位指令，后续页面已停止输出",
            "🛑 Transfer stopped and reset sent to the printer ($target); remaining pages will not print")
    } catch (e: Exception) {
        controller.localize("🛑 已中断后续打印页发送（若打印机缓存中仍有 1~2 页正在走纸，可按打印机面板上的『取消/停止』键）",
            "🛑 Remaining pages stopped (if 1-2 pages are still feeding, press Cancel/Stop on the printer)")
    }
}

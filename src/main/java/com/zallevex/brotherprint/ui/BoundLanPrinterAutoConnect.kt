/*
 * Searches the LAN once for the best printer. On a hit, it reports the printer through
 * onConnectPrinter and passes it, with the shared Ref holders, label and toggle button, to
 * ensureGatewayStartedWithPrinter. Otherwise it shows a long toast asking the user to check the
 * printer is on Wi-Fi.
 */
package com.zallevex.brotherprint.ui

import android.content.Context
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager
import kotlin.jvm.internal.Ref

private suspend fun boundLanPrinterAutoConnect(
    discoveryManager: PrinterDiscoveryManager,
    onConnectPrinter: (String, String, PrinterDiscoveryManager.PrinterTransport, String?) -> Unit,
    context: Context,
    activeBoundLanIp: Ref.ObjectRef<String>,
    activeBoundLanName: Ref.ObjectRef<String>,
    activeBoundLanTransport: Ref.ObjectRef<PrinterDiscoveryManager.PrinterTransport>,
    activeBoundLanIppPath: Ref.ObjectRef<String>,
    tvBoundPrinterValue: TextView,
    homePairingCode: Ref.ObjectRef<String>,
    btnToggleGateway: MaterialButton
) {
    // 自动搜索局域网内最合适的打印机
    val found = discoveryManager.findBestLanPrinterAutomatically()
    if (found != null) {
        // The callback runs before the gateway step, so it always sees the printer first. A null
        // search result skips both calls.
        onConnectPrinter(found.ip, found.name, found.transport, found.ippPath)
        ensureGatewayStartedWithPrinter(
            activeBoundLanIp, activeBoundLanName, activeBoundLanTransport, activeBoundLanIppPath,
            tvBoundPrinterValue, homePairingCode, btnToggleGateway,
            found.ip, found.name, found.transport, found.ippPath
        )
    } else {
        Toast.makeText(context, "请先确认家里打印机已开机并连上 Wi-Fi", Toast.LENGTH_LONG).show()
    }
}

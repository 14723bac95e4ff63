/*
 * Runs the relay's broker speed test, then either restarts gateway hosting with the current
 * contents of the Ref holders or reports the chosen broker's label in the status view. Each
 * holder's element is read only after the measurement returns.
 */
package com.zallevex.brotherprint.ui

import android.widget.TextView

import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager
import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay

import kotlin.jvm.internal.Ref

// Picks the fastest broker; restarts the gateway on it when one is running with a bound LAN printer.
internal suspend fun autoSelectFastest(
    boundLanIp: Ref.ObjectRef<String>,
    homePairingCode: Ref.ObjectRef<String>,
    boundLanName: Ref.ObjectRef<String>,
    boundLanTransport: Ref.ObjectRef<PrinterDiscoveryManager.PrinterTransport>,
    boundLanIppPath: Ref.ObjectRef<String>,
    tvRemoteConnectStatus: TextView,
) {
    val fastest = ZalleVexCloudRelay.measureAndSelectFastestBroker()
    // isBlank treats an empty or whitespace-only IP as no bound LAN printer. When a restart does
    // happen, this function leaves the status text unchanged.
    if (ZalleVexCloudRelay.isGatewayRunning() && !boundLanIp.element.isBlank()) {
        ZalleVexCloudRelay.startGatewayHost(
            homePairingCode.element,
            boundLanIp.element,
            boundLanName.element,
            boundLanTransport.element,
            boundLanIppPath.element,
        )
    } else {
        tvRemoteConnectStatus.text = "✅ 自动选择已完成测速（当前最优：${fastest.label}）"
    }
}

/*
 * Decides whether this device can act as the home gateway. A saved LAN printer is reused if it
 * answers a quick probe; otherwise a new LAN search runs. A found printer goes to onConnectPrinter
 * and ensureGatewayStartedWithPrinter. Finding none clears the saved IP, stops the relay gateway
 * host and moves the UI to the remote-client tab.
 */
package com.zallevex.brotherprint.ui

import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager
import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay
import kotlin.jvm.internal.Ref

private suspend fun boundLanPrinterCheck(
    activeBoundLanIp: Ref.ObjectRef<String>,
    discoveryManager: PrinterDiscoveryManager,
    activeBoundLanName: Ref.ObjectRef<String>,
    activeBoundLanTransport: Ref.ObjectRef<PrinterDiscoveryManager.PrinterTransport>,
    activeBoundLanIppPath: Ref.ObjectRef<String>,
    tvBoundPrinterValue: TextView,
    onConnectPrinter: (String, String, PrinterDiscoveryManager.PrinterTransport, String?) -> Unit,
    tvGatewayLiveLog: TextView,
    homePairingCode: Ref.ObjectRef<String>,
    btnToggleGateway: MaterialButton,
    layoutGatewayHost: LinearLayout,
    layoutRemoteClient: LinearLayout,
    btnTabGateway: MaterialButton,
    btnTabRemoteClient: MaterialButton
) {
    // A blank saved IP means no printer is bound, so the probe is skipped and the search below
    // runs directly.
    if (activeBoundLanIp.element.isNotBlank()) {
        // 探测之前存档的打印机是否开着
        val isStillAlive = discoveryManager.checkPrinterOnline(activeBoundLanIp.element, timeoutMs = 700)
        if (isStillAlive) {
            // 打印机在线，直接启动网关
            ensureGatewayStartedWithPrinter(
                activeBoundLanIp, activeBoundLanName, activeBoundLanTransport, activeBoundLanIppPath,
                tvBoundPrinterValue, homePairingCode, btnToggleGateway,
                activeBoundLanIp.element, activeBoundLanName.element, activeBoundLanTransport.element, activeBoundLanIppPath.element
            )
            // Returning here skips the search, so onConnectPrinter is not called again for an
            // already bound printer.
            return
        }
    }

    tvBoundPrinterValue.text = "🔄 正在检测家中局域网打印机..."
    val autoFound = discoveryManager.findBestLanPrinterAutomatically()
    if (autoFound != null) {
        onConnectPrinter(autoFound.ip, autoFound.name, autoFound.transport, autoFound.ippPath)
        ensureGatewayStartedWithPrinter(
            activeBoundLanIp, activeBoundLanName, activeBoundLanTransport, activeBoundLanIppPath,
            tvBoundPrinterValue, homePairingCode, btnToggleGateway,
            autoFound.ip, autoFound.name, autoFound.transport, autoFound.ippPath
        )
    } else {
        // 未在局域网中搜到，或者用户不在局域网内（可能在外地使用5G进行远程测试）
        activeBoundLanIp.element = ""
        // The IP was just blanked so a later call searches instead of probing. The gateway host is
        // stopped and the button refreshed to match.
        ZalleVexCloudRelay.stopGatewayHost()
        updateGatewayButtonUi(btnToggleGateway)
        tvBoundPrinterValue.text = "⚠️ 本机当前未在家里 Wi-Fi（或未搜到打印机），无法作为家中网关"
        
        tvGatewayLiveLog.text = "💡 提示：若您正使用 5G 流量在外地测试，请在家里另一台连着 Wi-Fi 的手机或电脑上开启网关，然后在本机切换到【🌍 我在外地远程打印】输入对方的配对码。"
        // Switches to the remote-client tab that the hint text above tells the user to use.
        selectTab(layoutGatewayHost, layoutRemoteClient, btnTabGateway, btnTabRemoteClient, isGatewayMode = false)
    }
}

package com.zallevex.brotherprint.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager
import com.zallevex.brotherprint.core.remote.QrCodeCodec
import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay

import kotlin.jvm.internal.Ref

// The remote dialog's gateway side, as the LAN-printer checks (BoundLanPrinterCheck.kt,
// BoundLanPrinterAutoConnect.kt) call it.

/**
 * Binds the LAN printer to the home gateway: the refs and the printer line take it, and the gateway
 * runs with it (already running for this code: only the printer changes; otherwise started).
 */
internal fun ensureGatewayStartedWithPrinter(
    activeBoundLanIp: Ref.ObjectRef<String>,
    activeBoundLanName: Ref.ObjectRef<String>,
    activeBoundLanTransport: Ref.ObjectRef<PrinterDiscoveryManager.PrinterTransport>,
    activeBoundLanIppPath: Ref.ObjectRef<String>,
    tvBoundPrinterValue: TextView,
    homePairingCode: Ref.ObjectRef<String>,
    btnToggleGateway: MaterialButton,
    ip: String,
    name: String,
    transport: PrinterDiscoveryManager.PrinterTransport,
    ippPath: String?,
) {
    activeBoundLanIp.element = ip
    activeBoundLanName.element = name
    activeBoundLanTransport.element = transport
    activeBoundLanIppPath.element = ippPath ?: ""
    tvBoundPrinterValue.text = "🖨️ $name ($ip)"
    val code = QrCodeCodec.normalizePairingCode(homePairingCode.element)
    if (ZalleVexCloudRelay.isGatewayRunning() && ZalleVexCloudRelay.activeGatewayCode == code) {
        ZalleVexCloudRelay.updateGatewayBoundPrinter(ip, name, transport, ippPath)
    } else {
        ZalleVexCloudRelay.startGatewayHost(code, ip, name, transport, ippPath)
    }
    updateGatewayButtonUi(btnToggleGateway)
}

/** The gateway's on/off button says what a tap does now. */
internal fun updateGatewayButtonUi(btnToggleGateway: MaterialButton) {
    btnToggleGateway.text = if (ZalleVexCloudRelay.isGatewayRunning()) "⏹️ 关闭家中网关" else "▶️ 开启家中远程打印网关"
}

/** Shows the gateway page or the away-phone page, and marks its tab. */
internal fun selectTab(
    layoutGatewayHost: LinearLayout,
    layoutRemoteClient: LinearLayout,
    btnTabGateway: MaterialButton,
    btnTabRemoteClient: MaterialButton,
    isGatewayMode: Boolean,
) {
    layoutGatewayHost.visibility = if (isGatewayMode) View.VISIBLE else View.GONE
    layoutRemoteClient.visibility = if (isGatewayMode) View.GONE else View.VISIBLE
    btnTabGateway.isSelected = isGatewayMode
    btnTabRemoteClient.isSelected = !isGatewayMode
}

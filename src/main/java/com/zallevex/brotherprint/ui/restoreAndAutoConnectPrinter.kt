/*
 * Restores the saved printer at startup. Remote gateway targets are first probed through the cloud
 * relay. Any other target, or a gateway whose probe fails, gets a port check. A live address
 * reconnects, re-probing for a real name when the saved title looks substituted. A dead one falls
 * back to a LAN scan with a progress message.
 */
package com.zallevex.brotherprint.ui

import com.zallevex.brotherprint.core.printer.BrotherSocketPrinter
import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager
import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay
import com.zallevex.brotherprint.core.remote.QrCodeCodec

/**
 * 🔄 启动时恢复上次连接的打印机地址，若保存的名称是硬件机型代码则重新探测真实名称。
 */
suspend fun MainActivity.restoreAndAutoConnectPrinter(
    savedIp: String,
    savedTransport: PrinterDiscoveryManager.PrinterTransport,
    displayTitle: String,
    savedIppPath: String
) {
    // ☁️ 检测远程网关配对代号格式
    if (BrotherSocketPrinter.isRemoteGatewayIp(savedIp) || savedTransport == PrinterDiscoveryManager.PrinterTransport.REMOTE_GATEWAY) {
        val code = BrotherSocketPrinter.extractRemotePairingCode(savedIp)
        val probeResult = ZalleVexCloudRelay.probeRemoteGateway(code)
        // A null probe does not return, so control falls through to the port check with the saved
        // address.
        if (probeResult != null) {
            // 如果是别名，显示一下
            val savedEntry = ZalleVexCloudRelay.getSavedRemoteGateways(this@restoreAndAutoConnectPrinter)
                .find { it.pairingCode == code }
            // A saved alias for this pairing code wins, shown with the formatted code; otherwise
            // the saved title is kept.
            val displayName = if (savedEntry != null) "☁️ ${savedEntry.customName} [${QrCodeCodec.formatPairingCodeDisplay(code)}]" else displayTitle
            
            setPrinterConnectedState(
                physicalTarget = "remote://$code",
                displayName = displayName,
                transport = PrinterDiscoveryManager.PrinterTransport.REMOTE_GATEWAY,
                ippPath = probeResult.ippPath
            )
            return
        }
    }

    // 按传输方式选择检测端口
    val portToVerify = when (savedTransport) {
        // Only IPP_631 checks port 631; every other transport checks 9100.
        PrinterDiscoveryManager.PrinterTransport.IPP_631 -> 631
        else -> 9100
    }
    val isAlive = discoveryManager.checkPrinterOnline(savedIp, portToVerify)

    if (isAlive) {
        // 如果上次保存的名称是硬件机型代码或包含 IP 地址，则重新探测该地址以获取真实名称
        val isHardwareSubstitutedName = com.zallevex.brotherprint.core.printer.UniversalIppPrinter.isHardwareNodeCode(displayTitle) || displayTitle.contains(savedIp)
        
        if (isHardwareSubstitutedName) {
            // If this probe finds nothing, the saved title and transport are still used below.
            val probedPrinter = discoveryManager.probePrinterByIp(savedIp)
            if (probedPrinter != null) {
                // 探测到真实名称，直接使用
                setPrinterConnectedState(probedPrinter.ip, probedPrinter.name, probedPrinter.transport, probedPrinter.ippPath)
                return
            }
        }

        setPrinterConnectedState(
            physicalTarget = savedIp,
            displayName = displayTitle,
            transport = savedTransport,
            ippPath = savedIppPath
        )
    } else {
        // 当前地址没有应答，自动重新搜索局域网打印机
        autoScanAndConnectLanPrinter("上次地址未响应，正在自动重新搜索局域网打印机...")
    }
}

package com.zallevex.brotherprint.ui

import android.widget.Toast
import app.printer.Transport
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager
import ui.binding.ScreenViews

/**
 * 通过 IP 地址手动连接打印机。
 */
suspend fun MainActivity.connectPrinterByIp(ip: String) {
    val printer = discoveryManager.probePrinterByIp(ip)
    // The button is reset before the result is checked, so it recovers on both success and
    // failure.
    binding.btnConnectPrinter.isEnabled = true
    binding.btnConnectPrinter.text = "连接"
    if (printer != null) {
        // The demo switch follows the probed printer.
        binding.switchDemoMode.isChecked = printer.isDemo
        setPrinterConnectedState(
            physicalTarget = printer.ip,
            displayName = printer.name,
            transport = printer.transport,
            ippPath = printer.ippPath
        )
        Toast.makeText(this, "已连接 ${printer.name}", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(
            this,
            "无法连接 $ip (9100/631端口)，请确认打印机在同一 Wi-Fi，或在『搜索』中选择『🌐 系统通用打印通道』",
            Toast.LENGTH_LONG
        ).show()
    }
}

// These older helpers name the screen's parts as the first layout did; here is what they stand for.

/** setPrinter for a printer found by probing or restored: duplex and the tray and bin lists come from its model. */
fun MainActivity.setPrinterConnectedState(physicalTarget: String, displayName: String, transport: Transport, ippPath: String?) =
    setPrinter(physicalTarget, displayName, transport, ippPath, false, null, null)

fun MainActivity.setPrinterConnectedState(
    physicalTarget: String, displayName: String, transport: PrinterDiscoveryManager.PrinterTransport, ippPath: String?
) = setPrinterConnectedState(physicalTarget, displayName, Transport.valueOf(transport.name), ippPath)

/** Shows the printer card's scanning state and scans (showProgress). */
fun MainActivity.autoScanAndConnectLanPrinter(message: String) = showProgress(message)

val ScreenViews.btnConnectPrinter: MaterialButton get() = button4
val ScreenViews.switchDemoMode: SwitchMaterial get() = switch1
val ScreenViews.btnCancelPrint: MaterialButton get() = button2

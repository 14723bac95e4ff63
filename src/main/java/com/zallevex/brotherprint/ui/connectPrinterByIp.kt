package com.zallevex.brotherprint.ui

import android.widget.Toast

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

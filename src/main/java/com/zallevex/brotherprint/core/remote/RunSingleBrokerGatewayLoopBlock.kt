/*
 * Keeps one broker connection serving the home gateway for as long as the gateway runs. Each pass
 * connects, subscribes to the command topic and announces online status. It then polls for
 * commands and passes them to the command handler, sending a keepalive ping and a status update
 * every 15 s. After an exception it waits 2.5 s before reconnecting, while a plain disconnect
 * reconnects at once.
 */
package com.zallevex.brotherprint.core.remote

import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * 【多节点容灾】家中模式执行单个 MQTT 节点的长连接监听与恢复块。
 */
suspend fun runSingleBrokerGatewayLoopBlock(
    node: ZalleVexCloudRelay.BrokerEndpoint,
    cleanCode: String,
    isPrimaryNode: Boolean,
    activeJobs: ConcurrentHashMap<String, ZalleVexCloudRelay.IncomingPrintJob>
) {
    // Declared outside the outer try so the final close reaches whatever client is current when
    // the loop ends.
    var client: ZalleVexCloudRelay.MiniMqttClient? = null
    try { // finally 兜底
    var lastPingMillis = 0L

    while (ZalleVexCloudRelay.isGatewayRunning()) {
        // Resetting the client here means that if connect throws, the inner finally does not close
        // the previous pass's client a second time.
        client = null
        try {
            client = ZalleVexCloudRelay.MiniMqttClient.connect(
                node.host, node.port, "ls-gw-$cleanCode-${Random.nextInt(10000, 99999)}",
                4000, node.useTls, node.wsPath
            )
            client.subscribeAndWait(ZalleVexCloudRelay.cmdTopic(cleanCode), 600)
            ZalleVexCloudRelay.publishGatewayStatus(client, cleanCode, true)

            if (isPrimaryNode) {
                ZalleVexCloudRelay.emitGatewayLog(
                    "🟢 家中远程打印网关已上线 (${node.label})\n配对码：${QrCodeCodec.formatPairingCodeDisplay(cleanCode)}"
                )
            }
            // The keepalive timer starts when the connection is ready.
            lastPingMillis = System.currentTimeMillis()

            // 维持长连接
            while (ZalleVexCloudRelay.isGatewayRunning() && client.isConnected()) {
                // The 1 s poll timeout limits how late a stopped gateway or a due keepalive is
                // noticed.
                val msg = client.pollMessage(1000)
                if (msg != null) {
                    if (msg.topic == ZalleVexCloudRelay.cmdTopic(cleanCode)) {
                        val payload = String(msg.payload, Charsets.UTF_8)
                        ZalleVexCloudRelay.handleGatewayCommand(client, cleanCode, payload, activeJobs)
                    }
                }
                val now = System.currentTimeMillis()
                // Example: if the gateway connects at t=0, the first ping and status go out on the
                // first poll that returns at or after t=15000 ms.
                if (now - lastPingMillis >= 15000L) {
                    client.sendPing()
                    ZalleVexCloudRelay.publishGatewayStatus(client, cleanCode, true)
                    lastPingMillis = now
                }
            }
        } catch (e: Exception) {
            // Only the primary node logs this message, so backup nodes reconnect without logging.
            if (ZalleVexCloudRelay.isGatewayRunning() && isPrimaryNode) {
                ZalleVexCloudRelay.emitGatewayLog("🔄 节点 (${node.label}) 重连中，备用节点持续守护...")
            }
            // 出错后等待再重连；连接正常断开时立即重连
            delay(2500)
        } finally {
            // Each pass's client is closed before the next connect, whether the pass ended by an
            // error or by a disconnect.
            try { client?.close() } catch (_: Exception) {}
        }
    }
    } finally {
        try { client?.close() } catch (_: Exception) {}
    }
}

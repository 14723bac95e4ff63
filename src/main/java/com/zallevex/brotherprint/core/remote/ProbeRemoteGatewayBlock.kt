/*
 * Checks whether a home gateway answers a pairing code by trying each active broker in turn. For
 * each broker it connects with a random client id, subscribes to the ack topic and publishes a
 * PING to the command topic. It returns the gateway info parsed from the first PONG it receives.
 * Any exception on a broker moves on to the next one, and if no broker answers the result is null.
 */
package com.zallevex.brotherprint.core.remote

import java.util.UUID
import kotlin.random.Random

/**
 * 单次配对探活方法块。
 *
 * 依次向各节点发送 PING，收到网关的 PONG 即返回网关信息；所有节点均未应答则返回 null。
 */
suspend fun probeRemoteGatewayBlock(pairingCode: String): ZalleVexCloudRelay.RemoteGatewayInfo? {
    val clean = QrCodeCodec.normalizePairingCode(pairingCode)
    // 探活前确保已完成测速
    if (ZalleVexCloudRelay.selectedNodeIndex == -1 && ZalleVexCloudRelay.fastestMeasuredHost == null) {
        ZalleVexCloudRelay.measureAndSelectFastestBroker()
    }
    for (node in ZalleVexCloudRelay.getActiveBrokers()) {
        var client: ZalleVexCloudRelay.MiniMqttClient? = null
        try {
            client = ZalleVexCloudRelay.MiniMqttClient.connect(
                node.host, node.port, "ls-cli-$clean-${Random.nextInt(10000, 99999)}",
                3000, node.useTls, node.wsPath
            )
            // The subscription is made before the first PING is published, so a fast PONG on the
            // ack topic is not lost.
            client.subscribeAndWait(ZalleVexCloudRelay.ackTopic(clean), 500)
            val reqId = UUID.randomUUID().toString().take(8)
            val pingJson = ZalleVexCloudRelay.buildJsonMap(mapOf("type" to "PING", "reqId" to reqId))
            // 每个节点最多发 2 次 PING，每次等待 1800ms 应答
            for (attempt in 1..2) {
                client.publish(ZalleVexCloudRelay.cmdTopic(clean), pingJson.toByteArray(Charsets.UTF_8), false)
                val start = System.currentTimeMillis()
                // Each attempt lasts up to 1800 ms and polls in 350 ms slices, and an empty poll
                // just continues. Two attempts bound one broker to roughly 3.6 s after it
                // connects.
                while (System.currentTimeMillis() - start < 1800) {
                    val msg = client.pollMessage(350) ?: continue
                    // Messages on other topics, or ack messages whose type is not PONG, are
                    // ignored and do not end the attempt.
                    if (msg.topic == ZalleVexCloudRelay.ackTopic(clean)) {
                        val json = ZalleVexCloudRelay.parseJsonMap(String(msg.payload, Charsets.UTF_8))
                        if (json["type"] == "PONG") {
                            ZalleVexCloudRelay.lastVerifiedBrokerHost = node.host
                            return ZalleVexCloudRelay.parseGatewayInfoFromMap(clean, json, node.host)
                        }
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            // This also runs on the successful return, so the client is closed after a PONG as
            // well. A failing close is swallowed so the loop over brokers keeps going.
            try { client?.close() } catch (_: Exception) {}
        }
        // 当前节点未应答 → 换下一个节点再试
    }
    return null
}

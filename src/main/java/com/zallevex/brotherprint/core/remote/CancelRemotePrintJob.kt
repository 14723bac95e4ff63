/*
 * Cancels a remote print job by raising the relay's cancel flag and publishing a cancel command
 * over MQTT. The same normalized pairing code builds both the client id and the command topic.
 * Each broker attempt opens and closes its own short-lived connection.
 */
package com.zallevex.brotherprint.core.remote

import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 远端取消：先置位本地取消标志，再通过 MQTT 向配对码对应的命令主题下发 JOB_CANCEL 指令。
 * 最多尝试两个可用代理，任一代理发送成功即返回 true。
 */
internal suspend fun cancelRemotePrintJob(pairingCode: String): Boolean = withContext(Dispatchers.IO) {
    // The flag is raised before any network work, so it stays set even when no broker takes the
    // message and the result is false.
    ZalleVexCloudRelay.cancelRemoteJobFlag = true
    val cleanCode = QrCodeCodec.normalizePairingCode(pairingCode)
    val cancelJson = ZalleVexCloudRelay.buildJsonMap(
        mapOf(
            "type" to "JOB_CANCEL",
            "ts" to System.currentTimeMillis().toString()
        )
    )
    var sent = false
    ZalleVexCloudRelay.getActiveBrokers().take(2).forEach { endpoint ->
        try {
            val client = ZalleVexCloudRelay.MiniMqttClient.connect(
                endpoint.host,
                endpoint.port,
                "ls-cancel-$cleanCode-${Random.nextInt(10000, 99999)}",
                connectTimeoutMs = 2500,
                useTls = endpoint.useTls,
                wsPath = endpoint.wsPath
            )
            try {
                // Published with the retain flag false.
                client.publish(ZalleVexCloudRelay.cmdTopic(cleanCode), cancelJson.toByteArray(), false)
                sent = true
            } finally {
                // Close runs even if publish throws, and the outer catch then swallows that
                // exception.
                client.close()
            }
        } catch (e: Exception) {
            // 该代理不可用，继续尝试下一个
        }
        // Stops at the first success. For example, if broker one fails and broker two publishes,
        // true is returned after broker two.
        if (sent) return@withContext sent
    }
    sent
}

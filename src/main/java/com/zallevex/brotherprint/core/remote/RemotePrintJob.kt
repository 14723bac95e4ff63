/*
 * Sends a print payload from the phone to a home gateway through a cloud MQTT relay, trying each
 * active broker in turn until one carries the whole job. On each broker it subscribes to the ack
 * topic, publishes JOB_START, then sends Base64 chunks one at a time and waits for a matching
 * CHUNK_ACK before moving on. After the last chunk it sends JOB_EOF and listens for JOB_STATUS
 * reports. Between steps it polls cancelRemoteJobFlag on the relay, and it sets
 * lastVerifiedBrokerHost once a broker has acknowledged every chunk.
 */
package com.zallevex.brotherprint.core.remote

import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.random.Random

/**
 * 手机端发送远程打印任务到家中网关（分片传输 + ACK 回执确认）。
 */
internal suspend fun ZalleVexCloudRelay.runRemotePrintJob(
    pairingCode: String,
    payloadBytes: ByteArray,
    onProgress: (String) -> Unit,
    docTitle: String,
    targetTransport: PrinterDiscoveryManager.PrinterTransport
): Result<String> {
    // Cleared first so that a stop left over from an earlier job does not abort this one before it
    // starts.
    cancelRemoteJobFlag = false // 初始化/复位远程任务中断标志
    val cleanCode = QrCodeCodec.normalizePairingCode(pairingCode)
    val CHUNK_SIZE = 10240 // 每片 10KB 原始数据
    // Ceiling division: 25000 bytes gives (25000 + 10239) / 10240 = 3 chunks. An empty payload
    // gives 0, raised to 1, so one empty chunk is still sent and acknowledged.
    val totalChunks = ((payloadBytes.size + CHUNK_SIZE - 1) / CHUNK_SIZE).coerceAtLeast(1)
    // Every reply is matched on this id, so acks or statuses from other jobs on the same topic are
    // ignored; the same id is reused on every broker tried.
    val jobId = UUID.randomUUID().toString().take(8)
    
    // Only returned if every broker fails; each failed broker overwrites it with its own reason.
    var lastError = "无法连接远程云桥节点"

    // 获取候选云桥节点
    val candidateBrokers = getActiveBrokers()
    
    // A broker that throws or misses an ack is closed and the next one is tried from chunk 0;
    // success or cancellation returns without trying the rest.
    for (b in candidateBrokers) {
        if (cancelRemoteJobFlag) return Result.failure(java.util.concurrent.CancellationException("已手动停止远程打印任务"))
        var mqtt: ZalleVexCloudRelay.MiniMqttClient? = null
        try {
            onProgress("正在连接 ${b.label}...")
            mqtt = ZalleVexCloudRelay.MiniMqttClient.connect(b.host, b.port, "ls-job-${cleanCode}-${Random.nextInt(10000, 99999)}", 3500, b.useTls, b.wsPath)
            
            // 订阅 ACK 确认主题
            mqtt.subscribeAndWait(ackTopic(cleanCode), 600L)
            
            // 阶段一：下发 JOB_START
            val startPayload = buildJsonMap(
                mapOf(
                    "type" to "JOB_START",
                    "jobId" to jobId,
                    "docTitle" to docTitle,
                    "transport" to targetTransport.name,
                    "totalBytes" to payloadBytes.size.toString(),
                    "totalChunks" to totalChunks.toString()
                )
            )
            // No reply to JOB_START is awaited; the gateway only shows it is listening through the
            // first CHUNK_ACK.
            mqtt.publish(cmdTopic(cleanCode), startPayload.toByteArray(Charsets.UTF_8), false)
            
            var allAckOk = true
            
            // 阶段二：下发分片
            for (seq in 0 until totalChunks) {
                // 如果被用户手动停止，立即回传 CANCEL 让网关中断
                if (cancelRemoteJobFlag) {
                    val cancelPayload = buildJsonMap(mapOf("type" to "JOB_CANCEL", "jobId" to jobId))
                    mqtt.publish(cmdTopic(cleanCode), cancelPayload.toByteArray(Charsets.UTF_8), false)
                    return Result.failure(java.util.concurrent.CancellationException("已手动停止远程打印任务"))
                }
                
                val offset = seq * CHUNK_SIZE
                // Only the last chunk is short: for 25000 bytes, seq 2 has offset 20480 and size
                // min(4520, 10240) = 4520.
                val sliceSize = minOf(payloadBytes.size - offset, CHUNK_SIZE)
                val chunkBytes = payloadBytes.copyOfRange(offset, offset + sliceSize)
                val b64 = java.util.Base64.getEncoder().encodeToString(chunkBytes)
                
                val chunkPayload = buildJsonMap(
                    mapOf(
                        "type" to "JOB_CHUNK",
                        "jobId" to jobId,
                        "docTitle" to docTitle,
                        "transport" to targetTransport.name,
                        "totalChunks" to totalChunks.toString(),
                        "seq" to seq.toString(),
                        "b64" to b64
                    )
                )
                
                // Percent after this chunk is sent, rounded down: with 3 chunks, seq 0 shows 33%
                // and seq 2 shows 100%.
                val pct = ((seq + 1) * 100) / totalChunks
                onProgress("☁️ 正在远程传输打印数据: $pct% (${seq + 1}/$totalChunks)...")
                
                // 单个分片重传机制 (最多 3 次)
                var chunkAcked = false
                // Each of up to three sends waits up to 2600 ms, polling in 300 ms steps, so one
                // silent chunk costs about 7.8 s before this broker is abandoned.
                for (retry in 1..3) {
                    if (cancelRemoteJobFlag) break
                    mqtt.publish(cmdTopic(cleanCode), chunkPayload.toByteArray(Charsets.UTF_8), false)
                    
                    // 阻塞等待 ACK
                    val ackDeadline = System.currentTimeMillis() + 2600L
                    while (System.currentTimeMillis() < ackDeadline && !cancelRemoteJobFlag) {
                        // An empty poll just loops until the deadline or a stop.
                        val msg = mqtt.pollMessage(300) ?: continue
                        if (msg.topic == ackTopic(cleanCode)) {
                            val ackMap = parseJsonMap(String(msg.payload, Charsets.UTF_8))
                            // Type, jobId and seq must all match, so a late ack for an earlier
                            // chunk cannot count for this one.
                            if (ackMap["type"] == "CHUNK_ACK" && ackMap["jobId"] == jobId && ackMap["seq"] == seq.toString()) {
                                chunkAcked = true
                                break
                            }
                        }
                    }
                    if (chunkAcked) break
                }
                // A stop during the retries breaks out early; JOB_CANCEL lets the gateway drop the
                // partial data before returning.
                if (cancelRemoteJobFlag) {
                    val cancelPayload = buildJsonMap(mapOf("type" to "JOB_CANCEL", "jobId" to jobId))
                    mqtt.publish(cmdTopic(cleanCode), cancelPayload.toByteArray(Charsets.UTF_8), false)
                    return Result.failure(java.util.concurrent.CancellationException("已手动停止远程打印任务"))
                }
                
                // One unacknowledged chunk ends this broker's attempt; the remaining chunks are
                // not sent.
                if (!chunkAcked) {
                    allAckOk = false
                    break
                }
            }
            
            if (allAckOk) {
                // 记录传输验证成功的节点域名
                lastVerifiedBrokerHost = b.host
                
                // 阶段三：下发 JOB_EOF 完结符
                val eofPayload = buildJsonMap(mapOf("type" to "JOB_EOF", "jobId" to jobId))
                mqtt.publish(cmdTopic(cleanCode), eofPayload.toByteArray(Charsets.UTF_8), false)
                
                onProgress("🖨️ 家中网关已收齐数据，正在驱动打印机输出...")
                
                // 等待网关回报打印状态
                val finalDeadline = System.currentTimeMillis() + 30000L
                // Waits up to 30 s for a final state. PRINTING only updates progress, and a status
                // without a state field is skipped.
                while (System.currentTimeMillis() < finalDeadline) {
                    if (cancelRemoteJobFlag) {
                        val cancelPayload = buildJsonMap(mapOf("type" to "JOB_CANCEL", "jobId" to jobId))
                        mqtt.publish(cmdTopic(cleanCode), cancelPayload.toByteArray(Charsets.UTF_8), false)
                        return Result.failure(java.util.concurrent.CancellationException("已手动停止远程打印任务"))
                    }
                    
                    val msg = mqtt.pollMessage(500) ?: continue
                    if (msg.topic == ackTopic(cleanCode)) {
                        val resMap = parseJsonMap(String(msg.payload, Charsets.UTF_8))
                        if (resMap["type"] == "JOB_STATUS" && resMap["jobId"] == jobId) {
                            val stateStr = resMap["state"] ?: continue
                            val msgStr = resMap["message"] ?: ""
                            when (stateStr) {
                                "SUCCESS" -> return Result.success(msgStr.ifBlank { "远程打印成功！" })
                                "ERROR" -> return Result.failure(IllegalStateException(msgStr))
                                "CANCELLED" -> return Result.failure(java.util.concurrent.CancellationException(msgStr.ifBlank { "已停止远程打印任务" }))
                                "PRINTING" -> onProgress("🖨️ $msgStr")
                            }
                        }
                    }
                }
                // A timeout with no final status still counts as success, because the gateway
                // acknowledged every chunk.
                return Result.success("远程数据已全部送达家中网关并开始打印")
            } else {
                lastError = "家中网关 (配对码 ${QrCodeCodec.formatPairingCodeDisplay(cleanCode)}) 未响应。\n请确认：\n1. 家里必须有一台连着 Wi-Fi 的手机或电脑开启了『家中远程打印网关』（不能只用同一部关了 Wi-Fi 的 5G 手机自己连自己）；\n2. 网关页面保持开启状态。"
                // The finally block closes this client before the next broker is tried.
                continue
            }
            
        } catch (e: java.util.concurrent.CancellationException) {
            // Must stay above the generic catch, because CancellationException is a subclass of
            // IllegalStateException. A stop is returned at once instead of moving on to the next
            // broker.
            return Result.failure(e)
        } catch (e: Exception) {
            lastError = e.localizedMessage ?: "远程打印传输异常"
        } finally {
            // Errors while closing are swallowed, so they cannot replace the result or stop the
            // broker loop.
            try { mqtt?.close() } catch (_: Exception) {}
        }
    }
    
    // Reached when every broker failed, or with the initial text when no broker was available.
    return Result.failure(IllegalStateException(lastError))
}

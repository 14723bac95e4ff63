/*
 * Reassembles a print job's received chunks into one payload, optionally inflates it and checks
 * its CRC32, then hands it to sendPrinterJob. Success or failure is recorded with setJobState and
 * published as a JOB_STATUS message by publishStatus, which tries the primary connection first and
 * the gateway connections only as a fallback. Cancellation is passed through and never reported as
 * an error.
 */
package app.calls

import app.calls.HomeGatewayRelay.chooseText
import app.calls.HomeGatewayRelay.crc32
import app.calls.HomeGatewayRelay.inflateZlib
import app.calls.HomeGatewayRelay.nodeKey
import app.calls.HomeGatewayRelay.notifyListener
import app.calls.HomeGatewayRelay.printerIp
import app.calls.HomeGatewayRelay.printerName
import app.calls.HomeGatewayRelay.setJobState
import app.calls.HomeGatewayRelay.toJson
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.printResultJob(job: PrintJob, filtered: ConcurrentHashMap<String, String>, id: String, gateways: ConcurrentHashMap<String, MqttConnection>, subInstance: MqttConnection, rK: String) {
    try {
        // Presizes the buffer from the byte counter, clamped: 1,000 bytes gives 4,096 and 100 MB
        // gives 32 MB; the stream still grows past the clamp if more data arrives.
        val capacity = job.byteCounter.get().toInt().coerceIn(4096, 32 * 1024 * 1024)
        val bos = ByteArrayOutputStream(capacity)
        for (idx in 0 until job.pageCount) {
            // Chunks are read in index order from 0 to pageCount-1, and any gap jumps to the ERROR
            // branch before pageData is cleared.
            val chunk = job.pageData[idx] ?: throw IllegalStateException(chooseText("缺少数据分片 #$idx", "Missing data chunk #$idx"))
            bos.write(chunk)
        }
        job.pageData.clear()
        var payload = bos.toByteArray()
        if (job.encoding == "zlib") {
            payload = inflateZlib(payload)
        }
        
        // A negative deadlineMs skips the check; otherwise it must equal the CRC32 of the inflated
        // payload, so mismatched data is never sent to the printer.
        if (job.deadlineMs >= 0L) {
            val actualCrc = crc32(payload, 0, payload.size)
            if (actualCrc != job.deadlineMs) {
                throw IllegalStateException(chooseText("远程打印数据完整性校验失败 (CRC32 不匹配)，已拦截发送以防乱码", "Remote print payload integrity check failed (CRC32 mismatch)"))
            }
        }

        withContext(Dispatchers.IO) { sendPrinterJob(job, payload) }
        val m = chooseText("🎉 家中打印机【$printerName】已完成打印！", "🎉 Home printer [$printerName] finished printing!")
        publishStatus(filtered, id, gateways, subInstance, rK, "SUCCESS", m)
        notifyListener(chooseText("✅ 《${job.docTitle}》已成功发送至打印机 (${payload.size / 1024} KB)", "✅ Sent ${job.docTitle} to printer (${payload.size / 1024} KB)"))
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine stops it instead of being published as a print
        // error.
        throw e
    } catch (e: Exception) {
        val errMsg = e.localizedMessage ?: chooseText("连接超时", "Connection timed out")
        val localizedErr = chooseText("家中网关连接局域网打印机 (${printerIp}) 失败: $errMsg。请确认开启『家中网关』的设备正连着家里的 Wi-Fi，且打印机已开机！", "Home Gateway failed to connect to LAN printer (${printerIp}): $errMsg. Ensure the gateway device is on home Wi-Fi and the printer is powered on.")
        publishStatus(filtered, id, gateways, subInstance, rK, "ERROR", localizedErr)
        notifyListener("❌ $localizedErr")
    }
}

fun publishStatus(
    filtered: ConcurrentHashMap<String, String>,
    id: String,
    gateways: ConcurrentHashMap<String, MqttConnection>,
    subInstance: MqttConnection,
    rK: String,
    state: String,
    msg: String
) {
    // The state is stored locally before any publish, so it is recorded even when no connection
    // can send it.
    setJobState(filtered, id, state, msg)
    val statusJson = toJson(mapOf("type" to "JOB_STATUS", "jobId" to id, "state" to state, "message" to msg)).toByteArray(Charsets.UTF_8)
    // A closed primary connection and an exception from publish both count as not sent.
    val sent = runCatching {
        if (subInstance.isOpen()) {
            subInstance.publish(nodeKey(rK), statusJson, retained = false)
            true
        } else {
            false
        }
    }.getOrDefault(false)
    // Fall back to the other gateway connections only when the primary one could not publish
    if (!sent) {
        gateways.values.forEach { publisher ->
            if (publisher.isOpen()) {
                runCatching {
                    publisher.publish(nodeKey(rK), statusJson, retained = false)
                }
            }
        }
    }
}

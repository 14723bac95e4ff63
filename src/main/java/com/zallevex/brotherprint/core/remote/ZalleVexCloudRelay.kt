/*
 * Relays print jobs between a phone away from home and a gateway device at home through public
 * MQTT brokers, using its own small MQTT 3.1.1 client over TCP, TLS or WebSocket. The gateway side
 * (startGatewayHost, runSingleBrokerGatewayLoop, handleGatewayCommand) keeps a connection to one
 * broker, publishes a retained status message and answers commands on the pairing code's cmd
 * topic. The sender side (probeRemoteGateway, sendRemotePrintJob) finds a broker where the gateway
 * answers and then sends JOB_START, Base64 chunks and JOB_EOF, waiting for each acknowledgement on
 * the ack topic. The broker order comes from getActiveBrokers, which uses the saved node choice,
 * the last verified host and the fastest measured host. SharedPreferences hold the pairing codes,
 * the saved gateway list and the node choice.
 */
package com.zallevex.brotherprint.core.remote

import android.content.Context
import com.zallevex.brotherprint.core.printer.BrotherGdiProtocolEncoder
import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 借助公共 MQTT 代理，在家中网关与外出手机之间转发打印任务。
 *
 * 内置手写的精简 MQTT 3.1.1 客户端（可选 TLS / WebSocket），
 * 打印数据按分片经 MQTT 传输，家中网关拼装后写入局域网打印机。
 */
object ZalleVexCloudRelay {

    /**
     * One broker to dial: useTls wraps the TCP socket in TLS, and a non-null wsPath makes
     * MiniMqttClient.connect run a WebSocket upgrade before MQTT. An empty wsPath still means
     * WebSocket, and the handshake turns it into "/".
     */
    data class BrokerEndpoint(
        val host: String,
        val port: Int,
        val label: String,
        val useTls: Boolean = false,
        val wsPath: String? = null,
        val username: String? = null,
        val password: String? = null
    )

    /**
     * One saved gateway as stored in the tab-separated preference list; pairingCode is normalized,
     * and each list holds at most one entry per code.
     */
    data class SavedRemoteGateway(
        val pairingCode: String,
        val customName: String,
        val printerName: String,
        val ippPath: String? = null
    )

    // 内置的公共 MQTT 代理节点列表
    // The setting zallevex.brokers (comma-separated broker strings, e.g. "tcp://127.0.0.1:1883")
    // replaces this list; without it the list below is used.
    val DEFAULT_BROKERS: List<BrokerEndpoint> get() = brokersFromSetting() ?: listOf(
        BrokerEndpoint("", 1883, ""),
        BrokerEndpoint("", 1883, ""),
        BrokerEndpoint("", 1883, ""),
        BrokerEndpoint("test.mosquitto.org", 1883, "")
    )

    private const val PREFS_REMOTE = "zallevex_remote_prefs"
    private const val KEY_HOME_PAIRING_CODE = "home_gateway_pairing_code"
    private const val KEY_LAST_REMOTE_CODE = "last_connected_remote_code"
    private const val KEY_SAVED_REMOTE_GATEWAYS = "saved_remote_gateways_v1"
    private const val KEY_SELECTED_NODE_INDEX = "selected_relay_node_index"

    /**
     * Reads the zallevex.brokers system property, splits it on commas and parses each piece, using
     * the trimmed piece as its label. Blank pieces parse to null and are dropped, and an empty
     * result returns null so the built-in list is used.
     */
    private fun brokersFromSetting(): List<BrokerEndpoint>? {
        val raw = System.getProperty("zallevex.brokers") ?: return null
        return raw.split(',').mapNotNull { parseBrokerString(it, it.trim()) }.takeIf { it.isNotEmpty() }
    }

    // 节点模式：-1 = 自动测速选最快，0..DEFAULT_BROKERS.size-1 = 用户手动选定的固定节点
    const val NODE_MODE_AUTO = -1

    // 用户手选的节点索引，-1 表示自动模式；选定后客户端只走该节点不再自动漂移
    @Volatile
    internal var selectedNodeIndex: Int = NODE_MODE_AUTO

    /**
     * Reads the persisted node index and checks it against the current DEFAULT_BROKERS size,
     * because the list can change when the system property changes. An index out of range becomes
     * NODE_MODE_AUTO. The result is also cached in selectedNodeIndex for callers that pass no
     * Context.
     */
    fun getSelectedNodeIndex(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_REMOTE, Context.MODE_PRIVATE)
        val saved = prefs.getInt(KEY_SELECTED_NODE_INDEX, NODE_MODE_AUTO)
        val index = if (saved in DEFAULT_BROKERS.indices) saved else NODE_MODE_AUTO
        selectedNodeIndex = index
        return index
    }

    /**
     * Any index outside DEFAULT_BROKERS.indices is stored as NODE_MODE_AUTO, so a bad value can
     * never pin the client to a broker that does not exist.
     */
    fun setSelectedNodeIndex(context: Context, index: Int) {
        val valid = if (index in DEFAULT_BROKERS.indices) index else NODE_MODE_AUTO
        selectedNodeIndex = valid
        context.getSharedPreferences(PREFS_REMOTE, Context.MODE_PRIVATE).edit()
            .putInt(KEY_SELECTED_NODE_INDEX, valid)
            .apply()
    }

    /**
     * Returns an empty string in auto mode; otherwise returns the label of the pinned broker.
     */
    fun getSelectedNodeDisplayName(context: Context): String {
        val idx = getSelectedNodeIndex(context)
        return if (idx in DEFAULT_BROKERS.indices) DEFAULT_BROKERS[idx].label else ""
    }

    // 最近一次探测成功的节点，以及测速最快的节点，供动态路由使用
    @Volatile
    internal var lastVerifiedBrokerHost: String? = null
    /**
     * Written only when measureAndSelectFastestBroker finds at least one reachable broker;
     * getActiveBrokers and sendRemotePrintJob read it.
     */
    @Volatile
    internal var fastestMeasuredHost: String? = null

    // ── 并发测速所有节点，只选最快节点 ──
    suspend fun measureAndSelectFastestBroker(): BrokerEndpoint = withContext(Dispatchers.IO) {
        // One client id is used for every parallel probe. Each probe goes to a different broker
        // entry, and each connection is closed right after CONNACK.
        val handshakeClientId = "zallevex-test-${Random.nextInt(10000, 99999)}"
        var bestBroker = DEFAULT_BROKERS.first()
        var minLatency = Long.MAX_VALUE

        // Each async block times a full connect, from TCP connect to CONNACK, with a 1200 ms
        // connect timeout. Any failure is mapped to Long.MAX_VALUE, so awaitAll never throws here.
        val jobs = DEFAULT_BROKERS.map { broker ->
            async {
                val start = System.currentTimeMillis()
                try {
                    val client = MiniMqttClient.connect(broker.host, broker.port, handshakeClientId, 1200, broker.useTls, broker.wsPath)
                    val latency = System.currentTimeMillis() - start
                    try { client.close() } catch (_: Exception) {}
                    Pair(broker, latency)
                } catch (e: Exception) {
                    Pair(broker, Long.MAX_VALUE)
                }
            }
        }

        // The comparison is strict, so a failed broker (MAX_VALUE) is never chosen, and on equal
        // latency the earlier broker in the list wins. Example: latencies [MAX, 180, 95, MAX]
        // select the third broker.
        val results = jobs.awaitAll()
        var foundFast = false
        results.forEach { (broker, latency) ->
            if (latency < minLatency) {
                minLatency = latency
                bestBroker = broker
                foundFast = true
            }
        }
        // If every broker failed, the first broker is returned as a fallback and
        // fastestMeasuredHost keeps its old value.
        if (foundFast) {
            fastestMeasuredHost = bestBroker.host
        }
        bestBroker
    }

    // ── 获取节点尝试顺序 ──
    // 若用户已选定固定节点（selectedNodeIndex >= 0），则先放入该节点
    // 否则优先级 1：最后探测验证成功的节点；优先级 2：测速最快节点
    // 最后依次补齐其余全部节点
    fun getActiveBrokers(context: Context? = null): List<BrokerEndpoint> {
        // 若有 Context 可用则读取一次持久化选中索引
        if (context != null) getSelectedNodeIndex(context)

        // Builds a list with no duplicate host and port. Example in auto mode with brokers [A, B,
        // C, D], lastVerified = B and fastest = C: the result is [B, C, A, D]. With index 2 pinned
        // it is [C, A, B, D].
        val list = mutableListOf<BrokerEndpoint>()
        // A pinned node comes first, and the verified and fastest hosts are ignored. The other
        // brokers are still appended after it, so callers that walk the whole list can still fall
        // back to them.
        if (selectedNodeIndex in DEFAULT_BROKERS.indices) {
            list.add(DEFAULT_BROKERS[selectedNodeIndex])
        } else {
            // 首先插入运行时验证通过的节点
            if (!lastVerifiedBrokerHost.isNullOrBlank()) {
                val verifiedBroker = DEFAULT_BROKERS.find { it.host == lastVerifiedBrokerHost }
                if (verifiedBroker != null) list.add(verifiedBroker)
            }
            // 然后插入测速最快节点（去重）
            if (!fastestMeasuredHost.isNullOrBlank()) {
                val fastestBroker = DEFAULT_BROKERS.find { it.host == fastestMeasuredHost }
                if (fastestBroker != null && !list.any { it.host == fastestBroker.host && it.port == fastestBroker.port }) {
                    list.add(fastestBroker)
                }
            }
        }
        // 最后依次补齐尚未加入的节点
        DEFAULT_BROKERS.forEach { defaultBroker ->
            if (!list.any { it.host == defaultBroker.host && it.port == defaultBroker.port }) {
                list.add(defaultBroker)
            }
        }
        return list
    }

    // 解析用户输入的 MQTT 代理字符串（可带协议前缀、端口与 WebSocket 路径）
    fun parseBrokerString(raw: String, label: String = ""): BrokerEndpoint? {
        val str = raw.trim()
        if (str.isEmpty()) return null
        val lower = str.lowercase()
        val isWss = lower.startsWith("wss://") || lower.startsWith("https://")
        val isWs = lower.startsWith("ws://") || lower.startsWith("http://")
        val isMqtts = lower.startsWith("mqtts://") || lower.startsWith("ssl://")
        // Removes any scheme prefix, known or not, after the scheme flags have been set from the
        // lowercase copy.
        val cleaned = str.replace(Regex("^[A-Za-z][A-Za-z0-9+.-]*://"), "").trim()
        if (cleaned.isEmpty()) return null
        // 拆出 path 部分，并把 host:port 交给通用解析
        val pathIdx = cleaned.indexOf('/')
        // The path is everything from the first slash on. ws and wss URLs with no slash get an
        // empty path, so they still count as WebSocket; other schemes get null.
        val hostPortPart = if (pathIdx >= 0) cleaned.substring(0, pathIdx) else cleaned
        val pathPart = if (pathIdx >= 0) cleaned.substring(pathIdx) else (if (isWss || isWs) "" else null)
        // lastIndexOf is used so the port comes after the last colon. A colon at index 0 is not
        // taken as a port separator, and the whole part becomes the host.
        val colonIdx = hostPortPart.lastIndexOf(':')
        val host: String
        var port: Int
        if (colonIdx > 0) {
            host = hostPortPart.substring(0, colonIdx).trim()
            val portStr = hostPortPart.substring(colonIdx + 1).trim()
            // A port that is not a number falls back to the scheme default: 443 for wss/https, 80
            // for ws/http, 8883 for mqtts/ssl, 1883 otherwise.
            port = portStr.toIntOrNull() ?: (
                when {
                    isWss -> 443
                    isWs -> 80
                    isMqtts -> 8883
                    else -> 1883
                }
            )
        } else {
            host = hostPortPart.trim()
            port = when {
                isWss -> 443
                isWs -> 80
                isMqtts -> 8883
                else -> 1883
            }
        }
        // TLS turns on from the scheme or from the port alone. For example, "host:8883" without a
        // scheme still uses TLS.
        val useTls = isWss || isMqtts || port == 443 || port == 8443 || port == 8883
        // A null path means raw MQTT. Port 443 or 80 with no scheme and no path still gets "" and
        // so goes through a WebSocket upgrade. Example: "host:443" gives TLS plus WebSocket on
        // "/".
        val finalPath = when {
            !isWss && !isWs && pathPart == null && port != 443 && port != 80 -> null
            pathPart != null -> pathPart
            else -> ""
        }
        return BrokerEndpoint(host, port, label, useTls, finalPath)
    }

    /**
     * A stored code that is missing, not six characters long or not all digits is replaced. The
     * new code comes from SecureRandom in 100000 until 999999, so it always has six digits and no
     * leading zero.
     */
    fun getOrCreateHomePairingCode(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_REMOTE, Context.MODE_PRIVATE)
        var code = prefs.getString(KEY_HOME_PAIRING_CODE, "") ?: ""
        // 已保存的码不是 6 位数字时重新生成
        if (code.length != 6 || !code.all { it in '0'..'9' }) {
            code = SecureRandom().asKotlinRandom().nextInt(100000, 999999).toString()
            prefs.edit().putString(KEY_HOME_PAIRING_CODE, code).apply()
        }
        return code
    }

    /**
     * Replaces the stored code without checking the old one. A gateway that is already running
     * keeps its old code until startGatewayHost is called with the new one.
     */
    fun regenerateHomePairingCode(context: Context): String {
        val newCode = SecureRandom().asKotlinRandom().nextInt(100000, 999999).toString()
        context.getSharedPreferences(PREFS_REMOTE, Context.MODE_PRIVATE).edit()
            .putString(KEY_HOME_PAIRING_CODE, newCode)
            .apply()
        return newCode
    }

    /**
     * Returns an empty string when nothing has been saved yet.
     */
    fun getLastRemoteCode(context: Context): String {
        return context.getSharedPreferences(PREFS_REMOTE, Context.MODE_PRIVATE)
            .getString(KEY_LAST_REMOTE_CODE, "") ?: ""
    }

    /**
     * Stores the code normalized, so later reads match the keys that the topic builders use.
     */
    fun saveLastRemoteCode(context: Context, code: String) {
        context.getSharedPreferences(PREFS_REMOTE, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_REMOTE_CODE, QrCodeCodec.normalizePairingCode(code))
            .apply()
    }

    // ── 本地持久化的已保存远程网关列表（每行一项，字段以制表符分隔）──
    fun getSavedRemoteGateways(context: Context): List<SavedRemoteGateway> {
        // Each line is code, custom name, printer name and an optional IPP path, separated by
        // tabs. Lines with fewer than three fields, or whose normalized code is not six
        // characters, are skipped without an error.
        val raw = context.getSharedPreferences(PREFS_REMOTE, Context.MODE_PRIVATE)
            .getString(KEY_SAVED_REMOTE_GATEWAYS, "") ?: ""
        if (raw.isBlank()) return emptyList()
        val list = mutableListOf<SavedRemoteGateway>()
        raw.split("\n").forEach { line ->
            val parts = line.split("\t")
            if (parts.size >= 3) {
                val code = QrCodeCodec.normalizePairingCode(parts[0])
                if (code.length == 6) {
                    val name = parts[1].ifBlank { "" + code + ")" }
                    val printer = parts[2].ifBlank { "" }
                    val ippPath = parts.getOrNull(3)?.takeIf { it.isNotBlank() }
                    list.add(SavedRemoteGateway(code, name, printer, ippPath))
                }
            }
        }
        return list
    }

    /**
     * Upserts by normalized code and moves the entry to the front. Blank name arguments keep the
     * stored values. ippPath is always replaced, so passing null clears a stored path.
     */
    fun saveOrUpdateRemoteGateway(context: Context, pairingCode: String, customName: String, printerName: String, ippPath: String?): SavedRemoteGateway {
        val code = QrCodeCodec.normalizePairingCode(pairingCode)
        val currentList = getSavedRemoteGateways(context).toMutableList()
        val existingIdx = currentList.indexOfFirst { it.pairingCode == code }

        // customName 为空时不覆盖已保存的自定义别名
        val finalCustomName = if (customName.isNotBlank()) {
            customName.trim()
        } else {
            // For a new entry with a blank custom name, the printer name is used; if that is blank
            // too, a generated label with the code is used.
            if (existingIdx >= 0) currentList[existingIdx].customName else (if (printerName.isNotBlank()) printerName else "家中远程网关 ($code)")
        }

        // printerName 为空时保留已保存的打印机名
        val finalPrinterName = if (printerName.isNotBlank()) printerName else (if (existingIdx >= 0) currentList[existingIdx].printerName else "")

        val newGw = SavedRemoteGateway(code, finalCustomName, finalPrinterName, ippPath)
        if (existingIdx >= 0) {
            currentList.removeAt(existingIdx)
        }
        // 插到列表最前
        currentList.add(0, newGw)
        persistSavedRemoteGateways(context, currentList)
        return newGw
    }

    /**
     * Changes the name in place without reordering. A blank new name falls back to the stored
     * printer name, and an unknown code does nothing.
     */
    fun renameSavedRemoteGateway(context: Context, pairingCode: String, newCustomName: String) {
        val code = QrCodeCodec.normalizePairingCode(pairingCode)
        val currentList = getSavedRemoteGateways(context).toMutableList()
        val idx = currentList.indexOfFirst { it.pairingCode == code }
        if (idx >= 0) {
            val oldGw = currentList[idx]
            currentList[idx] = oldGw.copy(customName = newCustomName.trim().ifBlank { oldGw.printerName })
            persistSavedRemoteGateways(context, currentList)
        }
    }

    /**
     * Rewrites the list without the code; if the code is not present, the same list is written
     * back.
     */
    fun removeSavedRemoteGateway(context: Context, pairingCode: String) {
        val code = QrCodeCodec.normalizePairingCode(pairingCode)
        val currentList = getSavedRemoteGateways(context).filter { it.pairingCode != code }
        persistSavedRemoteGateways(context, currentList)
    }

    /**
     * Keeps only the first 20 entries, which are the most recent because upserts go to the front.
     * Tabs and newlines inside names become spaces so the line format still splits correctly.
     */
    private fun persistSavedRemoteGateways(context: Context, list: List<SavedRemoteGateway>) {
        val raw = list.take(20).joinToString("\n") { gw ->
            val safeCode = gw.pairingCode
            val safeCustom = gw.customName.replace("\t", " ").replace("\n", " ")
            val safePrinter = gw.printerName.replace("\t", " ").replace("\n", " ")
            val safeIpp = (gw.ippPath ?: "").replace("\t", " ").replace("\n", " ")
            "$safeCode\t$safeCustom\t$safePrinter\t$safeIpp"
        }
        context.getSharedPreferences(PREFS_REMOTE, Context.MODE_PRIVATE).edit()
            .putString(KEY_SAVED_REMOTE_GATEWAYS, raw)
            .apply()
    }

    // MQTT 主题
    fun statusTopic(code: String) = "zallevex/gw/v1/${QrCodeCodec.normalizePairingCode(code)}/status"
    /**
     * All three topic builders normalize the code, so raw and normalized input address the same
     * topics.
     */
    fun cmdTopic(code: String) = "zallevex/gw/v1/${QrCodeCodec.normalizePairingCode(code)}/cmd"
    fun ackTopic(code: String) = "zallevex/gw/v1/" + QrCodeCodec.normalizePairingCode(code) + "/ack"

    // ── 家中网关当前状态 ──
    @Volatile var activeGatewayCode: String = ""
        private set
    @Volatile var activeGatewayPrinterName: String = ""
        private set
    @Volatile var activeGatewayPrinterIp: String = ""
        private set
    @Volatile var activeGatewayTransport: PrinterDiscoveryManager.PrinterTransport = PrinterDiscoveryManager.PrinterTransport.RAW_9100
        private set
    @Volatile var activeGatewayIppPath: String? = null
        private set
    @Volatile var isGatewayRunning: Boolean = false
        private set

    /**
     * The property getter of isGatewayRunning already has the JVM name isGatewayRunning(), so this
     * function needs another JVM name to avoid a signature clash.
     */
    @JvmName("gatewayRunning")
    fun isGatewayRunning(): Boolean = isGatewayRunning

    /**
     * Replaced on each startGatewayHost and set to null by stopGatewayHost; cancelling the scope
     * also stops any command handlers still running.
     */
    private var gatewayScope: CoroutineScope? = null
    private var gatewayJob: Job? = null

    /**
     * A single listener; setting a new one replaces the old one, and null turns logging off.
     */
    private var gatewayLogListener: ((String) -> Unit)? = null

    fun setGatewayLogListener(listener: ((String) -> Unit)?) {
        gatewayLogListener = listener
    }

    /**
     * Runs the listener on the calling thread, which is often an IO dispatcher or coroutine
     * thread, so a UI listener must switch threads itself.
     */
    internal fun emitGatewayLog(msg: String) {
        gatewayLogListener?.invoke(msg)
    }

    /**
     * Reassembly state for one incoming job. chunks maps sequence numbers to decoded bytes, and
     * later writes to the same seq overwrite earlier ones. totalChunks is fixed by whichever
     * message created the job, and completed makes sure only one JOB_EOF reassembles it.
     */
    class IncomingPrintJob(
        val jobId: String,
        val docTitle: String,
        val transport: String,
        val totalChunks: Int,
        val chunks: ConcurrentHashMap<Int, ByteArray> = ConcurrentHashMap(),
        @Volatile var completed: Boolean = false
    )

    // ── 当前转发到本地打印机的连接与远程取消标志 ──
    @Volatile internal var activeForwardSocket: Socket? = null
    /**
     * Checked between the 10240-byte chunks in sendRemotePrintJob and between the 512-byte writes
     * in forwardBytesToLocalPrinter. Only this process sets it. A remote JOB_CANCEL stops a
     * forward by closing activeForwardSocket instead.
     */
    @Volatile internal var cancelRemoteJobFlag: Boolean = false

    // ── 更新网关当前绑定的本地打印机 ──
    fun updateGatewayBoundPrinter(printerIp: String, printerName: String, transport: PrinterDiscoveryManager.PrinterTransport, ippPath: String?) {
        // Changes the printer used by later jobs and by later status and PONG payloads without
        // reconnecting. The retained status is only refreshed on the next reconnect or PING.
        activeGatewayPrinterIp = printerIp
        activeGatewayPrinterName = printerName
        activeGatewayTransport = transport
        activeGatewayIppPath = ippPath
    }

    // 开启（或重新绑定）后台网关，依次轮询全部节点保持长连接
    fun startGatewayHost(pairingCode: String, printerIp: String, printerName: String, transport: PrinterDiscoveryManager.PrinterTransport, ippPath: String?) {
        // Stops any earlier gateway first, so only one gateway loop and scope exist at a time.
        stopGatewayHost()
        val code = QrCodeCodec.normalizePairingCode(pairingCode)
        activeGatewayCode = code
        activeGatewayPrinterIp = printerIp
        activeGatewayPrinterName = printerName
        activeGatewayTransport = transport
        activeGatewayIppPath = ippPath
        isGatewayRunning = true

        // The SupervisorJob keeps one failed command handler from cancelling the whole gateway.
        // The IO dispatcher suits the blocking socket calls.
        gatewayScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Shared across reconnects, so chunks that arrived before a broker dropped stay available
        // after the gateway reconnects.
        val gwJobMap = ConcurrentHashMap<String, IncomingPrintJob>()

        // runSingleBrokerGatewayLoop only ends by throwing, so each pass goes through the catch.
        // The gateway waits 1.5 s before trying the next broker and 5 s after the last one, then
        // rebuilds the order from getActiveBrokers.
        gatewayJob = gatewayScope?.launch {
            while (isActive) {
                val brokersToTry = getActiveBrokers()
                var isConnected = false
                // Brokers are tried strictly one after another. Index 0 is the pinned, verified or
                // fastest broker when there is one.
                for ((index, broker) in brokersToTry.withIndex()) {
                    if (!isActive) break
                    try {
                        runSingleBrokerGatewayLoop(broker, index == 0, code, gwJobMap)
                        isConnected = true
                        break
                    } catch (e: Exception) {
                        // When stopGatewayHost cancels the scope, the CancellationException is
                        // caught here, but the delay then throws again at once because the job is
                        // cancelled, so the loop ends.
                        if (index == brokersToTry.lastIndex) {
                            delay(5000L)
                        } else {
                            delay(1500L)
                        }
                    }
                }
                if (isConnected) {
                    delay(5000L)
                }
            }
        }
    }

    /**
     * Runs one broker session until the connection drops or the scope is cancelled, then always
     * throws so the caller moves on. Messages on the cmd topic are handled in child coroutines, so
     * a long print forward does not stop chunk acknowledgements.
     */
    internal suspend fun runSingleBrokerGatewayLoop(
        broker: BrokerEndpoint,
        isPrimary: Boolean,
        code: String,
        gwJobMap: ConcurrentHashMap<String, IncomingPrintJob>
    ): Unit = withContext(Dispatchers.IO) {
        // The random suffix makes a fresh client id for each session. This keeps a new session
        // from sharing an id with a stale one that the broker may still hold.
        val clientId = "zallevex-gw-${code}-${Random.nextInt(1000, 9999)}"
        val client = MiniMqttClient.connect(broker.host, broker.port, clientId, useTls = broker.useTls, wsPath = broker.wsPath)
        try {
            // Subscribes before publishing status, so a PING sent by a sender right after seeing
            // the retained status is not missed. The SUBACK wait is capped at 500 ms and is not
            // checked.
            client.subscribeAndWait(cmdTopic(code))
            // Publishes status with retain, so a probe that subscribes later gets it at once.
            publishGatewayStatus(client, code, true)
            val brokerName = broker.label.substringBefore(" (")
            emitGatewayLog("✅ 成功上线外网大动脉 ($brokerName)，公网码 [$code] 已同步打印机 [$activeGatewayPrinterName]")

            var lastPingTime = System.currentTimeMillis()
            while (isActive && client.isConnected()) {
                // The 25 s poll wakes the loop often enough to send a ping. When idle, pings go
                // out about every 25 s, which is under the 30 s keep-alive sent in CONNECT. Busy
                // traffic sends them every 15 s or more.
                val msg = client.pollMessage(25000L)
                val now = System.currentTimeMillis()
                if (now - lastPingTime >= 15000L) {
                    client.sendPing()
                    lastPingTime = now
                }
                if (msg == null) continue
                if (msg.topic == cmdTopic(code)) {
                    val payloadStr = String(msg.payload, Charsets.UTF_8)
                    // The child coroutine shares this client. publish is serialized on the output
                    // stream, so several handlers can reply at the same time.
                    launch { handleGatewayCommand(client, code, payloadStr, gwJobMap) }
                }
            }
            // The loop ends only on disconnect or cancellation. Throwing here makes the caller
            // treat a closed connection as a failure and go on to the next broker.
            throw IllegalStateException("Connection closed")
        } finally {
            try { client.close() } catch (_: Exception) {}
        }
    }

    /**
     * Marks the gateway stopped first, so a forward loop in progress sees isGatewayRunning false
     * and stops writing. Cancelling the scope then closes each broker client in its finally block.
     */
    fun stopGatewayHost() {
        isGatewayRunning = false
        gatewayJob?.cancel()
        gatewayScope?.cancel()
        gatewayJob = null
        gatewayScope = null
        emitGatewayLog("⏹️ 家中远程打印网关已关闭")
    }

    /**
     * Sends every field as a string; a null IPP path is sent as "/ipp/print". The ts field lets
     * readers see how old the retained message is.
     */
    internal fun publishGatewayStatus(client: MiniMqttClient, code: String, online: Boolean) {
        val payload = buildJsonMap(mapOf(
            "online" to online.toString(),
            "code" to code,
            "printerName" to activeGatewayPrinterName,
            "printerIp" to activeGatewayPrinterIp,
            "transport" to activeGatewayTransport.name,
            "ippPath" to (activeGatewayIppPath ?: "/ipp/print"),
            "gatewayType" to "ANDROID_APP",
            "ts" to System.currentTimeMillis().toString()
        ))
        client.publish(statusTopic(code), payload.toByteArray(Charsets.UTF_8), retain = true)
    }

    /**
     * Handles one command as a flat JSON map; an unknown or missing type does nothing. Replies go
     * to the ack topic: PONG, JOB_START_ACK, CHUNK_ACK, and JOB_STATUS with PRINTING, SUCCESS,
     * ERROR or CANCELLED.
     */
    internal suspend fun handleGatewayCommand(
        client: MiniMqttClient,
        code: String,
        payloadStr: String,
        activeJobs: ConcurrentHashMap<String, IncomingPrintJob>
    ) {
        val map = parseJsonMap(payloadStr)
        val type = map["type"]
        when (type) {
            "PING" -> {
                // Echoes reqId so the prober can match this PONG to its own PING, then refreshes
                // the retained status.
                val reqId = map["reqId"] ?: ""
                val pongPayload = buildJsonMap(mapOf(
                    "type" to "PONG",
                    "reqId" to reqId,
                    "code" to code,
                    "printerName" to activeGatewayPrinterName,
                    "printerIp" to activeGatewayPrinterIp,
                    "transport" to activeGatewayTransport.name,
                    "ippPath" to (activeGatewayIppPath ?: "/ipp/print"),
                    "gatewayType" to "ANDROID_APP"
                ))
                client.publish(ackTopic(code), pongPayload.toByteArray(Charsets.UTF_8), retain = false)
                publishGatewayStatus(client, code, true)
                emitGatewayLog("📡 收到家人远程连接握手，已返回打印机【" + activeGatewayPrinterName + "")
            }
            "JOB_START" -> {
                // A JOB_START without a jobId is ignored.
                val jobId = map["jobId"] ?: return
                val docTitle = map["docTitle"] ?: ""
                val transport = map["transport"] ?: activeGatewayTransport.name
                // A missing or non-numeric totalChunks becomes 1.
                val totalChunks = map["totalChunks"]?.toIntOrNull() ?: 1
                val job = IncomingPrintJob(jobId, docTitle, transport, totalChunks)
                // putIfAbsent keeps a job that an earlier chunk already created, so a late
                // JOB_START does not drop chunks that were already received.
                activeJobs.putIfAbsent(jobId, job)
                emitGatewayLog("" + docTitle + "" + totalChunks + "")
                val ackPayload = buildJsonMap(mapOf("type" to "JOB_START_ACK", "jobId" to jobId))
                client.publish(ackTopic(code), ackPayload.toByteArray(Charsets.UTF_8), retain = false)
            }
            "JOB_CHUNK" -> {
                val jobId = map["jobId"] ?: return
                val seq = map["seq"]?.toIntOrNull() ?: return
                val chunkBase64 = map["b64"] ?: return
                val totalChunks = map["totalChunks"]?.toIntOrNull() ?: 1
                val docTitle = map["docTitle"] ?: ""
                val transport = map["transport"] ?: activeGatewayTransport.name
                // getOrPut creates the job if JOB_START was lost or came late, using the
                // totalChunks carried in each chunk. An invalid Base64 string throws out of this
                // handler, and no CHUNK_ACK is sent.
                val job = activeJobs.getOrPut(jobId) { IncomingPrintJob(jobId, docTitle, transport, totalChunks) }
                val binary = Base64.getDecoder().decode(chunkBase64)
                job.chunks[seq] = binary
                val ackPayload = buildJsonMap(mapOf("type" to "CHUNK_ACK", "jobId" to jobId, "seq" to seq.toString()))
                client.publish(ackTopic(code), ackPayload.toByteArray(Charsets.UTF_8), retain = false)
                // Logs the first chunk, every third one and the last one. Example with 7 chunks:
                // seq 0, 2, 5 and 6.
                if (seq == 0 || (seq + 1) % 3 == 0 || seq + 1 == job.totalChunks) {
                    emitGatewayLog("" + job.docTitle + "" + (seq + 1) + "/" + job.totalChunks + ")...")
                }
            }
            "JOB_EOF" -> {
                val jobId = map["jobId"] ?: return
                val job = activeJobs[jobId] ?: return
                // The check and the set happen under the job's lock, so two JOB_EOF messages for
                // one job cannot both reassemble and print it.
                synchronized(job) {
                    if (job.completed) return
                    job.completed = true
                }
                // Removed before printing, so a later JOB_EOF for the same id finds no job and
                // returns.
                activeJobs.remove(jobId)
                emitGatewayLog("" + job.docTitle + "》接收完成，正在发往家中打印机 " + activeGatewayPrinterName + " (" + activeGatewayPrinterIp + ")...")
                val printingAckPayload = buildJsonMap(mapOf(
                    "type" to "JOB_STATUS",
                    "jobId" to jobId,
                    "state" to "PRINTING",
                    "message" to "家中网关正在将数据写入打印机..."
                ))
                client.publish(ackTopic(code), printingAckPayload.toByteArray(Charsets.UTF_8), retain = false)

                try {
                    // 按序号把所有分片拼装成完整数据
                    val jobBytes = ByteArrayOutputStream()
                    // Joins the chunks in order 0 until totalChunks. Any missing seq throws, and
                    // the catch below sends an ERROR status, so a partial document is never sent.
                    // Chunks with seq beyond totalChunks are ignored.
                    for (i in 0 until job.totalChunks) {
                        val chunk = job.chunks[i] ?: throw IllegalStateException("" + i)
                        jobBytes.write(chunk)
                    }
                    val fullBytes = jobBytes.toByteArray()
                    // If a JOB_CANCEL closes the forward socket, the write throws here, and the
                    // job ends through the ERROR branch.
                    forwardBytesToLocalPrinter(job, fullBytes)
                    val doneAckPayload = buildJsonMap(mapOf(
                        "type" to "JOB_STATUS",
                        "jobId" to jobId,
                        "state" to "SUCCESS",
                        "message" to "🎉 家中打印机【${activeGatewayPrinterName}】已完成打印！"
                    ))
                    client.publish(ackTopic(code), doneAckPayload.toByteArray(Charsets.UTF_8), retain = false)
                    emitGatewayLog("" + job.docTitle + "》已成功发送至打印机 (" + fullBytes.size / 1024 + "")
                } catch (e: Exception) {
                    // Reports any failure, from reassembly or from the printer connection, as an
                    // ERROR status that the waiting sender shows to the user.
                    val errorMsg = "家中网关连接局域网打印机 (" + activeGatewayPrinterIp + "" + (e.localizedMessage ?: "") + ""
                    val failAckPayload = buildJsonMap(mapOf(
                        "type" to "JOB_STATUS",
                        "jobId" to jobId,
                        "state" to "ERROR",
                        "message" to errorMsg
                    ))
                    client.publish(ackTopic(code), failAckPayload.toByteArray(Charsets.UTF_8), retain = false)
                    emitGatewayLog("" + errorMsg)
                }
            }
            "JOB_CANCEL" -> {
                // A named jobId cancels only that job. An empty jobId, which cancelRemotePrintJob
                // sends, drops every pending job. Closing activeForwardSocket then stops a raw
                // forward that is still writing.
                val jobId = map["jobId"] ?: ""
                if (jobId.isNotEmpty()) {
                    activeJobs.remove(jobId)?.completed = true
                } else {
                    activeJobs.clear()
                }
                // 关闭正在向本地打印机转发数据的连接
                try { activeForwardSocket?.close() } catch (_: Exception) {}
                emitGatewayLog("")

                // 向打印机 9100 端口发送中止并复位指令
                val targetIp = activeGatewayPrinterIp
                // Also sends the encoder's abort-and-reset bytes to port 9100 on a new short-lived
                // connection. Connection or write errors are ignored, so the CANCELLED status is
                // always published.
                if (targetIp.isNotBlank()) {
                    try {
                        Socket().use { sock ->
                            sock.connect(InetSocketAddress(targetIp, 9100), 2500)
                            sock.soTimeout = 3000
                            val out = sock.getOutputStream()
                            out.write(BrotherGdiProtocolEncoder.buildAbortAndResetSequence())
                            out.flush()
                        }
                    } catch (_: Exception) {
                    }
                }

                val cancelAckPayload = buildJsonMap(mapOf(
                    "type" to "JOB_STATUS",
                    "jobId" to jobId,
                    "state" to "CANCELLED",
                    "message" to "🛑 已停止家中打印机任务并清空后续队列"
                ))
                client.publish(ackTopic(code), cancelAckPayload.toByteArray(Charsets.UTF_8), retain = false)
                emitGatewayLog("")
            }
        }
    }

    /**
     * Sends the reassembled bytes to the bound printer. IPP_631 jobs are passed to the
     * package-level forwardBytesToLocalPrinter. All other jobs go raw to TCP port 9100, with a 3.5
     * s connect timeout and a 5 s read timeout.
     */
    private suspend fun forwardBytesToLocalPrinter(job: IncomingPrintJob, fullBytes: ByteArray): Unit = withContext(Dispatchers.IO) {
        // An IPP job goes to the printer through the IPP path of the file-level forwardBytesToLocalPrinter.
        if (job.transport == "IPP_631") return@withContext com.zallevex.brotherprint.core.remote.forwardBytesToLocalPrinter(job, fullBytes)
        // The socket is published through activeForwardSocket, so JOB_CANCEL handling can close it
        // from another coroutine.
        Socket().use { socket ->
            activeForwardSocket = socket
            socket.connect(InetSocketAddress(activeGatewayPrinterIp, 9100), 3500)
            socket.soTimeout = 5000
            val out = socket.getOutputStream()

            // Writes in 512-byte slices with a flush after each, so the flag and the running check
            // are tested often. Example: 1300 bytes are sent as 512, 512 and 276. An early break
            // ends the job quietly, and the caller still reports SUCCESS.
            var offset = 0
            val chunkSize = 512
            while (offset < fullBytes.size) {
                if (cancelRemoteJobFlag || !isGatewayRunning) {
                    emitGatewayLog("🛑 本地 9100 物理下发队列被系统 RST 强制截断。")
                    break
                }
                val end = minOf(offset + chunkSize, fullBytes.size)
                out.write(fullBytes, offset, end - offset)
                out.flush()
                offset = end
            }
        }
    }

    // ── 外出端探测远程网关是否在线 ──
    suspend fun probeRemoteGateway(pairingCode: String): RemoteGatewayInfo = withContext(Dispatchers.IO) {
        // Probes every broker in getActiveBrokers at the same time. Any failure inside a probe
        // becomes null, so only the final check throws.
        val cleanCode = QrCodeCodec.normalizePairingCode(pairingCode)
        val handshakeClientId = "zallevex-test-${Random.nextInt(10000, 99999)}"
        // Each probe first reads the retained status. If the status is absent or says offline, it
        // opens a second client, sends a PING with a fresh reqId and waits for the matching PONG.
        val probeJobs = getActiveBrokers().map { broker ->
            async {
                val client = try {
                    MiniMqttClient.connect(broker.host, broker.port, handshakeClientId, 2500, broker.useTls, broker.wsPath)
                } catch (e: Exception) {
                    return@async null
                }
                try {
                    client.subscribeAndWait(statusTopic(cleanCode))
                    // A retained message is delivered right after the subscribe, so 4.5 s leaves
                    // room for a slow broker to send it.
                    val retainMsg = client.pollMessage(4500L)
                    if (retainMsg != null && retainMsg.topic == statusTopic(cleanCode)) {
                        val payloadStr = String(retainMsg.payload, Charsets.UTF_8)
                        val stateMap = parseJsonMap(payloadStr)
                        // Anything other than the exact string "false", including a missing field,
                        // counts as online.
                        if (stateMap["online"] != "false") return@async Pair(parseGatewayInfoFromMap(cleanCode, stateMap, broker.host), broker.host)
                    }
                    // Uses a separate client to send the PING and receive the PONG. The first
                    // client stays open until the finally block, so its unread messages do not
                    // reach this poll loop.
                    val client2 = MiniMqttClient.connect(broker.host, broker.port, "zallevex-scan-${Random.nextInt(10000, 99999)}", 2500, broker.useTls, broker.wsPath)
                    client2.subscribeAndWait(ackTopic(cleanCode))
                    val reqId = UUID.randomUUID().toString()
                    val pingPayload = buildJsonMap(mapOf("type" to "PING", "reqId" to reqId, "origin" to "SCAN_REMOTE", "timestamp" to System.currentTimeMillis().toString()))
                    client2.publish(cmdTopic(cleanCode), pingPayload.toByteArray(Charsets.UTF_8), retain = false)
                    val startPoll = System.currentTimeMillis()
                    // Waits up to 5.5 s in 1 s polls. Acks for other requests are read and
                    // dropped, and only a PONG with this reqId counts.
                    while (System.currentTimeMillis() - startPoll < 5500L) {
                        val ackMsg = client2.pollMessage(1000L) ?: continue
                        if (ackMsg.topic == ackTopic(cleanCode)) {
                            val ackStr = String(ackMsg.payload, Charsets.UTF_8)
                            val ackMap = parseJsonMap(ackStr)
                            if (ackMap["type"] == "PONG" && ackMap["reqId"] == reqId) {
                                client2.close()
                                return@async Pair(parseGatewayInfoFromMap(cleanCode, ackMap, broker.host), broker.host)
                            }
                        }
                    }
                    client2.close()
                    null
                } catch (e: Exception) {
                    null
                } finally {
                    try { client.close() } catch (_: Exception) {}
                }
            }
        }
        // Results are awaited in broker order, not in order of completion, so an earlier broker's
        // answer wins. Because the asyncs are children of withContext, the call returns only after
        // every probe has finished or timed out.
        for (deferred in probeJobs) {
            val result = deferred.await()
            if (result != null) {
                lastVerifiedBrokerHost = result.second
                return@withContext result.first
            }
        }
        throw IllegalStateException("网络无法访问公益穿透大动脉参节点，请稍后重试或手动输入IP直连打印。")
    }

    /**
     * Any transport value other than exactly "IPP_631" maps to RAW_9100. A blank printerName gets
     * a generic label, and brokerHost records where the gateway answered.
     */
    internal fun parseGatewayInfoFromMap(pairingCode: String, map: Map<String, String>, brokerHost: String): RemoteGatewayInfo {
        return RemoteGatewayInfo(
            pairingCode = pairingCode,
            printerName = map["printerName"]?.takeIf { it.isNotBlank() } ?: "家中远程打印机",
            printerIp = map["printerIp"] ?: "",
            transport = if ((map["transport"] ?: "") == "IPP_631") PrinterDiscoveryManager.PrinterTransport.IPP_631 else PrinterDiscoveryManager.PrinterTransport.RAW_9100,
            ippPath = map["ippPath"],
            gatewayType = map["gatewayType"] ?: "HOME_GATEWAY",
            brokerHost = brokerHost
        )
    }

    /**
     * Only sets the local flag. The flag is cleared at the start of the next sendRemotePrintJob,
     * and a remote gateway only stops when it receives the JOB_CANCEL from cancelRemotePrintJob.
     */
    fun requestCancelRemoteJobFlag() {
        cancelRemoteJobFlag = true
    }

    /**
     * Publishes a JOB_CANCEL with an empty jobId to the first broker that accepts a connection,
     * which makes the gateway drop all its pending jobs. It returns true once the publish is
     * written and waits for no acknowledgement.
     */
    suspend fun cancelRemotePrintJob(pairingCode: String): Boolean = withContext(Dispatchers.IO) {
        val cleanCode = QrCodeCodec.normalizePairingCode(pairingCode)
        val clientId = "zallevex-cancel-client-${Random.nextInt(10000, 99999)}"
        var sentSuccessfully = false
        // Brokers that fail to connect are skipped without a message; false is returned only if
        // none connects.
        for (broker in getActiveBrokers()) {
            try {
                val client = MiniMqttClient.connect(broker.host, broker.port, clientId, 3000, broker.useTls, broker.wsPath)
                try {
                    val payloadMap = buildJsonMap(mapOf(
                        "type" to "JOB_CANCEL",
                        "jobId" to "",
                        "pairingCode" to cleanCode,
                        "timestamp" to System.currentTimeMillis().toString()
                    ))
                    client.publish(cmdTopic(cleanCode), payloadMap.toByteArray(Charsets.UTF_8), retain = false)
                    sentSuccessfully = true
                    break
                } finally {
                    try { client.close() } catch (_: Exception) {}
                }
            } catch (e: Exception) {
            }
        }
        sentSuccessfully
    }

    suspend fun sendRemotePrintJob(
        pairingCode: String,
        docTitle: String,
        targetTransport: PrinterDiscoveryManager.PrinterTransport,
        payloadBytes: ByteArray,
        onProgress: (String) -> Unit
    ): Result<String> = withContext(Dispatchers.IO) {
        // runCatching turns every throw below into Result.failure, including a failed probe and
        // the timeouts, so the caller gets the error message text. On success the value is the new
        // jobId.
        runCatching {
            // Clears a cancel request left over from an earlier job before this one starts.
            cancelRemoteJobFlag = false
            val cleanCode = QrCodeCodec.normalizePairingCode(pairingCode)
            val clientId = "zallevex-send-client-${Random.nextInt(10000, 99999)}"
            // The sender tries three ways to get a client: the last verified host, then the host
            // the probe reports when a fastest host is known, then a full probe followed by each
            // broker with the probe's host first.
            val brokerList = getActiveBrokers()
            var selectedBroker: RemoteGatewayInfo? = null
            var client: MiniMqttClient? = null

            // 如果有验证过的可达节点，优先尝试该节点
            if (!lastVerifiedBrokerHost.isNullOrBlank()) {
                // probeRemoteGateway both checks that the gateway is online and refreshes
                // lastVerifiedBrokerHost before the direct connect. Any failure falls through to
                // the next way.
                try {
                    onProgress("⚡ 发现可用穿透节点(${lastVerifiedBrokerHost})，正在加速互通...")
                    selectedBroker = probeRemoteGateway(cleanCode) // 快速确认该网关状态
                    val port = brokerList.firstOrNull { it.host == lastVerifiedBrokerHost }?.port ?: 1883
                    // This direct connect uses a 1 s timeout and passes neither TLS nor a
                    // WebSocket path. The port comes from the broker list and defaults to 1883
                    // when the host is not listed.
                    val connectClient = MiniMqttClient.connect(lastVerifiedBrokerHost!!, port, clientId, 1000)
                    client = connectClient
                } catch (_: Exception) {
                }
            }

            // 若验证节点直连失败，再尝试测速最快节点
            if (client == null && !fastestMeasuredHost.isNullOrBlank()) {
                // Like the verified way, the host comes from the new probe result, not from
                // fastestMeasuredHost itself. The port comes from the list entry with the same
                // host.
                try {
                    onProgress("⚡ 探针线已连接发现节点(${fastestMeasuredHost})...")
                    selectedBroker = probeRemoteGateway(cleanCode)
                    val port = brokerList.firstOrNull { it.host == selectedBroker.brokerHost }?.port ?: 1883
                    val connectClient = MiniMqttClient.connect(selectedBroker.brokerHost, port, clientId, 1000)
                    client = connectClient
                } catch (_: Exception) {
                }
            }

            if (client == null) {
                // Here a failed probe throws, and runCatching turns it into the failure result.
                selectedBroker = probeRemoteGateway(cleanCode)
                onProgress("✅ 探测成功！发现处于【${selectedBroker.brokerHost}】穿透网络。确认打印设备在线：${selectedBroker.printerName}，开始链路拆包...")
                // sortedByDescending on a boolean puts brokers on the probe's host first. The sort
                // is stable, so the rest keep their active order. TLS and WebSocket settings come
                // from each broker entry.
                for (broker in brokerList.sortedByDescending { it.host == selectedBroker.brokerHost }) {
                    try {
                        onProgress("⚡ 正在经由探测可用节点 (${broker.host}) 发起拨号串接...")
                        val c = MiniMqttClient.connect(broker.host, broker.port, clientId, useTls = broker.useTls, wsPath = broker.wsPath)
                        client = c
                        break
                    } catch (_: Exception) {
                    }
                }
            }

            if (client == null) {
                throw IllegalStateException("网络代理直连失败！内置代理民间大动脉拒绝拨号。建议点击上方按钮【输入家中打印机IP直连避开公网】打印！")
            }
            val activeClient = client!!

            val jobId = UUID.randomUUID().toString()
            try {
                // Subscribes to the ack topic before sending anything, so a fast JOB_START_ACK is
                // not missed.
                activeClient.subscribeAndWait(ackTopic(cleanCode))
                // totalChunks is the ceiling of size / 10240. Example: 25000 bytes give (25000 +
                // 10239) / 10240 = 3 chunks of 10240, 10240 and 4520. An empty payload gives 0
                // chunks and goes straight to JOB_EOF.
                val payloadMap = buildJsonMap(mapOf(
                    "type" to "JOB_START",
                    "jobId" to jobId,
                    "docTitle" to docTitle,
                    "transport" to targetTransport.name,
                    "totalChunks" to ((payloadBytes.size + 10239) / 10240).toString(),
                    "printerName" to (selectedBroker?.printerName ?: ""),
                    "timestamp" to System.currentTimeMillis().toString()
                ))
                activeClient.publish(cmdTopic(cleanCode), payloadMap.toByteArray(Charsets.UTF_8), retain = false)

                // Waits up to 4 s for a JOB_START_ACK with this jobId. Other ack messages are
                // taken from the inbox and dropped.
                var startAcked = false
                val acceptTimer = System.currentTimeMillis()
                while (System.currentTimeMillis() - acceptTimer < 4000) {
                    val ack = activeClient.pollMessage(1000)
                    if (ack != null && ack.topic == ackTopic(cleanCode)) {
                        val map = parseJsonMap(String(ack.payload, Charsets.UTF_8))
                        if (map["jobId"] == jobId && map["type"] == "JOB_START_ACK") {
                            startAcked = true
                            break
                        }
                    }
                }
                if (!startAcked) throw IllegalStateException("同步拨号时超时。家中设备未在指定时段内返回越过出门穿透建链套路。")

                // 按 10240 字节切片逐片发送，每片等待确认
                var offset = 0
                // Sends one chunk at a time and waits for its CHUNK_ACK before sending the next,
                // so the gateway receives chunks in order.
                var chunkSeq = 0
                val totalChunks = (payloadBytes.size + 10239) / 10240

                while (offset < payloadBytes.size) {
                    if (cancelRemoteJobFlag) {
                        throw IllegalStateException("🛑 附近出门已取消远流播输动能拨号片段。")
                    }
                    val end = minOf(offset + 10240, payloadBytes.size)
                    val chunkBytes = payloadBytes.copyOfRange(offset, end)
                    val s = Base64.getEncoder().encodeToString(chunkBytes)
                    val chunkCmd = buildJsonMap(mapOf(
                        "type" to "JOB_CHUNK",
                        "jobId" to jobId,
                        "seq" to chunkSeq.toString(),
                        "totalChunks" to totalChunks.toString(),
                        "docTitle" to docTitle,
                        "transport" to targetTransport.name,
                        "b64" to s,
                        "timestamp" to System.currentTimeMillis().toString()
                    ))
                    activeClient.publish(cmdTopic(cleanCode), chunkCmd.toByteArray(Charsets.UTF_8), retain = false)

                    // Each chunk waits up to 3.5 s in 600 ms polls for a CHUNK_ACK with the same
                    // jobId and seq. A cancel request stops the wait early, and the loop top then
                    // throws.
                    var chunkAcked = false
                    val chunkSync = System.currentTimeMillis()
                    while (System.currentTimeMillis() - chunkSync < 3500) {
                        if (cancelRemoteJobFlag) break
                        val ack = activeClient.pollMessage(600)
                        if (ack != null && ack.topic == ackTopic(cleanCode)) {
                            val ackMap = parseJsonMap(String(ack.payload, Charsets.UTF_8))
                            if (ackMap["jobId"] == jobId && ackMap["type"] == "CHUNK_ACK" && ackMap["seq"] == chunkSeq.toString()) {
                                chunkAcked = true
                                break
                            }
                        }
                    }
                    // A missing ack fails the whole job with the chunk number. Chunks are not
                    // resent.
                    if (!chunkAcked && !cancelRemoteJobFlag) {
                        throw IllegalStateException("网关巨量数据流丢包或片段 No.$chunkSeq 确认超时！")
                    }
                    offset = end
                    chunkSeq++
                    val progressPct = (offset * 100) / payloadBytes.size
                    onProgress("🛰️ 穿透竞速中 [总片探流 $chunkSeq/$totalChunks] ($progressPct%)...")
                }
                // Checks again, because a cancel during the last chunk's wait leaves the loop
                // without throwing.
                if (cancelRemoteJobFlag) {
                    throw IllegalStateException("🛑 打印任务下发被取消。")
                }
                // JOB_EOF carries no chunk count. The gateway reassembles using the totalChunks it
                // already stored.
                val eofCommand = buildJsonMap(mapOf(
                    "type" to "JOB_EOF",
                    "jobId" to jobId,
                    "total" to payloadBytes.size.toString(),
                    "timestamp" to System.currentTimeMillis().toString()
                ))
                activeClient.publish(cmdTopic(cleanCode), eofCommand.toByteArray(Charsets.UTF_8), retain = false)
                onProgress("⏳ 穿透拆包收尾，请求家中已接单打印...")

                // Waits up to 45 s for a final JOB_STATUS for this job. PRINTING and other states
                // pass their message to onProgress and keep waiting. SUCCESS ends the wait; ERROR
                // and CANCELLED end it with their message.
                var success = false
                var errorMsg = ""
                val verifyTimer = System.currentTimeMillis()
                while (System.currentTimeMillis() - verifyTimer < 45000) {
                    val ack = activeClient.pollMessage(600) ?: continue
                    if (ack.topic == ackTopic(cleanCode)) {
                        val map = parseJsonMap(String(ack.payload, Charsets.UTF_8))
                        if (map["jobId"] == jobId && map["type"] == "JOB_STATUS") {
                            val state = map["state"]
                            if (state == "SUCCESS") {
                                success = true
                                onProgress(map["message"] ?: "🎉 家中打印机已完成伟大时刻！")
                                break
                            } else if (state == "ERROR" || state == "CANCELLED") {
                                errorMsg = map["message"] ?: "家中网关连接局域网打印机碎裂读写锁异常"
                                break
                            } else {
                                onProgress(map["message"] ?: "家中网关正在努力将数据流飞注硬件卡套...")
                            }
                        }
                    }
                }
                if (!success) {
                    throw IllegalStateException(errorMsg.ifBlank { "家中网关实体没有成功响应交付。" })
                }
                jobId
            } finally {
                try { activeClient.close() } catch (_: Exception) {}
            }
        }
    }

    data class RemoteGatewayInfo(
        val pairingCode: String,
        val printerName: String,
        val printerIp: String,
        val transport: PrinterDiscoveryManager.PrinterTransport,
        val ippPath: String?,
        val gatewayType: String,
        val brokerHost: String
    )

    // ── 简易扁平 JSON 读写 ──

    /** 把字符串键值对拼成一个扁平 JSON 对象 */
    fun buildJsonMap(fields: Map<String, String>): String {
        /**
         * Writes every value as a JSON string, even numbers and booleans, so readers parse them
         * back from strings. Example: mapOf("seq" to "3") gives {"seq":"3"}.
         */
        val sb = StringBuilder("{")
        var first = true
        for ((k, v) in fields) {
            if (!first) sb.append(",")
            first = false
            sb.append("\"").append(escapeJson(k)).append("\":\"").append(escapeJson(v)).append("\"")
        }
        sb.append("}")
        return sb.toString()
    }

    /**
     * The backslash is replaced first, so the backslashes added for quotes and control characters
     * are not doubled again.
     */
    private fun escapeJson(s: String): String {
        return s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }

    /**
     * A forgiving parser for flat objects with scalar values. Stray characters are skipped, a
     * missing colon is tolerated, and a repeated key keeps its last value. Example:
     * {"seq":"3","n":5} gives seq → "3" and n → "5".
     */
    fun parseJsonMap(json: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        var pos = 0
        val len = json.length
        // Treats every character up to and including the space as whitespace, so control
        // characters between tokens are skipped too.
        fun skipWs() { while (pos < len && json[pos] <= ' ') pos++ }
        // Reads a quoted string starting at pos and leaves pos just past the closing quote. If pos
        // is not at a quote it returns an empty string and reads nothing.
        fun readString(): String {
            if (pos < len && json[pos] == '"') {
                pos++
                val sb = StringBuilder()
                while (pos < len) {
                    val c = json[pos++]
                    if (c == '"') break
                    // \n, \r and \t become control characters. Any other escaped character is kept
                    // as it is, so \" gives a quote and \\ gives one backslash.
                    if (c == '\\' && pos < len) {
                        val nc = json[pos++]
                        when (nc) {
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            else -> sb.append(nc)
                        }
                    } else sb.append(c)
                }
                return sb.toString()
            }
            return ""
        }
        skipWs()
        // The opening brace is optional, so text without a brace is still read as a key/value
        // list.
        if (pos < len && json[pos] == '{') pos++
        while (pos < len) {
            skipWs()
            if (pos >= len || json[pos] == '}') break
            if (json[pos] == ',') { pos++; continue }
            // Skips any character that cannot start a key, so the loop always moves forward and
            // cannot stall on bad input.
            if (json[pos] != '"') { pos++; continue }
            val key = readString()
            skipWs()
            if (pos < len && json[pos] == ':') pos++
            skipWs()
            val value: String
            if (pos < len && json[pos] == '"') {
                value = readString()
            } else {
                // An unquoted value is read up to a comma, a closing brace or whitespace, so true,
                // 5 or null come back as their literal text.
                val start = pos
                while (pos < len && json[pos] != ',' && json[pos] != '}' && json[pos] > ' ') pos++
                value = json.substring(start, pos)
            }
            map[key] = value
        }
        return map
    }

    // ── 手写的精简 MQTT 3.1.1 客户端 ──
    class MqttMessage(val topic: String, val payload: ByteArray)

    /**
     * A minimal MQTT 3.1.1 client. connect performs the handshake, and a background reader thread
     * then puts incoming PUBLISH messages into an inbox that callers read with pollMessage. All
     * writes lock on output, so the reader's acks, pings and publishes from several coroutines
     * never interleave their bytes.
     */
    class MiniMqttClient private constructor(
        private val socket: Socket,
        private val input: DataInputStream,
        private val output: OutputStream
    ) {
        /**
         * Set to false by close or when the reader stops; both the reader loop and isConnected
         * check it.
         */
        @Volatile
        private var connected = true
        /**
         * An unbounded queue: messages that no caller polls stay until the client is dropped, and
         * callers that filter by topic discard what they take out.
         */
        private val inbox = LinkedBlockingQueue<MqttMessage>()
        // The connection's socket, for callers that close it from outside (losing probes).
        val rawSocket: Socket get() = socket
        /**
         * Packet ids start at 1 and are only changed through nextPacketId.
         */
        private var packetIdGen = 1
        /**
         * Links each SUBSCRIBE packet id to a latch that the reader releases when the matching
         * SUBACK arrives.
         */
        private val subAckLatches = ConcurrentHashMap<Int, CountDownLatch>()

        /**
         * The reader thread is a daemon, so an open client never keeps the JVM alive. It ends on
         * EOF, on any read error, or when the 45 s socket read timeout passes with no incoming
         * bytes.
         */
        init {
            val readerThread = Thread {
                try {
                    while (connected && !socket.isClosed) {
                        // The first byte holds the packet type in the high nibble and the flags in
                        // the low nibble. Example: 0x32 is a PUBLISH with QoS 1.
                        val fixedHeaderByte = input.readUnsignedByte()
                        val msgType = (fixedHeaderByte ushr 4) and 0x0F
                        val flags = fixedHeaderByte and 0x0F
                        val remainingLen = readRemainingLength(input)
                        val body = ByteArray(remainingLen)
                        input.readFully(body)
                        // Type 3 is PUBLISH: a 2-byte topic length, the topic, a 2-byte packet id
                        // only when QoS is above 0, and then the payload.
                        if (msgType == 3) {
                            val qos = (flags ushr 1) and 0x03
                            var offset = 0
                            val topicLen = ((body[offset].toInt() and 0xFF) shl 8) or (body[offset + 1].toInt() and 0xFF)
                            offset += 2
                            val topic = String(body, offset, topicLen, Charsets.UTF_8)
                            offset += topicLen
                            // For QoS above 0 the reader answers with PUBACK (0x40, length 2, the
                            // same packet id) before queueing the message.
                            if (qos > 0) {
                                val idHi = body[offset]
                                val idLo = body[offset + 1]
                                offset += 2
                                synchronized(output) {
                                    output.write(byteArrayOf(0x40.toByte(), 0x02, idHi, idLo))
                                    output.flush()
                                }
                            }
                            val payload = body.copyOfRange(offset, body.size)
                            inbox.offer(MqttMessage(topic, payload))
                        } else if (msgType == 9) {
                            // Type 9 is SUBACK. Its first two bytes are the packet id of the
                            // subscribe it answers. Other packet types, such as PINGRESP, are read
                            // and ignored.
                            if (body.size >= 2) {
                                val idRecv = ((body[0].toInt() and 0xFF) shl 8) or (body[1].toInt() and 0xFF)
                                val latch = subAckLatches.remove(idRecv)
                                latch?.countDown()
                            }
                        }
                    }
                } catch (_: EOFException) {
                } catch (_: Exception) {
                } finally {
                    // Releases every waiting subscriber on disconnect, so subscribeAndWait returns
                    // at once instead of waiting out its timeout.
                    connected = false
                    subAckLatches.values.forEach { it.countDown() }
                }
            }
            readerThread.isDaemon = true
            readerThread.name = "ZalleVex-MQTT-Reader"
            readerThread.start()
        }

        /**
         * Also false after the socket is closed from outside, before the reader has noticed.
         */
        fun isConnected(): Boolean = connected && !socket.isClosed

        /**
         * Returns null when no message arrives within timeoutMs. The call blocks the current
         * thread, which is why callers run on Dispatchers.IO.
         */
        fun pollMessage(timeoutMs: Long): MqttMessage? {
            return inbox.poll(timeoutMs, TimeUnit.MILLISECONDS)
        }

        /**
         * Sends a SUBSCRIBE and waits at most waitMs for its SUBACK. It returns in the same way
         * whether the SUBACK came, the wait timed out or the thread was interrupted.
         */
        fun subscribeAndWait(topic: String, waitMs: Long = 500) {
            val topicBytes = topic.toByteArray(Charsets.UTF_8)
            val packetId = nextPacketId()
            val latch = CountDownLatch(1)
            subAckLatches[packetId] = latch
            val body = ByteArrayOutputStream()
            body.write((packetId ushr 8) and 0xFF)
            body.write(packetId and 0xFF)
            body.write((topicBytes.size ushr 8) and 0xFF)
            body.write(topicBytes.size and 0xFF)
            body.write(topicBytes)
            // The requested QoS is 0, so the broker delivers matching messages with QoS 0.
            body.write(0x00)
            // 0x82 is SUBSCRIBE with the reserved flag bits 0010 that MQTT requires for this
            // packet type.
            sendPacket(0x82, body.toByteArray())
            try {
                latch.await(waitMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
            } finally {
                subAckLatches.remove(packetId)
            }
        }

        /**
         * Publishes at QoS 0, so there is no packet id and no acknowledgement. A publish is
         * complete once the bytes are flushed.
         */
        fun publish(topic: String, payload: ByteArray, retain: Boolean) {
            val topicBytes = topic.toByteArray(Charsets.UTF_8)
            val body = ByteArrayOutputStream(2 + topicBytes.size + payload.size)
            body.write((topicBytes.size ushr 8) and 0xFF)
            body.write(topicBytes.size and 0xFF)
            body.write(topicBytes)
            body.write(payload)
            // 0x30 is PUBLISH at QoS 0; 0x31 also sets retain, which makes the broker keep the
            // payload as the topic's retained message.
            val flags = if (retain) 0x31 else 0x30
            sendPacket(flags, body.toByteArray())
        }

        /**
         * Sends PINGREQ (0xC0 0x00). The broker's PINGRESP keeps the reader's 45 s read timeout
         * from firing on an idle link.
         */
        fun sendPing() {
            synchronized(output) {
                output.write(byteArrayOf(0xC0.toByte(), 0x00))
                output.flush()
            }
        }

        /**
         * Clears connected first, so the reader loop stops, then sends DISCONNECT (0xE0 0x00) and
         * closes the socket. Errors are ignored, so calling close twice is harmless.
         */
        fun close() {
            connected = false
            try {
                synchronized(output) {
                    output.write(byteArrayOf(0xE0.toByte(), 0x00))
                    output.flush()
                }
            } catch (_: Exception) {}
            try { socket.close() } catch (_: Exception) {}
        }

        /**
         * Synchronized so two threads never get the same id. Ids wrap from 65530 back to 1 and are
         * never 0, which MQTT does not allow as a packet id.
         */
        @Synchronized
        private fun nextPacketId(): Int {
            val id = packetIdGen
            packetIdGen = if (packetIdGen >= 65530) 1 else packetIdGen + 1
            return id
        }

        /**
         * Builds the whole packet in memory and writes it with one call under the output lock, so
         * a packet is never split between threads.
         */
        private fun sendPacket(fixedHeaderByte: Int, body: ByteArray) {
            synchronized(output) {
                val headerStream = ByteArrayOutputStream(4 + body.size)
                headerStream.write(fixedHeaderByte and 0xFF)
                // The remaining-length field needs 1 to 4 bytes, so the initial size of 4 plus the
                // body is only a guess; ByteArrayOutputStream grows if needed.
                writeRemainingLength(headerStream, body.size)
                headerStream.write(body)
                output.write(headerStream.toByteArray())
                output.flush()
            }
        }

        companion object {
            /**
             * Dials the broker, adds TLS and a WebSocket upgrade when asked, sends CONNECT and
             * reads CONNACK. connectTimeoutMs applies only to the TCP connect; later handshake
             * reads are limited by the 45 s read timeout.
             */
            fun connect(
                host: String,
                port: Int,
                clientId: String,
                connectTimeoutMs: Int = 3500,
                useTls: Boolean = false,
                wsPath: String? = null,
                username: String? = null,
                password: String? = null
            ): MiniMqttClient {
                val tcp = Socket()
                tcp.connect(InetSocketAddress(host, port), connectTimeoutMs)
                // A read that sees no bytes for 45 s throws, which ends the reader thread and
                // marks the client disconnected.
                tcp.soTimeout = 45000

                // 1) TLS 升级：在 TCP 上包一层 SSLSocketFactory 默认信任库
                val tlsSocket: Socket = if (useTls) {
                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    // The TLS socket is layered on the connected TCP socket with autoClose true,
                    // so closing the TLS socket also closes the TCP socket.
                    val ssl = factory.createSocket(tcp, host, port, true) as SSLSocket
                    // With the HTTPS identification algorithm, JSSE checks that the server
                    // certificate matches host during the handshake.
                    ssl.sslParameters = ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                    ssl.soTimeout = 45000
                    ssl
                } else {
                    tcp
                }

                // 2) 指定 wsPath 时做 WebSocket 升级：手写 HTTP/1.1 握手 → 二进制帧编解码器
                // 3) 装配 DataInputStream/OutputStream，后续 MQTT 报文直接读写流
                val (rawIn, rawOut) = tlsSocket.getInputStream() to tlsSocket.getOutputStream()
                val inputRaw: InputStream
                val outputRaw: OutputStream
                // A non-null wsPath, even an empty one, turns on the WebSocket upgrade, and the
                // streams are wrapped in the app.calls WebSocket stream types. With a null path,
                // MQTT bytes go straight over the socket.
                if (wsPath != null) {
                    performWebSocketHandshake(host, port, wsPath, rawIn, rawOut)
                    outputRaw = app.calls.WebSocketOutputStream(rawOut)
                    inputRaw = app.calls.WebSocketInputStream(rawIn, rawOut, outputRaw)
                } else {
                    inputRaw = rawIn
                    outputRaw = rawOut
                }
                val inp = DataInputStream(inputRaw)
                val out = outputRaw

                val idBytes = clientId.toByteArray(Charsets.UTF_8)
                val body = ByteArrayOutputStream()
                // The CONNECT variable header is the protocol name "MQTT" with its 2-byte length,
                // then protocol level 4, which is MQTT 3.1.1.
                body.write(byteArrayOf(0x00, 0x04, 'M'.code.toByte(), 'Q'.code.toByte(), 'T'.code.toByte(), 'T'.code.toByte()))
                body.write(0x04)
                // Connect flags: 0x02 asks for a clean session, and 0x80 and 0x40 mark a username
                // and a password. Example: both credentials give 0xC2.
                body.write(0x02 or (if (username != null) 0x80 else 0) or (if (password != null) 0x40 else 0))
                body.write(0x00)
                // The keep-alive is 0x001E, which is 30 seconds, the longest the broker allows
                // between packets from this client.
                body.write(0x1E)
                body.write((idBytes.size ushr 8) and 0xFF)
                body.write(idBytes.size and 0xFF)
                body.write(idBytes)
                // The username comes before the password, each with a 2-byte length prefix;
                // listOfNotNull skips whichever is absent.
                for (field in listOfNotNull(username, password)) {
                    val fieldBytes = field.toByteArray(Charsets.UTF_8)
                    body.write((fieldBytes.size ushr 8) and 0xFF)
                    body.write(fieldBytes.size and 0xFF)
                    body.write(fieldBytes)
                }
                val connStream = ByteArrayOutputStream()
                connStream.write(0x10)
                writeRemainingLength(connStream, body.toByteArray().size)
                connStream.write(body.toByteArray())
                out.write(connStream.toByteArray())
                out.flush()

                // Reads the broker's first reply. Only a CONNACK (type 2) whose return code in
                // byte 1 is 0 is accepted; anything else closes the socket and throws.
                val resType = inp.readUnsignedByte()
                val rLen = readRemainingLength(inp)
                val resBody = ByteArray(rLen)
                inp.readFully(resBody)
                if ((resType ushr 4) != 0x02 || (resBody.size >= 2 && resBody[1].toInt() != 0x00)) {
                    tlsSocket.close()
                    throw IllegalStateException("")
                }
                return MiniMqttClient(tlsSocket, inp, out)
            }

            // 执行 WebSocket 升级握手（RFC 6455）
            // 走同一根 socket（已升级 TLS 或纯 TCP），发送 GET 请求；读到 \r\n\r\n 视为响应头结束。
            private fun performWebSocketHandshake(
                host: String,
                port: Int,
                wsPath: String,
                rawIn: InputStream,
                rawOut: OutputStream
            ) {
                // The key is a random 16-byte value in Base64, as RFC 6455 requires. The "mqtt"
                // subprotocol header asks the server for MQTT over WebSocket.
                val nonce = ByteArray(16).also { Random.nextBytes(it) }
                val key = Base64.getEncoder().encodeToString(nonce)
                // A path without a leading slash gets one, so an empty path becomes "/".
                val path = if (wsPath.startsWith("/")) wsPath else "/$wsPath"
                val req = buildString {
                    append("GET $path HTTP/1.1\r\n")
                    append("Host: $host:$port\r\n")
                    append("Upgrade: websocket\r\n")
                    append("Connection: Upgrade\r\n")
                    append("Sec-WebSocket-Key: $key\r\n")
                    append("Sec-WebSocket-Protocol: mqtt\r\n")
                    append("Sec-WebSocket-Version: 13\r\n")
                    append("\r\n")
                }
                rawOut.write(req.toByteArray(Charsets.UTF_8))
                rawOut.flush()

                val reader = ByteArrayOutputStream()
                var matchState = 0
                val maxHeaderBytes = 8 * 1024
                // Reads one byte at a time, so no byte after the header's blank line is consumed
                // and the first WebSocket frame stays in the stream. The header is capped at 8
                // KiB.
                while (reader.size() < maxHeaderBytes) {
                    val b = rawIn.read()
                    if (b < 0) throw EOFException("")
                    reader.write(b)
                    // Tracks progress through \r\n\r\n. A \r seen in any other state restarts at
                    // state 1, so a sequence like \r\r\n\r\n is still matched.
                    matchState = when {
                        matchState == 0 && b == '\r'.code -> 1
                        matchState == 1 && b == '\n'.code -> 2
                        matchState == 2 && b == '\r'.code -> 3
                        matchState == 3 && b == '\n'.code -> 4
                        b == '\r'.code -> 1
                        else -> 0
                    }
                    if (matchState == 4) break
                }
                val headers = String(reader.toByteArray(), Charsets.UTF_8)
                // Accepts any response that contains " 101 ", the Switching Protocols status, and
                // reports the first line of the response otherwise.
                if (!headers.contains(" 101 ")) {
                    throw IllegalStateException("" + headers.lineSequence().firstOrNull())
                }
            }

            /**
             * Writes MQTT's variable-length integer, 7 bits per byte with the high bit meaning
             * more bytes follow. Example: 321 is written as 0xC1 then 0x02.
             */
            fun writeRemainingLength(out: OutputStream, length: Int) {
                var x = length
                do {
                    var b = x % 128
                    x /= 128
                    if (x > 0) b = b or 0x80
                    out.write(b)
                } while (x > 0)
            }

            /**
             * Reverses writeRemainingLength: 0xC1, 0x02 gives 65 + 2 × 128 = 321. It throws
             * EOFException when the stream ends in the middle.
             */
            fun readRemainingLength(inp: InputStream): Int {
                var multiplier = 1
                var value = 0
                while (true) {
                    val b = inp.read()
                    if (b < 0) throw EOFException()
                    value += (b and 0x7F) * multiplier
                    if ((b and 0x80) == 0) break
                    multiplier *= 128
                }
                return value
            }
        }
    }

    // ── WebSocket 二进制帧编解码流（RFC 6455，无扩展）──
    // 外发帧一律置 MASK=1 并带 4 字节随机掩码；收到的帧按需解除掩码，Ping (0x9) 时回写一帧。
    private class WebSocketBinaryInputStream(
        private val rawIn: InputStream,
        private val rawOut: OutputStream
    ) : InputStream() {
        /**
         * The same stream as rawIn, wrapped to read the big-endian extended lengths and the mask
         * key.
         */
        private val dataIn = DataInputStream(rawIn)
        private var currentFrame = ByteArray(0)
        private var framePos = 0

        /**
         * Serves bytes from the current frame payload and reads the next data frame once it is
         * used up. It returns -1 after a close frame or at end of stream.
         */
        override fun read(): Int {
            while (framePos >= currentFrame.size) {
                if (!readNextBinaryFrame()) return -1
            }
            return currentFrame[framePos++].toInt() and 0xFF
        }

        /**
         * Returns at most what is left of the current frame, so one call never crosses a frame
         * boundary; DataInputStream.readFully loops over such short reads.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (framePos >= currentFrame.size) {
                if (!readNextBinaryFrame()) return -1
            }
            val avail = currentFrame.size - framePos
            val n = minOf(len, avail)
            System.arraycopy(currentFrame, framePos, b, off, n)
            framePos += n
            return n
        }

        /**
         * Loops until a data frame arrives. Text, binary and continuation payloads are all treated
         * as plain bytes; pong and unknown opcodes are read and dropped.
         */
        private fun readNextBinaryFrame(): Boolean {
            while (true) {
                val b0 = rawIn.read()
                if (b0 < 0) return false
                val b1 = rawIn.read()
                if (b1 < 0) return false
                val opcode = b0 and 0x0F
                val masked = (b1 and 0x80) != 0
                var len = (b1 and 0x7F).toLong()
                // A 7-bit length of 126 means a 16-bit length follows, and 127 means a 64-bit
                // length follows. Example: 126 followed by 0x01 0x2C gives a 300-byte payload.
                len = when (len) {
                    126L -> dataIn.readUnsignedShort().toLong()
                    127L -> dataIn.readLong()
                    else -> len
                }
                val maskKey = ByteArray(4)
                if (masked) dataIn.readFully(maskKey)
                val payload = ByteArray(len.toInt())
                dataIn.readFully(payload)
                // Unmasks by XOR with the mask byte at index i mod 4.
                if (masked) {
                    for (i in payload.indices) payload[i] = (payload[i].toInt() xor maskKey[i and 3].toInt()).toByte()
                }
                when (opcode) {
                    0x1, 0x2, 0x0 -> {
                        currentFrame = payload
                        framePos = 0
                        return true
                    }
                    // Answers a ping with an empty pong (0x8A), masked as client frames must be,
                    // while holding the rawOut lock. The ping payload is dropped.
                    0x9 -> synchronized(rawOut) {
                        rawOut.write(byteArrayOf(0x8A.toByte(), 0x80.toByte(), 0, 0, 0, 0))
                        rawOut.flush()
                    }
                    // A close frame (0x8) ends the stream with -1; no close frame is sent back.
                    0x8 -> return false
                }
            }
        }
    }

    /**
     * Sends each write call as one complete binary frame, so a caller writing a whole MQTT packet
     * at once sends one packet per frame.
     */
    private class WebSocketBinaryOutputStream(
        private val rawOut: OutputStream
    ) : OutputStream() {
        override fun write(b: Int) {
            write(byteArrayOf(b.toByte()), 0, 1)
        }

        /**
         * Every frame gets a fresh random 4-byte mask, because RFC 6455 requires frames from a
         * client to be masked.
         */
        override fun write(b: ByteArray, off: Int, len: Int) {
            val maskKey = ByteArray(4).also { Random.nextBytes(it) }
            val frame = ByteArrayOutputStream(len + 14)
            // 0x82 sets FIN and opcode 2, so each frame is a complete binary message.
            frame.write(0x82) // FIN=1, opcode=binary
            // Lengths up to 125 fit in the second byte; up to 65535 use 126 plus 2 bytes; larger
            // ones use 127 plus 8 bytes. Example: 300 bytes give 0xFE 0x01 0x2C, where 0x80 is the
            // mask bit.
            when {
                len <= 125 -> frame.write(len or 0x80)
                len <= 0xFFFF -> {
                    frame.write(126 or 0x80)
                    frame.write((len ushr 8) and 0xFF)
                    frame.write(len and 0xFF)
                }
                else -> {
                    frame.write(127 or 0x80)
                    val lenL = len.toLong()
                    for (shift in 56 downTo 0 step 8) frame.write(((lenL ushr shift) and 0xFFL).toInt())
                }
            }
            // The mask key comes right after the length, and then the payload follows XORed with
            // key byte i mod 4.
            frame.write(maskKey)
            for (i in 0 until len) frame.write((b[off + i].toInt() xor maskKey[i and 3].toInt()))
            rawOut.write(frame.toByteArray())
        }

        override fun flush() = rawOut.flush()
    }
}

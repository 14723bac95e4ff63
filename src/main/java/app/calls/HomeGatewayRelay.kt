package app.calls

import android.content.Context
import app.activation.MappingFunction
import app.printer.DuplexMode
import app.printer.PrintStageMapper
import app.printer.Transport
import app.printing.PrinterUtils
import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.Socket
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.base64.Base64

/**
 * Remote printing through MQTT relay nodes (protocol v2), both sides:
 *
 * - this phone as home gateway: startHomeGateway runs PrinterConnectJob, which probes the LAN
 *   printer and keeps one relayKeepAlive loop per relay node. The loop publishes the retained
 *   status, answers PING, takes JOB_START / JOB_CHUNK (base64 on the cmd topic, or "LS" frames on
 *   the bin topic) / JOB_EOF / JOB_CANCEL and hands finished jobs to printResultJob, which prints
 *   them on the LAN printer and reports JOB_STATUS on the ack topic;
 * - the away phone: checkGatewayStatus asks every node at once (runJobTask, requestOnce) and
 *   caches what the gateway can do; RemotePrintJob sends a file through fetchWithRetry, which runs
 *   JobSendContinuation; JobCancelSender stops it.
 *
 * Topics, JSON and the MQTT client are those of ZalleVexCloudRelay, so a v1 peer of that class
 * still understands this one, and both take their relay nodes from its list (setting
 * zallevex.brokers).
 */
object HomeGatewayRelay {

    @JvmField
    val instance: HomeGatewayRelay = this

    private const val PREFS_REMOTE = "zallevex_remote_prefs"
    private const val KEY_HOME_CODE = "home_gateway_pairing_code"
    private const val KEY_SAVED_GATEWAYS = "saved_remote_gateways_v1"
    private const val TOPIC_ROOT = "zallevex/gw/v1/"

    /** The code PairingCodeGenerator never hands out. */
    private const val RESERVED_CODE = "862419"

    // ── home gateway state ──
    @JvmField @Volatile var active: Boolean = false

    /** Set by JobCancelSender: the job being sent from this phone stops. */
    @JvmField @Volatile var running: Boolean = false

    @JvmField @Volatile var printerIp: String = ""
    @JvmField @Volatile var printerName: String = ""
    @JvmField @Volatile var transport: Transport = Transport.RAW_9100
    @JvmField @Volatile var printPath: String? = null
    @JvmField @Volatile var supportsPdf: Boolean = false
    @JvmField @Volatile var supportsPwg: Boolean = false
    @JvmField @Volatile var supportsUrf: Boolean = false
    @JvmField @Volatile var supportsColor: Boolean = false
    @JvmField @Volatile var supportsDuplex: Boolean = false
    @JvmField @Volatile var rasterDpi: Int = 0
    @JvmField @Volatile var mediaSources: List<String> = emptyList()
    @JvmField @Volatile var outputBins: List<String> = emptyList()

    /** The socket to the LAN printer while a job is written to it. */
    @JvmField @Volatile var activeSocket: Socket? = null

    // ── relay nodes ──
    /** The node the user picked in the remote dialog, or -1 to order them by round-trip time. */
    @JvmField @Volatile var selectedNodeIndex: Int = -1

    /** Host of the fastest node, or of the node through which the gateway last answered. */
    @JvmField @Volatile var remoteSource: String? = null

    /** Round-trip time (ms) per node, keyed by nodeKey(node). */
    @JvmField val statusCache = ConcurrentHashMap<String, Long>()

    // ── listeners of the gateway's log lines ──
    @JvmField @Volatile var statusCallback: Function1<String, Unit>? = null
    @JvmField @Volatile var pairingListener: Function1<String, Unit>? = null

    @Volatile private var homeCode: String = ""
    @Volatile private var gatewayScope: CoroutineScope? = null
    @Volatile private var gatewayConnections: ConcurrentHashMap<String, Any>? = null
    private val pairingCache = ConcurrentHashMap<String, CachedPairing>()
    private val random = SecureRandom()

    @JvmStatic
    fun chooseText(zh: String, en: String): String = if (Locale.getDefault().language == "zh") zh else en

    @JvmStatic
    fun notifyListener(msg: String) {
        statusCallback?.invoke(msg)
        pairingListener?.invoke(msg)
    }

    // ── topics ──
    @JvmStatic
    fun getStatusPath(code: String): String = TOPIC_ROOT + PairingCodec.normalizeCode(code) + "/status"

    @JvmStatic
    fun getCmdPath(code: String): String = TOPIC_ROOT + PairingCodec.normalizeCode(code) + "/cmd"

    @JvmStatic
    fun getBinPath(code: String): String = TOPIC_ROOT + PairingCodec.normalizeCode(code) + "/bin"

    /** The ack topic of a gateway code: acks, PONGs and job status. */
    @JvmStatic
    fun nodeKey(code: String): String = TOPIC_ROOT + PairingCodec.normalizeCode(code) + "/ack"

    /** The key of a relay node in statusCache and in RttProbe's results. */
    @JvmStatic
    fun nodeKey(node: BrokerEndpoint): String = node.host + ":" + node.port

    @JvmStatic
    fun nodeLabel(node: BrokerEndpoint): String = node.label.ifBlank { nodeKey(node) }

    // ── relay nodes and their round-trip times ──
    /** ZalleVexCloudRelay's node list; with a context, the node the user picked is read too. */
    @JvmStatic
    fun getRelayNodes(context: Context?): ArrayList<BrokerEndpoint> {
        if (context != null) selectedNodeIndex = ZalleVexCloudRelay.getSelectedNodeIndex(context)
        return ZalleVexCloudRelay.DEFAULT_BROKERS.mapTo(ArrayList()) {
            BrokerEndpoint(it.host, it.port, it.label, it.useTls, it.wsPath, it.username, it.password)
        }
    }

    /**
     * The nodes in the order they are tried, each once: the picked node first; without one, the
     * fastest measured node, then the rest by measured round-trip time.
     */
    @JvmStatic
    fun orderedRelayNodes(context: Context?): List<BrokerEndpoint> {
        val nodes = getRelayNodes(context).distinctBy { nodeKey(it) }
        val picked = getRelayNodes(null).getOrNull(selectedNodeIndex)
        @Suppress("UNCHECKED_CAST")
        val byRtt = nodes.sortedBy(MappingFunction(22) as (BrokerEndpoint) -> Long)
        val first = picked ?: byRtt.firstOrNull { it.host == remoteSource } ?: return byRtt
        return listOf(first) + byRtt.filter { nodeKey(it) != nodeKey(first) }
    }

    suspend fun rttProbe(results: ConcurrentHashMap<String, Long>, node: BrokerEndpoint) {
        @Suppress("UNCHECKED_CAST")
        coroutineScope(RttProbe(results, node, null) as suspend CoroutineScope.() -> Any?)
    }

    /** Measures every node [rounds] times, keeps the best time of each and picks the fastest. */
    suspend fun benchmarkRelayNodes(rounds: Int) {
        val nodes = ArrayList(getRelayNodes(null).distinctBy { nodeKey(it) })
        coroutineScope {
            repeat(rounds) {
                val results = ConcurrentHashMap<String, Long>()
                launchAllJobs(nodes, results)
                for ((key, rtt) in results) statusCache.merge(key, rtt) { a, b -> minOf(a, b) }
            }
        }
        nodes.filter { statusCache[nodeKey(it)] != null }.minByOrNull { statusCache[nodeKey(it)]!! }
            ?.let { remoteSource = it.host }
    }

    /** The node the gateway connects through: the picked one, else the fastest right now. */
    suspend fun selectBestBrokerForGateway(): BrokerEndpoint {
        getRelayNodes(null).getOrNull(selectedNodeIndex)?.let { return it }
        return coroutineScope { selectEarliestJob() }
    }

    // ── pairing codes ──
    @JvmStatic
    fun getOrCreatePairingCode(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_REMOTE, Context.MODE_PRIVATE)
        val saved = PairingCodec.cleanCode(prefs.getString(KEY_HOME_CODE, "") ?: "")
        if (PairingCodec.isNumericCode(saved) || PairingCodec.isCode6(saved)) return saved
        val code = generateNumericCode(emptySet())
        prefs.edit().putString(KEY_HOME_CODE, code).apply()
        return code
    }

    @JvmStatic
    fun generateNumericCode(avoid: Set<String>): String {
        while (true) {
            val code = (100000 + random.nextInt(900000)).toString()
            if (code !in avoid && code != RESERVED_CODE) return code
        }
    }

    /** Six characters of PairingCodec's alphabet with at least one letter. */
    @JvmStatic
    fun generatePairingCode(avoid: Set<String>): String {
        while (true) {
            val code = PairingCodec.toCodeString(random.nextLong() and 0x3FFFFFFFL)
            if (!PairingCodec.isNumericCode(code) && code !in avoid) return code
        }
    }

    // ── gateways this phone has paired with ──
    @JvmStatic
    fun getSavedGateways(context: Context): List<SavedRemoteGateway> {
        val raw = context.getSharedPreferences(PREFS_REMOTE, Context.MODE_PRIVATE)
            .getString(KEY_SAVED_GATEWAYS, "") ?: ""
        return raw.split("\n").mapNotNull { line ->
            val parts = line.split("\t")
            val code = PairingCodec.normalizeCode(parts[0])
            if (parts.size < 3 || !(PairingCodec.isNumericCode(code) || PairingCodec.isCode6(code))) return@mapNotNull null
            SavedRemoteGateway(
                code, parts[1].ifBlank { parts[2].ifBlank { "($code)" } }, parts[2],
                parts.getOrNull(3)?.takeIf { it.isNotBlank() }, parts.getOrNull(4) == "true"
            )
        }
    }

    @JvmStatic
    fun loadSavedGateways(context: Context): List<SavedRemoteGateway> = getSavedGateways(context)

    /** At most 20 entries, one line of five tab-separated fields each. */
    @JvmStatic
    fun saveGateways(context: Context, gateways: List<SavedRemoteGateway>) {
        @Suppress("UNCHECKED_CAST")
        val raw = gateways.take(20).joinToString("\n", transform = MappingFunction(23) as (SavedRemoteGateway) -> CharSequence)
        context.getSharedPreferences(PREFS_REMOTE, Context.MODE_PRIVATE).edit().putString(KEY_SAVED_GATEWAYS, raw).apply()
    }

    /**
     * Saves (or moves to the top) a gateway just reached. A blank label keeps the saved name, a
     * blank printer name the saved printer.
     */
    @JvmStatic
    fun savePairedGateway(context: Context, code: String, label: String, printerName: String, ippPath: String?, supportsDuplex: Boolean): SavedRemoteGateway {
        val clean = PairingCodec.normalizeCode(code)
        val saved = getSavedGateways(context).toMutableList()
        val old = saved.firstOrNull { it.pairingCode == clean }
        val name = label.trim().ifBlank { old?.customName ?: printerName.ifBlank { chooseText("家中远程网关 ($clean)", "Home gateway ($clean)") } }
        val gateway = SavedRemoteGateway(clean, name, printerName.ifBlank { old?.printerName ?: "" }, ippPath, supportsDuplex)
        saved.removeAll { it.pairingCode == clean }
        saved.add(0, gateway)
        saveGateways(context, saved)
        return gateway
    }

    // ── the away phone: reaching a gateway ──
    @JvmStatic
    fun getCachedPairing(code: String): CachedPairing? = pairingCache[PairingCodec.normalizeCode(code)]

    /**
     * Sends a PING for [code] through [node] and waits for the gateway's PONG, polling up to
     * [maxPolls] times 250 ms and repeating the PING every 2 s. The connection's socket goes to
     * [registrar] so that a caller can close it once another node has answered.
     */
    @JvmStatic
    fun requestOnce(node: BrokerEndpoint, reqId: String, code: String, registrar: Function1<Socket, Any?>, maxPolls: Int): RelayResult? {
        val conn = try {
            MqttConnection.connect(node, "ls-cli-$code-${Random.nextInt(10000, 99999)}", 3000)
        } catch (e: Exception) {
            return null
        }
        try {
            registrar.invoke(conn.client.rawSocket)
            conn.client.subscribeAndWait(nodeKey(code), 600)
            val ping = toJson(mapOf("type" to "PING", "reqId" to reqId, "origin" to "SCAN_REMOTE", "timestamp" to System.currentTimeMillis().toString()))
                .toByteArray(Charsets.UTF_8)
            val sentAt = System.currentTimeMillis()
            for (poll in 0 until maxPolls) {
                if (!conn.isOpen()) return null
                if (poll % 8 == 0) conn.publish(getCmdPath(code), ping, false)
                val message = conn.client.pollMessage(250) ?: continue
                if (message.topic != nodeKey(code)) continue
                val fields = ZalleVexCloudRelay.parseJsonMap(String(message.payload, Charsets.UTF_8))
                if (fields["type"] == "PONG" && fields["reqId"] == reqId) {
                    return RelayResult(node, fields, System.currentTimeMillis() - sentAt)
                }
            }
            return null
        } catch (e: Exception) {
            return null
        } finally {
            conn.close()
        }
    }

    /**
     * Whether the gateway of [code] is online, asked through every node at once; the first answer
     * wins and the other probes are closed. The answer is cached for getCachedPairing.
     */
    suspend fun checkGatewayStatus(code: String): RemoteGatewayInfo? = withContext(Dispatchers.IO) {
        val clean = PairingCodec.normalizeCode(code)
        val nodes = orderedRelayNodes(null)
        if (nodes.isEmpty()) return@withContext null
        val answer = CompletableDeferred<RelayResult?>()
        val remaining = AtomicInteger(nodes.size)
        val sockets = ArrayList<Socket>()
        val closed = Ref.BooleanRef()
        val reqId = UUID.randomUUID().toString().take(8)
        val asks = nodes.map { node -> launch { runJobTask(node, reqId, clean, answer, remaining, sockets, closed) } }
        val result = answer.await()
        synchronized(sockets) {
            closed.element = true
            sockets.forEach { runCatching { it.close() } }
            sockets.clear()
        }
        asks.forEach { it.cancel() }
        if (result == null) return@withContext null
        remoteSource = result.endpoint.host
        val info = gatewayInfo(clean, result)
        pairingCache[clean] = CachedPairing(
            info.protoVer, info.supportsZlib, info.supportsBinChunk,
            info.supportedMediaSources.map { it.toString() }, info.supportedOutputBins.map { it.toString() }
        )
        info
    }

    private fun gatewayInfo(code: String, result: RelayResult): RemoteGatewayInfo {
        val f = result.fields
        fun flag(key: String) = f[key] == "true"
        fun list(key: String) = f[key].orEmpty().split(",").filter { it.isNotBlank() }
        return RemoteGatewayInfo(
            code,
            f["printerName"]?.takeIf { it.isNotBlank() } ?: chooseText("家中远程打印机", "Home printer"),
            f["printerIp"] ?: "",
            if (f["transport"] == "IPP_631") Transport.IPP_631 else Transport.RAW_9100,
            f["ippPath"]?.takeIf { it.isNotBlank() },
            f["gatewayType"] ?: "HOME_GATEWAY",
            result.endpoint.host,
            flag("pdf"), flag("duplex"), flag("pwg"), flag("urf"), flag("color"),
            f["dpi"]?.toIntOrNull() ?: 0,
            f["v"]?.toIntOrNull() ?: 1,
            flag("binChunk"), flag("zlib"),
            f["maxChunk"]?.toIntOrNull() ?: 10240,
            result.rttMs,
            list("mediaSources"), list("outputBins")
        )
    }

    // ── the away phone: sending a job ──
    /**
     * Sends [source] (or [compressed], its zlib copy, when the gateway takes it) to the gateway of
     * [code] and waits for the printer's result. [crc] is the CRC32 of the uncompressed bytes;
     * [options] receives the progress lines. A job that failed before JOB_EOF went out is tried
     * again through the next node.
     */
    suspend fun fetchWithRetry(
        code: String, docTitle: String?, transport: Transport, source: BoundedFile, compressed: BoundedFile?,
        crc: Long, snapshot: CachedPairing?, options: PrintStageMapper, duplex: DuplexMode, copies: Int,
        mediaSource: String, outputBin: String
    ): Result<Any?> = withContext(Dispatchers.IO) {
        running = false
        val info = checkGatewayStatus(code) ?: return@withContext Result.failure(IllegalStateException(chooseText(
            "家中网关 (${PairingCodec.formatCodeGroups(code)}) 不在线：请确认家中手机已开启『家中打印网关』并连着 Wi-Fi",
            "Home gateway (${PairingCodec.formatCodeGroups(code)}) is offline: make sure the home phone runs the gateway on Wi-Fi"
        )))
        val sendCompressed = if (snapshot?.compressionEnabled != false && info.supportsZlib) compressed else null
        val job = JobSendContinuation(
            PairingCodec.normalizeCode(code), copies, docTitle ?: "", outputBin, info, source, sendCompressed ?: source,
            options, mediaSource, transport, duplex, crc, null
        )
        try {
            @Suppress("UNCHECKED_CAST")
            Result.success(coroutineScope(job as suspend CoroutineScope.() -> Any?))
        } catch (e: CancellationException) {
            if (!currentCoroutineContext().isActive) throw e
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── this phone as home gateway ──
    /**
     * Starts (or restarts) the gateway for [code] with the LAN printer at [printerIp]: the
     * printer's capabilities are read, then every relay node gets a relayKeepAlive loop.
     */
    @JvmStatic
    fun startHomeGateway(code: String, printerIp: String, printerName: String, transport: Transport?, ippPath: String?) {
        stopHomeGatewayServiceIfRunning()
        val clean = PairingCodec.normalizeCode(code)
        homeCode = clean
        this.printerIp = printerIp.trim()
        this.printerName = printerName
        this.transport = if (transport == Transport.IPP_631) Transport.IPP_631 else Transport.RAW_9100
        printPath = ippPath?.takeIf { it.isNotBlank() }
        supportsPdf = false; supportsPwg = false; supportsUrf = false; supportsColor = false; supportsDuplex = false
        rasterDpi = 0
        mediaSources = emptyList()
        outputBins = emptyList()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val connections = ConcurrentHashMap<String, Any>()
        gatewayScope = scope
        gatewayConnections = connections
        active = true
        scope.launch {
            PrinterConnectJob(
                this@HomeGatewayRelay.printerIp, printerName, this@HomeGatewayRelay.transport, printerName, 4000L, clean,
                ConcurrentHashMap(), connections, ConcurrentHashMap(), scope
            ).run(scope)
        }
    }

    @JvmStatic
    fun stopHomeGatewayServiceIfRunning() {
        val scope = gatewayScope ?: return
        active = false
        gatewayScope = null
        gatewayConnections = null
        scope.cancel()
        runCatching { activeSocket?.close() }
        notifyListener(chooseText("⏹️ 家中远程打印网关已关闭", "⏹️ Home gateway stopped"))
    }

    /**
     * Keeps the running gateway in step with the dialog: another code or printer address restarts
     * it; another name, protocol or path is stored, the printer is asked again for its
     * capabilities and the status is published anew.
     */
    @JvmStatic
    fun refreshIfNamesChange(home: String, gateway: String, name: String, type: Transport?, ippPath: String?) {
        val scope = gatewayScope
        if (!active || scope == null) return
        if (PairingCodec.normalizeCode(home) != homeCode || gateway.trim() != printerIp) {
            startHomeGateway(home, gateway, name, type, ippPath)
            return
        }
        val newTransport = if (type == Transport.IPP_631) Transport.IPP_631 else Transport.RAW_9100
        val newPath = ippPath?.takeIf { it.isNotBlank() }
        if (name == printerName && newTransport == transport && newPath == printPath) return
        printerName = name
        transport = newTransport
        printPath = newPath
        scope.launch {
            StatusFetchJob(printerIp, name, newTransport).run()
            gatewayConnections?.values?.forEach { conn -> runCatching { publishGatewayStatus(conn as MqttConnection, homeCode, true) } }
        }
    }

    /**
     * One relay node's connection of the gateway, kept up until the gateway stops: [pendingMap]
     * holds the jobs being received, [statusMap] their last status, [resultMap] the open
     * connection of each node (any of them can report a status); finished jobs are printed in
     * [listener].
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun relayKeepAlive(
        node: BrokerEndpoint, code: String, timeoutMs: Long, pendingMap: ConcurrentHashMap<String, Any>, isPrimary: Boolean,
        statusMap: ConcurrentHashMap<String, Any>, resultMap: ConcurrentHashMap<String, Any>, listener: CoroutineScope
    ) {
        val jobs = pendingMap as ConcurrentHashMap<String, PrintJob>
        val states = statusMap as ConcurrentHashMap<String, String>
        val gateways = resultMap as ConcurrentHashMap<String, MqttConnection>
        val key = nodeKey(node)
        while (active && currentCoroutineContext().isActive) {
            var conn: MqttConnection? = null
            try {
                conn = MqttConnection.connect(node, "ls-gw-$code-${Random.nextInt(10000, 99999)}", timeoutMs.toInt())
                conn.client.subscribeAndWait(getCmdPath(code), 600)
                conn.client.subscribeAndWait(getBinPath(code), 600)
                gateways[key] = conn
                publishGatewayStatus(conn, code, true)
                if (isPrimary) {
                    notifyListener(chooseText(
                        "🟢 家中远程打印网关已上线 (${nodeLabel(node)})\n配对码：${PairingCodec.formatCodeGroups(code)}",
                        "🟢 Home gateway online (${nodeLabel(node)})\nPairing code: ${PairingCodec.formatCodeGroups(code)}"
                    ))
                }
                var lastPing = System.currentTimeMillis()
                while (active && conn.isOpen() && currentCoroutineContext().isActive) {
                    val message = conn.client.pollMessage(1000)
                    if (message != null) handleRelayMessage(conn, code, message, jobs, states, gateways, listener)
                    val now = System.currentTimeMillis()
                    if (now - lastPing >= 15000L) {
                        conn.client.sendPing()
                        publishGatewayStatus(conn, code, true)
                        lastPing = now
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (active && isPrimary) {
                    notifyListener(chooseText("🔄 节点 (${nodeLabel(node)}) 重连中...", "🔄 Reconnecting to ${nodeLabel(node)}..."))
                }
                delay(2500)
            } finally {
                if (conn != null) {
                    gateways.remove(key, conn)
                    if (!active) runCatching { publishGatewayStatus(conn, code, false) }
                    runCatching { conn.close() }
                }
            }
        }
    }

    private fun gatewayFields(code: String): LinkedHashMap<String, String?> = linkedMapOf(
        "online" to "true",
        "code" to code,
        "printerName" to printerName,
        "printerIp" to printerIp,
        "transport" to transport.name,
        "ippPath" to (printPath ?: "/ipp/print"),
        "gatewayType" to "ANDROID_APP",
        "ts" to System.currentTimeMillis().toString(),
        "v" to "2",
        "binChunk" to "true",
        "zlib" to "true",
        "maxChunk" to "32768",
        "pdf" to supportsPdf.toString(),
        "duplex" to supportsDuplex.toString(),
        "pwg" to supportsPwg.toString(),
        "urf" to supportsUrf.toString(),
        "color" to supportsColor.toString(),
        "dpi" to rasterDpi.toString(),
        "mediaSources" to mediaSources.joinToString(","),
        "outputBins" to outputBins.joinToString(",")
    )

    private fun publishGatewayStatus(conn: MqttConnection, code: String, online: Boolean) {
        val fields = gatewayFields(code)
        fields["online"] = online.toString()
        conn.publish(getStatusPath(code), toJson(fields).toByteArray(Charsets.UTF_8), true)
    }

    private fun handleRelayMessage(
        conn: MqttConnection, code: String, message: ZalleVexCloudRelay.MqttMessage, jobs: ConcurrentHashMap<String, PrintJob>,
        states: ConcurrentHashMap<String, String>, gateways: ConcurrentHashMap<String, MqttConnection>, listener: CoroutineScope
    ) {
        if (message.topic == getBinPath(code)) {
            receiveBinaryChunk(conn, code, message.payload, jobs)
            return
        }
        if (message.topic != getCmdPath(code)) return
        val fields = ZalleVexCloudRelay.parseJsonMap(String(message.payload, Charsets.UTF_8))
        val jobId = fields["jobId"].orEmpty()
        when (fields["type"]) {
            "PING" -> {
                val pong = gatewayFields(code)
                pong["type"] = "PONG"
                pong["reqId"] = fields["reqId"].orEmpty()
                conn.publish(nodeKey(code), toJson(pong).toByteArray(Charsets.UTF_8), false)
                publishGatewayStatus(conn, code, true)
                notifyListener(chooseText("📡 收到远程连接握手，已返回打印机【$printerName】", "📡 Remote handshake answered with printer [$printerName]"))
            }
            "JOB_START" -> {
                if (jobId.isEmpty()) return
                val job = jobs.getOrPut(jobId) { newPrintJob(jobId, fields) }
                conn.publish(nodeKey(code), toJson(mapOf("type" to "JOB_START_ACK", "jobId" to jobId)).toByteArray(Charsets.UTF_8), false)
                notifyListener(chooseText("📥 正在接收《${job.docTitle}》(${job.pageCount} 片)...", "📥 Receiving ${job.docTitle} (${job.pageCount} chunks)..."))
            }
            "JOB_CHUNK" -> {
                val seq = fields["seq"]?.toIntOrNull() ?: return
                val data = Base64.decode(fields["b64"] ?: return)
                if (jobId.isEmpty()) return
                storeChunk(conn, code, jobs.getOrPut(jobId) { newPrintJob(jobId, fields) }, seq, data)
            }
            "JOB_EOF" -> {
                val job = jobs.remove(jobId)
                if (job == null) {
                    // A repeated EOF is answered with the job's last status.
                    val last = states[jobId] ?: return
                    publishStatus(states, jobId, gateways, conn, code, last.substringBefore('\t'), last.substringAfter('\t'))
                    return
                }
                publishStatus(states, jobId, gateways, conn, code, "PRINTING",
                    chooseText("家中网关正在将数据写入打印机...", "The home gateway is writing the job to the printer..."))
                notifyListener(chooseText(
                    "🖨️ 《${job.docTitle}》接收完成，正在发往家中打印机 $printerName ($printerIp)...",
                    "🖨️ ${job.docTitle} received, sending it to $printerName ($printerIp)..."
                ))
                listener.launch { printResultJob(job, states, jobId, gateways, conn, code) }
            }
            "JOB_CANCEL" -> {
                if (jobId.isEmpty()) jobs.clear() else jobs.remove(jobId)
                runCatching { activeSocket?.close() }
                notifyListener(chooseText("🛑 已停止家中打印机任务", "🛑 Home printer job stopped"))
                publishStatus(states, jobId, gateways, conn, code, "CANCELLED",
                    chooseText("🛑 已停止家中打印机任务并清空后续队列", "🛑 Stopped the home printer job and cleared the queue"))
            }
        }
    }

    private fun newPrintJob(jobId: String, fields: Map<String, String>) = PrintJob(
        jobId,
        fields["docTitle"].orEmpty(),
        fields["transport"] ?: transport.name,
        fields["copies"]?.toIntOrNull() ?: 1,
        DuplexMode.values().firstOrNull { it.name == fields["duplex"] } ?: DuplexMode.ONE_SIDED,
        fields["mediaSource"]?.takeIf { it.isNotBlank() },
        fields["outputBin"]?.takeIf { it.isNotBlank() },
        (fields["totalChunks"]?.toIntOrNull() ?: 1).coerceAtLeast(1),
        fields["encoding"] ?: "raw",
        fields["crc32"]?.toLongOrNull() ?: -1L
    )

    /** "LS", version 2, jobId length, jobId, seq, total chunks, CRC32 of the data (big endian), data. */
    private fun receiveBinaryChunk(conn: MqttConnection, code: String, frame: ByteArray, jobs: ConcurrentHashMap<String, PrintJob>) {
        if (frame.size < 16 || frame[0] != 0x4C.toByte() || frame[1] != 0x53.toByte() || frame[2].toInt() != 2) return
        val idLength = frame[3].toInt() and 0xFF
        val header = 4 + idLength
        if (idLength == 0 || frame.size < header + 12) return
        fun readInt(at: Int) = ((frame[at].toInt() and 0xFF) shl 24) or ((frame[at + 1].toInt() and 0xFF) shl 16) or
            ((frame[at + 2].toInt() and 0xFF) shl 8) or (frame[at + 3].toInt() and 0xFF)
        val job = jobs[String(frame, 4, idLength, Charsets.UTF_8)] ?: return
        val data = frame.copyOfRange(header + 12, frame.size)
        // A chunk damaged on the way is dropped without an ack, so the sender sends it again.
        if (crc32(data, 0, data.size) != (readInt(header + 8).toLong() and 0xFFFFFFFFL)) return
        storeChunk(conn, code, job, readInt(header), data)
    }

    /** Keeps a chunk and acks it, with the highest seq up to which every chunk has arrived. */
    private fun storeChunk(conn: MqttConnection, code: String, job: PrintJob, seq: Int, data: ByteArray) {
        if (seq < 0 || seq >= job.pageCount) return
        if (job.pageData.put(seq, data) == null) job.byteCounter.addAndGet(data.size.toLong())
        var contiguous = 0
        while (job.pageData.containsKey(contiguous)) contiguous++
        val ack = mapOf("type" to "CHUNK_ACK", "jobId" to job.jobId, "seq" to seq.toString(), "ack" to (contiguous - 1).toString())
        conn.publish(nodeKey(code), toJson(ack).toByteArray(Charsets.UTF_8), false)
        if (seq == 0 || (seq + 1) % 8 == 0 || seq + 1 == job.pageCount) {
            notifyListener(chooseText("📥 《${job.docTitle}》${seq + 1}/${job.pageCount}...", "📥 ${job.docTitle} ${seq + 1}/${job.pageCount}..."))
        }
    }

    /** Stores a job's last status as "STATE\tmessage". */
    @JvmStatic
    fun setJobState(states: ConcurrentHashMap<String, String>, jobId: String, state: String, message: String) {
        states[jobId] = state + "\t" + message
    }

    // ── helpers ──
    /** A flat JSON object of the non-null fields (ZalleVexCloudRelay's format). */
    @JvmStatic
    fun toJson(fields: Map<String, String?>): String {
        val present = LinkedHashMap<String, String>()
        for ((key, value) in fields) if (value != null) present[key] = value
        return ZalleVexCloudRelay.buildJsonMap(present)
    }

    @JvmStatic
    fun crc32(bytes: ByteArray, offset: Int, length: Int): Long {
        val crc = CRC32()
        crc.update(bytes, offset, length)
        return crc.value
    }

    /** Compresses [source] into [target] (zlib, as inflateZlib reads it); returns the new size. */
    @JvmStatic
    fun gzipFile(source: File, target: File): Long {
        FileInputStream(source).use { input -> DeflaterOutputStream(FileOutputStream(target)).use { input.copyTo(it) } }
        return target.length()
    }

    @JvmStatic
    fun inflateZlib(bytes: ByteArray): ByteArray = InflaterInputStream(bytes.inputStream()).use { it.readBytes() }

    @JvmStatic
    fun isInkjetModel(name: String): Boolean = PrinterUtils.isInkjetModel(name)
}

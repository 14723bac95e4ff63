/*
 * Finds network printers and builds DiscoveredPrinter entries for them by combining an mDNS/DNS-SD
 * browse for the raw print-data service with a TCP sweep of ports 9100 and 631 across a local /24.
 * Each reachable host gets a display name from a chain of sources: an mDNS name, an IPP printer
 * query, an HTTP page title, a PJL INFO ID reply, and finally a generic label. Its transport is
 * then chosen by shouldPreferIppForModel. Special addresses for the system print channel, the demo
 * printer and remote gateway codes are recognized by helper predicates before any socket is
 * opened. discoverPrinters shares two concurrent maps between NSD callbacks and sweep coroutines,
 * and appends the system print and demo entries after the sorted LAN results.
 */
package com.zallevex.brotherprint.core.printer

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay
import com.zallevex.brotherprint.core.remote.QrCodeCodec
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Holds the Context only to obtain the NSD system service; each discovery call builds its own maps
 * and listener, so no state carries over between calls.
 */
class PrinterDiscoveryManager(private val context: Context) {

    data class DiscoveredPrinter(
        val name: String,
        val ip: String,
        val port: Int = 9100,
        val transport: PrinterTransport = PrinterTransport.RAW_9100,
        val ippPath: String? = null,
        val isDemo: Boolean = false
    )

    /**
     * badge is the user-facing label for each transport.
     */
    enum class PrinterTransport(val badge: String) {
        RAW_9100("9100 高速直连"),
        IPP_631("IPP 631 全品牌无线"),
        REMOTE_GATEWAY("远程云打印网关"),
        SYSTEM_PRINT("系统通用打印服务"),
        DEMO("模拟测试")
    }

    /**
     * Quickly checks whether a physical printer is online and reachable via Raw Port 9100 or IPP Port 631.
     */
    suspend fun checkPrinterOnline(ip: String, port: Int = 9100, timeoutMs: Int = 1200): Boolean = withContext(Dispatchers.IO) {
        val cleanIp = ip.trim()
        if (cleanIp.isEmpty()) return@withContext false
        // Special addresses are answered without a TCP probe: the system print and demo markers
        // always count as online.
        if (AndroidSystemPrintBridge.isSystemPrintIp(cleanIp)) return@withContext true
        if (BrotherSocketPrinter.isDemoPrinterIp(cleanIp)) return@withContext true
        if (BrotherSocketPrinter.isRemoteGatewayIp(cleanIp)) {
            val code = BrotherSocketPrinter.extractRemotePairingCode(cleanIp)
            // A remote gateway address is online only when the relay probe for its extracted
            // pairing code returns a non-null result.
            return@withContext ZalleVexCloudRelay.probeRemoteGateway(code) != null
        }

        // First try requested port
        val connectedPrimary = tryTcpConnect(cleanIp, port, timeoutMs)
        if (connectedPrimary) return@withContext true

        // Try alternate port
        val altPort = if (port == 9100) 631 else 9100
        // A call with port 9100 also accepts a host that only listens on 631, and any other
        // requested port falls back to 9100. An unreachable host therefore costs two timeouts,
        // e.g. 2 × 1200 ms = 2400 ms with the defaults.
        return@withContext tryTcpConnect(cleanIp, altPort, timeoutMs)
    }

    /**
     * Finds and returns the best available physical LAN/Wireless printer IP, or null if none found.
     */
    suspend fun findBestLanPrinterAutomatically(): DiscoveredPrinter? = withContext(Dispatchers.IO) {
        // Runs a full discovery, which takes at least the 850 ms mDNS wait plus the sweep, or
        // timeoutMs when no subnet is found.
        val printers = discoverPrinters()
        // Filter out system prints, demo printers, and remote gateways
        val realLanPrinters = printers.filter { 
            // This filter is needed because discoverPrinters always appends the system print and
            // demo entries, so its list is never empty even when no LAN printer answered; only
            // real LAN entries may be returned.
            !it.isDemo && !AndroidSystemPrintBridge.isSystemPrintIp(it.ip) && !BrotherSocketPrinter.isRemoteGatewayIp(it.ip) 
        }
        // Prefer Brother printers if found, otherwise any other physical printer
        return@withContext realLanPrinters.firstOrNull { it.name.contains("Brother", ignoreCase = true) } 
            ?: realLanPrinters.firstOrNull()
    }

    /**
     * Probes explicit IP to verify printer presence and retrieve detailed hardware name.
     */
    suspend fun probePrinterByIp(ip: String, timeoutMs: Int = 1000): DiscoveredPrinter? = withContext(Dispatchers.IO) {
        val cleanIp = ip.trim()
        if (cleanIp.isEmpty()) return@withContext null

        // The remote gateway check runs before the system print and demo checks, so a gateway
        // address is never treated as either of them.
        if (BrotherSocketPrinter.isRemoteGatewayIp(cleanIp)) {
            val code = BrotherSocketPrinter.extractRemotePairingCode(cleanIp)
            val remote = ZalleVexCloudRelay.probeRemoteGateway(code) ?: return@withContext null
            // The returned ip is rebuilt from the pairing code the relay reports rather than from
            // the input. The port mirrors the gateway's own transport, while the transport here is
            // always REMOTE_GATEWAY.
            return@withContext DiscoveredPrinter(
                name = "☁️ ${remote.printerName} [配对码 ${QrCodeCodec.formatPairingCodeDisplay(remote.pairingCode)}]",
                ip = "remote://${remote.pairingCode}",
                port = if (remote.transport == PrinterTransport.IPP_631) 631 else 9100,
                transport = PrinterTransport.REMOTE_GATEWAY,
                ippPath = remote.ippPath,
                isDemo = false
            )
        }

        if (AndroidSystemPrintBridge.isSystemPrintIp(cleanIp)) {
            return@withContext DiscoveredPrinter(
                name = "🌐 系统通用打印通道 (全品牌/USB/喷墨)",
                ip = "system.print",
                port = 0,
                transport = PrinterTransport.SYSTEM_PRINT,
                isDemo = false
            )
        }

        if (BrotherSocketPrinter.isDemoPrinterIp(cleanIp)) {
            return@withContext DiscoveredPrinter(
                name = "虚拟测试打印机 (Demo Mode)",
                ip = cleanIp,
                port = 9100,
                transport = PrinterTransport.DEMO,
                isDemo = true
            )
        }

        coroutineScope {
            // Both ports are probed concurrently, so an unreachable host costs about one timeoutMs
            // instead of two.
            val job9100 = async { tryTcpConnect(cleanIp, 9100, timeoutMs) }
            val job631 = async { tryTcpConnect(cleanIp, 631, timeoutMs) }
            
            val isOpen9100 = job9100.await()
            val isOpen631 = job631.await()
            // With neither port open this null becomes the value of coroutineScope and therefore
            // the method's result.
            if (!isOpen9100 && !isOpen631) return@coroutineScope null

            // The IPP query runs only when 631 answered and has its own 850 ms limit, independent
            // of timeoutMs.
            val ippInfo = if (isOpen631) UniversalIppPrinter.queryPrinterInfo(cleanIp, 631, 850) else null
            // existingName is null here, so naming starts at the IPP title and may open further
            // HTTP and PJL connections before returning.
            val deviceName = resolveBestPrinterModelName(cleanIp, isOpen9100, ippInfo, existingName = null)
            val preferIpp = shouldPreferIppForModel(deviceName, isOpen9100, isOpen631)
            DiscoveredPrinter(
                name = deviceName,
                ip = cleanIp,
                port = if (preferIpp) 631 else 9100,
                transport = if (preferIpp) PrinterTransport.IPP_631 else PrinterTransport.RAW_9100,
                ippPath = ippInfo?.ippPath,
                isDemo = false
            )
        }
    }

    suspend fun discoverPrinters(timeoutMs: Long = 2200L): List<DiscoveredPrinter> = withContext(Dispatchers.IO) {
        // Keyed by IP, so NSD callbacks and sweep coroutines writing the same host replace one
        // entry instead of duplicating it; the last write wins.
        val foundPrinters = ConcurrentHashMap<String, DiscoveredPrinter>()
        // mDNS names are kept apart from foundPrinters because a later sweep write for the same IP
        // replaces the name a callback stored there; the second pass restores it from here.
        val mDnsIpToName = ConcurrentHashMap<String, String>()

        val nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
        var discoveryListener: NsdManager.DiscoveryListener? = null
        // Shared by every resolver thread of this call; it serializes resolves.
        val resolveLock = Any()

        if (nsdManager != null) {
            // 1. Start mDNS / Bonjour NSD Discovery (_pdl-datastream._tcp)
            discoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {}
                
                override fun onServiceFound(service: NsdServiceInfo) {
                    // Captured before the worker thread starts and used as the name when the
                    // resolved service reports a blank one.
                    val rawServiceName = service.serviceName?.trim() ?: ""
                    // Resolves started from concurrent onServiceFound callbacks are issued one at
                    // a time under this lock, each waiting on a worker thread for its result. A
                    // failed resolve or a thrown exception just drops that service.
                    Thread {
                    synchronized(resolveLock) {
                        val resolveDone = CountDownLatch(1)
                        try {
                            nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) { resolveDone.countDown() }
                                
                                override fun onServiceResolved(resolvedService: NsdServiceInfo) {
                                    // The latch is released before the result is processed, so the
                                    // waiting thread can leave the lock at once. The map writes
                                    // below then run in the callback's thread.
                                    resolveDone.countDown()
                                    // A resolve without a host address records nothing.
                                    val ip = resolvedService.host?.hostAddress ?: return
                                    val resolvedName = resolvedService.serviceName?.takeIf { it.isNotBlank() } ?: rawServiceName
                                    val cleanName = UniversalIppPrinter.cleanModelTitle(resolvedName)
                                    
                                    // Names that cleanModelTitle reduces to blank, or that
                                    // isHardwareNodeCode flags, are not recorded in either map.
                                    if (cleanName.isNotBlank() && !UniversalIppPrinter.isHardwareNodeCode(cleanName)) {
                                        mDnsIpToName[ip] = cleanName
                                        val existing = foundPrinters[ip]
                                        // Keeps any port, transport and ippPath a sweep already
                                        // stored for this IP and replaces only the name. With no
                                        // prior entry it adds an mDNS-only printer on raw 9100.
                                        foundPrinters[ip] = DiscoveredPrinter(
                                            name = cleanName,
                                            ip = ip,
                                            port = existing?.port ?: 9100,
                                            transport = existing?.transport ?: PrinterTransport.RAW_9100,
                                            ippPath = existing?.ippPath,
                                            isDemo = false
                                        )
                                    }
                                }
                            })
                            // Bounded by timeoutMs (2200 ms by default), so a resolve that never
                            // calls back still releases the lock for the next service.
                            resolveDone.await(timeoutMs, TimeUnit.MILLISECONDS)
                        } catch (e: Exception) {
                        }
                    }
                    }.start()
                }
                
                override fun onServiceLost(service: NsdServiceInfo) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }
            try {
                // A failure to start browsing is ignored, and the subnet sweep below runs
                // regardless.
                nsdManager.discoverServices("_pdl-datastream._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            } catch (e: Exception) {
            }
        }

        val subnetPrefix = detectLocalIpv4SubnetPrefix()
        if (subnetPrefix != null) {
            coroutineScope {
                // Allow mDNS responses to arrive while we scan
                val mDnsWaitJob = async { delay(850) }

                // Launches 254 concurrent probes for hosts .1 through .254 on Dispatchers.IO; .0
                // and .255 are never probed.
                val discoveryJobs = (1..254).map { i ->
                    async {
                        val ip = "$subnetPrefix.$i"
                        
                        // Fast dual-port connectivity check (210ms timeout)
                        val isOpen9100 = tryTcpConnect(ip, 9100, timeoutMs = 210)
                        // Port 631 is probed only after the 9100 attempt ends. A host with 9100
                        // open gets a shorter 160 ms check, and a silent address costs 210 + 210 =
                        // 420 ms.
                        val isOpen631 = if (!isOpen9100) tryTcpConnect(ip, 631, timeoutMs = 210) else tryTcpConnect(ip, 631, timeoutMs = 160)

                        if (isOpen9100 || isOpen631) {
                            // Try native IPP detection to retrieve precise model name
                            val ippInfo = if (isOpen631) UniversalIppPrinter.queryPrinterInfo(ip, 631, 600) else null
                            
                            // Uses an mDNS name already received for this IP; a name that arrives
                            // after this point is applied by the second pass below.
                            val currentMdnsName = mDnsIpToName[ip] ?: foundPrinters[ip]?.name
                            val deviceName = resolveBestPrinterModelName(ip, isOpen9100, ippInfo, currentMdnsName)
                            val preferIpp = shouldPreferIppForModel(deviceName, isOpen9100, isOpen631)

                            // Replaces any entry an NSD callback stored for this IP, including its
                            // name.
                            foundPrinters[ip] = DiscoveredPrinter(
                                name = deviceName,
                                ip = ip,
                                port = if (preferIpp) 631 else 9100,
                                transport = if (preferIpp) PrinterTransport.IPP_631 else PrinterTransport.RAW_9100,
                                ippPath = ippInfo?.ippPath,
                                isDemo = false
                            )
                        }
                    }
                }
                discoveryJobs.awaitAll()
                mDnsWaitJob.await()
            }
            
            // Second pass to enrich names in foundPrinters from mDnsIpToName map
            mDnsIpToName.forEach { (ip, cleanMdnsName) ->
                val current = foundPrinters[ip]
                if (current != null) {
                    if (UniversalIppPrinter.isHardwareNodeCode(current.name) || current.name.contains(ip)) {
                        foundPrinters[ip] = current.copy(name = cleanMdnsName)
                    }
                }
            }
        } else {
            // Without a usable subnet only mDNS can find printers, so the method just waits
            // timeoutMs for callbacks.
            delay(timeoutMs)
        }

        // Stop discovery if running
        if (nsdManager != null && discoveryListener != null) {
            try {
                // Errors while stopping discovery are ignored so the collected results are still
                // returned.
                nsdManager.stopServiceDiscovery(discoveryListener)
            } catch (e: Exception) {}
        }

        // Sorting is by IP string, not numeric address order.
        val result = foundPrinters.values.sortedBy { it.ip }.toMutableList()
        
        // Add System Print Service as high-compatibility fallback
        result.add(
            DiscoveredPrinter(
                name = "🌐 系统通用打印通道 (全品牌/惠普/佳能/爱普生/奔图/USB)",
                ip = "system.print",
                port = 0,
                transport = PrinterTransport.SYSTEM_PRINT
            )
        )

        // Add Demo Printer
        result.add(
            DiscoveredPrinter(
                name = "🧪 虚拟测试打印机 (Demo Mode)",
                ip = "192.168.1.999",
                port = 9100,
                transport = PrinterTransport.DEMO,
                isDemo = true
            )
        )

        // The list always ends with the system print entry followed by the demo entry, after any
        // LAN printers.
        result
    }

    /**
     * Tries each name source in turn and returns the first one that is non-blank and not flagged
     * by isHardwareNodeCode, cleaned by cleanModelTitle. The HTTP and PJL steps open new
     * connections of up to 500 ms each, and the HTTP step may try two URLs.
     */
    private fun resolveBestPrinterModelName(
        ip: String,
        has9100: Boolean,
        ippInfo: UniversalIppPrinter.IppPrinterInfo?,
        existingName: String?
    ): String {
        // 1. Use mDNS cleaned name if valid and not a generic path/IP
        if (!existingName.isNullOrBlank() && !UniversalIppPrinter.isHardwareNodeCode(existingName)) {
            return UniversalIppPrinter.cleanModelTitle(existingName)
        }
        
        // 2. Use IPP model name if returned and cleaned
        val ippTitle = ippInfo?.displayTitle?.trim().orEmpty()
        // Titles that contain the IP are rejected because they describe the address rather than a
        // model.
        if (ippTitle.isNotBlank() && !UniversalIppPrinter.isHardwareNodeCode(ippTitle) && !ippTitle.contains(ip)) {
            return UniversalIppPrinter.cleanModelTitle(ippTitle)
        }

        // 3. Try HTTP Web Management Title
        val httpTitle = queryHttpStatusTitle(ip, timeoutMs = 500)
        if (!httpTitle.isNullOrBlank() && !UniversalIppPrinter.isHardwareNodeCode(httpTitle)) {
            return UniversalIppPrinter.cleanModelTitle(httpTitle)
        }

        // 4. Try PJL hardware query on port 9100 for laser/network printers
        if (has9100) {
            val pjlModel = queryPjlModelName(ip, timeoutMs = 500)
            if (!pjlModel.isNullOrBlank() && !UniversalIppPrinter.isHardwareNodeCode(pjlModel)) {
                return UniversalIppPrinter.cleanModelTitle(pjlModel)
            }
        }

        // 5. Fallback
        val safeIpp = ippTitle.uppercase()
        return if (safeIpp.startsWith("BRW") || safeIpp.startsWith("BRN")) {
            "Brother 激光打印机 ($ip)"
        } else {
            // Every fallback embeds the IP, which lets the second pass in discoverPrinters later
            // replace it with an mDNS name.
            if (has9100) "激光/网络打印机 ($ip)" else "无线 IPP 打印机 ($ip)"
        }
    }

    private fun queryHttpStatusTitle(ip: String, timeoutMs: Int): String? {
        // Tries the status page first, then the root page, and returns the first usable title.
        val urls = listOf("http://$ip/general/status.html", "http://$ip/")
        // Title extraction regex: <title>Title Name</title>
        val titleRegex = Regex("<title>([^<]+)</title>", RegexOption.IGNORE_CASE)

        for (urlStr in urls) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.instanceFollowRedirects = true
                
                // Redirects are followed, and only 2xx bodies are read; any other status moves on
                // to the next URL.
                if (conn.responseCode in 200..299) {
                    val buffer = ByteArray(4096)
                    // A single read of at most 4096 bytes: the title must appear in the first
                    // chunk the stream returns, which may be shorter than the page.
                    val read = conn.inputStream.use { it.read(buffer) }
                    if (read > 0) {
                        val html = String(buffer, 0, read, StandardCharsets.UTF_8)
                        val match = titleRegex.find(html)
                        val title = match?.groupValues?.getOrNull(1)?.trim()
                        // The generic "Web Based Management" title is skipped, so the next URL is
                        // tried.
                        if (!title.isNullOrBlank() && !title.equals("Web Based Management", ignoreCase = true) && !UniversalIppPrinter.isHardwareNodeCode(title)) {
                            return title
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Closing the error stream and disconnecting run for every URL, whether or not a
                // title was returned.
                try { conn?.errorStream?.close() } catch (_: Exception) {}
                conn?.disconnect()
            }
        }
        return null
    }

    /**
     * Sends a PJL INFO ID request wrapped in Universal Exit Language escapes to port 9100 and
     * returns the first double-quoted string in the reply, or null.
     */
    private fun queryPjlModelName(ip: String, timeoutMs: Int): String? {
        return try {
            Socket().use { socket ->
                socket.soTimeout = timeoutMs
                socket.connect(InetSocketAddress(ip, 9100), timeoutMs)
                // Send PJL Info ID command
                val pjlInfoCmd = "\u001B%-12345X@PJL INFO ID\r\n\u001B%-12345X\r\n".toByteArray(StandardCharsets.US_ASCII)
                socket.getOutputStream().write(pjlInfoCmd)
                socket.getOutputStream().flush()
                
                val buffer = ByteArray(512)
                // A single read bounded by soTimeout; a timeout throws and the method returns
                // null.
                val read = socket.getInputStream().read(buffer)
                if (read > 0) {
                    val response = String(buffer, 0, read, StandardCharsets.UTF_8)
                    // Match containing quote fragment e.g. "Brother HL-L..."
                    val quoteRegex = Regex("\"([^\"]+)\"")
                    val match = quoteRegex.find(response)
                    match?.groupValues?.getOrNull(1)?.trim()
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Opens and immediately closes a connection; any exception, including a timeout or refusal,
     * counts as closed.
     */
    private fun tryTcpConnect(ip: String, port: Int, timeoutMs: Int): Boolean {
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(ip, port), timeoutMs)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the first three octets of the sweep network, e.g. "192.168.1", or null when no
     * suitable address is found.
     */
    private fun detectLocalIpv4SubnetPrefix(): String? {
        // Setting zallevex.discovery.subnet ("a.b.c") names the /24 to sweep instead of this device's network.
        System.getProperty("zallevex.discovery.subnet")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in interfaces) {
                if (!nif.isUp || nif.isLoopback) continue
                val addresses = Collections.list(nif.inetAddresses)
                for (addr in addresses) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val hostAddress = addr.hostAddress ?: continue
                        val parts = hostAddress.split(".")
                        if (parts.size == 4) {
                            val p0 = parts[0]
                            if (p0 == "192" || p0 == "10" || p0 == "172") {
                                return "$p0.${parts[1]}.${parts[2]}"
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
        return null
    }

    companion object {
        /**
         * Decides whether IPP 631 should be used instead of RAW 9100: never without port 631,
         * always when only 631 is open, never for Brother models, otherwise only when the
         * name contains one of the IPP-preferring brand keywords.
         */
        fun shouldPreferIppForModel(modelOrName: String, hasPort9100: Boolean, hasPort631: Boolean): Boolean {
            if (!hasPort631) return false
            if (!hasPort9100) return true
            // Keywords are matched as lowercase substrings, so short ones such as "ink" or "mi "
            // match any name containing them; for example "printer link" contains "ink".
            val m = modelOrName.lowercase()
            if (m.contains("brother")) return false
            return PREFER_IPP_BRAND_KEYWORDS.any { m.contains(it) }
        }

        private val PREFER_IPP_BRAND_KEYWORDS = listOf(
            "epson",
            "canon",
            "pantum",
            "xiaomi",
            "mi ",
            "huawei",
            "pixma",
            "deskjet",
            "ink",
            "tank",
            "envy",
            "officejet",
            "deli",
            "lenovo",
        )
    }
}

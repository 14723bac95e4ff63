/*
 * Classifies printer names into inkjet, host-based laser, page-language, non-printer and
 * better-over-IPP groups, finds the /24 a LAN sweep covers, tests TCP ports, and builds a display
 * name for a printer at an IPv4 address. Companion helpers share the precompiled regexes and a
 * small probe thread pool. The owner-taking companion functions forward to private instance
 * methods that need the Context. resolvePrinterName works down a chain of sources and returns the
 * first name that PrinterUtils.isGenericTitle does not reject: caller names, SNMP, embedded web
 * pages, a PJL query on port 9100, then string resources.
 */
package app.printer

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import app.imaging.WorkerThreadFactory
import app.printing.PrinterUtils
import com.zallevex.brotherprint.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.Locale

class PrinterDiscovery(context: Context) {

    /**
     * Holds the application context when there is one, so the instance does not keep the passed
     * context alive; otherwise it uses the given context.
     */
    val context = context.applicationContext ?: context

    // ——————————————————————————————————————————————————————————
    // 内部核心功能
    // ——————————————————————————————————————————————————————————

    companion object {
        /**
         * Case-insensitive; matches a DCP/MFC/HL prefix followed by T or J and digits, e.g.
         * "MFC-J4335DW", or the word inkbenefit anywhere.
         */
        private val inkModelRegex = Regex(
            """\b(?:dcp|mfc|hl)[-\s]*[tj]\d+[a-z0-9]*\b|inkbenefit""",
            RegexOption.IGNORE_CASE
        )

        /**
         * Plain substrings tested against the lowercased name, so an entry also matches inside a
         * longer word.
         */
        private val inkBrandKeywords = listOf(
            "inkjet", "ecotank", "megatank", "smart tank", "ink tank", "ink advantage", "inkbenefit",
            "deskjet", "officejet", "envy", "photosmart", "pixma", "maxify", "selphy", "stylus",
            "expression", "surecolor", "esc/p", "escpr", "escp-r",
            "喷墨", "墨仓", "连供"
        )
        /**
         * Only a positive hint in isUsableModel, reached after every exclusion there; e.g. "G3010"
         * matches g[1-7]\d{2,3}.
         */
        private val laserModelRegex = Regex(
            """\b(?:g[1-7]\d{2,3}|gx\d{3,4}|ts\d{3,4}|mg\d{3,4}|tr\d{3,4}|ix\d{3,4}|ip\d{3,4}|mp\d{3}|mx\d{3}|mb\d{4}|ib\d{4}|e[34]\d{2,3})\b""",
            RegexOption.IGNORE_CASE
        )
        /**
         * Excludes a name in isUsableModel and marks it as page-language in isPageLanguageModel.
         */
        private val laserSeriesRegex = Regex(
            """aculaser|\bal-[a-z0-9]|\blp-s\d|\bpcl\b|postscript""",
            RegexOption.IGNORE_CASE
        )
        /**
         * Substring keywords on the lowercased name; the trailing space in "mi " and "hp " keeps
         * them from matching inside longer words.
         */
        private val laserBrandKeywords = listOf(
            "epson", "canon", "pantum", "xiaomi", "mi ", "huawei", "pixma", "maxify",
            "imageclass", "deskjet", "smart tank", "ink", "tank", "envy", "officejet", "neverstop",
            "hp ", "hewlett", "laserjet", "color laser", "samsung", "xpress", "proxpress",
            "sl-m", "ml-", "scx-", "clp-", "clx-", "xerox", "fuji", "fujifilm", "docuprint",
            "apeos", "versalink", "altalink", "phaser", "workcentre", "konica", "minolta",
            "bizhub", "toshiba", "e-studio", "sharp", "oki", "deli", "lenovo", "hprt",
            "hanin", "ricoh", "kyocera", "lexmark"
        )
        /**
         * Three or four digits, optionally after L or B, e.g. "DCP-L2550DW"; a match makes
         * isUsableModel return false.
         */
        private val brotherModelRegex = Regex(
            """\b(?:dcp|mfc|hl|fax)[-\s]*(?:[lb]?\d{3,4}[a-z0-9]*)\b""",
            RegexOption.IGNORE_CASE
        )
        /**
         * Uses (^|non-alphanumeric) bounds instead of \b, so a model right after CJK text or a
         * hyphen still matches; e.g. "M7400 Pro" matches through m, 7400 and the following space.
         */
        private val lenovoLaserModelRegex = Regex(
            """(?i)(?:^|[^a-z0-9])(?:(?:lenovo|联想)[-\s]*)?(?:lj[-\s]*(?:2200|2205|2206|2250|2400|2405|2600|2605|2655)|m[-\s]*(?:7205|7206|7210|7250|7255|7260|7400|7450|7600|7605|7615|7650|7655)|f[-\s]*2271)[a-z0-9]*(?:$|[^a-z0-9])"""
        )
        /**
         * Three branches: a prefixed 1xxx number ("HL-1110"), a bare 1xxx number with a 1–3 letter
         * suffix ("1210W"), or a prefixed 20xx–29xx/70xx–78xx number ("HL-2270DW": hl, -, 2270,
         * DW, end).
         */
        private val brotherLaserModelRegex = Regex(
            """(?i)(?:^|[^a-z0-9])(?:(?:dcp|hl|mfc)[-\s]*1(?:11\d|20\d|21\d|22\d|51\d|60\d|61\d|62\d|81\d|90\d|91\d)[a-z]{0,3}|1(?:11\d|20\d|21\d|22\d|51\d|60\d|61\d|62\d|81\d|90\d|91\d)[a-z]{1,3}|(?:dcp|hl|mfc|fax)[-\s]*(?:20\d\d|21\d\d|22\d\d|28\d\d|29\d\d|70\d\d|71\d\d|72\d\d|73\d\d|74\d\d|78\d\d)[a-z]{0,3})(?:$|[^a-z0-9])"""
        )
        /**
         * Covers a bare 1xxx number with no suffix, such as "1210", which the middle branch above
         * rejects because it needs at least one letter.
         */
        private val brotherNumericModelRegex = Regex(
            """(?i)(?:^|[^a-z0-9])1(?:11\d|20\d|21\d|22\d|51\d|60\d|61\d|62\d|81\d|90\d|91\d)(?:$|[^a-z0-9])"""
        )
        private val brotherDcpModelRegex = Regex(
            """(?i)(?:^|[^a-z0-9])(?:dcp|mfc|hl)[-\s]*[lb]\d{3,4}[a-z0-9]*(?:$|[^a-z0-9])"""
        )
        /**
         * E.g. "NC-8200h" matches: 82, then 00, then the optional letter h.
         */
        val brotherNcModelRegex = Regex(
            """(?i)\bNC-(?:7\d|81|82|83|84)\d{2}[a-z]?\b"""
        )
        /**
         * Requires the hyphen after the series letters, and allows an optional maker word before
         * them; resolvePrinterName uses it on web page bodies.
         */
        @JvmField val brotherNameRegex = Regex(
            """(?i)\b(?:Brother\s+)?(?:DCP|MFC|HL|FAX)-[LBJT]?\d{3,4}[A-Z0-9]*\b"""
        )

        /**
         * Two fixed threads and a 128-slot queue; DiscardPolicy silently drops any task submitted
         * while the queue is full, so callers get no error for a dropped probe.
         */
        @JvmField val probeExecutor = ThreadPoolExecutor(
            2,
            2,
            15L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(128),
            WorkerThreadFactory(4),
            ThreadPoolExecutor.DiscardPolicy()
        ).apply {
            // Lets even the core threads exit after 15 s idle, so the pool holds no threads
            // between scans.
            allowCoreThreadTimeOut(true)
        }

        // Model classification used by discovery, probing and PrinterUtils (the lists above).

        /** The /24 the LAN sweep covers (setting zallevex.discovery.subnet, else the device's own network). */
        internal fun subnetPrefix(owner: PrinterDiscovery): String? = owner.localSubnetPrefix()

        /**
         * Static entry points take the owner because the work lives in private instance methods.
         */
        @JvmStatic
        fun isPortOpen(owner: PrinterDiscovery, ip: String, port: Int, timeout: Int): Boolean = owner.isPortOpen(ip, port, timeout)

        @JvmStatic
        fun resolvePrinterName(owner: PrinterDiscovery, ip: String, preferLive: Boolean, info: ProbeResult?, fallbackName: String?): String =
            owner.resolvePrinterName(ip, preferLive, info, fallbackName)

        @JvmStatic
        fun isInkjetModel(name: String?): Boolean {
            // A null, empty or whitespace-only name is never an inkjet.
            val text = name?.trim().orEmpty()
            if (text.isEmpty()) return false
            val lower = text.lowercase(Locale.ROOT)
            // The regex runs on the original text with IGNORE_CASE, while the keywords are matched
            // against the lowercased copy.
            return inkModelRegex.containsMatchIn(text) || inkBrandKeywords.any { lower.contains(it) }
        }

        /** Host-based GDI lasers: Brother HL-1110/2xxx/7xxx-class and the Lenovo models built on them. */
        @JvmStatic
        fun isLegacyGdiModel(name: String?): Boolean {
            val text = name.orEmpty()
            // Any one of the three patterns is enough; null is treated as an empty string, which
            // matches none of them.
            return brotherLaserModelRegex.containsMatchIn(text) || lenovoLaserModelRegex.containsMatchIn(text) ||
                brotherNumericModelRegex.containsMatchIn(text)
        }

        /** Printers with a page language of their own (PCL, PostScript, BR-Script, Epson AcuLaser). */
        @JvmStatic
        fun isPageLanguageModel(name: String?): Boolean {
            val text = name.orEmpty()
            // The second Regex is compiled again on every call.
            return laserSeriesRegex.containsMatchIn(text) || Regex("(?i)laserjet|br-?script|postscript").containsMatchIn(text)
        }

        /** Scanners and other devices that answer on printer ports but cannot print. */
        @JvmStatic
        fun isNonPrinter(name: String?): Boolean =
            Regex("(?i)\\b(?:ads-\\d|scansnap|scanner|ds-\\d{3,4}|perfection|imageformula|fi-\\d{4})|扫描仪").containsMatchIn(name.orEmpty())

        /**
         * True when the printer is better served over IPP than raw 9100: only IPP open, an inkjet, or
         * a maker whose printers take documents over IPP; never Brother-built lasers or printers whose
         * IPP queue takes no PDF or raster format.
         */
        @JvmStatic
        fun isUsableModel(name: String?, hasRaw: Boolean, hasIpp: Boolean, info: ProbeResult?): Boolean {
            // The order of checks decides the result: no IPP gives false, and IPP without raw 9100
            // gives true, before the name is examined at all.
            if (!hasIpp) return false
            if (!hasRaw) return true
            val text = name.orEmpty()
            val lower = text.lowercase(Locale.ROOT)
            // Inkjets win before the format check, so an inkjet whose IPP queue lists no raster
            // format still returns true.
            if (isInkjetModel(text)) return true
            if (info is IppPrinterInfo && !info.supportsAnyRasterFormat()) return false
            // E.g. "HL-2270DW" is not an inkjet, matches brotherModelRegex and returns false here.
            if (lower.contains("brother") || lower.contains("兄弟") || brotherModelRegex.containsMatchIn(text) || isLegacyGdiModel(text)) return false
            if (laserSeriesRegex.containsMatchIn(text)) return false
            // Anything that survives the exclusions needs a positive hint; a name matching neither
            // list returns false.
            return laserModelRegex.containsMatchIn(text) || laserBrandKeywords.any { lower.contains(it) }
        }

        /** True when the printer prints both sides itself: IPP sides, a PJL DUPLEX answer, or a duplex model. */
        @JvmStatic
        fun isSupportedModel(name: String?, info: ProbeResult?, pjlDuplex: Boolean?, assumeDuplex: Boolean?): Boolean =
            (info as? IppPrinterInfo)?.supportsDuplex == true || pjlDuplex == true || assumeDuplex == true ||
                IppHelper.isDuplexModel(name)

        /** [isSupportedModel] with the arguments whose mask bit is set (2, 4, 8) left out. */
        @JvmStatic
        @JvmName("isSupportedModel\$default")
        fun isSupportedModelMasked(name: String?, info: ProbeResult?, pjlDuplex: Boolean?, assumeDuplex: Boolean?, mask: Int): Boolean =
            isSupportedModel(name, if (mask and 2 != 0) null else info, if (mask and 4 != 0) null else pjlDuplex,
                if (mask and 8 != 0) null else assumeDuplex)

        /** An IPP path with a port other than 631 folded in (":8631/ipp/print"), which IppHelper.parseHostPort reads back. */
        @JvmStatic
        fun formatAddressWithPort(path: String?, port: Int): String? {
            // Blank input becomes null, so with port 631 or a non-positive port the result may be
            // null.
            val trimmed = path?.trim()?.takeIf { it.isNotEmpty() }
            if (port == 631 || port <= 0) return trimmed
            // Worked example: a null path with port 8631 gives ":8631/ipp/print"; otherwise the
            // path part that parseHostPort returns is kept.
            val bare = trimmed?.let { IppHelper.parseHostPort(it, port).second } ?: "/ipp/print"
            return ":$port$bare"
        }
    }

    private fun localSubnetPrefix(): String? {
        // Setting zallevex.discovery.subnet ("a.b.c") names the /24 to sweep instead of the device's own network.
        System.getProperty("zallevex.discovery.subnet")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        try {
            // Any Throwable from the service lookup or network queries is swallowed, so the
            // interface fallback still runs.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                for (network in cm.allNetworks) {
                    val caps: NetworkCapabilities = cm.getNetworkCapabilities(network) ?: continue
                    // Only Wi-Fi or Ethernet networks without a VPN transport are considered, so a
                    // VPN's private range is not swept.
                    if (!(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        continue
                    }
                    val linkProps: LinkProperties = cm.getLinkProperties(network) ?: continue
                    for (linkAddress in linkProps.linkAddresses) {
                        val address = linkAddress.address
                        if (address is Inet4Address && !address.isLoopbackAddress) {
                            val host = address.hostAddress ?: continue
                            if (isPrivateIpv4(host)) {
                                // isPrivateIpv4 has already confirmed four numeric parts, so the
                                // destructuring cannot fail.
                                val (a, b, c) = host.split(".")
                                return "$a.$b.$c"
                            }
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            // fallback below
        }

        // Unlike the block above, this catches only Exception, and it returns null when no
        // interface qualifies.
        return try {
            val en = NetworkInterface.getNetworkInterfaces() ?: return null
            for (intf in en.toList()) {
                // Skips down, loopback and point-to-point links; name checks then drop tunnels and
                // cellular interfaces.
                if (!intf.isUp || intf.isLoopback || intf.isPointToPoint) continue
                val name = intf.name.orEmpty()
                if (isVirtualInterface(name)) continue
                for (ip in intf.inetAddresses.toList()) {
                    val host = ip.hostAddress ?: continue
                    if (ip is Inet4Address && !ip.isLoopbackAddress && isPrivateIpv4(host)) {
                        val (a, b, c) = host.split(".")
                        return "$a.$b.$c"
                    }
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    // The older PrinterDiscoveryManager's calls, which the connect, restore and gateway screens use.

    /** Probes one typed address (PrinterResolver): demo, system and remote entries, else ports, IPP, name and duplex. */
    suspend fun probePrinterByIp(ip: String, timeoutMs: Int = 1000): DiscoveredPrinter? = PrinterResolver(timeoutMs, this, ip).resolve()

    /** The saved printer still answers on [port] or the other of 9100/631 (PrinterReachabilityCheck). */
    suspend fun checkPrinterOnline(ip: String, port: Int = 9100, timeoutMs: Int = 1200): Boolean =
        withContext(Dispatchers.IO) { PrinterReachabilityCheck(ip, this@PrinterDiscovery, port, timeoutMs)() }

    /** Scans and picks the best LAN printer (PrinterPicker), or null. */
    suspend fun findBestLanPrinterAutomatically(): DiscoveredPrinter? = PrinterPicker(this).pick()

    // ——————————————————————————————————————————————————————————
    // 辅助工具
    // ——————————————————————————————————————————————————————————

    private fun isPortOpen(ip: String, port: Int, timeout: Int): Boolean {
        // Any failure, including a connect timeout or an unresolvable host, counts as closed; use
        // closes the socket either way.
        return try {
            Socket().use { it.connect(InetSocketAddress(ip, port), timeout); true }
        } catch (_: Exception) { false }
    }

    private fun isVirtualInterface(name: String): Boolean {
        val n = name.lowercase()
        // Prefix match on the lowercased name; "lo" also catches names such as "lo0".
        return n.startsWith("tun") || n.startsWith("tap") || n.startsWith("ppp") ||
               n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("pdp") ||
               n.startsWith("wwan") || n.startsWith("v4-") || n.startsWith("dummy") || n.startsWith("lo")
    }

    /**
     * Accepts only dotted quads with every part in 0..255, then tests the three RFC 1918 ranges.
     */
    private fun isPrivateIpv4(ip: String): Boolean {
        val parts = ip.split(".")
        if (parts.size != 4) return false
        val a = parts[0].toIntOrNull() ?: return false
        val b = parts[1].toIntOrNull() ?: return false
        val c = parts[2].toIntOrNull() ?: return false
        val d = parts[3].toIntOrNull() ?: return false
        if (a !in 0..255 || b !in 0..255 || c !in 0..255 || d !in 0..255) return false
        return a == 192 && b == 168 || a == 10 || a == 172 && b in 16..31
    }

    /**
     * Moves the blocking connect onto the IO dispatcher; the result is only whether the port
     * accepted a connection.
     */
    suspend fun probePrinterAsync(ip: String, port: Int = 9100, timeoutMs: Int = 1200): Boolean =
        withContext(Dispatchers.IO) {
            isPortOpen(ip, port, timeoutMs)
        }

    /**
     * Each source below is tried in turn and the first non-generic name is returned through
     * ConfigReader.normalizeModelName. The network steps can block for roughly 450 ms for SNMP,
     * 650 ms per web path and 500 ms for PJL, so this must not run on the main thread.
     */
    private fun resolvePrinterName(
        ip: String,
        preferLive: Boolean,
        info: ProbeResult?,
        fallbackName: String?
    ): String {
        val cached = fallbackName
        if (!cached.isNullOrBlank() && !PrinterUtils.isGenericTitle(cached)) {
            return ConfigReader.normalizeModelName(cached)
        }
        val fallbackDisplayName = info?.displayName?.trim().orEmpty()
        // A display name containing the IP is treated as an address label rather than a model.
        if (fallbackDisplayName.isNotBlank() && !PrinterUtils.isGenericTitle(fallbackDisplayName) && !fallbackDisplayName.contains(ip)) {
            return ConfigReader.normalizeModelName(fallbackDisplayName)
        }

        val snmpInfo = PrinterUtils.queryDeviceInfo(ip, 450)
        val snmpModel = snmpInfo?.resolveModelName().orEmpty()
        if (snmpModel.isNotBlank() && !PrinterUtils.isGenericTitle(snmpModel)) {
            return ConfigReader.normalizeModelName(snmpModel)
        }

        // Paths are fetched in this order, and the loop stops at the first page that yields a
        // name.
        val webPaths = listOf("/etc/mnt_info.csv", "/general/status.html", "/general/information.html", "/PRESENTATION/HTML/TOP/INDEX.HTML", "/")
        // 650 already lies inside 350..1200, so each connect and read timeout is 650 ms.
        val timeout = 650.coerceIn(350, 1200)
        var model: String? = null
        var serverManufacturer = ""

        for (path in webPaths) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("http://$ip$path")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = timeout
                connection.readTimeout = timeout
                connection.instanceFollowRedirects = true
                // Reading a header opens the connection, and it happens before the status check,
                // so a maker taken from the Server header survives non-2xx responses and later
                // failures.
                val serverHeader = connection.getHeaderField("Server").orEmpty()
                if (serverHeader.contains("epson", ignoreCase = true)) {
                    serverManufacturer = "EPSON"
                }
                val code = connection.responseCode
                if (code !in 200..299) {
                    connection.disconnect()
                    continue
                }

                val body = PrinterUtils.readResponseBody(connection)
                connection.disconnect()
                // An empty body moves on to the next path.
                if (body.isBlank()) continue

                // For the CSV path, a model-number match is preferred over the page title; the
                // maker word is prefixed only when missing.
                if (path.endsWith(".csv", ignoreCase = true)) {
                    val brotherNameMatch = brotherNameRegex.find(body)
                    val brotherName = brotherNameMatch?.value?.trim()
                    if (brotherName != null && !PrinterUtils.isGenericTitle(brotherName)) {
                        model = if (brotherName.contains("brother", ignoreCase = true)) brotherName else "Brother $brotherName"
                        break
                    }
                }

                val titleMatch = Regex("<title>([^<]+)</title>", RegexOption.IGNORE_CASE).find(body)
                val titleName = titleMatch?.groupValues?.getOrNull(1)?.trim()
                if (!titleName.isNullOrBlank() && !PrinterUtils.isGenericTitle(titleName)) {
                    model = titleName
                    // Adds the Server header maker when the title lacks it.
                    if (serverManufacturer.isNotEmpty() && !model.contains(serverManufacturer, ignoreCase = true)) {
                        model = "$serverManufacturer $model"
                    }
                    break
                }

                val fallbackMatch = brotherNameRegex.find(body)
                if (fallbackMatch != null) {
                    val bName = fallbackMatch.value.trim()
                    if (!PrinterUtils.isGenericTitle(bName)) {
                        model = if (bName.contains("brother", ignoreCase = true)) bName else "Brother $bName"
                        break
                    }
                }
            } catch (_: Exception) {
                // continue
            } finally {
                // Also runs after break and continue, so every connection opened in the loop is
                // released.
                connection?.disconnect()
            }
        }

        // 只识别到 Server 头的厂商时，按喷墨机命名
        if (model == null && serverManufacturer.isNotEmpty()) {
            // With only a Server header and no model, a name is built from the maker and the IP.
            model = "$serverManufacturer 喷墨打印机 ($ip)"
        }

        val host = model
        if (!host.isNullOrBlank() && !PrinterUtils.isGenericTitle(host)) {
            return ConfigReader.normalizeModelName(host)
        }

        // Collects whatever names were seen so the inkjet test below can skip the PJL query; model
        // only reaches this point if it was judged generic.
        val explicitModelHint = listOfNotNull(
            fallbackName,
            fallbackDisplayName.takeIf { it.isNotBlank() },
            snmpInfo?.brotherDeviceId?.takeIf { it.isNotBlank() },
            model
        ).joinToString(" | ")

        // The PJL query runs only when preferLive is set and no seen name looks like an inkjet.
        if (preferLive && !PrinterUtils.isInkjetModel(explicitModelHint)) {
            // 通过 9100 端口发送 PJL INFO ID 查询型号
            val pjlName = try {
                Socket().use { socket ->
                    socket.soTimeout = 500
                    // The connect timeout and soTimeout are both 500 ms, so neither the connect
                    // nor the read waits longer than that.
                    socket.connect(InetSocketAddress(ip, 9100), 500)
                    val out = socket.getOutputStream()
                    val cmd = "\u001B%-12345X@PJL INFO ID\r\n\u001B%-12345X\r\n"
                    out.write(cmd.toByteArray(Charsets.US_ASCII))
                    out.flush()
                    val buffer = ByteArray(512)
                    // A single read of at most 512 bytes, so only the part of the reply that has
                    // arrived by then is examined.
                    val read = socket.getInputStream().read(buffer)
                    if (read > 0) {
                        val text = String(buffer, 0, read, Charsets.UTF_8)
                        // Takes the first double-quoted text in the reply as the model name.
                        val match = Regex("\"([^\"]+)\"").find(text)
                        match?.groupValues?.getOrNull(1)?.trim()
                    } else null
                }
            } catch (_: Exception) {
                null
            }
            if (!pjlName.isNullOrBlank() && !PrinterUtils.isGenericTitle(pjlName)) {
                return ConfigReader.normalizeModelName(pjlName)
            }
        }

        // 主机名以 BRW / BRN 开头的设备视为 Brother
        val isBrother = fallbackDisplayName.uppercase().startsWith("BRW") ||
                        fallbackDisplayName.uppercase().startsWith("BRN")
        // Display names starting BRW or BRN get the generic maker title; otherwise preferLive
        // picks the scan-item title over the default name, each formatted with the IP.
        return if (isBrother) {
            context.getString(R.string.printer_discover_generic_brother, ip)
        } else if (preferLive) {
            context.getString(R.string.printer_scan_item_title, ip)
        } else {
            context.getString(R.string.printer_default_name, ip)
        }
    }
}

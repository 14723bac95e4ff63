package app.printing

import app.naming.PrinterNameChooser
import app.printer.IppHelper
import app.printer.IppPrinterInfo
import app.printer.MediaSizeMode
import app.printer.PrinterDiscovery
import app.printer.PrinterOptionUtils
import app.printer.ScaleMode
import app.printer.SnmpPrinterIdentity
import app.calls.MqttConnection
import app.calls.PairingCodec
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.nio.charset.Charset
import java.util.Locale

/**
 * Printer classification and probing helpers shared by discovery, printing and the screen: which
 * addresses are demo, remote or system entries, what a model name says about the printer, how IPP
 * media-source and output-bin keywords map to the app's choices, and the SNMP/HTTP identity
 * probes. The model lists live in PrinterDiscovery's companion.
 */
object PrinterUtils {

    // The same demo list and remote rule as BrotherSocketPrinter's companion (the older engine).
    private val DEMO_HOSTS = setOf("127.0.0.1", "192.168.1.999", "10.0.0.999", "0.0.0.0", "demo", "demo.printer")

    /** Demo addresses (127.0.0.1, *.999, "demo" ...) are never dialled; jobs to them are simulated. */
    @JvmStatic
    fun isBlockedHost(host: String?): Boolean {
        val trimmed = host?.trim()?.lowercase(Locale.ROOT) ?: return false
        return trimmed in DEMO_HOSTS || trimmed.endsWith(".999")
    }

    /** The screen's name for [isBlockedHost] when it decides the demo flag of a network job. */
    @JvmStatic
    fun isHalftoneHost(host: String?): Boolean = isBlockedHost(host)

    /** "remote://code", "remote:code" or a bare 6-digit pairing code: a job for the home gateway. */
    @JvmStatic
    fun isRemoteHost(host: String?): Boolean {
        val trimmed = host?.trim()?.lowercase(Locale.ROOT) ?: return false
        if (trimmed.startsWith("remote://") || trimmed.startsWith("remote:")) return true
        // A pairing code: 6 digits, or the 6-character code PairingCodec hands out.
        return PairingCodec.isValidInput(trimmed)
    }

    @JvmStatic
    fun isGatewayCode(address: String?): Boolean = isRemoteHost(address)

    /** The pairing code of a gateway address, as the relay keys it. */
    @JvmStatic
    fun toGatewayCode(address: String): String = PairingCodec.normalizeCode(address)

    @JvmStatic
    fun isGenericTitle(title: String?): Boolean = PrinterNameChooser.isGenericTitle(title)

    @JvmStatic
    fun isInkjetModel(name: String?): Boolean = PrinterDiscovery.isInkjetModel(name)

    @JvmStatic
    fun isNonPrinter(name: String?): Boolean = PrinterDiscovery.isNonPrinter(name)

    /** True when the printer is better addressed over IPP 631 than raw 9100. */
    @JvmStatic
    fun isUsableModel(name: String?, hasRaw: Boolean, hasIpp: Boolean, info: IppPrinterInfo?): Boolean =
        PrinterDiscovery.isUsableModel(name, hasRaw, hasIpp, info)

    /** True when the printer can print both sides by itself. */
    @JvmStatic
    fun isSupportedModel(name: String?, info: IppPrinterInfo? = null, pjlDuplex: Boolean? = null, assumeDuplex: Boolean? = null): Boolean =
        PrinterDiscovery.isSupportedModel(name, info, pjlDuplex, assumeDuplex)

    /** Host-based GDI lasers (Brother HL-1110/2xxx/7xxx families, Lenovo LJ/M) that need the banded raster. */
    @JvmStatic
    fun matchesKnownFamily(descriptor: String?): Boolean = PrinterDiscovery.isLegacyGdiModel(descriptor)

    /** Brother models that take PCL themselves (HL-L5xxx/6xxx/8xxx/9xxx class). */
    @JvmStatic
    fun isKnownPrinter(descriptor: String?): Boolean =
        descriptor != null && PrinterOptionUtils.BROTHER_PATTERN.containsMatchIn(descriptor)

    /** Printers that speak a page language (PCL, PostScript, BR-Script) of their own. */
    @JvmStatic
    fun isSupportedPrinter(descriptor: String?): Boolean =
        descriptor != null && PrinterDiscovery.isPageLanguageModel(descriptor)

    /** A device ID or description whose command set is PCL and nothing richer (no PostScript/PDF). */
    @JvmStatic
    fun isPclOnly(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        val cmd = Regex("(?i)(?:^|;)\\s*(?:CMD|COMMAND SET)\\s*:\\s*([^;]*)").find(text)?.groupValues?.get(1) ?: text
        val upper = cmd.uppercase(Locale.ROOT)
        val hasPcl = Regex("\\bPCL(?:5E|5C|6|XL)?\\b").containsMatchIn(upper)
        val richer = listOf("POSTSCRIPT", "BRSCRIPT", "PDF", "URF", "PWG").any { upper.contains(it) } ||
            Regex("\\bPS\\b").containsMatchIn(upper)
        return hasPcl && !richer
    }

    /** The paper source an IPP media-source keyword stands for: AUTO for "auto", null when unknown. */
    @JvmStatic
    fun parseInputSource(keyword: String?): ScaleMode? {
        val k = keyword?.trim()?.lowercase(Locale.ROOT) ?: return null
        if (k.isEmpty()) return null
        return when {
            k in setOf("auto", "automatic", "auto-select", "default") -> ScaleMode.AUTO
            k in setOf("manual", "manual-feed", "msi", "smh", "front") -> ScaleMode.BYPASS_MANUAL
            k in setOf("mp-tray", "mptray", "multi-purpose-tray", "multi-purpose", "multipurpose", "mp", "by-pass-tray",
                "bypass-tray", "by-pass", "bypass", "stack-bypass", "alternate") -> ScaleMode.MP_TRAY
            k in setOf("tray-1", "tray1", "main", "upper", "cassette", "cassette-1", "drawer-1", "input-tray-1", "feeder-1", "top") -> ScaleMode.TRAY_1
            k in setOf("tray-2", "tray2", "lower", "middle", "cassette-2", "drawer-2", "input-tray-2", "feeder-2") -> ScaleMode.TRAY_2
            k in setOf("tray-3", "tray3", "tray-4", "large-capacity", "lct", "cassette-3", "drawer-3", "bottom") -> ScaleMode.TRAY_3
            k in setOf("rear", "rear-feed", "photo", "hagaki", "disc") -> ScaleMode.REAR_FEED
            k in setOf("envelope", "env", "env-feeder") -> ScaleMode.ENVELOPE
            else -> null
        }
    }

    @JvmStatic
    fun paperSourceFromKeyword(keyword: String?): ScaleMode? = parseInputSource(keyword)

    @JvmStatic
    fun findTray(keyword: String?): ScaleMode? = parseInputSource(keyword)

    /** The output bin an IPP output-bin keyword stands for; a bin the app has no name for is CUSTOM_IPP_BIN. */
    @JvmStatic
    fun parseOutputBin(keyword: String?): MediaSizeMode {
        val k = keyword?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return when {
            k.isEmpty() || k == "auto" || k == "default" -> MediaSizeMode.AUTO_DEFAULT
            k in setOf("face-down", "top", "standard", "center", "tray-1") -> MediaSizeMode.FACE_DOWN_TOP
            k in setOf("face-up", "rear", "straight") -> MediaSizeMode.FACE_UP_REAR
            k == "bottom" || k == "lower" -> MediaSizeMode.LOWER_BIN
            k in setOf("side", "left", "right", "middle") || k.startsWith("stacker-") -> MediaSizeMode.SIDE_STACKER
            else -> MediaSizeMode.CUSTOM_IPP_BIN
        }
    }

    @JvmStatic
    fun outputBinFromKeyword(keyword: String?): MediaSizeMode = parseOutputBin(keyword)

    /** The IPP probe run for one host during identity lookups. */
    @JvmStatic
    fun probeHost(host: String, timeoutMs: Int): IppPrinterInfo? = IppHelper.sendRequest(host, 631, timeoutMs, null)

    /** Reads an HTTP response body (at most 256 KiB) in the charset the server names, UTF-8 otherwise. */
    @JvmStatic
    fun readResponseBody(connection: HttpURLConnection): String {
        val charset = Regex("(?i)charset=([\\w-]+)").find(connection.contentType.orEmpty())?.groupValues?.get(1)
            ?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
        val out = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(8192)
            while (out.size() < 256 * 1024) {
                val read = input.read(buffer)
                if (read <= 0) break
                out.write(buffer, 0, read)
            }
        }
        return String(out.toByteArray(), charset)
    }

    @JvmStatic
    fun readBody(connection: HttpURLConnection): String = readResponseBody(connection)

    /** A web page that names the model (a model string or a "model name" field). */
    @JvmStatic
    fun isDeviceInfoPage(body: String): Boolean =
        PrinterDiscovery.brotherNameRegex.containsMatchIn(body) ||
            Regex("(?i)model\\s*name|product\\s*name|型号|機種").containsMatchIn(body)

    /** A status page of the printer's web interface. */
    @JvmStatic
    fun isStatusPage(body: String): Boolean =
        Regex("(?i)device\\s*status|printer\\s*status|toner|sleep|ready|打印机状态|设备状态").containsMatchIn(body)

    /**
     * SNMP v1 GET (community "public", UDP 161) of hrDeviceDescr, the IEEE 1284 device ID that
     * Brother printers publish, and sysDescr. Null when nothing answers within [timeoutMs].
     */
    @JvmStatic
    fun queryDeviceInfo(ip: String, timeoutMs: Int): SnmpPrinterIdentity? {
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                val request = SnmpCodec.getRequest(SnmpCodec.OIDS)
                socket.send(DatagramPacket(request, request.size, InetAddress.getByName(ip), 161))
                val buffer = ByteArray(4096)
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                val values = SnmpCodec.parseResponse(buffer.copyOf(packet.length))
                val hrDeviceDescr = values[SnmpCodec.OIDS[0]].orEmpty()
                val deviceId = values[SnmpCodec.OIDS[1]].orEmpty()
                val sysDescr = values[SnmpCodec.OIDS[2]].orEmpty()
                if (hrDeviceDescr.isBlank() && deviceId.isBlank() && sysDescr.isBlank()) null
                else SnmpPrinterIdentity(hrDeviceDescr, deviceId, sysDescr)
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Connects to one MQTT relay (the job-cancel message goes out through it). */
    @JvmStatic
    fun connectMqtt(host: String, port: Int, clientId: String, timeoutMs: Int, username: String?, password: String?, wsPath: String?): MqttConnection =
        MqttConnection.connect(host, port, clientId, timeoutMs, username, password, wsPath)

    // Text helpers of the OCR line ordering and the page-list summary.

    /** A CJK ideograph (U+4E00..U+9FFF, extension A U+3400..U+4DBF, compatibility U+F900..U+FAFF). */
    @JvmStatic
    fun isCjkChar(c: Char): Boolean = c in '\u4E00'..'\u9FFF' || c in '\u3400'..'\u4DBF' || c in '\uF900'..'\uFAFF'

    /** Full-width ASCII forms (U+FF01..U+FF5E) to ASCII, the ideographic space to a space. */
    @JvmStatic
    fun toHalfWidth(text: String): String = buildString(text.length) {
        for (c in text) {
            append(
                when (c) {
                    in '\uFF01'..'\uFF5E' -> c - 0xFEE0
                    '\u3000' -> ' '
                    else -> c
                }
            )
        }
    }

    @JvmStatic
    fun isAsciiLetter(c: Char): Boolean = c in 'A'..'Z' || c in 'a'..'z'

    /** A token trimmed, with inner runs of white space as one space. */
    @JvmStatic
    fun normalizeToken(token: String): String = token.trim().replace(Regex("\\s+"), " ")

    /** Just enough BER to send one SNMP v1 GetRequest and read the string values of its response. */
    private object SnmpCodec {
        val OIDS = listOf("1.3.6.1.2.1.25.3.2.1.3.1", "1.3.6.1.4.1.2435.2.3.9.1.1.7.0", "1.3.6.1.2.1.1.1.0")

        fun getRequest(oids: List<String>): ByteArray {
            val bindings = oids.map { tlv(0x30, tlv(0x06, encodeOid(it)) + byteArrayOf(0x05, 0x00)) }
            val pdu = tlv(0xA0, tlv(0x02, byteArrayOf(0x11)) + tlv(0x02, byteArrayOf(0)) + tlv(0x02, byteArrayOf(0)) +
                tlv(0x30, bindings.fold(ByteArray(0)) { a, b -> a + b }))
            return tlv(0x30, tlv(0x02, byteArrayOf(0)) + tlv(0x04, "public".toByteArray()) + pdu)
        }

        fun parseResponse(bytes: ByteArray): Map<String, String> {
            val result = HashMap<String, String>()
            // message > version, community, GetResponse-PDU > id, status, index, bindings
            val message = children(bytes, 0, bytes.size).firstOrNull() ?: return result
            val pdu = children(bytes, message.first, message.second).getOrNull(2) ?: return result
            val list = children(bytes, pdu.first, pdu.second).getOrNull(3) ?: return result
            for (binding in children(bytes, list.first, list.second)) {
                val parts = children(bytes, binding.first, binding.second)
                if (parts.size < 2 || bytes[parts[0].third].toInt() != 0x06) continue
                val oid = decodeOid(bytes.copyOfRange(parts[0].first, parts[0].second))
                if (bytes[parts[1].third].toInt() == 0x04) {
                    result[oid] = String(bytes.copyOfRange(parts[1].first, parts[1].second), Charsets.UTF_8).trim()
                }
            }
            return result
        }

        /** Each element inside [start, end): (content start, content end, tag offset). */
        private fun children(bytes: ByteArray, start: Int, end: Int): List<Triple<Int, Int, Int>> {
            val out = ArrayList<Triple<Int, Int, Int>>()
            var i = start
            while (i + 1 < end) {
                val tagAt = i
                var len = bytes[i + 1].toInt() and 0xFF
                var p = i + 2
                if (len and 0x80 != 0) {
                    val n = len and 0x7F
                    len = 0
                    repeat(n) { len = (len shl 8) or (bytes[p++].toInt() and 0xFF) }
                }
                if (p + len > end) break
                out.add(Triple(p, p + len, tagAt))
                i = p + len
            }
            return out
        }

        private fun tlv(tag: Int, content: ByteArray): ByteArray {
            val len = content.size
            val header = if (len < 0x80) byteArrayOf(tag.toByte(), len.toByte())
            else byteArrayOf(tag.toByte(), 0x82.toByte(), (len shr 8).toByte(), len.toByte())
            return header + content
        }

        private fun encodeOid(oid: String): ByteArray {
            val parts = oid.split('.').map { it.toLong() }
            val out = ByteArrayOutputStream()
            out.write((parts[0] * 40 + parts[1]).toInt())
            for (part in parts.drop(2)) {
                val groups = ArrayList<Int>()
                var v = part
                do { groups.add((v and 0x7F).toInt()); v = v shr 7 } while (v > 0)
                for (j in groups.indices.reversed()) out.write(groups[j] or if (j > 0) 0x80 else 0)
            }
            return out.toByteArray()
        }

        private fun decodeOid(bytes: ByteArray): String {
            if (bytes.isEmpty()) return ""
            val parts = arrayListOf((bytes[0].toInt() and 0xFF) / 40L, (bytes[0].toInt() and 0xFF) % 40L)
            var v = 0L
            for (k in 1 until bytes.size) {
                v = (v shl 7) or (bytes[k].toLong() and 0x7F)
                if (bytes[k].toInt() and 0x80 == 0) { parts.add(v); v = 0 }
            }
            return parts.joinToString(".")
        }
    }
}

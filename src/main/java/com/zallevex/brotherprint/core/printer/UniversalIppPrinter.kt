/*
 * Talks IPP over HTTP to a network printer, both to read its identity and to send it a PDF.
 * queryPrinterInfo posts a hand-encoded Get-Printer-Attributes request to each path in
 * CANDIDATE_IPP_PATHS in turn, and parseAttributesResponse turns the first usable reply into an
 * IppPrinterInfo. sendPdfPrintJob walks the same paths, optionally starting from a preferred one,
 * posting a Print-Job header followed by the raw PDF. Requests are written with DataOutputStream
 * as tag/length/value attributes through the two writeIpp helpers, and replies are read with
 * ByteBuffer. displayTitle relies on isHardwareNodeCode and cleanModelTitle to choose a readable
 * model name.
 */
package com.zallevex.brotherprint.core.printer

import app.printer.IppHelper
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通用 IPP 协议打印服务。
 *
 * 功能：
 * 1. 通过 Get-Printer-Attributes 探测打印机型号；
 * 2. 通过 Print-Job 将 PDF 二进制推送至打印机。
 */
object UniversalIppPrinter {

    /** IPP 默认端口。 */
    const val DEFAULT_IPP_PORT: Int = 631

    /** 结构化的 IPP 打印机探测结果。 */
    data class IppPrinterInfo(
        val ip: String,
        val port: Int,
        val ippPath: String,
        val printerName: String,
        val makeAndModel: String,
        val printerInfo: String = "",
        val supportsPdf: Boolean,
    ) {
        /**
         * 产出适合 UI 展示的打印机型号标题：
         * - 打印机自报的"人类可读"型号优先（如 "Brother ADS-3100 series"）；
         * - 跳过 "BRW" + 十六进制串这类硬件节点码；
         * - 都不可用时兜底为友好占位字符串。
         */
        val displayTitle: String
            get() {
                // Priority order is make-and-model, then printer-info, then printer-name;
                // candidates that are blank after trimming are dropped before any check.
                val candidates = listOf(makeAndModel, printerInfo, printerName)
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                // The first candidate that does not look like a node code wins, e.g. "Brother
                // ADS-3100 series" is shown as "Brother ADS-3100".
                val humanModel = candidates.firstOrNull { !isHardwareNodeCode(it) }
                if (humanModel != null) {
                    return cleanModelTitle(humanModel)
                }
                // When every candidate is a node code, the first one is shown uncleaned; only when
                // all three are blank does the placeholder with the IP appear.
                return candidates.firstOrNull() ?: "无线 IPP 打印机 ($ip)"
            }
    }

    /**
     * IPP 打印任务提交结果的语义化表示，方便 UI 与日志复用。
     */
    data class IppJobResponse(
        val success: Boolean,
        val statusCode: Int,
        val message: String,
    )

    /**
     * 依次尝试的常见 IPP 端点。
     */
    private val CANDIDATE_IPP_PATHS: List<String> = listOf(
        "/ipp/print",
        "/ipp/printer",
        "/ipp",
        "/printers/printer",
        "/",
    )

    /**
     * 判断给定字符串是否是打印机厂商自动生成的硬件节点码
     * （例如 "BRW" 或 "SEC" 后接十六进制串）。这类字符串
     * 不应该作为 UI 的型号标题展示，必须回退到下一个候选。
     */
    fun isHardwareNodeCode(name: String): Boolean {
        val trimmed = name.trim()
        // 去掉括号中的 "(IEEE 1284.4 D4)" 之类的标签。
        val body = trimmed.replace(Regex("\\s*\\([^)]*\\)$"), "").trim()
        /**
         * A string that was empty or held only a trailing parenthesised label counts as a node
         * code, so it is skipped as a title.
         */
        if (body.isEmpty()) return true

        val upper = body.uppercase()
        val known = listOf("BRW", "BRN", "BMN", "NPI", "SEC", "KM", "RNP", "CANON", "EPSON")
        for (prefix in known) {
            // The prefix needs at least six following characters, and the whole remainder must be
            // hex, e.g. "BRW0080927AFBCE" matches, while "BRN 123456" fails because the space is
            // not hex.
            if (upper.startsWith(prefix) && upper.length >= prefix.length + 6) {
                val tail = upper.substring(prefix.length)
                if (tail.all { it in '0'..'9' || it in 'A'..'F' }) {
                    return true
                }
            }
        }

        // 无空格、长度 ≥ 10、末 6 位为十六进制且至少含 4 个数字 —— 视为设备节点码。
        if (!upper.contains(' ') && upper.length >= 10) {
            val tailHex = upper.takeLast(6)
            if (tailHex.all { it in '0'..'9' || it in 'A'..'F' }) {
                val digits = upper.count { it in '0'..'9' }
                if (digits >= 4) return true
            }
        }
        return false
    }

    /**
     * 清洗打印机自报的型号标题，去掉对用户无意义的尾部信息：
     * 去掉 "series" 后缀、去掉末尾的 " [HEX]" 注释后缀。
     */
    fun cleanModelTitle(raw: String): String {
        var result = raw.trim()
        // Only a whitespace-separated "series" at the very end is removed, in any letter case.
        result = result.replace(Regex("\\s+series$", RegexOption.IGNORE_CASE), "")
        // This runs after the "series" removal, so "X series [ABCDEF]" becomes "X series": the
        // bracket was still present when the suffix check ran.
        result = result.replace(Regex("\\s+\\[([0-9A-Fa-f]{6,})]$"), "")
        return result.trim()
    }

    /**
     * 逐一尝试常见端点，返回第一个成功响应解析出的打印机信息。
     * 所有端点均不可用时返回 null。
     */
    suspend fun queryPrinterInfo(
        ip: String,
        port: Int = DEFAULT_IPP_PORT,
        timeoutMs: Int = 900,
    ): IppPrinterInfo? = withContext(Dispatchers.IO) {
        // Each path gets its own connection, and timeoutMs bounds the connect and the read
        // separately, so a dead host costs about two timeouts per path.
        for (path in CANDIDATE_IPP_PATHS) {
            var connection: HttpURLConnection? = null
            try {
                // The printer-uri inside the payload embeds the same path as the HTTP URL being
                // called.
                val requestBytes = buildGetPrinterAttributesPayload(ip, port, path)
                connection =
                    (URL("http://${IppHelper.uriHost(ip)}:$port$path").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = timeoutMs
                        readTimeout = timeoutMs
                        doOutput = true
                        doInput = true
                        useCaches = false
                        setRequestProperty("Content-Type", "application/ipp")
                        setRequestProperty("Accept", "application/ipp")
                    }

                connection.outputStream.use { it.write(requestBytes) }
                val httpCode = connection.responseCode
                // A non-2xx reply is not parsed; its error stream is closed and the next path is
                // tried.
                if (httpCode !in 200..299) {
                    connection.errorStream?.close()
                    continue
                }

                val responseBytes = connection.inputStream.use { it.readBytes() }
                val parsed = parseAttributesResponse(ip, port, path, responseBytes)
                // A null parse (a reply shorter than 9 bytes or an IPP status above 0x00FF) falls
                // through to the next path.
                if (parsed != null) return@withContext parsed
            } catch (e: Exception) {
                // 继续尝试下一个端点。
            } finally {
                // Runs on continue, on return and after a swallowed exception alike, so every
                // attempted connection is released.
                connection?.disconnect()
            }
        }
        // Reached only when no path produced a parseable successful reply.
        null
    }

    /**
     * 向打印机提交 PDF 打印任务。
     *
     * @param pdfBytes PDF 二进制数据。
     * @param copies   打印份数。
     * @param jobTitle 作业名称。
     * @return 语义化的提交结果。
     */
    suspend fun sendPdfPrintJob(
        ip: String,
        port: Int = DEFAULT_IPP_PORT,
        preferredPath: String? = null,
        pdfBytes: ByteArray,
        copies: Int = 1,
        jobTitle: String = "ZalleVex-HD-Print",
    ): IppJobResponse = withContext(Dispatchers.IO) {
        // 先尝试指定的路径，再回退到完整候选列表。
        val pathsToTry = if (!preferredPath.isNullOrBlank()) {
            // The preferred path is tried first and removed from the fallback list. A preferred
            // path that is not in the list is simply tried before all five standard ones.
            listOf(preferredPath) + CANDIDATE_IPP_PATHS.filter { it != preferredPath }
        } else {
            CANDIDATE_IPP_PATHS
        }

        // Every failing path overwrites this value, so the final message reports why the last path
        // tried failed.
        var lastError = "未响应 IPP 631 端口"
        for (path in pathsToTry) {
            try {
                val ippHeader = buildPrintJobHeader(ip, port, path, copies, jobTitle)
                val connection =
                    (URL("http://${IppHelper.uriHost(ip)}:$port$path").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 4500
                        readTimeout = 30000
                        doOutput = true
                        doInput = true
                        useCaches = false
                        // The declared length is header plus PDF, so exactly those bytes must be
                        // written; the body streams out instead of being held by the connection.
                        setFixedLengthStreamingMode(ippHeader.size + pdfBytes.size)
                        setRequestProperty("Content-Type", "application/ipp")
                        setRequestProperty("Accept", "application/ipp")
                    }

                // The 64 KiB buffer batches writes of the header and the PDF before they reach the
                // socket.
                connection.outputStream.buffered(65536).use { out ->
                    out.write(ippHeader)
                    out.write(pdfBytes)
                    out.flush()
                }

                val httpStatus = connection.responseCode
                // An HTTP error records the status and path, then moves on to the next path.
                if (httpStatus !in 200..299) {
                    lastError = "HTTP $httpStatus ($path)"
                    continue
                }

                val responseBytes = connection.inputStream.use { it.readBytes() }
                // Bytes 2–3 of an IPP reply hold the status code, big-endian. For example, 01 01
                // 00 00 gives 0x0000, a success, while 0x0400 falls outside 0x0000..0x00FF and the
                // next path is tried.
                if (responseBytes.size >= 4) {
                    val ippStatus =
                        ((responseBytes[2].toInt() and 0xFF) shl 8) or
                            (responseBytes[3].toInt() and 0xFF)
                    return@withContext if (ippStatus in 0x0000..0x00FF) {
                        IppJobResponse(
                            success = true,
                            statusCode = ippStatus,
                            message = "IPP 无线打印发送成功 ($ip:$port$path)",
                        )
                    } else {
                        lastError = "IPP 状态码 0x${ippStatus.toString(16).uppercase()}"
                        continue
                    }
                }

                // A 2xx reply with fewer than four bytes cannot be checked, so it is reported as
                // submitted with status 0.
                return@withContext IppJobResponse(
                    success = true,
                    statusCode = 0,
                    message = "IPP 无线打印已提交 ($ip:$port$path)",
                )
            } catch (e: Exception) {
                // Exceptions from URL building, connecting, writing or reading all become the
                // error text, and the loop continues.
                lastError = e.localizedMessage ?: e.javaClass.simpleName
                // 尝试下一个路径。
            }
        }

        // Reached only after every path failed; statusCode -1 marks a failure that has no IPP
        // status.
        IppJobResponse(
            success = false,
            statusCode = -1,
            message = "IPP 打印未能完成：$lastError",
        )
    }

    // ------------------------------------------------------------------
    // IPP 二进制编码辅助方法
    // ------------------------------------------------------------------

    internal fun buildGetPrinterAttributesPayload(ip: String, port: Int, path: String): ByteArray {
        // The layout is a 2-byte version, a 2-byte operation id and a 4-byte request id, followed
        // by attribute groups.
        val baos = ByteArrayOutputStream(256)
        DataOutputStream(baos).let { out ->
            out.writeByte(0x01); out.writeByte(0x01) // version 1.1
            out.writeShort(0x000B) // Get-Printer-Attributes
            out.writeInt(1)
            out.writeByte(0x01) // operation-attributes-tag

            // IPP requires attributes-charset and then attributes-natural-language as the first
            // operation attributes, so this order must stay.
            writeIppStringAttr(out, 0x47, "attributes-charset", "utf-8")
            writeIppStringAttr(out, 0x48, "attributes-natural-language", "en")
            writeIppStringAttr(out, 0x45, "printer-uri", "ipp://${IppHelper.uriHost(ip)}:$port$path")
            writeIppStringAttr(out, 0x44, "requested-attributes", "printer-make-and-model")
            // An empty name marks an additional value of the previous attribute, so these three
            // keywords join printer-make-and-model in one requested-attributes set.
            writeIppStringAttr(out, 0x44, "", "printer-info")
            writeIppStringAttr(out, 0x44, "", "printer-name")
            writeIppStringAttr(out, 0x44, "", "document-format-supported")

            out.writeByte(0x03) // end-of-attributes-tag
            out.flush()
        }
        return baos.toByteArray()
    }

    internal fun buildPrintJobHeader(
        ip: String,
        port: Int,
        path: String,
        copies: Int,
        jobTitle: String,
    ): ByteArray {
        val baos = ByteArrayOutputStream(512)
        DataOutputStream(baos).let { out ->
            out.writeByte(0x01); out.writeByte(0x01) // version 1.1
            out.writeShort(0x0002) // Print-Job
            // Request id 2, distinct from the probe's 1; the reply's id is not checked by
            // sendPdfPrintJob.
            out.writeInt(2)
            out.writeByte(0x01) // operation-attributes-tag

            writeIppStringAttr(out, 0x47, "attributes-charset", "utf-8")
            writeIppStringAttr(out, 0x48, "attributes-natural-language", "zh-cn")
            writeIppStringAttr(out, 0x45, "printer-uri", "ipp://${IppHelper.uriHost(ip)}:$port$path")
            writeIppStringAttr(out, 0x42, "requesting-user-name", "ZalleVex")
            writeIppStringAttr(out, 0x42, "job-name", jobTitle)
            writeIppStringAttr(out, 0x49, "document-format", "application/pdf")
            // The job-attributes group is emitted only for more than one copy, so a single copy
            // sends no copies attribute at all.
            if (copies > 1) {
                out.writeByte(0x02) // job-attributes-tag
                writeIppIntAttr(out, 0x21, "copies", copies)
            }

            // The document data follows the end tag directly; sendPdfPrintJob appends the PDF
            // right after these bytes.
            out.writeByte(0x03) // end-of-attributes-tag
            out.flush()
        }
        return baos.toByteArray()
    }

    /**
     * Writes tag, name length, name, value length and value. The lengths are UTF-8 byte counts,
     * not character counts, e.g. a two-character Chinese job name gives 6.
     */
    private fun writeIppStringAttr(out: DataOutputStream, valueTag: Int, name: String, value: String) {
        val nameBytes = name.toByteArray(StandardCharsets.UTF_8)
        val valBytes = value.toByteArray(StandardCharsets.UTF_8)
        out.writeByte(valueTag)
        out.writeShort(nameBytes.size)
        if (nameBytes.isNotEmpty()) out.write(nameBytes)
        out.writeShort(valBytes.size)
        if (valBytes.isNotEmpty()) out.write(valBytes)
    }

    /**
     * Integer values always carry length 4, followed by the value as a big-endian int.
     */
    private fun writeIppIntAttr(out: DataOutputStream, valueTag: Int, name: String, value: Int) {
        val nameBytes = name.toByteArray(StandardCharsets.UTF_8)
        out.writeByte(valueTag)
        out.writeShort(nameBytes.size)
        out.write(nameBytes)
        out.writeShort(4)
        out.writeInt(value)
    }

    private fun parseAttributesResponse(
        ip: String,
        port: Int,
        path: String,
        bytes: ByteArray,
    ): IppPrinterInfo? {
        // Nine bytes is the 8-byte header plus at least one tag byte.
        if (bytes.size < 9) return null

        val buf = ByteBuffer.wrap(bytes)
        buf.get() // 主版本号
        buf.get() // 次版本号
        val statusCode = buf.short.toInt() and 0xFFFF
        // Only status codes 0x0000..0x00FF, the successful range, produce printer info.
        if (statusCode > 0x00FF) return null

        buf.int // 请求 ID，本场景忽略。

        var printerName = ""
        var makeAndModel = ""
        var printerInfo = ""
        var supportsPdf = false
        var lastAttrName = ""

        while (buf.hasRemaining()) {
            val tag = buf.get().toInt() and 0xFF
            if (tag == 0x03) break // end-of-attributes-tag
            // Tags 0x00–0x0F are group delimiters with no name or value, so reading resumes at the
            // next byte.
            if (tag <= 0x0F) continue // 属性分组分隔符，无负载。

            // Each length is checked against the remaining bytes; a truncated reply stops parsing
            // and keeps the values already collected.
            if (buf.remaining() < 2) break
            val nameLen = buf.short.toInt() and 0xFFFF
            if (buf.remaining() < nameLen) break
            val nameBytes = ByteArray(nameLen)
            buf.get(nameBytes)
            // A zero-length name marks an additional value, so it inherits the last named
            // attribute, e.g. each extra document-format-supported entry is still checked for
            // "pdf".
            val attrName =
                if (nameLen > 0) String(nameBytes, StandardCharsets.UTF_8) else lastAttrName
            if (nameLen > 0) lastAttrName = attrName

            if (buf.remaining() < 2) break
            val valLen = buf.short.toInt() and 0xFFFF
            if (buf.remaining() < valLen) break
            val valBytes = ByteArray(valLen)
            buf.get(valBytes)

            val strVal: String? = when (tag) {
                // Language-tagged text is laid out as langLen, lang, txtLen, text; the language is
                // skipped. For example, 00 02 'e' 'n' 00 03 'A' 'B' 'C' yields "ABC".
                0x35, 0x36 -> {
                    if (valBytes.size >= 4) {
                        val sub = ByteBuffer.wrap(valBytes)
                        val langLen = sub.short.toInt() and 0xFFFF
                        if (sub.remaining() >= langLen + 2) {
                            sub.position(sub.position() + langLen)
                            val txtLen = sub.short.toInt() and 0xFFFF
                            if (sub.remaining() >= txtLen) {
                                val txtBytes = ByteArray(txtLen)
                                sub.get(txtBytes)
                                String(txtBytes, StandardCharsets.UTF_8).trim()
                            } else null
                        } else null
                    } else null
                }
                // String-like tags are decoded directly; any other tag, such as integer, enum or
                // boolean, yields null and the attribute is skipped.
                0x41, 0x42, 0x44, 0x45, 0x47, 0x48, 0x49 ->
                    String(valBytes, StandardCharsets.UTF_8).trim()
                else -> null
            }

            if (strVal.isNullOrBlank()) continue

            // For the three name fields the first non-blank value wins; supportsPdf turns true as
            // soon as any supported format mentions "pdf".
            when (attrName) {
                "printer-name" -> if (printerName.isBlank()) printerName = strVal
                "printer-make-and-model" -> if (makeAndModel.isBlank()) makeAndModel = strVal
                "printer-info" -> if (printerInfo.isBlank()) printerInfo = strVal
                "document-format-supported" -> if (strVal.contains("pdf", ignoreCase = true))
                    supportsPdf = true
            }
        }

        // Info is returned even when every field is blank, so any successful reply ends the path
        // search in queryPrinterInfo.
        return IppPrinterInfo(
            ip = ip,
            port = port,
            ippPath = path,
            printerName = printerName,
            makeAndModel = makeAndModel,
            printerInfo = printerInfo,
            supportsPdf = supportsPdf,
        )
    }
}

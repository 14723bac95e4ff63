/*
 * Runs a print job for a PDF along one of four paths. The demo path renders and encodes pages into
 * memory without a printer. The cloud-relay path handles pairing codes. The IPP path sends a
 * processed PDF to port 631. The raw TCP path streams compressed 1-bit raster pages to port 9100.
 * executePrintJob picks the path from the config and address, turns every exception into a
 * PrintResult, and falls back from raw 9100 to IPP only while no page data has been written.
 * cancelAndAbortPrinter runs alongside a job: it raises a volatile cancel flag that loops and
 * callbacks poll, and closes the volatile live socket.
 */
package com.zallevex.brotherprint.core.printer

import android.net.Uri
import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay
import com.zallevex.brotherprint.core.remote.QrCodeCodec
import com.zallevex.brotherprint.core.render.Pdf600DpiRenderer
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Brother 打印调度引擎：Raw TCP 9100 光栅化压缩下发、IPP 631 通道、远程网关中继，
 * 以及演示打印机地址的模拟打印链路。
 */
class BrotherSocketPrinter(private val pdfRenderer: Pdf600DpiRenderer) {

    /**
     * Snapshot passed to the onProgress callback. currentPageNumber is the page index plus one.
     * overallPercent is computed by each pipeline from the page's position and a stage percentage,
     * then clamped.
     */
    data class PrintProgress(
        val currentPageNumber: Int,   // 当前正在执行的页码
        val totalPagesToPrint: Int,   // 总处理页数
        val stageMessage: String,     // 当前状态日志标签
        val overallPercent: Int,      // 总进度 (0-100)
        val isDemoMode: Boolean       // 是否为无打印机模拟（离线自测）模式
    )

    /**
     * Returned by executePrintJob in every case, including failures. totalCompressedBytes holds
     * encoded raster bytes on the demo and raw paths, the PDF size on IPP, and the relayed payload
     * size on the remote path. isCancelled is set only by the cancellation branches of
     * executePrintJob.
     */
    data class PrintResult(
        val success: Boolean,
        val isDemoMode: Boolean,      // 指示当前是否走了演示模拟链路
        val pagesPrinted: Int,
        val totalCompressedBytes: Long,
        val summaryMessage: String,
        val isCancelled: Boolean = false
    )

    /**
     * printerIp doubles as the routing key: a demo address, a remote pairing code, or a LAN host.
     * An empty pageIndicesToPrint makes executePrintJob fail at once, and the list order is the
     * print order. dpiMode and protocolMode reach only the raster job header; the IPP export does
     * not receive dpiMode.
     */
    data class PrintJobConfig(
        val pdfUri: Uri,
        val printerIp: String,
        val pageIndicesToPrint: List<Int>,  // 待打印页下标 (0-based index 列表)
        val copies: Int = 1,
        val dpiMode: Pdf600DpiRenderer.PrintDpiMode = Pdf600DpiRenderer.PrintDpiMode.DPI_600,
        val threshold: Int = 146,           // 1-bit 二值化阈值
        val preserveMicroGaps: Boolean = false,
        val removePaperShadow: Boolean = false,
        val enableHalftone: Boolean = true, // 默认开启半色调抖动
        val forceDemoMode: Boolean = false, // 强制开启模拟引擎自测
        val useIppProtocol: Boolean = false, // 默认走 Raw Socket 9100
        val ippPath: String? = null,         // IPP 协议端点路径
        val protocolMode: BrotherGdiProtocolEncoder.ProtocolMode = BrotherGdiProtocolEncoder.ProtocolMode.GDI_600_PACKBITS
    )

    /**
     * Socket of the raw 9100 job in progress. It is published so cancelAndAbortPrinter, on another
     * thread, can close it and make a blocked connect or write fail at once.
     */
    @Volatile
    private var activeSocket: Socket? = null

    /**
     * Set by cancelAndAbortPrinter and cleared when each executePrintJob starts. Pipelines poll it
     * between pages and inside render and encode callbacks, so a cancel takes effect at the next
     * check, not instantly.
     */
    @Volatile
    private var cancelRequested: Boolean = false

    /**
     * Becomes true just before the first page's raster data is written to the 9100 stream.
     * executePrintJob reads it to decide whether retrying over IPP could send pages the printer
     * may already have.
     */
    @Volatile
    private var rawPageDataStarted: Boolean = false

    companion object {
        const val RAW_PRINT_PORT = 9100
        /**
         * Bounds only the TCP connect of a raw job.
         */
        private const val CONNECT_TIMEOUT_MS = 4500
        /**
         * Applied as the socket's SO_TIMEOUT, which limits each blocking read.
         */
        private const val READ_WRITE_TIMEOUT_MS = 25000

        // 演示打印机地址名单
        private val DEMO_PRINTER_IPS = setOf(
            "127.0.0.1", "192.168.1.999", "10.0.0.999", "0.0.0.0", "demo", "demo.printer"
        )

        fun isDemoPrinterIp(ip: String): Boolean {
            val trimmed = ip.trim().lowercase()
            return trimmed in DEMO_PRINTER_IPS || trimmed.endsWith(".999")
        }

        fun isRemoteGatewayIp(ip: String): Boolean {
            val trimmed = ip.trim().lowercase()
            return trimmed.startsWith("remote://") || trimmed.startsWith("remote:") ||
                    (trimmed.replace("-", "").replace(" ", "").let { code ->
                        code.length == 6 && code.all { char -> char in '0'..'9' } && !code.contains('.')
                    })
        }

        /**
         * Turns the address text into the pairing code that the relay calls expect.
         */
        fun extractRemotePairingCode(ip: String): String {
            return QrCodeCodec.normalizePairingCode(ip)
        }
    }

    /**
     * 主动取消并中断当前打印链路（切断网络、向打印机发送中止与复位指令）
     */
    suspend fun cancelAndAbortPrinter(printerIp: String): String = withContext(Dispatchers.IO) {
        // The flag is raised first, so pipeline loops stop at their next check even if the network
        // steps below fail.
        cancelRequested = true
        // Marks cancellation on the relay side too, for jobs on the remote path.
        ZalleVexCloudRelay.requestCancelRemoteJobFlag()
        try {
            // Closing the live 9100 socket makes a blocked write in runRealSocketPrintPipeline
            // throw. executePrintJob then reports that I/O error as a cancel, because the flag is
            // already set. Errors from close are ignored.
            activeSocket?.close()
        } catch (e: Exception) { }
        activeSocket = null

        val trimmedIp = printerIp.trim()
        // Blank and demo addresses have no printer to notify, so they fall through to the
        // simulated-stop message.
        if (trimmedIp.isNotEmpty() && !isDemoPrinterIp(trimmedIp)) {
            if (isRemoteGatewayIp(trimmedIp)) {
                // Pairing-code addresses are stopped through the relay. The message returned
                // depends on whether the relay accepted the stop request.
                val pairingCode = extractRemotePairingCode(trimmedIp)
                val sent = ZalleVexCloudRelay.cancelRemotePrintJob(pairingCode)
                if (sent) {
                    return@withContext "🛑 已向家中网关 (${QrCodeCodec.formatPairingCodeDisplay(pairingCode)}) 发送紧急停止与打印机复位指令"
                } else {
                    return@withContext "🛑 已停止本地远程传输任务"
                }
            }
            // A second, short-lived connection carries the abort-and-reset sequence, because the
            // job's own socket was just closed. Any connect or write failure still yields a
            // message, one that points the user to the printer's panel.
            return@withContext try {
                Socket().use { s ->
                    s.tcpNoDelay = true
                    // The 3 s read timeout and 2.5 s connect timeout keep a cancel from stalling
                    // on an unreachable printer.
                    s.soTimeout = 3000
                    s.connect(InetSocketAddress(trimmedIp, RAW_PRINT_PORT), 2500)
                    val out = s.getOutputStream()
                    out.write(BrotherGdiProtocolEncoder.buildAbortAndResetSequence())
                    out.flush()
                }
                "🛑 已中断传输并向打印机 ($trimmedIp) 发送复位指令，后续页面已停止输出"
            } catch (e: Exception) {
                "🛑 已中断后续打印页发送（若打印机缓存中仍有 1~2 页正在走纸，可按打印机面板上的『取消/停止』键）"
            }
        }
        return@withContext "🛑 已停止当前模拟打印任务"
    }

    /**
     * 执行打印任务：按演示 / 远程网关 / IPP / Raw 9100 分派，Raw 9100 失败时回退至 IPP 通道。
     * @return 打印结果
     */
    suspend fun executePrintJob(
        config: PrintJobConfig,
        onProgress: (PrintProgress) -> Unit
    ): PrintResult = withContext(Dispatchers.IO) {
        // Cleared so that a cancel raised for a previous job does not stop this one.
        cancelRequested = false
        // Demo routing is checked before all other settings, so a forced demo never touches the
        // network, even for a pairing code.
        val shouldUseDemo = config.forceDemoMode || isDemoPrinterIp(config.printerIp)
        
        // Rejected before any rendering or connection work.
        if (config.pageIndicesToPrint.isEmpty()) {
            return@withContext PrintResult(false, shouldUseDemo, 0, 0L, "请先选择要打印的文档（支持 PDF / Word / Excel / PPT / 图片）")
        }

        try {
            if (shouldUseDemo) {
                runDemoPrintPipeline(config, onProgress)
            } else if (isRemoteGatewayIp(config.printerIp)) {
                runRemoteGatewayPrintPipeline(config, onProgress)
            } else if (config.useIppProtocol) {
                runIppPrintPipeline(config, onProgress)
            } else {
                try {
                    runRealSocketPrintPipeline(config, onProgress)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // Coroutine cancellation must not count as a raw-channel failure, or a cancel
                    // would start an IPP retry.
                    throw e
                } catch (e: Exception) {
                    // Raw 9100 在开始发送页面数据前失败时改走 IPP 631 通道
                    if (cancelRequested) throw kotlinx.coroutines.CancellationException("用户已手动停止打印任务")
                    // Once page data has gone out, the printer may hold part of the job, so the
                    // error is rethrown instead of resending. A failure before that, such as a
                    // refused connection on 9100, retries the whole job over IPP.
                    if (rawPageDataStarted) throw e
                    runIppPrintPipeline(config, onProgress)
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation, including the exceptions the pipelines throw themselves, becomes a
            // cancelled result. pagesPrinted is 0 even if some pages were already sent.
            PrintResult(false, shouldUseDemo, 0, 0L, "🛑 打印任务已手动停止，后续页面不再发送。", isCancelled = true)
        } catch (e: Exception) {
            // I/O errors caused by the cancel closing the socket arrive here, so the flag decides
            // between a cancelled result and a connection error.
            if (cancelRequested) {
                PrintResult(false, shouldUseDemo, 0, 0L, "🛑 打印任务已手动停止，后续页面不再发送。", isCancelled = true)
            } else {
                // Any other failure, such as an IPP rejection or a relay error, is reported with
                // the exception text and the address.
                PrintResult(
                    success = false,
                    isDemoMode = shouldUseDemo,
                    pagesPrinted = 0,
                    totalCompressedBytes = 0L,
                    summaryMessage = "打印机连接异常 (${config.printerIp}): ${e.localizedMessage ?: e.javaClass.simpleName}\n提示：请确认打印机与手机在同一 Wi-Fi，或在搜索列表中选择『🌐 系统通用打印通道』。"
                )
            }
        }
    }

    /**
     * 离线模拟打印：真实渲染并压缩页面到内存流，不连接打印机，每页延时模拟打印机处理。
     */
    private suspend fun runDemoPrintPipeline(
        config: PrintJobConfig,
        onProgress: (PrintProgress) -> Unit
    ): PrintResult {
        // At least 1 here, because executePrintJob rejects an empty list, so the divisions below
        // never divide by zero.
        val totalPages = config.pageIndicesToPrint.size
        var totalBytesSent = 0L
        // Scratch buffer that starts at 64 KiB and only grows if a page encodes larger.
        val demoByteStream = ByteArrayOutputStream(65536)

        // 模拟写入初始化报头到缓存流
        BrotherGdiProtocolEncoder.writeJobHeader(
            demoByteStream,
            copies = config.copies,
            dpiMode = config.dpiMode,
            protocolMode = config.protocolMode
        )
        var lastRenderedBlackRatio = 0.0f

        for ((index, pageIdx) in config.pageIndicesToPrint.withIndex()) {
            if (cancelRequested) {
                throw kotlinx.coroutines.CancellationException("用户已手动停止打印任务")
            }
            val humanPage = pageIdx + 1
            // Each page owns an equal slice of 0-100, and rendering fills its first 60 percent.
            // With 4 pages, index 1 starts at 25; its opening message shows 25 + 10/4 = 27, and
            // render at 50% shows 25 + 3000/400 = 32, clamped to 1..95. A cancel seen in the
            // render callback throws straight out of the renderer.
            val baseProgress = (index * 100) / totalPages
            
            // 1. 渲染阶段
            onProgress(PrintProgress(
                currentPageNumber = humanPage,
                totalPagesToPrint = totalPages,
                stageMessage = "[模拟打印] 第 $humanPage 页正在执行 ${config.dpiMode.label} 防粘连渲染...",
                overallPercent = baseProgress + (10 / totalPages),
                isDemoMode = true
            ))

            // 真实渲染页面 1-Bit 位图
            val page1Bit = pdfRenderer.renderPageTo1Bit(
                uri = config.pdfUri,
                pageIndex = pageIdx,
                dpiMode = config.dpiMode,
                threshold = config.threshold,
                preserveMicroGaps = config.preserveMicroGaps,
                removePaperShadow = config.removePaperShadow,
                enableHalftone = config.enableHalftone,
                onProgress = { pct -> 
                    if (cancelRequested) throw kotlinx.coroutines.CancellationException("用户已手动停止打印任务")
                    onProgress(PrintProgress(
                        currentPageNumber = humanPage,
                        totalPagesToPrint = totalPages,
                        stageMessage = "[模拟打印] 第 $humanPage 页 ${config.dpiMode.dpiValue}DPI 1-Bit 微白隙保护打包 ($pct%)...",
                        overallPercent = (baseProgress + ((pct * 60) / (100 * totalPages))).coerceIn(1, 95),
                        isDemoMode = true
                    ))
                }
            )
            // Only the last page's ratio survives the loop, so the toner coverage in the summary
            // describes that page alone.
            lastRenderedBlackRatio = page1Bit.blackPixelRatio

            // 2. 执行 PackBits 压缩
            demoByteStream.reset() // 为当前页面模拟字节流
            // The buffer is reset before each page, which discards the header and the previous
            // page, so memory holds one page at a time. The count comes from the encoder's return
            // value. Encoding fills the last 40 percent of the slice: with 4 pages, index 1 at 50%
            // gives 25 + (60 + 20)/4 = 45, clamped to 1..99.
            val currentPageCompressedBytes = BrotherGdiProtocolEncoder.writeCompressedPage(
                outputStream = demoByteStream,
                page = page1Bit,
                isCancelled = { cancelRequested },
                onLineProgress = { linePct ->
                    onProgress(PrintProgress(
                        currentPageNumber = humanPage,
                        totalPagesToPrint = totalPages,
                        stageMessage = "[模拟打印] 第 $humanPage 页 PackBits RLE 传输中 ($linePct%)...",
                        overallPercent = (baseProgress + ((60 + (40 * linePct / 100)) / totalPages)).coerceIn(1, 99),
                        isDemoMode = true
                    ))
                }
            )
            // Sum of per-page encoded sizes; header and footer bytes are not counted.
            totalBytesSent += currentPageCompressedBytes

            // 模拟打印机逐页处理的延时
            delay(220L)
        }

        // 结束帧封包模拟
        BrotherGdiProtocolEncoder.writeJobFooter(demoByteStream)
        
        // Final 100% report, sent after the footer is encoded into the scratch buffer.
        onProgress(PrintProgress(
            currentPageNumber = totalPages,
            totalPagesToPrint = totalPages,
            stageMessage = "模拟打印完成 (${config.dpiMode.label} 校验通过)",
            overallPercent = 100,
            isDemoMode = true
        ))

        // Truncated to whole KiB, so 1500 bytes shows as 1 KB.
        val totalKb = totalBytesSent / 1024
        // A ratio of 0.0734 formats as "7.3%". String.format uses the default locale, so the
        // decimal separator can differ.
        val pct = String.format("%.1f%%", lastRenderedBlackRatio * 100f)
        
        // pagesPrinted counts distinct pages; copies appears only in the text.
        return PrintResult(
            success = true,
            isDemoMode = true,
            pagesPrinted = totalPages,
            totalCompressedBytes = totalBytesSent,
            summaryMessage = "✅ 模拟打印完成 (Demo Printer Mode)\n" +
                         "• 精度模式：${config.dpiMode.label}\n" +
                         "• 笔画校准：阈值 ${config.threshold} | 极繁字微白隙保护：${if (config.preserveMicroGaps) "开启" else "关闭"}\n" +
                         "• 输出页数：$totalPages 页 × ${config.copies} 份 (压缩数据 $totalKb KB，碳粉覆盖率 $pct)"
        )
    }

    /**
     * Raw 9100 打印通道：直连局域网 Brother TCP 端点，逐页渲染并下发压缩光栅流。
     */
    private suspend fun runRealSocketPrintPipeline(
        config: PrintJobConfig,
        onProgress: (PrintProgress) -> Unit
    ): PrintResult {
        val totalPages = config.pageIndicesToPrint.size
        var totalBytesSent = 0L

        // Cleared before connecting, so a failure during connect or while writing the header
        // leaves the IPP fallback open.
        rawPageDataStarted = false
        val socket = Socket()
        // use closes the socket on every exit, including cancellation and errors.
        socket.use { s ->
            activeSocket = socket
            // The socket was published before connect, so a cancel can also cut short a slow
            // connect.
            try {
                s.tcpNoDelay = true
                s.soTimeout = READ_WRITE_TIMEOUT_MS

                // Reports 2% before the blocking connect, which can take up to CONNECT_TIMEOUT_MS.
                onProgress(PrintProgress(1, totalPages, "正在连接兄弟打印机 ${config.printerIp}:$RAW_PRINT_PORT ...", 2, false))
                s.connect(InetSocketAddress(config.printerIp.trim(), RAW_PRINT_PORT), CONNECT_TIMEOUT_MS)

                val rawOut = s.getOutputStream()
                // Batches writes in 64 KiB chunks, so small writes from the encoder are gathered
                // before they reach the socket.
                val out: BufferedOutputStream = if (rawOut is BufferedOutputStream) rawOut else BufferedOutputStream(rawOut, 65536)

                // 下发作业级初始化指令包
                BrotherGdiProtocolEncoder.writeJobHeader(
                    out,
                    copies = config.copies,
                    dpiMode = config.dpiMode,
                    protocolMode = config.protocolMode
                )

                for ((index, pageIdx) in config.pageIndicesToPrint.withIndex()) {
                    // A cancel noticed between pages appends the abort footer to the stream before
                    // throwing, so the job is ended on the wire rather than just cut off.
                    if (cancelRequested) {
                        BrotherGdiProtocolEncoder.writeJobAbortFooter(out)
                        throw kotlinx.coroutines.CancellationException("用户已手动停止打印任务")
                    }
                    val humanPage = pageIdx + 1
                    // Rendering fills 55 percent of the page slice and sending fills the rest.
                    // With 2 pages, index 0 at render 100% gives 0 + 5500/200 = 27, clamped to
                    // 2..95.
                    val baseProgress = (index * 100) / totalPages

                    // 直接在内存渲染 1-Bit Matrix
                    val page1Bit = pdfRenderer.renderPageTo1Bit(
                        uri = config.pdfUri,
                        pageIndex = pageIdx,
                        dpiMode = config.dpiMode,
                        threshold = config.threshold,
                        preserveMicroGaps = config.preserveMicroGaps,
                        removePaperShadow = config.removePaperShadow,
                        enableHalftone = config.enableHalftone,
                        onProgress = { pct -> 
                            if (cancelRequested) throw kotlinx.coroutines.CancellationException("用户已手动停止打印任务")
                            onProgress(PrintProgress(
                                currentPageNumber = humanPage,
                                totalPagesToPrint = totalPages,
                                stageMessage = "第 $humanPage 页 ${config.dpiMode.dpiValue}DPI 精细渲染中 ($pct%)...",
                                overallPercent = (baseProgress + ((pct * 55) / (100 * totalPages))).coerceIn(2, 95),
                                isDemoMode = false
                            ))
                        }
                    )

                    // 压缩并发送光栅流
                    rawPageDataStarted = true
                    // The flag was set just above, before any byte of this page is written, so
                    // every later failure is rethrown rather than retried over IPP. Send progress
                    // with 2 pages, index 1 at 50%: 50 + (55 + 22)/2 = 88, clamped to 5..99.
                    val pageBytesWritten = BrotherGdiProtocolEncoder.writeCompressedPage(
                        outputStream = out,
                        page = page1Bit,
                        isCancelled = { cancelRequested },
                        onLineProgress = { linePct ->
                            onProgress(PrintProgress(
                                currentPageNumber = humanPage,
                                totalPagesToPrint = totalPages,
                                stageMessage = "正在发送第 $humanPage 页 1-Bit 光栅流 ($linePct%)...",
                                overallPercent = (baseProgress + ((55 + (45 * linePct / 100)) / totalPages)).coerceIn(5, 99),
                                isDemoMode = false
                            ))
                        }
                    )
                    // Counts encoder output per page; header and footer bytes are excluded.
                    totalBytesSent += pageBytesWritten
                }

                // 下发作业结束指令
                BrotherGdiProtocolEncoder.writeJobFooter(out)
            } finally {
                // Cleared only if it still holds this socket, because cancelAndAbortPrinter may
                // already have set it to null.
                if (activeSocket === socket) {
                    activeSocket = null
                }
            }
        }

        // Reached only after every page and the footer were written without an exception.
        onProgress(PrintProgress(totalPages, totalPages, "${config.dpiMode.dpiValue}DPI 高清打印任务发送完毕！", 100, false))

        return PrintResult(
            success = true,
            isDemoMode = false,
            pagesPrinted = totalPages,
            totalCompressedBytes = totalBytesSent,
            summaryMessage = "✅ 已成功发送至打印机 (${config.printerIp}:$RAW_PRINT_PORT)\n" +
                         "• 模式：${config.dpiMode.label}\n" +
                         "• 共打印 $totalPages 页 × ${config.copies} 份 | 压缩流量 ${totalBytesSent / 1024} KB"
        )
    }

    /**
     * 万能 IPP 打印通道：直通 IPP 631 端点。
     */
    private suspend fun runIppPrintPipeline(
        config: PrintJobConfig,
        onProgress: (PrintProgress) -> Unit
    ): PrintResult {
        val totalPages = config.pageIndicesToPrint.size
        // The whole processed PDF is built in memory before anything is sent, starting from a 256
        // KiB buffer.
        val pdfOut = ByteArrayOutputStream(1024 * 256)
        // Pages go through the threshold and cleanup options but not dpiMode. The callback throws
        // to abort the export on cancel.
        pdfRenderer.exportProcessedPagesToPdfStream(
            uri = config.pdfUri,
            pageIndices = config.pageIndicesToPrint,
            threshold = config.threshold,
            preserveMicroGaps = config.preserveMicroGaps,
            removePaperShadow = config.removePaperShadow,
            enableHalftone = config.enableHalftone,
            outStream = pdfOut
        ) { processedCount, total, currentPage ->
            if (cancelRequested) throw kotlinx.coroutines.CancellationException("用户已手动停止打印任务")
            // Generation maps to 5..60. With 3 pages, processedCount 0 gives 5 + 55/3 = 23 and the
            // last page gives 5 + 165/3 = 60. coerceAtLeast(1) avoids dividing by zero when total
            // is 0.
            val pct = 5 + ((processedCount + 1) * 55 / total.coerceAtLeast(1))
            onProgress(PrintProgress(
                currentPageNumber = currentPage,
                totalPagesToPrint = total,
                stageMessage = "正在生成第 $currentPage 页高清处理流 (${processedCount + 1}/$total)...",
                overallPercent = pct.coerceIn(5, 65),
                isDemoMode = false
            ))
        }
        // Checked again so that a cancel during the last page's export stops the job before it is
        // sent.
        if (cancelRequested) throw kotlinx.coroutines.CancellationException("用户已手动停止打印任务")
        val pdfBytes = pdfOut.toByteArray()

        onProgress(PrintProgress(
            currentPageNumber = totalPages,
            totalPagesToPrint = totalPages,
            stageMessage = "正在通过 IPP 631 通用协议发送至打印机 (${config.printerIp}:631)...",
            overallPercent = 78,
            isDemoMode = false
        ))

        // Sent to the fixed port 631, with the configured endpoint path tried as the preferred
        // one.
        val ippRes = UniversalIppPrinter.sendPdfPrintJob(
            ip = config.printerIp.trim(),
            port = 631,
            preferredPath = config.ippPath,
            pdfBytes = pdfBytes,
            copies = config.copies
        )

        // A rejected send becomes an exception, which executePrintJob reports as a connection
        // failure. When this ran as the raw fallback, its message replaces the original 9100
        // error.
        if (!ippRes.success) {
            throw IllegalStateException(ippRes.message)
        }

        onProgress(PrintProgress(
            currentPageNumber = totalPages,
            totalPagesToPrint = totalPages,
            stageMessage = "IPP 631 无线打印任务发送完毕！",
            overallPercent = 100,
            isDemoMode = false
        ))

        // totalCompressedBytes is the PDF size here.
        return PrintResult(
            success = true,
            isDemoMode = false,
            pagesPrinted = totalPages,
            totalCompressedBytes = pdfBytes.size.toLong(),
            summaryMessage = "✅ 已通过 IPP 通用协议发送至打印机 (${config.printerIp}:631)\n" +
                         "• 共打印 $totalPages 页 × ${config.copies} 份 | 数据流量 ${pdfBytes.size / 1024} KB"
        )
    }

    /**
     * 远程网关打印：本地生成打印数据，经云中继发送至配对网关，由网关转交家中打印机。
     */
    private suspend fun runRemoteGatewayPrintPipeline(
        config: PrintJobConfig,
        onProgress: (PrintProgress) -> Unit
    ): PrintResult {
        // Used for the probe, the upload and the summary text.
        val pairingCode = extractRemotePairingCode(config.printerIp)
        val totalPages = config.pageIndicesToPrint.size

        // Asks the relay about the paired gateway. A null answer, or a null transport, falls back
        // to the config's IPP choice.
        val remoteGatewayInfo = ZalleVexCloudRelay.probeRemoteGateway(pairingCode)
        val printerTransport = remoteGatewayInfo?.transport ?: if (config.useIppProtocol) {
            PrinterDiscoveryManager.PrinterTransport.IPP_631
        } else {
            PrinterDiscoveryManager.PrinterTransport.RAW_9100
        }
        
        // 按网关打印机的传输方式在本地生成数据：IPP 为 PDF 流，Raw 9100 为压缩光栅流
        val dataPayload = if (printerTransport == PrinterDiscoveryManager.PrinterTransport.IPP_631) {
            // IPP targets receive the processed PDF, generated within 5..50 percent. With 2 pages,
            // the first report is 5 + 45/2 = 27.
            val pdfOut = ByteArrayOutputStream(1024 * 256)
            pdfRenderer.exportProcessedPagesToPdfStream(
                uri = config.pdfUri,
                pageIndices = config.pageIndicesToPrint,
                threshold = config.threshold,
                preserveMicroGaps = config.preserveMicroGaps,
                removePaperShadow = config.removePaperShadow,
                enableHalftone = config.enableHalftone,
                outStream = pdfOut
            ) { processedCount, total, currentPage ->
                if (cancelRequested) throw kotlinx.coroutines.CancellationException("用户已手动停止打印任务")
                val pct = 5 + ((processedCount + 1) * 45 / total.coerceAtLeast(1))
                onProgress(PrintProgress(
                    currentPageNumber = currentPage,
                    totalPagesToPrint = total,
                    stageMessage = "正在生成第 $currentPage 页远程打印流 (${processedCount + 1}/$total)...",
                    overallPercent = pct.coerceIn(5, 50),
                    isDemoMode = false
                ))
            }
            pdfOut.toByteArray()
        } else {
            // Raster targets receive the full job stream, with header, pages and footer built in
            // memory, so it can be relayed as one payload.
            val out = ByteArrayOutputStream(1024 * 256)
            BrotherGdiProtocolEncoder.writeJobHeader(
                out,
                copies = config.copies,
                dpiMode = config.dpiMode,
                protocolMode = config.protocolMode
            )
            for ((index, pageIdx) in config.pageIndicesToPrint.withIndex()) {
                if (cancelRequested) throw kotlinx.coroutines.CancellationException("用户已手动停止打印任务")
                val humanPage = pageIdx + 1
                // Only the first half of the bar is used here, and coerceAtLeast(1) guards the
                // division. With 2 pages, index 1 at render 100% gives 25 + 3500/200 = 42, clamped
                // to 2..50.
                val baseProgress = (index * 50) / totalPages.coerceAtLeast(1)
                
                val page1Bit = pdfRenderer.renderPageTo1Bit(
                    uri = config.pdfUri,
                    pageIndex = pageIdx,
                    dpiMode = config.dpiMode,
                    threshold = config.threshold,
                    preserveMicroGaps = config.preserveMicroGaps,
                    removePaperShadow = config.removePaperShadow,
                    enableHalftone = config.enableHalftone,
                    onProgress = { pct -> 
                        if (cancelRequested) throw kotlinx.coroutines.CancellationException("用户已手动停止打印任务")
                        onProgress(PrintProgress(
                            currentPageNumber = humanPage,
                            totalPagesToPrint = totalPages,
                            stageMessage = "第 $humanPage 页 ${config.dpiMode.dpiValue}DPI 远程打印编码中 ($pct%)...",
                            overallPercent = (baseProgress + ((pct * 35) / (100 * totalPages))).coerceIn(2, 50),
                            isDemoMode = false
                        ))
                    }
                )
                // The bound property reference reads cancelRequested on every call, so the encoder
                // sees a later cancel. This path reports no per-line progress.
                BrotherGdiProtocolEncoder.writeCompressedPage(out, page1Bit, this@BrotherSocketPrinter::cancelRequested) {}
            }
            BrotherGdiProtocolEncoder.writeJobFooter(out)
            out.toByteArray()
        }

        val jobTitle = "远程打印 ($totalPages 页)"
        // Relay stage messages are all shown at a fixed 75%.
        val dispatchRes = ZalleVexCloudRelay.sendRemotePrintJob(
            pairingCode = pairingCode,
            docTitle = jobTitle,
            targetTransport = printerTransport,
            payloadBytes = dataPayload,
            onProgress = { stageMsg ->
                onProgress(PrintProgress(totalPages, totalPages, stageMsg, 75, false))
            }
        )

        // getOrThrow rethrows a relay failure, so executePrintJob builds the failure result.
        val msg = dispatchRes.getOrThrow()
        onProgress(PrintProgress(totalPages, totalPages, msg, 100, false))

        // printerName falls back to a generic label when the probe returned nothing.
        return PrintResult(
            success = true,
            isDemoMode = false,
            pagesPrinted = totalPages,
            totalCompressedBytes = dataPayload.size.toLong(),
            summaryMessage = "✅ 远程打印成功 (网关配对码 ${QrCodeCodec.formatPairingCodeDisplay(pairingCode)})\n" +
                         "• 家中打印机：${remoteGatewayInfo?.printerName ?: "已绑定打印机"}\n" +
                         "• 共打印 $totalPages 页 × ${config.copies} 份 | 远程加密传输 ${dataPayload.size / 1024} KB"
        )
    }
}

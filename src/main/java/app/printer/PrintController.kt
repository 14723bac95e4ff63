/*
 * Turns a print job's page selection into printer data and delivers it by one of four routes: the
 * demo printer (encoded into memory), the home gateway relay, IPP (PDF, PWG raster or URF) and raw
 * port 9100. Each route wrapper hands off to a worker: connect, search, downloadFile then
 * sendPrintJob, or pollStatus. Raw, demo and gateway raw jobs share protocolRequest, which writes
 * the PJL header, tray and duplex commands, then renders each page with pdfRenderer and encodes it
 * through writePage. Banded or uncompressed GDI jobs and IPP raster documents are built first into
 * a temp file by rasterPages, and the route deletes that file in a finally block. The volatile
 * cancelled flag is read between pages, rows and bands, and StopPrintJob closes activeSocket so a
 * blocked raw write ends.
 */
package app.printer

import app.calls.PairingCodec
import app.calls.RemotePrintJob
import app.convert.Packed1BitPage
import app.convert.PdfRenderer2
import app.convert.PrintDpi
import app.status.StatusQuery
import app.util.HashUtil
import com.zallevex.brotherprint.core.printer.BrotherGdiProtocolEncoder
import com.zallevex.brotherprint.core.render.BitmapTo1BitPacker
import com.zallevex.brotherprint.core.render.Pdf600DpiRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlin.math.max

/** Progress callback of a job; the screen passes MainActivityCallback. */
typealias ProgressSink = Function1<PrintProgress, Any?>

/**
 * The print engine behind the screen's Print button (PrintJob picks the route): the demo printer,
 * the home gateway relay, IPP (PDF, PWG raster or URF with tray, bin and duplex) and raw port 9100
 * (PJL job, then PackBits PCL raster or Brother's banded GDI, per the print mode). Pages come from
 * PdfRenderer2 already filtered per page. StopPrintJob sets [cancelled] and closes [activeSocket].
 */
class PrintController(private val pdfRenderer: PdfRenderer2) {

    /** Set by StopPrintJob; encoders and progress callbacks check it between rows, bands and pages. */
    @Volatile
    @JvmField
    var cancelled: Boolean = false

    /** PrintJob's name for [cancelled]. */
    var stopRequested: Boolean
        get() = cancelled
        set(value) {
            // Writes through to the volatile field, so stopRequested and cancelled are one flag
            // that the encoding thread sees at once.
            cancelled = value
        }

    /** The raw socket of the job being sent, closed by StopPrintJob so a blocked write ends at once. */
    @Volatile
    @JvmField
    var activeSocket: Socket? = null

    // One Workspace per controller; as an inner class it reaches this controller's pdfRenderer and
    // its context.
    @JvmField
    val workspace = Workspace()

    /** Scratch files and memory of the engine: temp documents live in the app's cache directory. */
    inner class Workspace {
        // Every temp file of the engine (raw GDI job, IPP PDF or raster, gateway job) is created
        // in this directory.
        fun cacheDir(): File = pdfRenderer.context.cacheDir

        // Calls PdfRenderer2's class-level trimMemory, not a method of this instance's
        // pdfRenderer.
        fun trimMemory() {
            PdfRenderer2.trimMemory()
        }
    }

    // The companion's @JvmStatic localize also puts a static localize(String, String) on this
    // class; the JVM name keeps the two signatures from clashing.
    @JvmName("localizeText")
    fun localize(zh: String, en: String): String = Companion.localize(zh, en)

    // ----- routes (PrintJob) ----------------------------------------------------------------

    /** Demo printer: renders and encodes every page into memory, sends nothing. */
    suspend fun printLocallyViaNetwork(request: PrintJobConfig, callback: ProgressSink): PrintResult = search(this, request, callback)

    /** Home gateway: the job goes to the paired gateway through the relay. */
    suspend fun printRemoteViaNetwork(request: PrintJobConfig, callback: ProgressSink): PrintResult = pollStatus(request, callback)

    /** IPP (631 or the printer's own endpoint); [isFallback] when raw 9100 failed first. */
    suspend fun printLocallyViaCups(request: PrintJobConfig, callback: ProgressSink, isFallback: Boolean): PrintResult =
        downloadFile(request, callback, isFallback)

    /** Raw port 9100; throws RawPrintException when nothing reached the printer (PrintJob then tries IPP). */
    suspend fun printLocallyViaRaw(request: PrintJobConfig, callback: ProgressSink): PrintResult = connect(request, callback)

    // ----- raw 9100 ---------------------------------------------------------------------------

    suspend fun connect(request: PrintJobConfig, callback: ProgressSink): PrintResult = withContext(Dispatchers.IO) {
        // Trimmed once so the connect call and the messages use the same host string.
        val host = request.printerIp.trim()
        val total = request.pageIndicesToPrint.size
        // A job without a protocol mode is sent as GDI_600_PACKBITS.
        val mode = request.protocolMode ?: PrintMode.GDI_600_PACKBITS
        // protocolRequest updates pagesSent on this target, and the catch block below reads it to
        // choose which exception to throw.
        val target = PrinterTarget(host, RAW_PORT, mode, request.printerName, PrinterTarget.Kind.PRINTER)
        // Banded and uncompressed GDI jobs are built in a file first and then streamed in one go.
        val prepared = if (mode == PrintMode.BROTHER_NATIVE_BANDED_GDI || mode == PrintMode.LEGACY_GDI_UNCOMPRESSED) {
            // Runs before the socket opens, so rendering never holds an idle connection;
            // rasterPages reports progress in the 4..80 range, which is why the connect step then
            // reports 81.
            rasterPages(request, null, request.dpiMode.dpi, FORMAT_GDI, callback)
        } else {
            null
        }
        // Published as activeSocket before connect, so StopPrintJob can close it even while the
        // connect is still pending.
        val socket = Socket()
        activeSocket = socket
        var bytes = 0L
        try {
            callback.invoke(PrintProgress(1, total, localize("正在连接打印机 $host:$RAW_PORT ...", "Connecting to printer $host:$RAW_PORT ..."),
                if (prepared != null) 81 else 2, false))
            try {
                socket.tcpNoDelay = true
                // soTimeout bounds blocking reads on this socket; the connect attempt has its own
                // 4.5 s limit.
                socket.soTimeout = READ_WRITE_TIMEOUT_MS
                socket.connect(InetSocketAddress(host, RAW_PORT), CONNECT_TIMEOUT_MS)
            } catch (e: Exception) {
                // A socket closed by StopPrintJob fails here too; the flag turns that into a
                // cancellation instead of RawPrintException, which would make PrintJob try IPP.
                if (cancelled) throw CancellationException(localize("用户已手动停止打印任务", "Print job cancelled by user"))
                throw RawPrintException(e)
            }
            if (prepared != null) {
                // RasterStreamer fills sent with the bytes it wrote; clock starts at the current
                // time.
                val sent = Ref.LongRef()
                val clock = AtomicLong(System.currentTimeMillis())
                // coroutineScope returns only after any children started in it finish, so
                // sent.element is read after the streaming ends.
                coroutineScope {
                    // The file length is passed as at least 1, so an empty file never gives a zero
                    // total.
                    RasterStreamer(socket, prepared, clock, this@PrintController, total, sent, max(1L, prepared.length()), callback, mode, null)
                        .invoke(this, null)
                }
                bytes = sent.element
            } else {
                val out = BufferedOutputStream(socket.getOutputStream(), 65536)
                try {
                    bytes = protocolRequest(request, host, target, out, callback)
                } catch (e: CancellationException) {
                    // A cancellation passes through unchanged so the other branches cannot rewrap
                    // it.
                    throw e
                } catch (e: Exception) {
                    if (cancelled) throw CancellationException(localize("用户已手动停止打印任务", "Print job cancelled by user"))
                    // With no page fully sent, RawPrintException lets PrintJob retry over IPP;
                    // once pages are out, PrintTransferException carries how many went.
                    if (target.pagesSent == 0) throw RawPrintException(e)
                    throw PrintTransferException(target.pagesSent, e)
                }
            }
        } finally {
            // Cleared only while it still holds this socket, so a socket set by a later job is
            // left in place.
            if (activeSocket === socket) activeSocket = null
            runCatching { socket.close() }
            // The pre-built job file is deleted whether sending succeeded, failed or was
            // cancelled.
            prepared?.delete()
        }
        callback.invoke(PrintProgress(total, total, localize("${request.dpiMode.dpi}DPI 打印任务发送完毕！", "${request.dpiMode.dpi} DPI print job sent!"), 100, false))
        // KB is integer division by 1024; for example, 150000 bytes shows as 146 KB.
        PrintResult(true, false, total, bytes, localize(
            "✅ 已成功发送至打印机 ($host:$RAW_PORT)\n• 模式：${request.dpiMode.label}\n• 共打印 $total 页 × ${request.copies} 份 | 压缩流量 ${bytes / 1024} KB",
            "✅ Sent to printer ($host:$RAW_PORT)\n• Mode: ${request.dpiMode.englishLabel}\n• $total page(s) × ${request.copies} copies | ${bytes / 1024} KB compressed"))
    }

    /**
     * Encodes the whole raw job into [out]: PJL header with copies and resolution, the PCL tray and
     * bin selection, every page in the target's mode, and the PJL footer. Returns the bytes written.
     */
    suspend fun protocolRequest(request: PrintJobConfig, host: String, target: PrinterTarget, out: OutputStream, callback: ProgressSink): Long {
        val pages = request.pageIndicesToPrint
        // At least 1 so the per-page progress base never divides by zero on an empty page list.
        val total = max(1, pages.size)
        // Everything, header and footer included, goes through the counter, so the return value is
        // the full job size.
        val counter = CountingStream(out)
        // Only PCL5E_600_RASTER picks the PCL header mode; every other mode, banded and
        // uncompressed GDI included, gets the GDI_600_PACKBITS header.
        BrotherGdiProtocolEncoder.writeJobHeader(counter, "ZalleVexPrint", request.copies, coreDpi(request.dpiMode),
            if (target.mode == PrintMode.PCL5E_600_RASTER) BrotherGdiProtocolEncoder.ProtocolMode.PCL5E_600_RASTER
            else BrotherGdiProtocolEncoder.ProtocolMode.GDI_600_PACKBITS)
        counter.write(PrinterOptionUtils.buildPclTrayCommand(request.paperSource, request.outputBin, target.model,
            request.rawMediaSourceKeyword).toByteArray(Charsets.US_ASCII))
        // Order of the job is header, tray and bin, duplex, then the pages.
        counter.write(pclDuplexCommand(request.duplexMode).toByteArray(Charsets.US_ASCII))
        for ((index, pageIndex) in pages.withIndex()) {
            if (cancelled) {
                // The abort footer is written first so the printer sees the PJL job closed before
                // the exception leaves.
                BrotherGdiProtocolEncoder.writeJobAbortFooter(counter)
                throw CancellationException(localize("用户已手动停止打印任务", "Print job cancelled by user"))
            }
            // Indices are zero-based; the shown page number is one-based, so index 0 is page 1.
            val pageNumber = (pageIndex as Int) + 1
            val render: Function1<Int, Any?>
            val send: Function1<Int, Any?>
            when (target.kind) {
                PrinterTarget.Kind.PRINTER -> {
                    // Local targets spread pages over 0..100 and remote ones over 0..50; with 3
                    // pages, the page at position 1 starts at 33 locally and at 16 for the
                    // gateway.
                    val base = index * 100 / total
                    // The fourth argument is 0 for a real printer and 1 for the demo printer;
                    // otherwise both cases build the same reporters.
                    render = PageProgressReporter(base, total, pageNumber, 0, request, this, callback)
                    send = PageRasterizer(base, total, pageNumber, 0, this, callback)
                }
                PrinterTarget.Kind.DEMO -> {
                    val base = index * 100 / total
                    render = PageProgressReporter(base, total, pageNumber, 1, request, this, callback)
                    send = PageRasterizer(base, total, pageNumber, 1, this, callback)
                }
                PrinterTarget.Kind.REMOTE -> {
                    val base = index * 50 / total
                    render = PageProgressReporter(this, callback, pageNumber, total, request, base)
                    send = RasterGenerator(pageNumber, total, request.dpiMode.dpi, base, this, callback)
                }
            }
            // Rendering uses the job's own DPI mode and this page's filter; render receives the
            // renderer's progress values.
            val page = pdfRenderer.renderPageTo1Bit(request.pdfUri, pageIndex, request.dpiMode, request.buildPageFilter(pageIndex)) {
                render.invoke(it)
            }
            // Overwritten on each page, so after the loop it holds the last page's ratio, which
            // search shows as toner coverage.
            target.lastBlackRatio = page.blackPixelRatio
            writePage(counter, target.mode, page, send)
            // Flushed before pagesSent counts the page, so the count covers only pages handed to
            // the socket.
            counter.flush()
            target.pagesSent = index + 1
            if (target.kind == PrinterTarget.Kind.DEMO) {
                // The demo printer takes a moment per page, as a real one would.
                delay(220L)
            }
        }
        // The normal footer is written only after every page; a cancelled job ends with the abort
        // footer instead.
        PjlWriter.writeJobFooter(counter)
        return counter.count
    }

    private fun writePage(out: OutputStream, mode: PrintMode, page: Packed1BitPage, progress: Function1<Int, Any?>) {
        when (mode) {
            PrintMode.BROTHER_NATIVE_BANDED_GDI -> writeBandedPage(out, page, progress)
            // Every mode other than these two, PCL5E included, goes through the core encoder,
            // which reads cancelled through the lambda.
            PrintMode.LEGACY_GDI_UNCOMPRESSED -> writeUncompressedPage(out, page, progress)
            else -> BrotherGdiProtocolEncoder.writeCompressedPage(out, corePage(page), { cancelled }, { progress.invoke(it) })
        }
    }

    /** Brother's banded GDI raster (compression 1030): rows as line edits, sent in blocks of up to 64 rows. */
    private fun writeBandedPage(out: OutputStream, page: Packed1BitPage, progress: Function1<Int, Any?>) {
        // PCL ESC*b#M selects compression method 1030 and ESC*r1A starts raster graphics at the
        // current position.
        out.write("\u001B*b1030M\u001B*r1A".toByteArray(Charsets.US_ASCII))
        val batch = ArrayList<Any?>()
        // Lines are collected until 64 rows or 16000 bytes, whichever comes first; with 300-byte
        // lines the 54th line (16200 bytes) flushes the batch.
        val batchBytes = Ref.IntRef()
        val written = Ref.LongRef()
        val rows = page.rawRows
        for (y in 0 until rows.size) {
            checkCancel(out, y)
            val line = PrintHelper.compressRasterLine(rows[y] as ByteArray)
            batch.add(line)
            batchBytes.element += line.size
            if (batch.size >= 64 || batchBytes.element >= 16000) {
                PrintHelper.flushRasterBatch(batch, batchBytes, out, written)
            }
            // Progress is reported every 256 rows; on a 7016-row page, row 256 reports 257 × 100 /
            // 7016 = 3.
            if (y and 0xFF == 0) progress.invoke((y + 1) * 100 / max(1, rows.size))
        }
        // Writes the last partial batch, which holds fewer than 64 rows.
        PrintHelper.flushRasterBatch(batch, batchBytes, out, written)
        out.write(END_PAGE)
        progress.invoke(100)
    }

    /** Plain PCL raster without compression (method 0): every row sent whole, blank rows included. */
    private fun writeUncompressedPage(out: OutputStream, page: Packed1BitPage, progress: Function1<Int, Any?>) {
        // The raster width is set in pixels (bytesPerRow × 8), the cursor goes to 0,0, and
        // compression is method 0 before the raster starts.
        out.write("\u001B*r${page.bytesPerRow * 8}S\u001B*p0x0Y\u001B*b0M\u001B*r1A".toByteArray(Charsets.US_ASCII))
        val rows = page.rawRows
        for (y in 0 until rows.size) {
            checkCancel(out, y)
            val row = rows[y] as ByteArray
            // Each row carries its own byte count in ESC*b#W ahead of the data.
            out.write("\u001B*b${row.size}W".toByteArray(Charsets.US_ASCII))
            out.write(row)
            if (y and 0xFF == 0) progress.invoke((y + 1) * 100 / max(1, rows.size))
        }
        out.write(END_PAGE)
        progress.invoke(100)
    }

    private fun checkCancel(out: OutputStream, row: Int) {
        // The flag is read only every 64 rows (0, 64, 128, ...); on cancel the raster is ended,
        // the printer reset with ESC E, and the PJL job aborted before the throw.
        if (row and 0x3F == 0 && cancelled) {
            out.write("\u001B*rB\u001BE".toByteArray(Charsets.US_ASCII))
            BrotherGdiProtocolEncoder.writeJobAbortFooter(out)
            throw CancellationException(localize("用户已手动停止打印任务", "Print job cancelled by user"))
        }
    }

    /**
     * Renders and encodes every page into a temp file in the cache directory: a whole raw GDI job
     * ([format] FORMAT_GDI), or a PWG raster or URF document for IPP at [dpi] with the printer's
     * capabilities from [info]. The caller deletes the file.
     */
    suspend fun rasterPages(request: PrintJobConfig, info: IppPrinterInfo?, dpi: Int, format: String, callback: ProgressSink): File =
        withContext(Dispatchers.IO) {
            // The extension only names the file; the format decides the content.
            val extension = when (format) {
                FORMAT_PWG -> "pwg"
                FORMAT_URF -> "urf"
                else -> "prn"
            }
            // nanoTime keeps the names of files from different jobs distinct.
            val file = File(workspace.cacheDir(), "zallevex_raster_${System.nanoTime()}.$extension")
            try {
                BufferedOutputStream(FileOutputStream(file), 65536).use { out ->
                    val pages = request.pageIndicesToPrint
                    val total = max(1, pages.size)
                    if (format == FORMAT_GDI) {
                        // Here a job without a mode defaults to BROTHER_NATIVE_BANDED_GDI, and the
                        // header below is always GDI_600_PACKBITS.
                        val mode = request.protocolMode ?: PrintMode.BROTHER_NATIVE_BANDED_GDI
                        val counter = CountingStream(out)
                        BrotherGdiProtocolEncoder.writeJobHeader(counter, "ZalleVexPrint", request.copies, coreDpi(request.dpiMode),
                            BrotherGdiProtocolEncoder.ProtocolMode.GDI_600_PACKBITS)
                        counter.write(PrinterOptionUtils.buildPclTrayCommand(request.paperSource, request.outputBin, request.printerName,
                            request.rawMediaSourceKeyword).toByteArray(Charsets.US_ASCII))
                        counter.write(pclDuplexCommand(request.duplexMode).toByteArray(Charsets.US_ASCII))
                        for ((index, pageIndex) in pages.withIndex()) {
                            if (cancelled) throw CancellationException(localize("用户已手动停止打印任务", "Print job cancelled by user"))
                            val pageNumber = (pageIndex as Int) + 1
                            // Each page owns an equal share of 4..80: rendering takes 75 % of it, encoding 25 %.
                            val offset = 4 + index * 76 / total
                            // Integer division: 3 pages give a scale of 25 with offsets 4, 29 and
                            // 54; 7 pages give 10 each, so the last page ends at 79.
                            val scale = 76 / total
                            val renderProgress = PageRenderProgress(offset, scale, pageNumber, total, request, this@PrintController, callback)
                            val page = pdfRenderer.renderPageTo1Bit(request.pdfUri, pageIndex, request.dpiMode, request.buildPageFilter(pageIndex)) {
                                renderProgress.invoke(it)
                            }
                            writePage(counter, mode, page, PageRenderProgress(offset, scale, mode, callback, pageNumber, total, this@PrintController))
                        }
                        PjlWriter.writeJobFooter(counter)
                    } else {
                        // The URF header carries the page count; the PWG header is only the sync
                        // word.
                        IppRasterWriter.writeFileHeader(out, format, pages.size)
                        // Computed once, since every page header carries the same media position.
                        val source = PrinterOptionUtils.paperSourceCode(request.paperSource, request.rawMediaSourceKeyword)
                        for ((index, pageIndex) in pages.withIndex()) {
                            if (cancelled) throw CancellationException(localize("用户已手动停止打印任务", "Print job cancelled by user"))
                            val pageNumber = (pageIndex as Int) + 1
                            // IPP pages share 5..65 of the overall progress; the last argument is
                            // 0 for URF and 1 for PWG.
                            val progress = RasterGenerator(this@PrintController, 5 + index * 60 / total, total, callback, pageNumber, dpi,
                                if (format == FORMAT_URF) 0 else 1)
                            // Always rendered at 600 DPI, whatever the job's mode; IppRasterWriter
                            // then box-averages down to dpi using the 600 passed as srcDpi.
                            val page = pdfRenderer.renderPageTo1Bit(request.pdfUri, pageIndex, PrintDpi.DPI_600, request.buildPageFilter(pageIndex)) {
                                // Rendering fills the first half of the page's progress and
                                // encoding the second.
                                progress.invoke(it / 2)
                            }
                            IppRasterWriter.writePage(out, format, page, 600, dpi, source, request.duplexMode, pages.size) {
                                progress.invoke(50 + it / 2)
                            }
                        }
                    }
                }
                // Returned only after use has closed the stream, so the file is complete.
                file
            } catch (e: Throwable) {
                // Any failure, cancellation included, removes the partial file before rethrowing.
                file.delete()
                throw e
            }
        }

    // ----- IPP --------------------------------------------------------------------------------

    /** Probes the printer's IPP attributes, then sends the document (sendPrintJob). */
    suspend fun downloadFile(request: PrintJobConfig, callback: ProgressSink, isFallback: Boolean): PrintResult {
        val host = request.printerIp.trim()
        // Gives the port (631 when ippPath names none) and the path, which may be null.
        val endpoint = IppHelper.parseHostPort(request.ippPath, IPP_PORT)
        val port = endpoint.first
        val total = request.pageIndicesToPrint.size
        callback.invoke(PrintProgress(1, total, localize(
            if (isFallback) "9100 端口未响应，正在改用 IPP ($host:$port) ..." else "正在查询 IPP 打印机能力 ($host:$port) ...",
            if (isFallback) "Port 9100 did not answer, switching to IPP ($host:$port) ..." else "Querying IPP printer ($host:$port) ..."), 3, false))
        // A probe limited to 1.5 s; null info means no answer, and sendPrintJob then sends PDF.
        val info = withContext(Dispatchers.IO) { IppHelper.sendRequest(host, port, 1500, endpoint.second) }
        // The path the printer reported wins, then the configured one, then an empty string.
        return sendPrintJob(request, info, port, info?.ippPath ?: endpoint.second ?: "", callback, isFallback)
    }

    /**
     * Builds the document the printer takes (PDF unless it lists only PWG raster or URF), then runs
     * the Print-Job (CropListener: paths, IPP/IPPS, IPP 1.1/2.0 and the media-source quirks) with
     * the job's tray, bin, copies and duplex.
     */
    suspend fun sendPrintJob(request: PrintJobConfig, info: IppPrinterInfo?, port: Int, path: String, callback: ProgressSink,
                             isFallback: Boolean): PrintResult {
        val host = request.printerIp.trim()
        val total = request.pageIndicesToPrint.size
        // No info or PDF support gives PDF; otherwise PWG raster is preferred over URF, and PDF is
        // the last choice.
        val format = when {
            info == null || info.supportsPdf -> FORMAT_PDF
            info.supportsPwgRaster -> FORMAT_PWG
            info.supportsUrf -> FORMAT_URF
            else -> FORMAT_PDF
        }
        val file = if (format == FORMAT_PDF) {
            // A partial PDF is deleted before the failure is rethrown.
            val pdf = File(workspace.cacheDir(), "zallevex_ipp_${System.nanoTime()}.pdf")
            try {
                BufferedOutputStream(FileOutputStream(pdf), 65536).use { out ->
                    exportPdf(request, out, ProgressReporter(this, 0, callback))
                }
            } catch (e: Throwable) {
                pdf.delete()
                throw e
            }
            pdf
        } else {
            // info is non-null here because only a non-null info selects PWG or URF.
            rasterPages(request, info, info!!.pickResolutionDpi(false, format == FORMAT_URF), format, callback)
        }
        // The document is deleted in every outcome of the send.
        try {
            // Checked after the document is built, since building can take a long time.
            if (cancelled) throw CancellationException(localize("用户已手动停止打印任务", "Print job cancelled by user"))
            callback.invoke(PrintProgress(total, total, localize("正在通过 IPP 通用协议发送至打印机 ($host:$port)...",
                "Sending via IPP to printer ($host:$port)..."), 78, false))
            // With no probe result the lists are empty, and resolution relies on the job's
            // settings and raw keywords.
            val sources: Collection<String> = info?.supportedMediaSources ?: emptyList()
            val bins: Collection<String> = info?.supportedOutputBins ?: emptyList()
            val mediaSource = PrinterOptionUtils.resolvePaperSource(request.paperSource, sources, request.rawMediaSourceKeyword)
            val outputBin = PrinterOptionUtils.resolveOutputBin(request.outputBin, bins, request.rawOutputBinKeyword)
            val job = CropListener(port, path, host, request.printerName, info?.makeAndModel ?: "", file, ValueSupplier(this, 0),
                request.copies, "ZalleVexPrint", format, request.duplexMode, null)
            val response = withContext(Dispatchers.IO) { IppHelper.sendDocument(job, mediaSource, outputBin) }
            if (!response.success) {
                // A failed send after a stop is reported as a cancellation rather than as the
                // printer's message.
                if (cancelled) throw CancellationException(localize("用户已手动停止打印任务", "Print job cancelled by user"))
                throw IllegalStateException(response.message)
            }
            // The size reported is the whole document as built.
            val bytes = file.length()
            callback.invoke(PrintProgress(total, total, localize("IPP 无线打印任务发送完毕！", "IPP print job sent!"), 100, false))
            return PrintResult(true, false, total, bytes, localize(
                "✅ 已通过 IPP 通用协议发送至打印机 ($host:$port)\n• ${response.message}\n• 共打印 $total 页 × ${request.copies} 份 | 数据流量 ${bytes / 1024} KB",
                "✅ Sent via IPP to printer ($host:$port)\n• ${response.message}\n• $total page(s) × ${request.copies} copies | ${bytes / 1024} KB"))
        } finally {
            file.delete()
        }
    }

    // ----- home gateway -----------------------------------------------------------------------

    /** Asks the gateway which transport its printer uses, builds the job in that form and hands it to the relay. */
    suspend fun pollStatus(request: PrintJobConfig, callback: ProgressSink): PrintResult {
        // On this route printerIp holds the gateway pairing code, normalized before use.
        val code = PairingCodec.normalizeCode(request.printerIp)
        val total = request.pageIndicesToPrint.size
        val gateway = StatusQuery(code).run()
        // Without a gateway answer, the job's own IPP setting picks the transport.
        val transport = gateway?.transport ?: if (request.useIppProtocol) Transport.IPP_631 else Transport.RAW_9100
        val file = File(workspace.cacheDir(), "zallevex_remote_${System.nanoTime()}.job")
        try {
            withContext(Dispatchers.IO) {
                BufferedOutputStream(FileOutputStream(file), 65536).use { out ->
                    if (transport == Transport.IPP_631) {
                        // An IPP printer behind the gateway gets PDF; any other transport gets the
                        // raw job with the pairing code as host and a REMOTE target.
                        exportPdf(request, out, ProgressReporter(this@PrintController, 1, callback))
                    } else {
                        val mode = request.protocolMode ?: PrintMode.GDI_600_PACKBITS
                        protocolRequest(request, code, PrinterTarget(code, RAW_PORT, mode, gateway?.printerName ?: request.printerName,
                            PrinterTarget.Kind.REMOTE), out, callback)
                    }
                }
            }
            // A stop during building ends here, before anything reaches the relay.
            if (cancelled) throw CancellationException(localize("用户已手动停止打印任务", "Print job cancelled by user"))
            val title = localize("远程打印 ($total 页)", "Remote print ($total pages)")
            // The tray and bin go as keywords, resolved against the gateway printer's lists when it reported them.
            @Suppress("UNCHECKED_CAST")
            val sources = (gateway?.supportedMediaSources ?: emptyList<String>()) as Collection<String>
            @Suppress("UNCHECKED_CAST")
            val bins = (gateway?.supportedOutputBins ?: emptyList<String>()) as Collection<String>
            // Unresolved tray or bin values become empty strings for RemotePrintJob.
            val mediaSource = PrinterOptionUtils.resolvePaperSource(request.paperSource, sources, request.rawMediaSourceKeyword) ?: ""
            val outputBin = PrinterOptionUtils.resolveOutputBin(request.outputBin, bins, request.rawOutputBinKeyword) ?: ""
            val result = RemotePrintJob(file, code, title, transport, PrintStageMapper(callback, total, 0), request.duplexMode, request.copies,
                mediaSource, outputBin).run()
            // getOrThrow rethrows a failed relay result; a success shows the value's text.
            val message = result.getOrThrow()?.toString() ?: ""
            callback.invoke(PrintProgress(total, total, message, 100, false))
            val shown = PairingCodec.formatCodeGroups(code)
            // file.length is read before the finally block deletes the file.
            return PrintResult(true, false, total, file.length(), localize(
                "✅ 远程打印成功 (网关配对码 $shown)\n• 家中打印机：${gateway?.printerName ?: "已绑定打印机"}\n• 共打印 $total 页 × ${request.copies} 份 | 远程加密传输 ${file.length() / 1024} KB",
                "✅ Remote print sent (gateway $shown)\n• Home printer: ${gateway?.printerName ?: "bound printer"}\n• $total page(s) × ${request.copies} copies | ${file.length() / 1024} KB"))
        } finally {
            file.delete()
        }
    }

    /** The job's pages, filtered as printed, as one PDF (IPP and the gateway's IPP printers). */
    @Suppress("UNCHECKED_CAST")
    private suspend fun exportPdf(request: PrintJobConfig, out: OutputStream, progress: ProgressReporter) {
        // The filter settings go to the renderer, which writes the PDF straight into out and
        // reports index, total and page through progress.
        pdfRenderer.renderPages(request.pdfUri, request.pageIndicesToPrint as List<Int>, request.threshold, request.preserveMicroGaps,
            request.removePaperShadow, request.enableHalftone, request.scanFilterMode, request.optimizedPageIndices as Set<Int>?, out
        ) { index, total, page -> progress.invoke(index, total, page) }
    }

    // Maps by constant name, so each PrintDpi constant needs a PrintDpiMode constant of the same
    // name, or valueOf throws IllegalArgumentException.
    private fun coreDpi(dpi: PrintDpi): Pdf600DpiRenderer.PrintDpiMode = Pdf600DpiRenderer.PrintDpiMode.valueOf(dpi.name)

    /** PCL simplex/duplex (ESC&l#S: 0 one-sided, 1 long-edge, 2 short-edge binding), after the tray selection. */
    private fun pclDuplexCommand(mode: DuplexMode): String = when (mode) {
        // ONE_SIDED and any other mode fall to ESC&l0S.
        DuplexMode.TWO_SIDED_LONG_EDGE -> "\u001B&l1S"
        DuplexMode.TWO_SIDED_SHORT_EDGE -> "\u001B&l2S"
        else -> "\u001B&l0S"
    }

    // Copies the page's fields into the core packer's page type; rawRows is cast to
    // List<ByteArray>.
    @Suppress("UNCHECKED_CAST")
    private fun corePage(page: Packed1BitPage): BitmapTo1BitPacker.Packed1BitPage =
        BitmapTo1BitPacker.Packed1BitPage(page.widthPx, page.heightPx, page.bytesPerRow, page.rawRows as List<ByteArray>, page.blackPixelRatio)

    /** Counts what passes through, so a job reports the bytes it sent. */
    private class CountingStream(private val target: OutputStream) : OutputStream() {
        // write(ByteArray) of OutputStream calls the three-argument write, so whole arrays are
        // counted once, by len.
        var count = 0L

        override fun write(b: Int) {
            target.write(b)
            count++
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            target.write(b, off, len)
            count += len
        }

        override fun flush() = target.flush()
    }

    companion object {
        const val RAW_PORT = 9100
        const val IPP_PORT = 631
        private const val CONNECT_TIMEOUT_MS = 4500
        private const val READ_WRITE_TIMEOUT_MS = 25000
        /**
         * Ends the raster graphics (ESC*rB), then the form feed ejects the page.
         */
        private val END_PAGE = "\u001B*rB\u000C".toByteArray(Charsets.US_ASCII)

        /**
         * MIME types used as the IPP document format; FORMAT_GDI only selects the raw-job branch
         * and the .prn name in rasterPages.
         */
        const val FORMAT_PDF = "application/pdf"
        const val FORMAT_PWG = "image/pwg-raster"
        const val FORMAT_URF = "image/urf"
        const val FORMAT_GDI = "application/vnd.brother-gdi"

        /** Printer profiles resolved per address (PrinterInfoResolver); the screen reads it as cache, jobs or registry. */
        @JvmField
        val cache = ConcurrentHashMap<String, ResolvedPrinterProfile>()

        /**
         * jobs and registry are the same map object as cache, not copies.
         */
        @JvmField
        val jobs = cache

        @JvmField
        val registry = cache

        /** Guards the engine's construction on the screen. */
        @JvmField
        val LOCK = Any()

        /**
         * Chinese text when HashUtil reports the zh language, English otherwise.
         */
        @JvmStatic
        fun localize(zh: String, en: String): String = if (HashUtil.isLanguage("zh")) zh else en

        @JvmStatic
        fun localized(zh: String, en: String): String = localize(zh, en)

        /** Demo printer: the job is rendered and encoded into memory page by page, nothing is sent. */
        @JvmStatic
        suspend fun search(controller: PrintController, request: PrintJobConfig, callback: ProgressSink): PrintResult {
            // Dispatchers.Default, because the demo only renders and encodes into memory; the
            // buffer is dropped afterwards.
            val total = request.pageIndicesToPrint.size
            val mode = request.protocolMode ?: PrintMode.GDI_600_PACKBITS
            val target = PrinterTarget(request.printerIp, RAW_PORT, mode, request.printerName, PrinterTarget.Kind.DEMO)
            val sink = ByteArrayOutputStream(65536)
            val bytes = withContext(Dispatchers.Default) { controller.protocolRequest(request, request.printerIp, target, sink, callback) }
            callback.invoke(PrintProgress(total, total, localize("模拟打印完成 (${request.dpiMode.label} 校验通过)",
                "Demo print complete (${request.dpiMode.englishLabel} verified)"), 100, true))
            // For example, a ratio of 0.0734 shows as 7.3%.
            val coverage = String.format("%.1f%%", target.lastBlackRatio * 100f)
            return PrintResult(true, true, total, bytes, localize(
                "✅ 模拟打印完成 (Demo Printer Mode)\n• 精度模式：${request.dpiMode.label}\n• 输出页数：$total 页 × ${request.copies} 份 (压缩数据 ${bytes / 1024} KB，碳粉覆盖率 $coverage)",
                "✅ Demo print complete (Demo Printer Mode)\n• Mode: ${request.dpiMode.englishLabel}\n• $total page(s) × ${request.copies} copies (${bytes / 1024} KB compressed, toner coverage $coverage)"))
        }

        /** Tells the printer to drop the job being streamed: end the raster, reset, close the PJL job. */
        @JvmStatic
        fun sendCancelSequence(out: BufferedOutputStream, mode: PrintMode) {
            // Ends the raster and resets the printer, closes the PJL job, then flushes so the
            // sequence leaves the buffer at once.
            out.write("\u001B*rB\u001BE".toByteArray(Charsets.US_ASCII))
            BrotherGdiProtocolEncoder.writeJobAbortFooter(out)
            out.flush()
        }
    }
}

// PrintJob reads the job's settings under these names.
val PrintJobConfig.forceNetwork: Boolean get() = forceDemoMode
/**
 * A null printerIp reads as an empty host.
 */
val PrintJobConfig.host: String get() = printerIp.orEmpty()
val PrintJobConfig.documents: List<*> get() = pageIndicesToPrint
val PrintJobConfig.useCups: Boolean get() = useIppProtocol

/** PrintResult with the argument names SocketPrintTask uses (bytesSent for totalCompressedBytes). */
fun PrintResult(success: Boolean, isDemoMode: Boolean, pagesPrinted: Int, bytesSent: Long, summaryMessage: String, isCancelled: Boolean? = false): PrintResult =
    ResultClass(success, isDemoMode, pagesPrinted, bytesSent, summaryMessage, isCancelled == true)

/**
 * ResultClass names the PrintResult class itself, so the factory's body calls the constructor, not
 * this same-named function; a null isCancelled becomes false.
 */
private typealias ResultClass = PrintResult

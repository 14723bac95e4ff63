/*
 * Runs one print job: it clears stale temporary files, picks a transport from the request and the
 * host, and turns every outcome into a PrintResult with a localized message. The transport is
 * tried in a fixed order: network when forced or when the host is blocked, then remote network,
 * then CUPS when requested, and otherwise raw printing with CUPS as the fallback. Any stop sets
 * the shared service.stopRequested flag, which turns a failure into a cancelled result.
 */
package app.printer

import app.preview.MainActivityCallback
import app.printing.PrinterUtils
import java.util.concurrent.CancellationException

class PrintJob(
    private val service: PrintController,
    private val request: PrintJobConfig,
    private val options: MainActivityCallback,
) {
    private fun cancelledResult(e: CancellationException, i: Int): PrintResult = PrintResult(false, (i > 0), 0, 0L, service.localize("🛑 打印任务已手动停止，后续页面不再发送。", "🛑 Print job cancelled. Remaining pages will not be sent."), true)

    /** Runs the job (SocketPrintTask's entry). */
    suspend fun run(): PrintResult = invokeSuspend(null)

    suspend fun invokeSuspend(o: Any?): PrintResult {
        // Reset first so that a stop left over from an earlier job cannot mark this job as
        // cancelled.
        service.stopRequested = false
        // Remove leftover temporary print files older than one hour
        runCatching {
            // The cutoff is 3600000 ms, which is one hour. Only zallevex_ files older than that
            // are deleted.
            val cutoff = System.currentTimeMillis() - 3600000
            // listFiles returns null when the cache directory cannot be listed, so the loop is
            // skipped.
            val listFiles = service.workspace.cacheDir().listFiles()
            if (listFiles != null) {
                val arr = listFiles
                var idx = 0
                val len = arr.size
                while (idx < len) {
                    val file = arr[idx]
                    if (file.isFile) {
                        val name = file.name
                        if (name.startsWith("zallevex_", false) && file.lastModified() < cutoff) {
                            // A failed delete is ignored, so the loop goes on to the next file and
                            // cleanup never blocks printing.
                            runCatching { file.delete() }
                        }
                    }
                    idx += 1
                }
            }
        }
        // i is 1 when the network route is forced or the host is blocked. Every result below
        // reports it through the second PrintResult argument.
        var i: Int = if (request.forceNetwork) {
            1
        } else {
            if (!PrinterUtils.isBlockedHost(request.host)) {
                0
            } else {
                1
            }
        }
        // This check comes after i is set, so even the "no document" result reports the route.
        if (request.documents.size == 0) {
            var s2: String = service.localize("请先选择要打印的文档（支持 PDF / Word / Excel / PPT / 图片）", "Please select a document to print first (PDF / Word / Excel / PPT / Images)")
            return PrintResult(false, i != 0, 0, 0L, s2, false)
        }
        try {
            if (i != 0) {
                return service.printLocallyViaNetwork(request, options)
            }
            if (PrinterUtils.isRemoteHost(request.host)) {
                return service.printRemoteViaNetwork(request, options)
            }
            if (request.useCups) {
                return service.printLocallyViaCups(request, options, false)
            }
            return try {
                service.printLocallyViaRaw(request, options)
            } catch (e3: CancellationException) {
                throw e3
            } catch (t: RawPrintException) {
                // Raw printing failed: fall back unless the user stopped the job
                if (service.stopRequested) {
                    // Raising a cancellation here sends control to the outer handler, so a user
                    // stop never triggers the CUPS fallback.
                    throw CancellationException(service.localize("用户已手动停止打印任务", "Print job cancelled by user"))
                }
                service.printLocallyViaCups(request, options, true)
            }
        } catch (e: CancellationException) {
            // The last PrintResult argument is true only in the stop and cancel results.
            return cancelledResult(e, i)
        } catch (e: OutOfMemoryError) {
            // Memory is released before the message is built. OutOfMemoryError must be caught here
            // because the Throwable handler below would catch it otherwise.
            service.workspace.trimMemory()
            System.gc()
            return PrintResult(
                false, i != 0, 0, 0L,
                service.localize(
                    "\u26A0\uFE0F 手机当前可用内存不足，未能完成全部页面渲染。\n建议：清理后台应用后重试，或切换为 600 DPI / 分批打印。",
                    "\u26A0\uFE0F Low device memory while rendering pages.\nTip: Close background apps and retry, or switch to 600 DPI / print in smaller batches."
                ),
                false
            )
        } catch (p: PrintTransferException) {
            if (service.stopRequested) {
                // The count of pages sent is kept, unlike the plain cancelled result, which
                // reports 0.
                val sent = p.pagesSent
                return PrintResult(
                    false, i != 0, sent, 0L,
                    service.localize(
                        "🛑 打印任务已手动停止（前 $sent 页已发送，后续页面不再发送）。",
                        "🛑 Print job cancelled (first ${p.pagesSent} page(s) sent; remaining pages stopped)."
                    ),
                    true
                )
            }
            // The detail text is the cause's message, then the cause's class name, then a
            // localized "connection lost" when there is no cause.
            val cause = p.cause
            val localizedMessage = cause?.localizedMessage
                ?: cause?.javaClass?.simpleName
                ?: service.localize("连接断开", "Connection lost")
            // With sent = 3, the message says the connection was lost on page 4 and the first 3
            // pages were sent.
            val sent = p.pagesSent
            return PrintResult(
                false, i != 0, sent, 0L,
                service.localize(
                    "\u26A0\uFE0F 打印传输在第 ${sent + 1} 页时连接中断（前 $sent 页已发送）：$localizedMessage\n提示：请检查打印机与 Wi-Fi 状态后，使用自定义页码补打剩余页。",
                    "\u26A0\uFE0F Connection lost on page ${1 + p.pagesSent} (first ${p.pagesSent} page(s) sent): $localizedMessage\nTip: Check printer & Wi-Fi status, then use Custom Page Range to print the remaining pages."
                ),
                false
            )
        } catch (e2: Throwable) {
            // After a stop, any other error is reported as a cancellation with 0 pages sent.
            if (service.stopRequested) {
                return PrintResult(false, i != 0, 0, 0L, service.localize("🛑 打印任务已手动停止，后续页面不再发送。", "🛑 Print job cancelled. Remaining pages will not be sent."), true)
            }
            val zh = "打印机连接异常 (${request.host}): ${e2.localizedMessage ?: e2.javaClass.simpleName}\n提示：请确认打印机与手机在同一 Wi-Fi，或在搜索列表中选择『🌐 系统通用打印通道』。"
            val en = "Printer connection error (${request.host}): ${e2.localizedMessage ?: e2.javaClass.simpleName}\nTip: Ensure printer and phone are on the same Wi-Fi, or select '🌐 System Print Service' in Scan."
            return PrintResult(false, i != 0, 0, 0L, service.localize(zh, en), false)
        }
    }
}

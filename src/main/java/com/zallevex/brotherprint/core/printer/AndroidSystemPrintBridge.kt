/*
 * Hands a PDF that has already been rendered to disk to the Android print framework under a fixed
 * job setup of A4, 600 DPI and no margins. isSystemPrintIp lets callers recognise the
 * "system.print" pseudo address, and launchSystemPrintWithPreparedPdf then starts the job. The
 * anonymous PrintDocumentAdapter reports a single PDF document in onLayout and streams the file's
 * bytes unchanged to the framework in onWrite. The file is read lazily in onWrite, so it must
 * still exist until writing is done.
 */
package com.zallevex.brotherprint.core.printer

import android.app.Activity
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object AndroidSystemPrintBridge {
    const val SYSTEM_PRINT_VIRTUAL_IP = "system.print"

    /**
     * Trims and ignores case, so " System.Print " matches while "system.print.local" does not.
     */
    fun isSystemPrintIp(ip: String): Boolean = ip.trim().equals(SYSTEM_PRINT_VIRTUAL_IP, ignoreCase = true)

    fun launchSystemPrintWithPreparedPdf(
        activity: Activity,
        jobName: String,
        preparedPdfFile: File,
        pageCount: Int,
        onJobFinished: (() -> Unit)? = null
    ) {
        // If the service cannot be cast to PrintManager, nothing happens and onJobFinished is
        // never invoked.
        val printManager = activity.getSystemService(Activity.PRINT_SERVICE) as? PrintManager ?: return
        val attrs = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("hd600", "600 DPI", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback?,
                extras: Bundle?
            ) {
                // A cancelled layout reports cancellation and sends no document info.
                if (cancellationSignal?.isCanceled == true) {
                    callback?.onLayoutCancelled()
                    return
                }
                // Zero or negative counts are raised to 1, so pageCount 0 reports one page.
                // Passing true marks the content as changed on every layout pass.
                val info = PrintDocumentInfo.Builder("$jobName.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pageCount.coerceAtLeast(1))
                    .build()
                callback?.onLayoutFinished(info, true)
            }

            override fun onWrite(
                pages: Array<out PageRange>?,
                destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback?
            ) {
                if (destination == null) {
                    callback?.onWriteFailed("目标文件描述符为空")
                    return
                }
                try {
                    // The PDF bytes are copied in 32 KB chunks without re-rendering, so the
                    // requested pages are ignored and ALL_PAGES is reported.
                    FileInputStream(preparedPdfFile).use { input ->
                        FileOutputStream(destination.fileDescriptor).use { output ->
                            val buf = ByteArray(32 * 1024)
                            while (true) {
                                // The cancel check runs before each chunk. The return leaves
                                // onWrite after both use blocks close their streams, so
                                // onWriteFinished is not reached.
                                if (cancellationSignal?.isCanceled == true) {
                                    callback?.onWriteCancelled()
                                    return
                                }
                                val read = input.read(buf)
                                if (read <= 0) break
                                output.write(buf, 0, read)
                            }
                            output.flush()
                        }
                    }
                    callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    // Any read or write error, such as the file being gone, becomes onWriteFailed
                    // with an empty message when the exception has none.
                    callback?.onWriteFailed(e.localizedMessage ?: "")
                }
            }

            override fun onFinish() {
                super.onFinish()
                onJobFinished?.invoke()
            }
        }
        printManager.print(jobName, adapter, attrs)
    }
}

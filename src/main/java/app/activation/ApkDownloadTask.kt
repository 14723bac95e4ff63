/*
 * Downloads an update package into the app's cache directory, trying each configured URL in turn,
 * and then passes the result to an install step on the main thread. It first deletes leftover
 * packages and temp files that use the same name prefix. It then streams each candidate URL into a
 * temp file and posts throttled progress updates to the main dispatcher. A download is accepted
 * only if it is larger than 200,000 bytes and starts with the ZIP header, and only then is the
 * temp file turned into the final file. The shared cancelFlag is checked between URLs and between
 * buffer reads.
 */
package app.activation

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApkDownloadTask(
    private val versionTag: String,
    private val timestamp: Long,
    private val hostContext: LicenseManager,
    private val primaryUrl: String,
    private val fallbackUrl: String,
    private val cancelFlag: AtomicBoolean,
    private val hostActivity: Activity,
    private val progressHost: AlertDialog,
    private val progressBarView: ProgressBar,
    private val statusTextView: TextView,
    private val detailTextView: TextView
) {
    /**
     * Because this is a member extension on CoroutineScope, it can be called as task() only where
     * a CoroutineScope is the receiver. It suspends for every progress update and once more for
     * the final hand-off.
     */
    suspend operator fun CoroutineScope.invoke() {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so the tag is usable in a file name. For example, "1.2/beta 3" becomes
        // "1.2_beta_3".
        val safeTag = Pattern.compile("[^0-9A-Za-z._-]").matcher(versionTag).replaceAll("_")
        // A timestamp of zero or less falls back to the current time in epoch seconds.
        val stamp = if (timestamp > 0L) timestamp else (System.currentTimeMillis() / 1000L)
        
        // 清理缓存目录中残留的旧安装包及临时文件
        try {
            val cacheDir = hostContext.appContext.cacheDir
            // listFiles returns null when the directory cannot be listed, and then cleanup is
            // skipped. Any exception here is swallowed, so a failed cleanup does not stop the
            // download.
            cacheDir.listFiles()?.forEach { f ->
                if (f.isFile && f.name.startsWith("hawkeye-print-")) {
                    if (f.name.endsWith(".apk") || f.name.endsWith(".tmp")) {
                        f.delete()
                    }
                }
            }
        } catch (ignore: Exception) {}

        // Data is written under a .tmp name and renamed only after validation, so a partial
        // download never sits under the final name.
        val tmpFile = File(hostContext.appContext.cacheDir, "hawkeye-print-v${safeTag}-$stamp.apk.tmp")
        val apkFile = File(hostContext.appContext.cacheDir, "hawkeye-print-v${safeTag}-$stamp.apk")
        
        var downloadError = ""
        // One nonce is shared by all candidates. For example, "a.apk?x=1" becomes
        // "a.apk?x=1&_cb=<nonce>", while a URL without "?" gets "?_cb=<nonce>".
        val nonce = System.currentTimeMillis()
        // Blank URLs are dropped and equal ones are merged, so identical primary and fallback URLs
        // are tried only once. If both are blank, the loop is skipped and the install step
        // receives succeeded=false with an empty error.
        val candidates = listOf(primaryUrl, fallbackUrl).filter { it.isNotBlank() }.distinct().map { urlStr ->
            val separator = if (urlStr.contains("?")) "&_cb=" else "?_cb="
            "$urlStr$separator$nonce"
        }
        
        var succeeded = false

        for (u in candidates) {
            if (cancelFlag.get()) break
            var connection: HttpURLConnection? = null
            try {
                // Removes a partial file left by the previous candidate, because every candidate
                // reuses the same temp path.
                if (tmpFile.exists()) tmpFile.delete()
                var conn = URL(u).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8_000
                conn.readTimeout = 15_000
                conn.useCaches = false
                conn.defaultUseCaches = false
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "HawkEyePrint-Updater/1.2")
                conn.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                conn.setRequestProperty("Pragma", "no-cache")
                // The connection is stored before responseCode is read, so the finally block can
                // disconnect it even when the request throws or a non-2xx response moves on to the
                // next URL.
                connection = conn

                val code = conn.responseCode
                // A continue inside try still runs finally. Only the most recent failure is kept
                // in downloadError.
                if (code !in 200..299) {
                    downloadError = "HTTP $code"
                    continue
                }

                // This is -1 when the server sends no Content-Length, which selects the branch
                // without a percentage below.
                val totalBytes = conn.contentLengthLong
                var downloadedBytes = 0L
                var lastReportTime = 0L

                conn.inputStream.use { input ->
                    FileOutputStream(tmpFile).use { fOut ->
                        val buffer = ByteArray(16384)
                        var read = 0
                        // The flag is checked before each read, so a cancel takes effect within
                        // one 16 KB buffer.
                        while (!cancelFlag.get() && input.read(buffer).also { read = it } != -1) {
                            fOut.write(buffer, 0, read)
                            downloadedBytes += read

                            val now = System.currentTimeMillis()
                            // UI updates are limited to one per 80 ms. When the total is known,
                            // the final chunk is always reported so the bar reaches 100.
                            if (now - lastReportTime >= 80 || (totalBytes > 0 && downloadedBytes == totalBytes)) {
                                lastReportTime = now
                                val dMb = downloadedBytes.toDouble() / (1024 * 1024).toDouble()
                                if (totalBytes > 0L) {
                                    val tMb = totalBytes.toDouble() / (1024 * 1024).toDouble()
                                    // For example, 3,500,000 of 7,000,000 bytes gives 50. The
                                    // clamp covers a body that is longer than the declared length.
                                    val pct = ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
                                    withContext(
                                        Dispatchers.Main,
                                        body(DownloadProgressCoroutine(
                                            hostContext, hostActivity, progressHost, progressBarView,
                                            pct, statusTextView, dMb, tMb, detailTextView, null
                                        ))
                                    )
                                } else {
                                    withContext(
                                        Dispatchers.Main,
                                        body(DownloadReceivedCoroutine(
                                            hostContext, hostActivity, progressHost, progressBarView,
                                            statusTextView, dMb, null
                                        ))
                                    )
                                }
                            }
                        }
                        fOut.flush()
                    }
                }

                // A cancelled download skips validation, and succeeded stays false.
                if (cancelFlag.get()) break
                val finalSize = tmpFile.length()
                if (finalSize > 200_000L && isZipArchive(tmpFile)) {
                    if (apkFile.exists()) apkFile.delete()
                    // renameTo can fail, for example across file systems, so the fallback copies
                    // the file and then deletes the temp file.
                    if (!tmpFile.renameTo(apkFile)) {
                        tmpFile.copyTo(apkFile)
                        tmpFile.delete()
                    }
                    succeeded = true
                    break
                } else {
                    downloadError = if (finalSize > 200_000L) "下载的安装包校验不完整" else "安装包体积异常 ($finalSize B)"
                }
            } catch (ex: CancellationException) {
                // The exception is rethrown so that coroutine cancellation propagates instead of
                // being recorded as a download error.
                throw ex
            } catch (ex: Throwable) {
                // Any other failure, such as a timeout, records its message and moves on to the
                // next candidate.
                downloadError = ex.localizedMessage ?: "网络连接中断"
            } finally {
                try {
                    connection?.disconnect()
                } catch (ignore: Throwable) {}
            }
        }

        // This runs on the main dispatcher after success, failure or a cancelFlag stop. It
        // receives the raw timestamp, not the fallback stamp.
        withContext(
            Dispatchers.Main,
            body(ApkInstallCoroutine(
                hostContext, progressHost, cancelFlag, hostActivity,
                succeeded, apkFile, timestamp, versionTag, downloadError,
                primaryUrl, fallbackUrl, null
            ))
        )
    }

    /**
     * withContext takes a suspend block; the Java coroutine bodies above run straight through, so
     * each one is handed over as a block that calls it.
     */
    private fun body(task: Function2<Any?, Any?, Any?>): suspend CoroutineScope.() -> Unit = { task.invoke(this, null) }

    // APK 为 ZIP 格式，检查文件头是否为 "PK\u0003\u0004"
    private fun isZipArchive(file: File): Boolean {
        val header = ByteArray(4)
        // read returns -1 for an empty file and fewer than 4 for a shorter one, and both cases
        // fail the check.
        val read = FileInputStream(file).use { it.read(header) }
        return read == 4 &&
            header[0] == 80.toByte() &&
            header[1] == 75.toByte() &&
            header[2] == 3.toByte() &&
            header[3] == 4.toByte()
    }
}

/*
 * Loads each requested font file into a typeface, first from the app's fonts folder through
 * FontHelper and otherwise by downloading it from a list of hosts, and reports progress per font
 * through a callback. The companion invoke casts its untyped arguments and runs the instance
 * invoke, which walks the entries in order. Work on one file name is serialized on a per-file lock
 * object kept in DocumentConverter.fallbackFonts. Files that no host delivers are added to
 * DocumentConverter.loadingFonts, and loaded typefaces go into DocumentConverter.lineCache and
 * sometimes styleCache.
 */
package app.convert

import android.graphics.Typeface
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class FontDownloader private constructor(
    private val fontFiles: Map<String, FontFamily?>,
    private val cache: DocumentConverter,
    private val progress: (Int, Int, String, Int) -> Unit,
) {
    /**
     * Returns true if at least one entry loaded, and an empty map returns false before the font
     * index is fetched. Each font reports percent 0 when it starts and 100 only when it has
     * loaded.
     */
    suspend operator fun invoke(): Boolean {
        if (fontFiles.isEmpty()) return false
        FontHelper.downloadFontIndex(cache.context)
        var loadedAny = false
        // The entries are copied to a list so each has a stable index, and completed is that index
        // plus one, so the third entry reports 3 of the total.
        val entries = fontFiles.entries.toList()
        entries.forEachIndexed { index, (fileName, familyName) ->
            val completed = index + 1
            val name = FontHelper.displayFontName(fileName)
            progress(completed, entries.size, name, 0)
            val context = cache.context
            val loaded = run {
                if (FontHelper.loadCachedTypeface(context, fileName, familyName)) return@run true
                // Fonts whose download already failed are not tried again
                if (synchronized(DocumentConverter.loadingFonts) { fileName in DocumentConverter.loadingFonts }) return@run false

                // One lock per font file, so the same font is not downloaded twice at once
                val lock = synchronized(DocumentConverter.fallbackFonts) { DocumentConverter.fallbackFonts.getOrPut(fileName) { Any() } }
                synchronized(lock) {
                    // The cache and failure checks are repeated after taking the lock, because
                    // another caller holding the same lock may have just loaded or given up on
                    // this file, and this avoids a second download.
                    if (FontHelper.loadCachedTypeface(context, fileName, familyName)) return@run true
                    if (synchronized(DocumentConverter.loadingFonts) { fileName in DocumentConverter.loadingFonts }) return@run false
                    val fontsDir = File(context.filesDir, "fonts").also { if (!it.exists()) it.mkdirs() }
                    val output = File(fontsDir, fileName)
                    // Rejects file names that resolve outside the fonts folder, for example ones
                    // with '..' segments; the canonical path must start with the folder path plus
                    // a separator, so a sibling such as fonts2 does not pass.
                    if (!isInsideDirectory(fontsDir, output)) return@run false
                    // The candidate URLs pass through DocumentConverter.fontUrls, and the list it
                    // returns is tried in order.
                    val urls = DocumentConverter.fontUrls(listOf(
                        "https://fonts.example/downloads/fonts/$fileName",
                        "http://203.0.113.10/downloads/fonts/$fileName",
                    ))
                    for (url in urls) {
                        // Each attempt writes to its own temp file named with nanoTime, so a
                        // partial download never takes the output file's name.
                        val temp = File(fontsDir, "$fileName.tmp.${System.nanoTime()}")
                        // startedAt caps each attempt at 25 seconds, checked in the copy loop
                        // below, while the connect and read timeouts limit only single waits.
                        val startedAt = System.currentTimeMillis()
                        var connection: HttpURLConnection? = null
                        try {
                            connection = URL(url).openConnection() as HttpURLConnection
                            connection.connectTimeout = 2_200
                            connection.readTimeout = 5_000
                            connection.instanceFollowRedirects = true
                            connection.setRequestProperty("User-Agent", "ExamplePrint-FontFetcher/1.2")
                            val responseCode = connection.responseCode
                            // A font missing on one server is not looked up on the others
                            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) break
                            // Any other status that is not 200 moves on to the next URL.
                            if (responseCode != HttpURLConnection.HTTP_OK) continue
                            // contentLengthLong is -1 when the server sends no length, and then no
                            // partial percent is reported.
                            val total = connection.contentLengthLong
                            var copied = 0L
                            var lastReported = 0
                            var timedOut = false
                            connection.inputStream.use { input ->
                                temp.outputStream().use { stream ->
                                    val buffer = ByteArray(16 * 1024)
                                    while (true) {
                                        if (System.currentTimeMillis() - startedAt > 25_000L) {
                                            timedOut = true
                                            break
                                        }
                                        val bytesRead = input.read(buffer)
                                        if (bytesRead < 0) break
                                        if (bytesRead > 0) {
                                            stream.write(buffer, 0, bytesRead)
                                            copied += bytesRead
                                            if (total > 0L) {
                                                // Percent is clamped to 1..99 so 0 and 100 stay
                                                // reserved for start and success; for a 100 000-byte
                                                // file, 30 000 bytes copied gives 30. A report goes
                                                // out only when percent is at least 8 above the last
                                                // one, so starting from 0 the first report waits for
                                                // 8 or more.
                                                val percent = (copied * 100L / total).toInt().coerceIn(1, 99)
                                                if (percent >= lastReported + 8) {
                                                    lastReported = percent
                                                    progress(completed, entries.size, name, percent)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // A download is kept only if it ended before the time limit, is over
                            // 40 000 bytes and passes FontHelper.isValidFontFile; otherwise the
                            // temp file is deleted and the next URL is tried.
                            if (!timedOut && temp.length() > 40_000L && FontHelper.isValidFontFile(temp)) {
                                if (output.exists()) output.delete()
                                // renameTo can fail, for example across file systems, and then the
                                // bytes are copied and the temp file removed.
                                if (!temp.renameTo(output)) {
                                    temp.copyTo(output, overwrite = true)
                                    temp.delete()
                                }
                                // A null typeface falls through to the next URL.
                                val typeface: Typeface? = Typeface.createFromFile(output)
                                if (typeface != null) {
                                    // lineCache is keyed by file name, and styleCache gets the
                                    // family only when FontHelper.fileNameFor maps that family
                                    // back to this same file; both writes happen under the
                                    // styleCache lock.
                                    synchronized(DocumentConverter.styleCache) {
                                        DocumentConverter.lineCache[fileName] = typeface
                                        if (familyName != null && FontHelper.fileNameFor(familyName) == fileName) {
                                            DocumentConverter.styleCache[familyName] = typeface
                                        }
                                    }
                                    return@run true
                                }
                            } else {
                                temp.delete()
                            }
                        } catch (_: Exception) {
                            try {
                                if (temp.exists()) temp.delete()
                            } catch (_: Exception) {
                            }
                        } finally {
                            try {
                                connection?.disconnect()
                            } catch (_: Exception) {
                            }
                        }
                    }
                    // Reached only when no URL gave a typeface, so later calls for this file
                    // return false without any request.
                    synchronized(DocumentConverter.loadingFonts) { DocumentConverter.loadingFonts.add(fileName) }
                    false
                }
            }
            if (loaded) {
                progress(completed, entries.size, name, 100)
                loadedAny = true
            }
        }
        return loadedAny
    }

    /**
     * An IOException while resolving either path counts as outside.
     */
    private fun isInsideDirectory(base: File, file: File): Boolean = try {
        file.canonicalPath.startsWith(base.canonicalPath + File.separator)
    } catch (_: IOException) {
        false
    }

    companion object {
        /**
         * Callers run the download as a function: loads (from the fonts folder or the font hosts)
         * each font file of [fontFiles] (file name → its category) and reports (done, total, font
         * name, percent) to [progress]. True when at least one font was loaded.
         */
        @Suppress("UNCHECKED_CAST")
        suspend operator fun invoke(fontFiles: Map<*, *>, cache: DocumentConverter, progress: Function4<*, *, *, *, *>): Boolean =
            FontDownloader(fontFiles as Map<String, FontFamily?>, cache, progress as (Int, Int, String, Int) -> Unit).invoke()
    }
}

/*
 * Probes a printer's web server over HTTP, trying a fixed list of paths in order. It gathers
 * Server headers and non-blank 2xx bodies into one text. It returns early once a body is
 * recognized as a device-info or status page, and otherwise returns everything it gathered.
 */
package app.printer

import app.printing.PrinterUtils
import java.net.HttpURLConnection
import java.net.URL

class PrinterProbe2(private val ip: String) {

    suspend fun invokeSuspend(o: Any?): Any? {
        val paths = listOf("/etc/mnt_info.csv", "/general/status.html", "/general/information.html", "/PRESENTATION/HTML/TOP/INDEX.HTML", "/")
        // 950 already lies within 350..1200, so both timeouts are 950 ms.
        val timeout = 950.coerceIn(350, 1200)
        val info = StringBuilder()
        for (s in paths) {
            // An exception on one path is swallowed and the probe moves on to the next path.
            try {
                val connection = URL("http://$ip$s").openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = timeout
                connection.readTimeout = timeout
                connection.instanceFollowRedirects = true
                try {
                    // The Server header is recorded even when the status code is not 2xx.
                    val header = connection.getHeaderField("Server") ?: ""
                    val server = header.trim()
                    if (server.isNotBlank()) {
                        info.append('\n').append("Server: ").append(server)
                    }
                    val response = connection.responseCode
                    if (response in 200..299) {
                        val body = PrinterUtils.readBody(connection)
                        if (body.isNotBlank()) {
                            info.append('\n').append(body)
                            // Stop probing once a page identifies the device
                            return if (!PrinterUtils.isDeviceInfoPage(body) && !PrinterUtils.isStatusPage(body)) {
                                // continue has type Nothing, so an unrecognized body moves the
                                // loop to the next path.
                                continue
                            } else {
                                info.toString()
                            }
                        }
                    }
                } finally {
                    // The connection is closed on every exit, whether by return, continue or
                    // exception.
                    connection.disconnect()
                }
            } catch (ignored: Exception) {
            }
        }
        // Returns an empty string when no path yielded a header or a body.
        return info.toString()
    }
}

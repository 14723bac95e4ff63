package app.printer

/**
 * One IPP Print-Job as the gateway forwards it (IppHelper.sendRequest): where it goes, the media
 * source and output bin keywords already resolved against the printer's lists, and the document.
 * paperSize is reserved: every job prints on A4.
 */
data class PrintRequest(
    val port: Int,
    val path: String?,
    val destination: String,
    val mediaSource: String?,
    val outputBin: String?,
    val paperSize: String?,
    val copies: Int,
    val jobName: String,
    val documentFormat: String,
    val duplexMode: DuplexMode,
    val payload: ByteArray,
)

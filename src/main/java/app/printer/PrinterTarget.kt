package app.printer

/**
 * Where a raw job goes and how it is encoded: the host and port dialled, the encoding, the model
 * name the tray and bin commands are picked for, and which progress texts the pages report
 * (printer, demo or remote gateway). pagesSent counts the pages fully written so far.
 */
class PrinterTarget(
    val host: String,
    val port: Int,
    val mode: PrintMode,
    val model: String,
    val kind: Kind,
) {
    enum class Kind { PRINTER, DEMO, REMOTE }

    @Volatile
    var pagesSent: Int = 0

    /** Share of black pixels of the last page rendered (the demo's toner estimate). */
    @Volatile
    var lastBlackRatio: Float = 0f
}

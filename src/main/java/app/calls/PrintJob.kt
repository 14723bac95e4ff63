package app.calls

import app.printer.DuplexMode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * A job the home gateway is receiving: the fields of JOB_START (or of the first chunk or JOB_EOF
 * to arrive) and the chunks received so far, keyed by seq.
 */
class PrintJob(
    val jobId: String,
    val docTitle: String,
    val transport: String,
    val copies: Int,
    val duplexMode: DuplexMode,
    val mediaSource: String?,
    val outputBin: String?,
    /** Number of chunks. */
    val pageCount: Int,
    /** "zlib" or "raw". */
    val encoding: String,
    /** CRC32 of the whole payload after inflation, or -1 when the sender gave none. */
    val deadlineMs: Long
) {
    /** Bytes received so far. */
    val byteCounter = AtomicLong()
    val pageData = ConcurrentHashMap<Int, ByteArray>()
}

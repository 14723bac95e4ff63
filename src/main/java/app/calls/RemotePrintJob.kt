/*
 * Checks that a temporary print file exists, is non-empty and is at most 32 MiB, then computes a
 * CRC32 over its whole content. It submits the file through relay.fetchWithRetry, adding a gzip
 * copy when that is worthwhile. Compression is tried only when the cached pairing for the
 * normalized address reports protocol 2 or above and both accepts and enables compression. The
 * file must also be at least 8 KiB. The sibling "<name>.z" file is deleted when it saves too
 * little, when gzipping throws, and in the finally block after submission.
 */
package app.calls

import app.printer.DuplexMode
import app.printer.PrintStageMapper
import app.printer.Transport
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.zip.CRC32

/** Checksums one temporary print file, optionally compresses it, and submits it through the relay. */
class RemotePrintJob(
    private val file: File,
    private val address: String,
    private val deviceId: String,
    private val protocol: Transport,
    private val options: PrintStageMapper,
    private val attributes: DuplexMode,
    private val copies: Int,
    private val user: String,
    private val password: String
) {
    suspend fun run(): Result<Any?> {
        val relay = HomeGatewayRelay
        // File.length() returns 0 for a missing file, which the next check rejects.
        val size = file.length().coerceAtLeast(0L)
        if (!file.isFile || size <= 0L) {
            return Result.failure(IllegalStateException(
                relay.chooseText("远程打印临时文件为空或不存在", "Remote print temp file is missing or empty")
            ))
        }
        // The limit is 33,554,432 bytes, which keeps the later size.toInt() within Int range.
        if (size > 32L * 1024L * 1024L) {
            return Result.failure(IllegalStateException(
                relay.chooseText("远程打印文件超过 32MB 上限", "Remote print file exceeds 32MB limit")
            ))
        }
        val normalized = PairingCodec.normalizeCode(address)
        val snapshot = relay.getCachedPairing(normalized)
        val checksum = CRC32()
        val buffer = ByteArray(16384)
        FileInputStream(file).use { stream ->
            while (true) {
                val read = stream.read(buffer)
                if (read <= 0) break
                checksum.update(buffer, 0, read)
            }
        }
        // Masks to the unsigned 32-bit value; CRC32.value already lies in that range.
        val crc = checksum.value and 0xFFFFFFFFL
        var compressedFile: File? = null
        var compressedSize = 0L
        if (snapshot != null && snapshot.protocolVersion >= 2 && snapshot.acceptsCompressed &&
            snapshot.compressionEnabled && size >= 8L * 1024L) {
            // With no parent directory, falls back to the JVM temp directory, or to the current
            // directory.
            val parent = file.parentFile ?: File(System.getProperty("java.io.tmpdir") ?: ".")
            val candidate = File(parent, file.name + ".z")
            try {
                // gzipFile returns the compressed length. For a 100,000-byte file, the copy is
                // kept only at 1 to 87,999 bytes.
                compressedSize = relay.gzipFile(file, candidate)
                // Only keep the compressed copy when it saves at least 12%.
                if (compressedSize in 1L until (size * 88L / 100L)) {
                    compressedFile = candidate
                } else {
                    runCatching { candidate.delete() }
                    compressedSize = 0L
                }
            } catch (_: Exception) {
                runCatching { candidate.delete() }
                compressedSize = 0L
            }
        }
        return try {
            // Both PageBuffers read from open RandomAccessFiles, which must stay open until
            // fetchWithRetry returns. The uncompressed source is passed even when a compressed one
            // exists.
            RandomAccessFile(file, "r").use { random ->
                val source = PageBuffers(random, size.toInt())
                val compressed = compressedFile
                if (compressed == null) {
                    relay.fetchWithRetry(normalized, deviceId, protocol, source, null,
                        crc, snapshot, options, attributes, copies, user, password)
                } else {
                    RandomAccessFile(compressed, "r").use { compressedRandom ->
                        relay.fetchWithRetry(normalized, deviceId, protocol, source,
                            PageBuffers(compressedRandom, compressedSize.toInt()),
                            crc, snapshot, options, attributes, copies, user, password)
                    }
                }
            }
        } finally {
            // Runs after both success and exception, so the .z file does not outlive the call.
            runCatching { compressedFile?.delete() }
        }
    }
}

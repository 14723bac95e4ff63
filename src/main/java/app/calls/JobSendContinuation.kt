/*
 * Sends a print job in chunks to a home gateway over an MQTT relay, then waits for the gateway to
 * report the print result. invoke copies this lambda through create and runs invokeSuspend, which
 * starts sendJob; sendJob tries the relay nodes one by one, and each sendThrough call runs one
 * full attempt on its own connection. An attempt subscribes to the ack topic and picks framing,
 * encoding and chunk size in initTransferState. It then announces the job with buildJobStart,
 * streams chunks with sendChunk under a window that handleChunkAck and advanceWindow grow, and
 * finishes with buildJobEof and a wait for the final JOB_STATUS. The counters are Ref holders
 * shared by sendThrough and the companion helpers and mirrored in fields; stepIndex records
 * progress and decides whether a failed attempt may move on to another node.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.calls

import app.printer.DuplexMode
import app.printer.PrintStageMapper
import app.printer.Transport
import util.base64.Base64
import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref

/**
 * Holds one job's parameters. jobIdText builds the topic paths and is passed to sendChunk as the
 * gateway id; jobFile is the raw data, and jobFileAlt is offered as the compressed file only when
 * it is a different object from jobFile.
 */
internal class JobSendContinuation(
    val jobIdText: String,
    val copies: Int,
    val docTitleText: String,
    val outputBinText: String,
    val jobSink: RemoteGatewayInfo,
    val jobFile: BoundedFile,
    val jobFileAlt: BoundedFile,
    val jobOptions: PrintStageMapper,
    val mediaSourceText: String,
    val transport: Transport,
    val duplex: DuplexMode,
    val totalLength: Long,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * 0 before the transfer starts, 1 once invokeSuspend has launched sendJob, and 2 once JOB_EOF
     * has been published; sendJob stops trying further nodes at 2.
     */
    var stepIndex: Int = 0
    /**
     * Index, in the ordered node list, of the node the current attempt uses.
     */
    var retryRound: Int = 0
    var startedAt: Long = 0
    var lastSentAt: Long = 0
    /**
     * Reused for two waits: 4 s for JOB_START_ACK, then 45 s for the final JOB_STATUS.
     */
    var deadlineAt: Long = 0
    var pendingCount: Int = 0
    var scope: Any? = null
    /**
     * Set once in sendJob from jobIdText and reused by every attempt; ackTopic also filters
     * incoming messages in nextEvent.
     */
    var cmdTopic: String? = null
    var binTopic: String? = null
    var ackTopic: String? = null
    /**
     * Each sendThrough attempt creates fresh holders and stores them in these fields, so they
     * always describe the latest attempt.
     */
    var binaryModeRef: Ref.BooleanRef? = null
    var encodingRef: Ref.ObjectRef<String>? = null
    var sendFileRef: Ref.ObjectRef<BoundedFile>? = null
    var chunkSizeRef: Ref.IntRef? = null
    var jobIdRef: Ref.ObjectRef<String>? = null
    var totalChunksRef: Ref.IntRef? = null
    var ackedRef: Ref.ObjectRef<BooleanArray>? = null
    var ackedCountRef: Ref.IntRef? = null
    var highestAckedRef: Ref.IntRef? = null
    var chunkBufferRef: Ref.ObjectRef<ByteArray>? = null
    var statusText: String? = null
    var ackedBytesRef: Ref.LongRef? = null
    var pendingIterator: Iterator<*>? = null
    var currentEvent: GatewayEvent? = null
    var resultRef: Ref.ObjectRef<Any?>? = null
    var payload: ByteArray? = null
    var windowIndex: Int = 0
    var loopIndex: Int = 0
    var sendIndex: Int = 0

    companion object {

        /**
         * Applies a cumulative ack: every chunk from highestAcked + 1 up to seq counts as
         * acknowledged. Example: highestAcked -1, seq 5, totalChunks 4 gives upTo 3, so chunks 0
         * to 3 go through handleChunkAck and highestAcked becomes 3.
         */
        @JvmStatic
        fun advanceWindow(
            totalChunks: Ref.IntRef, highestAcked: Ref.IntRef, acked: Ref.ObjectRef<BooleanArray>, ackedCount: Ref.IntRef,
            ackedBytes: Ref.LongRef, lastAckAt: Ref.LongRef, acksSinceGrowth: Ref.IntRef,
            inFlight: LinkedHashMap<Int, ThrottleState>, rttVariance: Ref.DoubleRef, smoothedRtt: Ref.DoubleRef,
            window: Ref.IntRef, maxWindow: Int, backoffMs: Ref.LongRef, chunkSize: Ref.IntRef,
            sendFile: Ref.ObjectRef<BoundedFile>, seq: Int, now: Long
        ) {
            // A missing or unparsable "ack" field arrives as -1 from nextEvent and is ignored
            // here.
            if (seq < 0) return
            val upTo: Int = Math.min(seq, totalChunks.element - 1)
            // A cumulative value at or below what is already covered adds nothing, so no chunk is
            // counted twice.
            if (upTo <= highestAcked.element) return
            for (index in (highestAcked.element + 1)..upTo) {
                handleChunkAck(
                    totalChunks, acked, ackedCount, ackedBytes, lastAckAt, acksSinceGrowth, inFlight,
                    rttVariance, smoothedRtt, window, maxWindow, backoffMs, chunkSize, sendFile, index, now
                )
            }
            highestAcked.element = upTo
        }

        /**
         * Closing message sent after every chunk is acked; it carries the same job fields as
         * JOB_START except totalBytes.
         */
        @JvmStatic
        fun buildJobEof(
            jobId: Ref.ObjectRef<String>, docTitle: String, transport: Transport, duplex: DuplexMode, copies: Int,
            mediaSource: String?, outputBin: String?, totalChunks: Ref.IntRef, binaryMode: Ref.BooleanRef,
            encoding: Ref.ObjectRef<String>, rawFile: BoundedFile, crc32: Long
        ): ByteArray {
            // LinkedHashMap keeps the keys in insertion order, so the JSON key order is fixed;
            // optional fields are left out rather than written as null.
            val fields = LinkedHashMap<String, String?>(14)
            fields["type"] = "JOB_EOF"
            fields["jobId"] = jobId.element
            fields["docTitle"] = docTitle
            fields["transport"] = transport.name
            fields["duplex"] = duplex.name
            fields["copies"] = copies.toString()
            if (mediaSource != null) {
                fields["mediaSource"] = mediaSource
            }
            if (outputBin != null) {
                fields["outputBin"] = outputBin
            }
            fields["totalChunks"] = totalChunks.element.toString()
            // The version, encoding, rawSize and crc32 keys appear only in binary mode; in JSON
            // mode the message holds just the base fields.
            if (binaryMode.element) {
                fields["v"] = "2"
                fields["encoding"] = encoding.element
                fields["rawSize"] = rawFile.capacity.toString()
                fields["crc32"] = crc32.toString()
            }
            return HomeGatewayRelay.toJson(fields).toByteArray(Charsets.UTF_8)
        }

        /**
         * First message of an attempt; sendThrough waits up to 4 s for a matching JOB_START_ACK
         * before sending any chunk.
         */
        @JvmStatic
        fun buildJobStart(
            jobId: Ref.ObjectRef<String>, docTitle: String, transport: Transport, duplex: DuplexMode, copies: Int,
            mediaSource: String?, outputBin: String?, sendFile: Ref.ObjectRef<BoundedFile>, totalChunks: Ref.IntRef,
            binaryMode: Ref.BooleanRef, encoding: Ref.ObjectRef<String>, rawFile: BoundedFile, crc32: Long
        ): ByteArray {
            val fields = LinkedHashMap<String, String?>(14)
            fields["type"] = "JOB_START"
            fields["jobId"] = jobId.element
            fields["docTitle"] = docTitle
            fields["transport"] = transport.name
            fields["duplex"] = duplex.name
            fields["copies"] = copies.toString()
            if (mediaSource != null) {
                fields["mediaSource"] = mediaSource
            }
            if (outputBin != null) {
                fields["outputBin"] = outputBin
            }
            // totalBytes is the size of the file actually sent, which may be the compressed one,
            // while rawSize is always the raw file's size.
            fields["totalBytes"] = sendFile.element.capacity.toString()
            fields["totalChunks"] = totalChunks.element.toString()
            if (binaryMode.element) {
                fields["v"] = "2"
                fields["encoding"] = encoding.element
                fields["rawSize"] = rawFile.capacity.toString()
                fields["crc32"] = crc32.toString()
            }
            return HomeGatewayRelay.toJson(fields).toByteArray(Charsets.UTF_8)
        }

        /**
         * Records one chunk ack and updates the timing and window state. Only the first ack of a
         * chunk adds to the counters, so duplicates are harmless.
         */
        @JvmStatic
        fun handleChunkAck(
            totalChunks: Ref.IntRef, acked: Ref.ObjectRef<BooleanArray>, ackedCount: Ref.IntRef, ackedBytes: Ref.LongRef,
            lastAckAt: Ref.LongRef, acksSinceGrowth: Ref.IntRef, inFlight: LinkedHashMap<Int, ThrottleState>,
            rttVariance: Ref.DoubleRef, smoothedRtt: Ref.DoubleRef, window: Ref.IntRef, maxWindow: Int,
            backoffMs: Ref.LongRef, chunkSize: Ref.IntRef, sendFile: Ref.ObjectRef<BoundedFile>, seq: Int, now: Long
        ) {
            if (seq >= 0 && seq < totalChunks.element) {
                val flags = acked.element
                if (!flags[seq]) {
                    flags[seq] = true
                    ackedCount.element++
                    val chunk = chunkSize.element.toLong()
                    // Counts the chunk's real length: the last chunk may be short. Example:
                    // capacity 100000, chunk 32768, seq 3 gives 100000 - 98304 = 1696 bytes.
                    ackedBytes.element = ackedBytes.element +
                        Math.min(chunk, (sendFile.element.capacity - seq * chunk).coerceAtLeast(0L)).toInt()
                    lastAckAt.element = now
                    acksSinceGrowth.element++
                }
                // Removing the entry stops the resend loop in sendThrough from sending this chunk
                // again.
                val timing: ThrottleState? = inFlight.remove(seq)
                // A chunk that was sent again has done set, so its ack gives no round-trip sample
                // and cannot be matched to the wrong send.
                if (timing != null && !timing.done) {
                    // Smoothed round-trip time and its variance from the clamped sample.
                    val sample = (now - timing.timestampMs).coerceIn(10L, 6000L).toDouble()
                    // The variance uses the old smoothed value, so this line must run before the
                    // next. Example: smoothed 200, variance 100, sample 400 gives variance 50 + 75
                    // = 125 and then smoothed 50 + 175 = 225.
                    rttVariance.element = Math.abs(smoothedRtt.element - sample) * 0.25 + rttVariance.element * 0.75
                    smoothedRtt.element = sample * 0.125 + smoothedRtt.element * 0.875
                }
                // After as many new acks as the window is wide, the window grows by one up to
                // maxWindow and the backoff drops 5 ms, floored at 0. Example: window 4 reaches 5
                // after four new acks.
                if (acksSinceGrowth.element >= window.element) {
                    val grown = window.element + 1
                    window.element = if (grown <= maxWindow) grown else maxWindow
                    backoffMs.element = (backoffMs.element - 5L).coerceAtLeast(0L)
                    acksSinceGrowth.element = 0
                }
            }
        }

        /**
         * Sets up one attempt. Binary framing follows the gateway's support flag, and zlib is used
         * only if binary mode is on, zlib is offered and a separate compressed file exists;
         * otherwise the raw file and "raw" encoding are used.
         */
        @JvmStatic
        fun initTransferState(
            binaryMode: Ref.BooleanRef, encoding: Ref.ObjectRef<String>, compressedFile: BoundedFile?,
            sendFile: Ref.ObjectRef<BoundedFile>, rawFile: BoundedFile, chunkSize: Ref.IntRef,
            jobId: Ref.ObjectRef<String>, totalChunks: Ref.IntRef, acked: Ref.ObjectRef<BooleanArray>,
            ackedCount: Ref.IntRef, highestAcked: Ref.IntRef, chunkBuffer: Ref.ObjectRef<ByteArray>,
            binarySupported: Boolean, offeredEncoding: String?, requestedChunkSize: Int
        ) {
            binaryMode.element = binarySupported
            val chosen: String = if (binarySupported && offeredEncoding == "zlib" && compressedFile != null) "zlib" else "raw"
            encoding.element = chosen
            sendFile.element = if (chosen != "zlib" || compressedFile == null) rawFile else compressedFile
            // Example: a requested 65536 becomes 32768, and a requested 4096 becomes 10240.
            chunkSize.element = requestedChunkSize.coerceIn(10240, 32768)
            val uuid: String = UUID.randomUUID().toString()
            // Each attempt gets a new 8-character id, so acks left over from an earlier attempt
            // never match the current job.
            jobId.element = uuid.take(8)
            val size = sendFile.element.capacity
            val chunk = chunkSize.element
            var count = 1
            // Number of chunks, rounded up, at least one.
            val computed = (size + chunk - 1) / chunk
            if (computed >= 1) {
                count = computed
            }
            totalChunks.element = count
            acked.element = BooleanArray(count)
            ackedCount.element = 0
            // -1 means no prefix has been acked yet, so advanceWindow starts counting at chunk 0.
            highestAcked.element = -1
            chunkBuffer.element = ByteArray(chunkSize.element)
        }

        /**
         * Reads chunk seq of the send file into the shared buffer and publishes it, either as a
         * binary frame on the bin topic or as a JSON message with Base64 data on the cmd topic.
         * The buffer is reused for every chunk, so each call overwrites the previous one's data.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun sendChunk(
            chunkSize: Ref.IntRef, sendFile: Ref.ObjectRef<BoundedFile>, chunkBuffer: Ref.ObjectRef<ByteArray>,
            binaryMode: Ref.BooleanRef, jobId: Ref.ObjectRef<String>, totalChunks: Ref.IntRef,
            gatewayId: String, docTitle: String, transport: Transport, duplex: DuplexMode, copies: Int,
            mediaSource: String?, outputBin: String?, connection: MqttConnection, seq: Int
        ) {
            val chunk = chunkSize.element.toLong()
            val position = seq * chunk
            val file = sendFile.element
            val buffer = chunkBuffer.element
            // A seq past the end gives 0 bytes to read, and the chunk goes out with empty data.
            val toRead: Int = Math.min(chunk, (file.capacity - position).coerceAtLeast(0L)).toInt()
            var length = 0
            if (toRead > 0) {
                val raf = file.logFile
                raf.seek(position)
                var totalRead = 0
                while (totalRead < toRead) {
                    val read = raf.read(buffer, totalRead, toRead - totalRead)
                    // At end of file the loop stops early, and only the bytes actually read are
                    // framed and checksummed.
                    if (read <= 0) break
                    totalRead += read
                }
                length = totalRead
            }
            if (binaryMode.element) {
                val count = totalChunks.element
                val data = chunkBuffer.element
                val bytes = jobId.element.toByteArray(Charsets.UTF_8)
                // The length must fit the single length byte that follows; the 8-character ids
                // from initTransferState are 8 bytes.
                require(bytes.size in 1..64) { "Invalid jobId length: ${bytes.size}" }
                val crc = HomeGatewayRelay.crc32(data, 0, length)
                // Frame: "LS", version 2, jobId length, jobId, seq, total chunks, CRC32 (big endian), data.
                val output = ByteArray(16 + bytes.size + length)
                output[0] = 0x4C.toByte()
                output[1] = 0x53.toByte()
                output[2] = 2
                output[3] = bytes.size.toByte()
                System.arraycopy(bytes, 0, output, 4, bytes.size)
                var offset = 4 + bytes.size
                output[offset++] = (seq ushr 24 and 0xFF).toByte()
                output[offset++] = (seq ushr 16 and 0xFF).toByte()
                output[offset++] = (seq ushr 8 and 0xFF).toByte()
                output[offset++] = (seq and 0xFF).toByte()
                output[offset++] = (count ushr 24 and 0xFF).toByte()
                output[offset++] = (count ushr 16 and 0xFF).toByte()
                output[offset++] = (count ushr 8 and 0xFF).toByte()
                output[offset++] = (count and 0xFF).toByte()
                output[offset++] = (crc ushr 24 and 0xFF).toByte()
                output[offset++] = (crc ushr 16 and 0xFF).toByte()
                output[offset++] = (crc ushr 8 and 0xFF).toByte()
                output[offset++] = (crc and 0xFF).toByte()
                if (length > 0) {
                    System.arraycopy(data, 0, output, offset, length)
                }
                connection.publish(HomeGatewayRelay.getBinPath(gatewayId), output, retain = false)
                return
            } else {
                // Only the bytes read are encoded; any older data past length in the shared buffer
                // is left out.
                val b64 = Base64.encode(chunkBuffer.element, 0, length)
                // Every JSON chunk repeats the job fields, so the message is complete on its own.
                val bo = LinkedHashMap<String, String?>(12)
                bo["type"] = "JOB_CHUNK"
                bo["jobId"] = jobId.element
                bo["docTitle"] = docTitle
                bo["transport"] = transport.name
                bo["duplex"] = duplex.name
                bo["copies"] = copies.toString()
                if (mediaSource != null) {
                    bo["mediaSource"] = mediaSource
                }
                if (outputBin != null) {
                    bo["outputBin"] = outputBin
                }
                bo["totalChunks"] = totalChunks.element.toString()
                bo["seq"] = seq.toString()
                bo["b64"] = b64
                connection.publish(HomeGatewayRelay.getCmdPath(gatewayId), HomeGatewayRelay.toJson(bo).toByteArray(Charsets.UTF_8), retain = false)
            }
        }
    }

    /**
     * The transfer is one suspend function (sendJob) whose completion is this continuation: its
     * result comes back here once (stepIndex is then no longer 0) and becomes this lambda's result.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        val value = result.getOrThrow()
        if (stepIndex != 0) return value
        stepIndex = 1
        // Runs sendJob with this object as its completion; when sendJob finishes, its result comes
        // back through invokeSuspend and is returned by the branch above.
        val body: suspend () -> Any? = { sendJob() }
        @Suppress("UNCHECKED_CAST")
        return (body as Function1<Continuation<Any?>, Any?>).invoke(this)
    }

    /**
     * Sends the job through the node that answered the gateway probe, then through the others; a
     * failure after JOB_EOF (stepIndex 2) is not sent again, since the gateway may be printing.
     * Returns the gateway's final message.
     */
    private suspend fun sendJob(): Any? {
        val relay = HomeGatewayRelay
        cmdTopic = relay.getCmdPath(jobIdText)
        binTopic = relay.getBinPath(jobIdText)
        ackTopic = relay.nodeKey(jobIdText)
        // sortedBy is stable, so the node whose host matches the gateway's broker comes first and
        // the others keep the order from orderedRelayNodes.
        val nodes = relay.orderedRelayNodes(null).sortedBy { if (it.host == jobSink.brokerHost) 0 else 1 }
        var failure: Exception? = null
        for ((round, node) in nodes.withIndex()) {
            retryRound = round
            try {
                return sendThrough(node)
            } catch (e: CancellationException) {
                // Cancellation, including the one thrown by checkCancelled, is passed on at once
                // and never leads to another node.
                throw e
            } catch (e: Exception) {
                failure = e
                // Another node is tried only while JOB_EOF has not been sent and relay.running is
                // false, the same flag that makes checkCancelled cancel the job.
                if (stepIndex >= 2 || relay.running) break
            }
        }
        // With an empty node list there is no failure to rethrow, so the "no relay node" error is
        // thrown instead.
        throw failure ?: IllegalStateException(relay.chooseText("没有可用的中继节点", "No relay node available"))
    }

    /**
     * One complete attempt over a new connection to node; the finally block closes the connection
     * on success, failure and cancellation alike.
     */
    private suspend fun sendThrough(node: BrokerEndpoint): Any? {
        val relay = HomeGatewayRelay
        // The client id adds a random five-digit suffix to the job id, so repeated attempts
        // connect under different ids.
        val conn = MqttConnection.connect(node, "ls-job-$jobIdText-${Random.nextInt(10000, 99999)}", 3500)
        try {
            // Subscribing before JOB_START is published means an early ack cannot be missed.
            conn.client.subscribeAndWait(ackTopic!!, 600)
            val binaryMode = Ref.BooleanRef().also { binaryModeRef = it }
            val encoding = Ref.ObjectRef<String>().also { encodingRef = it }
            val sendFile = Ref.ObjectRef<BoundedFile>().also { sendFileRef = it }
            val chunkSize = Ref.IntRef().also { chunkSizeRef = it }
            val jobId = Ref.ObjectRef<String>().also { jobIdRef = it }
            val totalChunks = Ref.IntRef().also { totalChunksRef = it }
            val acked = Ref.ObjectRef<BooleanArray>().also { ackedRef = it }
            val ackedCount = Ref.IntRef().also { ackedCountRef = it }
            val highestAcked = Ref.IntRef().also { highestAckedRef = it }
            val chunkBuffer = Ref.ObjectRef<ByteArray>().also { chunkBufferRef = it }
            val ackedBytes = Ref.LongRef().also { ackedBytesRef = it }
            // Reference identity: if both files are the same object, no compressed file is offered
            // and the raw one is sent.
            val compressed = jobFileAlt.takeIf { it !== jobFile }
            initTransferState(
                binaryMode, encoding, compressed, sendFile, jobFile, chunkSize, jobId, totalChunks, acked, ackedCount,
                highestAcked, chunkBuffer, jobSink.protoVer >= 2 && jobSink.supportsBinChunk,
                if (jobSink.supportsZlib) "zlib" else null, jobSink.maxChunkBytes
            )
            // Blank options count as absent and are left out of every message.
            val mediaSource = mediaSourceText.ifBlank { null }
            val outputBin = outputBinText.ifBlank { null }
            conn.publish(cmdTopic!!, buildJobStart(
                jobId, docTitleText, transport, duplex, copies, mediaSource, outputBin, sendFile, totalChunks,
                binaryMode, encoding, jobFile, totalLength
            ), retain = false)
            startedAt = System.currentTimeMillis()
            deadlineAt = startedAt + 4000L
            var accepted = false
            // Messages for other job ids are skipped; a null from nextEvent just polls again until
            // the deadline.
            while (!accepted && System.currentTimeMillis() < deadlineAt) {
                val event = nextEvent(conn, 250L) ?: continue
                accepted = event.type == "JOB_START_ACK" && event.jobId == jobId.element
            }
            if (!accepted) {
                throw IllegalStateException(relay.chooseText("家中网关未在 4 秒内确认接单", "The home gateway did not accept the job within 4 s"))
            }

            // Up to window chunks are in flight; one overdue for its ack is sent again.
            val total = totalChunks.element
            val inFlight = LinkedHashMap<Int, ThrottleState>()
            val window = Ref.IntRef().apply { element = 4 }
            // The first timeout uses the gateway's measured round trip clamped to 50..3000 ms,
            // with half of it as the starting variance.
            val smoothedRtt = Ref.DoubleRef().apply { element = jobSink.measuredE2eRttMs.coerceIn(50L, 3000L).toDouble() }
            val rttVariance = Ref.DoubleRef().apply { element = smoothedRtt.element / 2 }
            val backoffMs = Ref.LongRef()
            val lastAckAt = Ref.LongRef().apply { element = System.currentTimeMillis() }
            val acksSinceGrowth = Ref.IntRef()
            sendIndex = 0
            while (ackedCount.element < total) {
                checkCancelled(conn, jobId.element)
                val now = System.currentTimeMillis()
                // Retransmission timeout is the smoothed time plus four deviations, clamped to
                // 800..6000 ms. Example: 225 + 4 * 125 = 725 is raised to 800.
                val timeoutMs = (smoothedRtt.element + 4 * rttVariance.element).toLong().coerceIn(800L, 6000L)
                for ((seq, timing) in inFlight) {
                    if (now - timing.timestampMs >= timeoutMs) {
                        sendChunk(chunkSize, sendFile, chunkBuffer, binaryMode, jobId, totalChunks, jobIdText, docTitleText,
                            transport, duplex, copies, mediaSource, outputBin, conn, seq)
                        // Restarting the clock gives the resent chunk a full timeout, and done
                        // keeps its ack out of the round-trip estimate.
                        timing.timestampMs = now
                        timing.done = true
                    }
                }
                // sendIndex only moves forward and skips chunks already acked; lost chunks are
                // covered by the resend loop above, not by going back.
                while (sendIndex < total && inFlight.size < window.element) {
                    if (!acked.element[sendIndex]) {
                        sendChunk(chunkSize, sendFile, chunkBuffer, binaryMode, jobId, totalChunks, jobIdText, docTitleText,
                            transport, duplex, copies, mediaSource, outputBin, conn, sendIndex)
                        lastSentAt = System.currentTimeMillis()
                        inFlight[sendIndex] = ThrottleState(lastSentAt, false)
                        if (backoffMs.element > 0) delay(backoffMs.element)
                    }
                    sendIndex++
                }
                // lastAckAt changes only on new acks, so 20 s with no progress ends the attempt
                // even if chunks are still being sent.
                if (now - lastAckAt.element > 20000L) {
                    throw IllegalStateException(relay.chooseText("网关分片确认超时", "The gateway stopped acknowledging chunks"))
                }
                val event = nextEvent(conn, 200L) ?: continue
                if (event.jobId != jobId.element) continue
                if (event.type == "CHUNK_ACK") {
                    val at = System.currentTimeMillis()
                    // 16 is the largest window allowed; the per-chunk ack is applied first, then
                    // the cumulative one.
                    handleChunkAck(totalChunks, acked, ackedCount, ackedBytes, lastAckAt, acksSinceGrowth, inFlight, rttVariance,
                        smoothedRtt, window, 16, backoffMs, chunkSize, sendFile, event.seq, at)
                    advanceWindow(totalChunks, highestAcked, acked, ackedCount, ackedBytes, lastAckAt, acksSinceGrowth, inFlight,
                        rttVariance, smoothedRtt, window, 16, backoffMs, chunkSize, sendFile, event.cumulative, at)
                    // Progress counts bytes of the sent file, which may be compressed. Example:
                    // 50000 of 100000 acked gives 50%; max with 1 avoids dividing by zero for an
                    // empty file.
                    val percent = ackedBytes.element * 100 / Math.max(1, sendFile.element.capacity)
                    statusText = relay.chooseText(
                        "🛰️ 正在发送 ${ackedCount.element}/$total 片 ($percent%)...",
                        "🛰️ Sending chunk ${ackedCount.element}/$total ($percent%)..."
                    )
                    jobOptions.invoke(statusText)
                } else if (event.type == "JOB_STATUS" && (event.state == "ERROR" || event.state == "CANCELLED")) {
                    throw IllegalStateException(event.message ?: event.state)
                }
            }

            // Set before publishing, so a failure from here on stops sendJob from sending the job
            // again through another node.
            stepIndex = 2
            conn.publish(cmdTopic!!, buildJobEof(
                jobId, docTitleText, transport, duplex, copies, mediaSource, outputBin, totalChunks, binaryMode,
                encoding, jobFile, totalLength
            ), retain = false)
            jobOptions.invoke(relay.chooseText("⏳ 数据已全部送达，等待家中打印机接单...", "⏳ All data delivered, waiting for the home printer..."))
            deadlineAt = System.currentTimeMillis() + 45000L
            while (System.currentTimeMillis() < deadlineAt) {
                checkCancelled(conn, jobId.element)
                val event = nextEvent(conn, 500L) ?: continue
                if (event.type != "JOB_STATUS" || event.jobId != jobId.element) continue
                currentEvent = event
                // Only a SUCCESS, ERROR or CANCELLED status ends the wait; any other state just
                // forwards its message to jobOptions.
                when (event.state) {
                    "SUCCESS" -> return event.message ?: event.state
                    "ERROR", "CANCELLED" -> throw IllegalStateException(event.message ?: event.state)
                    else -> event.message?.let { jobOptions.invoke(it) }
                }
            }
            throw IllegalStateException(relay.chooseText("家中网关没有回报打印结果", "The home gateway did not report the print result"))
        } finally {
            conn.close()
        }
    }

    /** The next message on the ack topic, or null after [timeoutMs]; a lost connection throws. */
    private fun nextEvent(conn: MqttConnection, timeoutMs: Long): GatewayEvent? {
        // A null poll with the connection still open is an ordinary timeout, and callers simply
        // poll again.
        val message = conn.client.pollMessage(timeoutMs)
        if (message == null) {
            if (!conn.isOpen()) throw IOException(HomeGatewayRelay.chooseText("中继连接已断开", "Relay connection lost"))
            return null
        }
        // Messages on other topics also return null, so callers treat them like a timeout.
        if (message.topic != ackTopic) return null
        val fields = ZalleVexCloudRelay.parseJsonMap(String(message.payload, Charsets.UTF_8))
        // Missing or non-numeric seq and ack fields become -1, which handleChunkAck and
        // advanceWindow ignore.
        return GatewayEvent(
            fields["type"], fields["jobId"], fields["seq"]?.toIntOrNull() ?: -1, fields["ack"]?.toIntOrNull() ?: -1,
            fields["state"], fields["message"]
        )
    }

    /** After JobCancelSender: the gateway is told to drop this job and the transfer stops. */
    private fun checkCancelled(conn: MqttConnection, jobId: String) {
        val relay = HomeGatewayRelay
        // Called on every pass of the send and result loops; when relay.running is false it
        // returns at once and the transfer continues.
        if (!relay.running) return
        val cancel = mapOf("type" to "JOB_CANCEL", "jobId" to jobId, "ts" to System.currentTimeMillis().toString())
        // A failed publish is ignored, so the cancellation exception below is still thrown.
        runCatching { conn.publish(cmdTopic!!, relay.toJson(cancel).toByteArray(Charsets.UTF_8), retain = false) }
        throw CancellationException(relay.chooseText("🛑 远程打印任务已取消", "🛑 Remote print job cancelled"))
    }

    /**
     * Entry point for a coroutine builder: a fresh copy is made through create and started at once
     * with a Unit result.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? {
        return (create(scope, completion) as JobSendContinuation).invokeSuspend(Result.success(Unit))
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val mediaSource = mediaSourceText
        val transportMode = transport
        val copy = JobSendContinuation(
            jobIdText, copies, docTitleText, outputBinText, jobSink, jobFile, jobFileAlt,
            jobOptions, mediaSource, transportMode, duplex, totalLength, completion as Continuation<Any?>
        )
        copy.scope = value
        return copy as Continuation<Unit>
    }
}

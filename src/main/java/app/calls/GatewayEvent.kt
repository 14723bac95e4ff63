package app.calls

/**
 * One message from the gateway on the ack topic: a start ack, a chunk ack (seq, and cumulative,
 * the highest seq up to which every chunk has arrived, or -1) or a job status.
 */
class GatewayEvent(
    val type: String?,
    val jobId: String?,
    val seq: Int,
    val cumulative: Int,
    val state: String?,
    val message: String?
)

package app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** Runs the connection to one relay node on the IO dispatcher; the first node is flagged as primary. */
class RelayConnectJob(
    private val timeoutMs: Long,
    private val node: BrokerEndpoint,
    private val index: Int,
    private val nodeUrl: String,
    private val statusMap: ConcurrentHashMap<String, Any>,
    private val resultMap: ConcurrentHashMap<String, Any>,
    private val pendingMap: ConcurrentHashMap<String, Any>,
    private val listener: CoroutineScope
) {
    suspend fun run() {
        val relay = HomeGatewayRelay
        // Only the node at index 0 is primary, so callers must pass nodes in preference order.
        val isPrimary = index == 0
        // run() suspends until the keep-alive returns, which happens on the IO dispatcher.
        withContext(Dispatchers.IO) {
            relay.relayKeepAlive(node, nodeUrl, timeoutMs, pendingMap, isPrimary,
                statusMap, resultMap, listener)
        }
    }
}

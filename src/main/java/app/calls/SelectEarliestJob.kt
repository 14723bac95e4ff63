/*
 * Probes all relay nodes concurrently, picks the lowest recorded round-trip time and stores that
 * node's host in remoteSource.
 */
package app.calls

import app.calls.HomeGatewayRelay.getRelayNodes
import app.calls.HomeGatewayRelay.remoteSource
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun CoroutineScope.selectEarliestJob(): BrokerEndpoint {
    val jobs = getRelayNodes(null)
    val results = ConcurrentHashMap<String, Long>()
    coroutineScope { launchAllJobs(jobs, results) }
    // Defaults to the first node when no probe recorded a time; an empty list throws here, and
    // ties keep the earlier node.
    var chosen = jobs.first()
    var best = Long.MAX_VALUE
    for (b in jobs) {
        val rtt = results[b.host + ":" + b.port] ?: continue
        if (rtt < best) { best = rtt; chosen = b }
    }
    remoteSource = chosen.host
    return chosen
}

/*
 * Runs rttProbe for every endpoint concurrently on the IO dispatcher, sharing one results map, and
 * suspends until all probes finish.
 */
package app.calls

import app.calls.HomeGatewayRelay.rttProbe
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.launchAllJobs(jobs: ArrayList<BrokerEndpoint>, results: ConcurrentHashMap<String, Long>) =
    jobs.map { b -> async(Dispatchers.IO) { rttProbe(results, b) } }.awaitAll()

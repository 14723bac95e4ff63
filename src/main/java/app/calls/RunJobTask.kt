/*
 * Runs one of several parallel relay requests that share a result and a countdown: the first
 * non-null answer completes target, and later completions have no effect because a
 * CompletableDeferred completes only once.
 */
package app.calls

import app.calls.HomeGatewayRelay.requestOnce
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

suspend fun CoroutineScope.runJobTask(endpoint: BrokerEndpoint, jobId: String, name: String, target: CompletableDeferred<RelayResult?>, remaining: AtomicInteger, results: ArrayList<Socket>, flag: Ref.BooleanRef) {
    try {
        val registrar = SocketRegistrar(results, this, flag, target)
        val res = requestOnce(endpoint, jobId, name, registrar, 24)
        if (res != null) target.complete(res)
    } finally {
        // The last finished attempt completes the result with null if nobody answered
        if (remaining.decrementAndGet() == 0 && !target.isCompleted) {
            target.complete(null)
        }
    }
}

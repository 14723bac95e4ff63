/*
 * Watches a shared last-activity timestamp and closes the socket once it goes quiet, checking
 * every 2.5 seconds until the caller's job or the socket ends.
 */
package app.printer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong

class IdleSocketCloser(
    private val socket: Socket,
    private val lastActivityMillis: AtomicLong
) {
    // Closes the socket once it has been idle for more than 25 seconds
    suspend fun run(scope: CoroutineScope) {
        while (true) {
            val job = scope.coroutineContext[Job]
            // A scope without a Job never stops here.
            if (job?.isActive == false || socket.isClosed) return
            delay(2_500L)
            if (System.currentTimeMillis() - lastActivityMillis.get() > 25_000L) break
        }
        // Close failures are swallowed.
        runCatching { socket.close() }
    }
}

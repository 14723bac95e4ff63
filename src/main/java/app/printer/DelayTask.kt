/*
 * Suspends the calling coroutine for 850 milliseconds without blocking a thread.
 */
package app.printer

import kotlinx.coroutines.delay

class DelayTask {
    suspend fun run() {
        delay(850)
    }
}

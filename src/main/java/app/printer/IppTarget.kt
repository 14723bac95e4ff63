package app.printer

/** An IPP endpoint to query: port, path (or null for the usual paths) and time limit. */
class IppTarget(val port: Int, val path: String?, val timeoutMs: Int)

/** Queries printer attributes of one host at an IppTarget (IppHelper's probe). */
class IppClient {
    suspend fun query(target: IppTarget, host: String): IppPrinterInfo? =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            IppHelper.sendRequest(host, target.port, target.timeoutMs, target.path)
        }
}

package app.printer

/**
 * Kotlin forms of the discovery entry and probe steps that the Kotlin callers use: DiscoveredPrinter
 * with named arguments and defaults (the class itself is Java), `model` as the callers' name for an
 * entry's IPP path, and the 9100/631 port checks and name chain as plain functions.
 */
fun DiscoveredPrinter(
    name: String,
    ip: String,
    port: Int,
    transport: Transport,
    ippPath: String? = null,
    isDemo: Boolean = false,
    supportsDuplex: Boolean = false,
    supportedMediaSources: List<Any?> = emptyList(),
    supportedOutputBins: List<Any?> = emptyList(),
    model: String? = null,
): DiscoveredPrinter =
    EntryClass(name, ip, port, transport, ippPath ?: model, isDemo, supportsDuplex, supportedMediaSources, supportedOutputBins)

private typealias EntryClass = DiscoveredPrinter

/** The IPP path (or "host:port/path") stored with the entry; callers hand it on as setPrinter's ippPath. */
val DiscoveredPrinter.model: String?
    get() = ippPath

/** Raw port 9100 answers within [timeoutMs] (EncodePageCoroutine's check). */
fun EncodeJpegBlock(timeoutMs: Int, owner: PrinterDiscovery, host: String): Boolean =
    EncodePageCoroutine(timeoutMs, owner, null, host).invoke(null, null) as Boolean

/** IPP port 631 answers within [timeoutMs] (RenderPageCoroutine's check). */
fun PageRenderBlock(timeoutMs: Int, owner: PrinterDiscovery, host: String): Boolean =
    RenderPageCoroutine(timeoutMs, owner, null, host).invoke(null, null) as Boolean

/** The model name chain of PrinterDiscovery for one host. */
fun resolvePrinterName(owner: PrinterDiscovery, ip: String, preferLive: Boolean, info: ProbeResult?, fallbackName: String?): String =
    PrinterDiscovery.resolvePrinterName(owner, ip, preferLive, info, fallbackName)

package app.calls

/**
 * What the away phone keeps of a gateway it has reached (HomeGatewayRelay.checkGatewayStatus):
 * the relay protocol it speaks, whether it takes zlib-compressed jobs, and its printer's trays
 * and output bins.
 */
class CachedPairing(
    @JvmField val protocolVersion: Int,
    @JvmField val acceptsCompressed: Boolean,
    @JvmField val compressionEnabled: Boolean,
    @JvmField val supportedMediaSources: List<String>,
    @JvmField val supportedOutputBins: List<String>
)

package app.calls

/**
 * One MQTT relay node of the home gateway and the away phone: the same nodes as
 * ZalleVexCloudRelay.BrokerEndpoint (HomeGatewayRelay.getRelayNodes copies them from that list),
 * with fields that the Java callers read directly.
 */
data class BrokerEndpoint(
    @JvmField val host: String,
    @JvmField val port: Int,
    @JvmField val label: String,
    @JvmField val useTls: Boolean = false,
    @JvmField val wsPath: String? = null,
    @JvmField val username: String? = null,
    @JvmField val password: String? = null
)

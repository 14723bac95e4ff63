package app.calls

/** A gateway's answer to a PING through one relay node, and the time it took. */
class RelayResult(val endpoint: BrokerEndpoint, val fields: Map<String, String>, val rttMs: Long)

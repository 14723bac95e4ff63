package app.status

import app.calls.HomeGatewayRelay
import app.calls.PairingCodec
import app.calls.RemoteGatewayInfo

/** Asks the relay for the state of the home gateway with [pairingCode] before a remote job is built. */
class StatusQuery(val pairingCode: String) {
    suspend fun run(): RemoteGatewayInfo? = HomeGatewayRelay.checkGatewayStatus(PairingCodec.normalizeCode(pairingCode))
}

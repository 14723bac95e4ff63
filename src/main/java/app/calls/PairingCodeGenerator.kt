package app.calls

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pairing-code generation: builds candidate codes, probes which are taken, and stores the first free one. */
class PairingCodeGenerator(private val context: Context) {
    suspend fun run(): String {
        val relay = HomeGatewayRelay
        val p = context.getSharedPreferences("zallevex_remote_prefs", Context.MODE_PRIVATE)
        val existing = relay.getOrCreatePairingCode(context)
        // Reuse the stored code once it has been verified.
        if (p.getString("home_gateway_code_mqtt_verified_v1", null) == "true" && existing != "862419") {
            return existing
        }
        val numeric = ArrayList<String>(12)
        // The existing numeric code is tried first, like any other candidate.
        if (PairingCodec.isNumericCode(existing) && existing != "862419") {
            numeric.add(existing)
        }
        // Fills up to 12 numeric candidates, each generated to avoid those already listed.
        while (numeric.size < 12) {
            numeric.add(relay.generateNumericCode(numeric.toSet()))
        }
        val base32Candidates = ArrayList<String>(6)
        while (base32Candidates.size < 6) {
            base32Candidates.add(relay.generatePairingCode(base32Candidates.toSet()))
        }
        val candidates = numeric + base32Candidates
        val (aliveCodes, schemaVersion) = withContext(Dispatchers.IO) {
            capabilityProbe(candidates, context)
        }
        // Numeric codes win over base32; if all 18 candidates are taken, a new code avoiding the
        // taken set is generated.
        val fallbackCode = numeric.firstOrNull { it !in aliveCodes }
            ?: base32Candidates.firstOrNull { it !in aliveCodes }
            ?: relay.generatePairingCode(aliveCodes)
        // Verified only when the probe reports a schema version above zero, so an unverified code
        // is probed again on the next run.
        val verified = schemaVersion > 0
        p.edit()
            .putString("home_gateway_pairing_code", fallbackCode)
            .putString("home_gateway_code_mqtt_verified_v1", if (verified) "true" else "false")
            .apply()
        return fallbackCode
    }

    companion object {
        /** The form HomeGatewayRefreshJob calls: one run of a generator for [context]. */
        @JvmStatic
        suspend fun getOrCreateVerifiedHomeGatewayCode(context: Context): String = PairingCodeGenerator(context).run()
    }
}

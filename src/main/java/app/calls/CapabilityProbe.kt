package app.calls

import android.content.Context
import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay
import kotlin.random.Random

/**
 * Which of [codes] a gateway already uses, read from the retained status topics through the first
 * relay node that accepts a connection, and the relay protocol version reached that way (2), or 0
 * when no node could be reached, so that the codes could not be checked.
 */
fun capabilityProbe(codes: List<String>, context: Context): Pair<Set<String>, Int> {
    val relay = HomeGatewayRelay
    for (node in relay.orderedRelayNodes(context)) {
        val conn = try {
            MqttConnection.connect(node, "ls-probe-${Random.nextInt(10000, 99999)}", 3000)
        } catch (e: Exception) {
            continue
        }
        try {
            val topics = codes.associateBy { relay.getStatusPath(it) }
            topics.keys.forEach { conn.client.subscribeAndWait(it, 600) }
            val taken = HashSet<String>()
            val until = System.currentTimeMillis() + 1500L
            while (System.currentTimeMillis() < until && conn.isOpen()) {
                val message = conn.client.pollMessage(250) ?: continue
                val code = topics[message.topic] ?: continue
                if (ZalleVexCloudRelay.parseJsonMap(String(message.payload, Charsets.UTF_8))["online"] != "false") taken.add(code)
            }
            if (conn.isOpen()) return Pair(taken, 2)
        } catch (e: Exception) {
            // the next node is tried
        } finally {
            conn.close()
        }
    }
    return Pair(emptySet(), 0)
}

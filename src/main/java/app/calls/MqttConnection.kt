package app.calls

import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay

/**
 * A relay connection as app.calls uses it: ZalleVexCloudRelay's MQTT 3.1.1 client (QoS 0 publish,
 * subscribe, inbox of incoming messages) under the names the gateway and sender code call.
 */
class MqttConnection(@JvmField val client: ZalleVexCloudRelay.MiniMqttClient) {

    fun publish(topic: String, payload: ByteArray, retain: Boolean) {
        client.publish(topic, payload, retain)
    }

    fun isOpen(): Boolean = client.isConnected()

    fun close() {
        client.close()
    }

    companion object {
        /** TLS is used on the ports that carry it (443, 8443, 8883), as parseBrokerString decides. */
        @JvmStatic
        fun connect(host: String, port: Int, clientId: String, timeoutMs: Int, username: String?, password: String?, wsPath: String?): MqttConnection {
            val useTls = port == 443 || port == 8443 || port == 8883
            return MqttConnection(ZalleVexCloudRelay.MiniMqttClient.connect(host, port, clientId, timeoutMs, useTls, wsPath, username, password))
        }

        @JvmStatic
        fun connect(node: BrokerEndpoint, clientId: String, timeoutMs: Int): MqttConnection =
            MqttConnection(ZalleVexCloudRelay.MiniMqttClient.connect(
                node.host, node.port, clientId, timeoutMs, node.useTls, node.wsPath, node.username, node.password
            ))
    }
}

/** The form PrintResultJob calls, with the flag named retained. */
fun MqttConnection.publish(topic: String, payload: ByteArray, retained: Boolean) {
    client.publish(topic, payload, retained)
}

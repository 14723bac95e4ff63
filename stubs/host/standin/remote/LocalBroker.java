package standin.remote;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

/**
 * Stand-in for the relay's MQTT brokers: a moquette broker (io.moquette:moquette-broker from Maven
 * Central) in this JVM on 127.0.0.1 and a free port, anonymous or with one user. The relay code
 * reaches it through the setting zallevex.brokers (see url()).
 */
public final class LocalBroker implements AutoCloseable {
    public final int port;
    private final Server server = new Server();

    private LocalBroker(int port, String user, String password) throws IOException {
        this.port = port;
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("allow_anonymous", String.valueOf(user == null));
        // Relay chunks are up to 32 KiB of data (more as base64); moquette's default cap is 8 KB.
        props.setProperty("netty.mqtt.message_size", String.valueOf(4 * 1024 * 1024));
        server.startServer(new MemoryConfig(props), Collections.emptyList(), null,
                (clientId, name, secret) -> user == null
                        || (user.equals(name) && secret != null && password.equals(new String(secret, StandardCharsets.UTF_8))),
                new PermitAllAuthorizatorPolicy());
    }

    public static LocalBroker start() throws IOException {
        return start(null, null);
    }

    /** A broker that lets in only [user] with [password]. */
    public static LocalBroker start(String user, String password) throws IOException {
        return new LocalBroker(freePort(), user, password);
    }

    /** A port on 127.0.0.1 where nothing listens (for a relay node that cannot be reached). */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** The broker string for the setting zallevex.brokers. */
    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    /** Keeps [payload] as [topic]'s retained message, as brokers that keep retained QoS 0 messages do (moquette drops those). */
    public void retain(String topic, byte[] payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(true).qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.wrappedBuffer(payload)).build(), "standin");
    }

    @Override
    public void close() {
        server.stopServer();
    }
}

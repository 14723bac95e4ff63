/*
 * Runs the relay against local MQTT brokers. It covers the remaining-length codec and login, the
 * broker list read from the zallevex.brokers system property, and the gateway path:
 * startGatewayHost binds a printer address, probeRemoteGateway finds the gateway, and
 * sendRemotePrintJob's bytes reach a loopback printer. The relay is one shared INSTANCE, so each
 * test sets the property before it starts a gateway. tearDown stops the gateway, clears both
 * remembered broker hosts and restores the property, so no test sees another's state. Suspend
 * calls go through SuspendCalls, which hands back either the value or a Result.Failure.
 */
package com.zallevex.brotherprint.core.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.calls.SuspendCalls;
import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import testsupport.SavedSetting;
import org.junit.After;
import org.junit.Test;
import standin.printer.LoopbackPrinter;
import standin.remote.LocalBroker;

/** The relay's own MQTT client and the v1 gateway / sender pair, over a local broker. */
public class ZalleVexCloudRelayTest {
    /** The LAN printer stand-in, on a loopback address of these tests' own (never the demo 127.0.0.1). */
    private static final String PRINTER = "127.0.0.8";
    /**
     * This single object is shared by every test, so whatever one test leaves on it carries into
     * the next unless tearDown resets it.
     */
    private static final ZalleVexCloudRelay RELAY = ZalleVexCloudRelay.INSTANCE;
    /**
     * The companion holds connect and the remaining-length reader and writer, which are called
     * without a client instance.
     */
    private static final ZalleVexCloudRelay.MiniMqttClient.Companion MQTT = ZalleVexCloudRelay.MiniMqttClient.Companion;

    /**
     * Created with the property's name; its restore() runs after every test, whichever broker list
     * that test set.
     */
    private final SavedSetting savedSetting = new SavedSetting("zallevex.brokers");

    @After
    public void tearDown() {
        // Stops any gateway a test started, so the next test can start its own for the same code
        // 042917.
        RELAY.stopGatewayHost();
        // The last verified host and the fastest measured host are cleared here. The routing test
        // sets both on purpose, and leaving them set would steer later sends.
        RELAY.setLastVerifiedBrokerHost$brotherprint(null);
        RELAY.setFastestMeasuredHost$brotherprint(null);
        savedSetting.restore();
    }

    @Test
    public void packetsOfEverySizeAndCredentialsGetThrough() throws Exception {
        // Remaining length: 7 bits a byte, the high bit saying another byte follows.
        for (int length : new int[] {0, 127, 128, 16383, 16384, 2097151, 2097152, 268435455}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MQTT.writeRemainingLength(out, length);
            // The expected byte count for each boundary: 127 fits one byte and 128 needs two;
            // 16383 needs two and 16384 three; 2097152 needs four, and 268435455 (2^28 - 1) is the
            // largest four-byte value.
            int bytes = length < 128 ? 1 : length < 16384 ? 2 : length < 2097152 ? 3 : 4;
            assertEquals(bytes, out.size());
            assertEquals(length, MQTT.readRemainingLength(new ByteArrayInputStream(out.toByteArray())));
        }
        // This broker only accepts the user "gateway" with the password "s3cret".
        try (LocalBroker broker = LocalBroker.start("gateway", "s3cret")) {
            // Connecting with no credentials, and then with the wrong password, must each end in
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> MQTT.connect("127.0.0.1", broker.port, "anon", 3000, false, null, null, null));
            assertThrows(IllegalStateException.class, () -> MQTT.connect("127.0.0.1", broker.port, "bad", 3000, false, null, "gateway", "wrong"));
            ZalleVexCloudRelay.MiniMqttClient client = MQTT.connect("127.0.0.1", broker.port, "good", 3000, false, null, "gateway", "s3cret");
            try {
                // A 300 KB message needs three length bytes each way.
                byte[] payload = new byte[300_000];
                Arrays.fill(payload, (byte) 'x');
                // The last byte differs from the rest, so an echo that is cut short or shifted
                // fails the array comparison.
                payload[299_999] = 'y';
                // The client subscribes before it publishes, so the broker sends the message back
                // to this same client.
                client.subscribeAndWait("zallevex/test", 1000);
                client.publish("zallevex/test", payload, false);
                // Waits up to 5000 ms for a message; null means none arrived.
                ZalleVexCloudRelay.MqttMessage echo = client.pollMessage(5000);
                assertNotNull(echo);
                assertEquals("zallevex/test", echo.getTopic());
                assertArrayEquals(payload, echo.getPayload());
            } finally {
                // The client is closed in finally, so a failed assertion still releases the
                // connection.
                client.close();
            }
        }
    }

    @Test
    public void brokersComeFromTheSetting() {
        // The list mixes three schemes and stray spaces. The tcp entry keeps its port 18830, wss
        // defaults to 443 and keeps the path /mqtt, and mqtts defaults to 8883; both of the last
        // two carry the true flag.
        System.setProperty("zallevex.brokers", "tcp://127.0.0.1:18830, wss://relay.test/mqtt ,mqtts://relay.test");
        List<ZalleVexCloudRelay.BrokerEndpoint> brokers = RELAY.getDEFAULT_BROKERS();
        assertEquals(new ZalleVexCloudRelay.BrokerEndpoint("127.0.0.1", 18830, "tcp://127.0.0.1:18830", false, null, null, null), brokers.get(0));
        assertEquals(new ZalleVexCloudRelay.BrokerEndpoint("relay.test", 443, "wss://relay.test/mqtt", true, "/mqtt", null, null), brokers.get(1));
        assertEquals(new ZalleVexCloudRelay.BrokerEndpoint("relay.test", 8883, "mqtts://relay.test", true, null, null, null), brokers.get(2));
        // A blank broker string gives null instead of an endpoint.
        assertNull(RELAY.parseBrokerString("  ", ""));
        System.clearProperty("zallevex.brokers");
        // With the property cleared, the built-in list has four entries.
        assertEquals(4, RELAY.getDEFAULT_BROKERS().size());
    }

    @Test
    public void v1GatewayPrintsWhatTheSenderSends() throws Exception {
        // The printer listens for raw jobs on 9100. The third argument is 0, where the IPP test
        // passes 631 to serve IPP.
        try (LocalBroker broker = LocalBroker.start(); LoopbackPrinter printer = LoopbackPrinter.start(PRINTER, 9100, 0)) {
            // The property is set before startGatewayHost, so the gateway uses this broker.
            System.setProperty("zallevex.brokers", broker.url());
            RELAY.startGatewayHost("042917", PRINTER, "Brother HL-L2350DW", PrinterDiscoveryManager.PrinterTransport.RAW_9100, null);
            ByteArrayOutputStream job = new ByteArrayOutputStream();
            job.writeBytes("\u001B%-12345X@PJL JOB NAME=\"v1\"\r\n".getBytes(StandardCharsets.ISO_8859_1));
            for (int i = 0; i < 30_000; i++) {
                // write(int) keeps only the low byte of i * 7. Because 7 is odd, the values cycle
                // through all 256 byte values, which gives the job varied binary content after the
                // PJL header.
                job.write(i * 7);
            }
            byte[] bytes = job.toByteArray();

            // The probe's answer carries the printer name the gateway was started with.
            ZalleVexCloudRelay.RemoteGatewayInfo info = SuspendCalls.await((scope, c) -> RELAY.probeRemoteGateway("042917", c));
            assertEquals("Brother HL-L2350DW", info.getPrinterName());
            Object result = send("v1 job", PrinterDiscoveryManager.PrinterTransport.RAW_9100, bytes);

            assertTrue(String.valueOf(result), !(result instanceof kotlin.Result.Failure));
            // The printer's first job must match the sent bytes exactly, header and binary body
            // alike.
            assertArrayEquals(bytes, printer.jobs(1, 5000).get(0).bytes);
        }
    }

    private static Object send(String title, PrinterDiscoveryManager.PrinterTransport transport, byte[] bytes) throws Exception {
        // sendRemotePrintJob returns a kotlin.Result, so its JVM name is mangled and awaitResult
        // finds it by prefix. The arguments are the code, the title, the transport, the bytes and
        // a progress callback that drops every message.
        return SuspendCalls.awaitResult(RELAY, "sendRemotePrintJob", "042917", title, transport, bytes,
                (kotlin.jvm.functions.Function1<String, Unit>) message -> Unit.INSTANCE);
    }

    @Test
    public void aRetainedOfflineStatusIsNoAnswer() throws Exception {
        try (LocalBroker broker = LocalBroker.start()) {
            System.setProperty("zallevex.brokers", broker.url());
            // What a gateway that stopped leaves on the broker.
            broker.retain(RELAY.statusTopic("042917"), "{\"online\":\"false\",\"printerName\":\"Brother HL-L2350DW\"}".getBytes(StandardCharsets.UTF_8));
            // Meeting that retained status, the probe must fail with IllegalStateException rather
            // than report a gateway.
            assertThrows(IllegalStateException.class, () -> SuspendCalls.await((scope, c) -> RELAY.probeRemoteGateway("042917", c)));
        }
    }

    @Test
    public void theJobGoesToTheBrokerWhereTheProbeFoundTheGateway() throws Exception {
        try (LocalBroker first = LocalBroker.start(); LocalBroker home = LocalBroker.start();
                LoopbackPrinter printer = LoopbackPrinter.start(PRINTER, 9100, 0)) {
            // The gateway is on the second broker (named by host name, so the two hosts differ); the first is up too.
            String homeUrl = "tcp://localhost:" + home.port;
            // At first only the home broker is listed, so the gateway starts there and the probe
            // can only find it there.
            System.setProperty("zallevex.brokers", homeUrl);
            RELAY.startGatewayHost("042917", PRINTER, "Brother HL-L2350DW", PrinterDiscoveryManager.PrinterTransport.RAW_9100, null);
            SuspendCalls.await((scope, c) -> RELAY.probeRemoteGateway("042917", c));
            System.setProperty("zallevex.brokers", first.url() + "," + homeUrl);
            byte[] bytes = "\u001B%-12345X@PJL JOB NAME=\"moved\"\r\n".getBytes(StandardCharsets.ISO_8859_1);
            // No broker known, then the first broker as the last verified one, then as the fastest.
            String[][] known = {{null, null}, {"127.0.0.1", null}, {null, "127.0.0.1"}};
            for (int i = 0; i < known.length; i++) {
                // Each round points the remembered hosts at the first broker in a different way.
                // The job must still arrive, so the send follows the broker where the probe found
                // the gateway.
                RELAY.setLastVerifiedBrokerHost$brotherprint(known[i][0]);
                RELAY.setFastestMeasuredHost$brotherprint(known[i][1]);
                Object result = send("moved " + i, PrinterDiscoveryManager.PrinterTransport.RAW_9100, bytes);
                assertFalse(i + ": " + result, result instanceof kotlin.Result.Failure);
                // Round i expects i + 1 jobs in all, and checks the newest one.
                assertArrayEquals(bytes, printer.jobs(i + 1, 5000).get(i).bytes);
            }
        }
    }

    @Test
    public void aCancelStopsTheForwardToABusyPrinter() throws Exception {
        try (LocalBroker broker = LocalBroker.start(); ServerSocket busyPrinter = new ServerSocket()) {
            // A printer that takes the connection and reads nothing of it.
            busyPrinter.setReceiveBufferSize(1024);
            busyPrinter.bind(new InetSocketAddress("127.0.0.9", 9100));
            // accept() gives up after 60 s if the gateway never connects.
            busyPrinter.setSoTimeout(60000);
            System.setProperty("zallevex.brokers", broker.url());
            RELAY.startGatewayHost("042917", "127.0.0.9", "Brother HL-L2350DW", PrinterDiscoveryManager.PrinterTransport.RAW_9100, null);
            byte[] bytes = new byte[3_000_000];
            // The send blocks until the job ends, so it runs on its own thread while this thread
            // cancels it.
            FutureTask<Object> sending = new FutureTask<>(() -> send("long job", PrinterDiscoveryManager.PrinterTransport.RAW_9100, bytes));
            new Thread(sending).start();
            try (Socket forward = busyPrinter.accept()) {
                // The 500 ms pause lets the forward begin before the cancel is sent.
                Thread.sleep(500);
                assertTrue(SuspendCalls.<Boolean>await((scope, c) -> RELAY.cancelRemotePrintJob("042917", c)));
                // After the cancel the send must end within 20 s, as a Failure.
                assertTrue(sending.get(20, TimeUnit.SECONDS) instanceof kotlin.Result.Failure);
            }
        }
    }

    @Test
    public void aGatewayBoundOverIppPrintsOverIpp() throws Exception {
        // The printer answers IPP on 631 only.
        try (LocalBroker broker = LocalBroker.start(); LoopbackPrinter printer = LoopbackPrinter.start("127.0.0.9", 0, 631)) {
            System.setProperty("zallevex.brokers", broker.url());
            // The gateway is bound to IPP on the path /ipp/print. The printer answers only on 631,
            // so a success shows the job went over IPP.
            RELAY.startGatewayHost("042917", "127.0.0.9", "Brother HL-L2350DW", PrinterDiscoveryManager.PrinterTransport.IPP_631, "/ipp/print");
            byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);
            Object result = send("ipp job", PrinterDiscoveryManager.PrinterTransport.IPP_631, pdf);
            assertFalse(String.valueOf(result), result instanceof kotlin.Result.Failure);
            // The document carried by the printer's IPP request must be exactly the PDF bytes.
            assertArrayEquals(pdf, printer.ipp(2).get(0).document);
        }
    }
}

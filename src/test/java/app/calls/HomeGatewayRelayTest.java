package app.calls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.printer.DuplexMode;
import app.printer.PrintStageMapper;
import app.printer.Transport;
import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.zip.CRC32;
import kotlin.Result;
import kotlin.Unit;
import testsupport.SavedSetting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.printer.LoopbackPrinter;
import standin.remote.LocalBroker;

/** Remote printing as the two phones run it, over a local broker, into the LAN printer stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeGatewayRelayTest {
    /** The LAN printer stand-in, on a loopback address of these tests' own (never the demo 127.0.0.1). */
    private static final String PRINTER = "127.0.0.8";
    /**
     * Created fresh in setUp and closed in tearDown, so each test has its own broker and printer.
     */
    private LocalBroker broker;
    private LoopbackPrinter printer;
    /**
     * Robolectric's application context, used for the job file's cache directory, the pairing code
     * and the saved-gateway list.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        broker = LocalBroker.start();
        // Set before any gateway starts; getRelayNodes builds its node list from this property, as
        // the relay-node test shows.
        System.setProperty("zallevex.brokers", broker.url());
        // Port 9100 matches the RAW_9100 transport the gateway is started with.
        printer = LoopbackPrinter.start(PRINTER, 9100, 0);
    }

    /**
     * Field initialisers run when JUnit constructs the instance, which is before setUp overwrites
     * the property; tearDown calls restore on it.
     */
    private final SavedSetting savedSetting = new SavedSetting("zallevex.brokers");

    @After
    public void tearDown() throws Exception {
        // The gateway is stopped while the broker is still up, and the broker closes last. The
        // static fields outlive the test instance, so they are set back to idle values by hand.
        HomeGatewayRelay.stopHomeGatewayServiceIfRunning();
        HomeGatewayRelay.running = false;
        HomeGatewayRelay.statusCache.clear();
        HomeGatewayRelay.remoteSource = null;
        HomeGatewayRelay.selectedNodeIndex = -1;
        savedSetting.restore();
        printer.close();
        broker.close();
    }

    /** The home phone: its verified pairing code, and the gateway started with the LAN printer. */
    private String startGateway() throws Exception {
        // Suspends until the code is ready. The same code is passed to startHomeGateway and
        // returned so the away side can address the gateway by it.
        String code = SuspendCalls.await((scope, c) -> PairingCodeGenerator.getOrCreateVerifiedHomeGatewayCode(context, c));
        HomeGatewayRelay.startHomeGateway(code, PRINTER, "Brother HL-L2350DW", Transport.RAW_9100, null);
        return code;
    }

    /** The away phone reaches the gateway through the relay (what its connect button does). */
    private RemoteGatewayInfo reach(String code) throws Exception {
        // Retries with no pause between attempts for up to 20 seconds. The gateway may not answer
        // yet right after startHomeGateway returns, and a null status means it is not reachable
        // yet.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            RemoteGatewayInfo info = SuspendCalls.await((scope, c) -> HomeGatewayRelay.INSTANCE.checkGatewayStatus(code, c));
            if (info != null) {
                return info;
            }
        }
        throw new AssertionError("gateway " + code + " never came online");
    }

    /**
     * Wraps the body in a PJL header of 58 bytes and a trailer of 28 bytes, both ISO-8859-1 so
     * each char is one byte. Body byte i is the low 8 bits of i * 31 when i lies in every seventh
     * run of 97 (runs 0, 7, 14, ...), and zero otherwise. So bytes 0..96 vary, 97..678 are zero,
     * and 679 starts the next varying run.
     */
    private static byte[] pjlJob(int bodyBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("\u001B%-12345X@PJL JOB NAME=\"remote\"\r\n@PJL ENTER LANGUAGE=PCL\r\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < bodyBytes; i++) {
            out.write((i / 97) % 7 == 0 ? i * 31 : 0);
        }
        out.writeBytes("\u001B%-12345X@PJL EOJ\r\n\u001B%-12345X".getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    private File jobFile(byte[] bytes) throws Exception {
        // A fixed name in the cache directory, overwritten on every call.
        File file = new File(context.getCacheDir(), "zallevex_remote_test.job");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void jobSentFromAwayPhonePrintsOnTheHomePrinter() throws Exception {
        String code = startGateway();
        // The away phone scans the code from the QR card the home phone shows.
        String scanned = PairingCodec.decodeBitmap(PairingCodec.renderCode(code, 520));
        assertEquals(code, scanned);
        RemoteGatewayInfo info = reach(scanned);
        assertEquals("Brother HL-L2350DW", info.printerName);
        // Reaching the gateway caches its pairing, which reports protocol version 2, the same v
        // the chunk test puts in JOB_START.
        assertEquals(2, HomeGatewayRelay.getCachedPairing(scanned).protocolVersion);
        // The away phone keeps the gateway in its list under the printer's name.
        SavedRemoteGateway saved = HomeGatewayRelay.savePairedGateway(context, scanned, "", info.printerName, info.ippPath, info.supportsDuplex);
        assertEquals("Brother HL-L2350DW", saved.getRemoteName());
        assertEquals(saved, HomeGatewayRelay.loadSavedGateways(context).get(0));

        byte[] job = pjlJob(200_000);
        // Synchronized because the progress callback may run on a thread other than the test's.
        List<String> progress = Collections.synchronizedList(new ArrayList<>());
        PrintStageMapper sink = new PrintStageMapper((kotlin.jvm.functions.Function1<Object, Unit>) p -> {
            progress.add(String.valueOf(p));
            return Unit.INSTANCE;
        }, 1, 0);
        RemotePrintJob remote = new RemotePrintJob(jobFile(job), "remote://" + scanned, "Remote test", Transport.RAW_9100, sink,
                DuplexMode.ONE_SIDED, 1, "", "");
        // awaitResult finds the mangled run method by its name prefix and unboxes the
        // kotlin.Result, so result is either the success value or a Result.Failure.
        Object result = SuspendCalls.awaitResult(remote, "run");

        assertTrue(String.valueOf(result), !(result instanceof Result.Failure));
        // Waits up to 10 seconds for one job; the byte-for-byte match shows the gateway wrote the
        // file to port 9100 unchanged.
        List<LoopbackPrinter.RawConnection> printed = printer.jobs(1, 10000);
        assertEquals(1, printed.size());
        assertArrayEquals(job, printed.get(0).bytes);
        // The gateway's status reached the away phone: printing, then done.
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.contains("writing the job to the printer")));
        assertTrue(String.valueOf(result), String.valueOf(result).contains("finished printing"));
    }

    @Test
    public void cancelStopsTheTransferAndNothingPrints() throws Exception {
        String code = startGateway();
        reach(code);
        List<Boolean> cancelSent = new ArrayList<>();
        PrintStageMapper sink = new PrintStageMapper((kotlin.jvm.functions.Function1<Object, Unit>) p -> {
            // The user presses Stop as soon as the first chunk is acknowledged.
            if (cancelSent.isEmpty()) {
                // JobCancelSender takes the same pairing code and is invoked with two nulls; its
                // Boolean return must be true. The isEmpty guard keeps it to one press even if
                // progress keeps arriving.
                cancelSent.add((Boolean) new JobCancelSender(code, null).invoke(null, null));
            }
            return Unit.INSTANCE;
        }, 1, 0);
        // Random bytes: no compression, so the job takes many chunks.
        byte[] job = pjlJob(0);
        byte[] noise = new byte[400_000];
        // Seed 7 makes the same bytes on every run.
        new java.util.Random(7).nextBytes(noise);
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        big.writeBytes(job);
        big.writeBytes(noise);
        RemotePrintJob remote = new RemotePrintJob(jobFile(big.toByteArray()), code, "Cancelled", Transport.RAW_9100, sink,
                DuplexMode.ONE_SIDED, 1, "", "");
        Object result = SuspendCalls.awaitResult(remote, "run");

        assertEquals(Collections.singletonList(true), cancelSent);
        // The run must end in a Result.Failure whose exception is a CancellationException, not a
        // success value.
        assertTrue(result instanceof Result.Failure);
        assertTrue(((Result.Failure) result).exception instanceof CancellationException);
        assertTrue(printer.jobs(1, 1500).isEmpty());
    }

    @Test
    public void gatewayReassemblesChunksInOrderAndDropsDamagedOnes() throws Exception {
        String code = startGateway();
        reach(code);
        // With the 86 bytes of PJL wrapper the job is 25,086 bytes. Chunks of 10,240 then give
        // three: 10,240, 10,240 and 4,606, which matches totalChunks 3 and the 3 written into each
        // frame.
        byte[] job = pjlJob(25_000);
        int chunk = 10240;
        CRC32 crc = new CRC32();
        // CRC of the whole job, sent with JOB_START.
        crc.update(job);
        // A raw client on the same broker stands in for the away phone, so the test controls chunk
        // order and contents.
        ZalleVexCloudRelay.MiniMqttClient client = ZalleVexCloudRelay.MiniMqttClient.Companion.connect(
                "127.0.0.1", broker.port, "test-sender", 3000, false, null, null, null);
        try {
            // Subscribes to the node topic before publishing anything, because next() expects
            // every gateway answer on that topic.
            client.subscribeAndWait(HomeGatewayRelay.nodeKey(code), 600);
            Map<String, String> start = new HashMap<>();
            start.put("type", "JOB_START");
            start.put("jobId", "j1");
            start.put("docTitle", "chunks");
            start.put("transport", "RAW_9100");
            start.put("totalChunks", "3");
            start.put("v", "2");
            start.put("encoding", "raw");
            start.put("crc32", String.valueOf(crc.getValue()));
            client.publish(HomeGatewayRelay.getCmdPath(code), HomeGatewayRelay.toJson(start).getBytes(StandardCharsets.UTF_8), false);
            assertEquals("JOB_START_ACK", next(client, code).get("type"));

            // Chunk 2 goes first. The ack names it in seq, while the cumulative ack stays -1
            // because chunk 0 has not arrived.
            client.publish(HomeGatewayRelay.getBinPath(code), frame("j1", 2, job, chunk, false), false);
            Map<String, String> ack = next(client, code);
            assertEquals("2", ack.get("seq"));
            assertEquals("-1", ack.get("ack"));
            // Chunk 0 moves the cumulative ack to 0. Chunk 1 is still missing, so chunk 2 is not
            // covered yet.
            client.publish(HomeGatewayRelay.getBinPath(code), frame("j1", 0, job, chunk, false), false);
            assertEquals("0", next(client, code).get("ack"));
            // A chunk whose data no longer matches its CRC gets no ack; the sender's copy does.
            client.publish(HomeGatewayRelay.getBinPath(code), frame("j1", 1, job, chunk, true), false);
            client.publish(HomeGatewayRelay.getBinPath(code), frame("j1", 1, job, chunk, false), false);
            // next() gets the answer to the good copy, since the damaged one produced none. With
            // chunks 0, 1 and 2 all in, the cumulative ack jumps to 2.
            ack = next(client, code);
            assertEquals("1", ack.get("seq"));
            assertEquals("2", ack.get("ack"));

            Map<String, String> eof = new HashMap<>();
            eof.put("type", "JOB_EOF");
            eof.put("jobId", "j1");
            client.publish(HomeGatewayRelay.getCmdPath(code), HomeGatewayRelay.toJson(eof).getBytes(StandardCharsets.UTF_8), false);
            // After JOB_EOF the gateway reports PRINTING and then SUCCESS, in that order, on the
            // node topic.
            assertEquals("PRINTING", next(client, code).get("state"));
            assertEquals("SUCCESS", next(client, code).get("state"));
        } finally {
            client.close();
        }
        // The job still comes out in order even though chunk 2 arrived first.
        assertArrayEquals(job, printer.jobs(1, 5000).get(0).bytes);
    }

    /**
     * Waits up to 5 seconds for one message and fails if none arrives or it came on another topic.
     * It then parses the UTF-8 JSON payload into a string map. Each call consumes exactly one
     * message, so calls must match the gateway's replies one to one.
     */
    private static Map<String, String> next(ZalleVexCloudRelay.MiniMqttClient client, String code) {
        ZalleVexCloudRelay.MqttMessage message = client.pollMessage(5000);
        assertNotNull("no answer from the gateway", message);
        assertEquals(HomeGatewayRelay.nodeKey(code), message.getTopic());
        return ZalleVexCloudRelay.INSTANCE.parseJsonMap(new String(message.getPayload(), StandardCharsets.UTF_8));
    }

    /** A binary chunk as JobSendContinuation.sendChunk frames it. */
    private static byte[] frame(String jobId, int seq, byte[] job, int chunk, boolean damage) {
        // For the 25,086-byte job, seq 2 starts at 20,480 and is 4,606 bytes long; seq 0 and 1
        // take a full 10,240.
        int from = seq * chunk;
        int length = Math.min(chunk, job.length - from);
        byte[] data = Arrays.copyOfRange(job, from, from + length);
        CRC32 crc = new CRC32();
        // The CRC is taken before the damage, so flipping bit 0x40 of the middle byte leaves data
        // that no longer matches the frame's own CRC.
        crc.update(data);
        if (damage) {
            data[length / 2] ^= 0x40;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('L');
        out.write('S');
        out.write(2);
        // The id length is written as one byte, counted in chars, which equals the UTF-8 byte
        // count only for ASCII ids such as j1.
        out.write(jobId.length());
        out.writeBytes(jobId.getBytes(StandardCharsets.UTF_8));
        // seq, the chunk total fixed at 3, and the CRC each go out as four big-endian bytes. For
        // j1 that makes 2 + 1 + 1 + 2 + 12 = 18 bytes before the data.
        for (long v : new long[] {seq, 3, crc.getValue()}) {
            out.write((int) (v >>> 24));
            out.write((int) (v >>> 16));
            out.write((int) (v >>> 8));
            out.write((int) v);
        }
        out.writeBytes(data);
        return out.toByteArray();
    }

    @Test
    public void relayNodesGoByPickedNodeThenRoundTripTime() throws Exception {
        int dead = LocalBroker.freePort();
        // A free port with nothing listening is listed first, ahead of the live broker, so the
        // ordering has to move the live node forward.
        System.setProperty("zallevex.brokers", "tcp://127.0.0.1:" + dead + "," + broker.url());
        List<BrokerEndpoint> nodes = HomeGatewayRelay.getRelayNodes(null);
        // Both nodes come back in property order: index 0 is the dead port and index 1 the live
        // broker.
        assertEquals(2, nodes.size());

        // Only the node that accepts a connection gets a time, so it goes first.
        SuspendCalls.await((scope, c) -> HomeGatewayRelay.INSTANCE.benchmarkRelayNodes(1, c));
        assertTrue(HomeGatewayRelay.statusCache.containsKey(HomeGatewayRelay.nodeKey(nodes.get(1))));
        assertEquals(nodes.get(1), HomeGatewayRelay.orderedRelayNodes(null).get(0));
        // selectBestBrokerForGateway picks the same node the ordering puts first.
        assertEquals(nodes.get(1), SuspendCalls.await((scope, c) -> HomeGatewayRelay.INSTANCE.selectBestBrokerForGateway(c)));

        // Timings set by hand now favour the dead node (5 against 40), and remoteSource is cleared
        // as tearDown does. The ordering returns to property order.
        HomeGatewayRelay.statusCache.put(HomeGatewayRelay.nodeKey(nodes.get(0)), 5L);
        HomeGatewayRelay.statusCache.put(HomeGatewayRelay.nodeKey(nodes.get(1)), 40L);
        HomeGatewayRelay.remoteSource = null;
        assertEquals(nodes, HomeGatewayRelay.orderedRelayNodes(null));

        // A node the user picked goes first whatever its time.
        ZalleVexCloudRelay.INSTANCE.setSelectedNodeIndex(context, 1);
        assertEquals(nodes.get(1), HomeGatewayRelay.orderedRelayNodes(context).get(0));
        assertEquals(nodes.get(1), SuspendCalls.await((scope, c) -> HomeGatewayRelay.INSTANCE.selectBestBrokerForGateway(c)));
        // Undoes the pick so the picked node does not carry into later tests.
        ZalleVexCloudRelay.INSTANCE.setSelectedNodeIndex(context, -1);
    }
}

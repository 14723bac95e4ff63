/*
 * Calls JobSendContinuation's ack handlers directly, with the sender's state held in Kotlin Ref
 * cells that the handlers update in place, then reads the new values from each cell's element. A
 * 25,000-byte job in three chunks of 10,240 is played through four acks. They are a selective ack
 * for the short last chunk, a repeat of it, a cumulative ack covering the rest, and a stale
 * cumulative ack.
 */
package app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import kotlin.jvm.internal.Ref;
import org.junit.Test;

/** The sender's bookkeeping of chunk acks: what counts as delivered, the round-trip estimate, the window. */
public class JobSendContinuationTest {

    @Test
    public void acksCountEachChunkOnceAndGrowTheWindow() throws Exception {
        File file = File.createTempFile("job", ".bin");
        file.deleteOnExit();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            Ref.ObjectRef<BoundedFile> sendFile = new Ref.ObjectRef<>();
            // The byte counts below come from this 25,000 length and chunkSize; the temp file
            // itself is empty.
            sendFile.element = new BoundedFile(raf, 25_000);
            Ref.IntRef chunkSize = new Ref.IntRef();
            chunkSize.element = 10240;
            Ref.IntRef total = new Ref.IntRef();
            total.element = 3;
            Ref.ObjectRef<boolean[]> acked = new Ref.ObjectRef<>();
            acked.element = new boolean[3];
            Ref.IntRef ackedCount = new Ref.IntRef();
            Ref.IntRef highest = new Ref.IntRef();
            // -1 means no chunk is covered by a cumulative ack yet, the same -1 the gateway sends
            // when chunk 0 is missing.
            highest.element = -1;
            Ref.LongRef ackedBytes = new Ref.LongRef();
            Ref.LongRef lastAckAt = new Ref.LongRef();
            Ref.IntRef sinceGrowth = new Ref.IntRef();
            LinkedHashMap<Integer, ThrottleState> inFlight = new LinkedHashMap<>();
            Ref.DoubleRef variance = new Ref.DoubleRef();
            variance.element = 40;
            Ref.DoubleRef srtt = new Ref.DoubleRef();
            srtt.element = 200;
            Ref.IntRef window = new Ref.IntRef();
            window.element = 1;
            Ref.LongRef backoff = new Ref.LongRef();
            backoff.element = 3;
            // Both chunks were last sent at time 1000. Chunk 1 is not in flight at all.
            inFlight.put(2, new ThrottleState(1000, false));
            inFlight.put(0, new ThrottleState(1000, true));

            // The short last chunk first: 25000 - 2 * 10240 = 4520 bytes, and a 400 ms sample.
            JobSendContinuation.handleChunkAck(total, acked, ackedCount, ackedBytes, lastAckAt, sinceGrowth, inFlight, variance,
                    srtt, window, 2, backoff, chunkSize, sendFile, 2, 1400);
            assertEquals(4520, ackedBytes.element);
            // srtt moves one eighth of the way toward the 400 sample: 200 + (400 - 200) / 8 = 225.
            // variance keeps three quarters of 40 and adds a quarter of |200 - 400|, giving 30 +
            // 50 = 80, using the srtt from before the update. The window grows by one, and the
            // backoff drops to 0.
            assertEquals(225.0, srtt.element, 1e-9);
            assertEquals(80.0, variance.element, 1e-9);
            assertEquals(2, window.element);
            assertEquals(0, backoff.element);
            // The same ack again changes nothing.
            JobSendContinuation.handleChunkAck(total, acked, ackedCount, ackedBytes, lastAckAt, sinceGrowth, inFlight, variance,
                    srtt, window, 2, backoff, chunkSize, sendFile, 2, 1500);
            assertEquals(1, ackedCount.element);
            assertEquals(4520, ackedBytes.element);

            // A cumulative ack up to 1 covers chunk 0 as well; chunk 0 was sent twice, so no sample.
            JobSendContinuation.advanceWindow(total, highest, acked, ackedCount, ackedBytes, lastAckAt, sinceGrowth, inFlight,
                    variance, srtt, window, 2, backoff, chunkSize, sendFile, 1, 2000);
            // Chunks 0 and 1 are newly counted, for 10,240 + 10,240 + 4,520 = 25,000 bytes. srtt
            // and window stay put, and both entries have left inFlight.
            assertEquals(3, ackedCount.element);
            assertEquals(25_000, ackedBytes.element);
            assertEquals(225.0, srtt.element, 1e-9);
            assertEquals(2, window.element);
            assertTrue(inFlight.isEmpty());
            // A stale cumulative ack does not move the mark back.
            JobSendContinuation.advanceWindow(total, highest, acked, ackedCount, ackedBytes, lastAckAt, sinceGrowth, inFlight,
                    variance, srtt, window, 2, backoff, chunkSize, sendFile, 0, 2100);
            // highest stays at 1 and ackedCount at 3.
            assertEquals(1, highest.element);
            assertFalse(ackedCount.element > 3);
        }
    }
}

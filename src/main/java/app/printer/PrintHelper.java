/*
 * Static helpers for two print paths. The first sends a prepared PDF to Android's PrintManager
 * with A4 paper, 600 DPI, no margins and the chosen duplex setting, making sure completion runs at
 * most once whatever path ends the job. The second builds raster bytes. compressRasterLine turns a
 * row into one literal run prefixed with 0x01, or into 0xFF when the row is blank. writeLiteralRun
 * and writeLengthBytes encode the run header and extended lengths. flushRasterBatch writes a batch
 * of encoded rows behind an escape command, adds the bytes written to a running counter and clears
 * the batch.
 */
package app.printer;

import android.app.Activity;
import android.print.PrintAttributes;
import android.print.PrintManager;

import kotlin.ResultKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import app.util.HashUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;
import kotlin.text.Charsets;

public abstract class PrintHelper {
    public static final byte[] scratchBuffer = new byte[128];

    public static byte[] compressRasterLine(byte[] rasterRow) {

        // The scan stops at the first nonzero byte and then emits the whole row as a single
        // literal run. An empty array also finds no nonzero byte and falls through to the blank
        // result.
        for(byte rowByte : rasterRow) {
            if (rowByte != 0) {
                ByteArrayOutputStream bitsOutputStream = new ByteArrayOutputStream(rasterRow.length + 16);
                bitsOutputStream.write(1);
                // Example: a 10-byte row gives 0x01, header 0x07, extra length byte 2, then the 10
                // row bytes, 13 bytes in all; the 16 bytes of extra capacity cover the prefix and
                // length bytes.
                writeLiteralRun(0, rasterRow, 0, rasterRow.length, bitsOutputStream);
                byte[] outputRow = bitsOutputStream.toByteArray();
                return outputRow;
            }
        }

        // an all-zero row is written as the single byte 0xFF
        return new byte[]{-1};
    }

    public static void printPdf(Activity activity, String jobName, File preparedPdfFile, int pageCount, DuplexMode duplexMode, Function0 completion) {
        AtomicBoolean completionInvoked = new AtomicBoolean(false);
        // A finishing or destroyed activity cannot show the print dialog, so completion runs at
        // once.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Object printService = activity.getSystemService("print");
            PrintManager printManager = printService instanceof PrintManager ? (PrintManager)printService : null;
            if (printManager == null) {
                PrintHelper.invokeCallbackOnce(completionInvoked, completion);
            } else {
                // CR, LF, tab, slashes, colon, *, ?, quote, <, > and | become underscores. The
                // name is then trimmed and cut to 80 characters, and a name left blank gets the
                // fixed default.
                String safeJobName = Pattern.compile("[\\r\\n\\t/\\\\:*?\"<>|]").matcher(jobName).replaceAll("_");
                String trimmedName = StringsKt.trim(safeJobName).toString();
                safeJobName = StringsKt.take(trimmedName, 80);
                String printJobName = safeJobName.length() == 0 ? "HawkEye_Print" : safeJobName;
                int nativeDuplexMode;
                // Ordinals 0, 1 and 2 map to PrintAttributes DUPLEX_MODE_NONE (1),
                // DUPLEX_MODE_LONG_EDGE (2) and DUPLEX_MODE_SHORT_EDGE (4).
                switch (duplexMode.ordinal()) {
                    case 0:
                        nativeDuplexMode = 1;
                        break;
                    case 1:
                        nativeDuplexMode = 2;
                        break;
                    case 2:
                        nativeDuplexMode = 4;
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }

                PrintAttributes attributes = (new PrintAttributes.Builder()).setMediaSize(PrintAttributes.MediaSize.ISO_A4).setResolution(new PrintAttributes.Resolution("hd600", "600 DPI", 600, 600)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).setDuplexMode(nativeDuplexMode).build();
                // A SupervisorJob parent keeps one failed child from cancelling the rest of the
                // scope; work runs on the IO dispatcher.
                CompletableJob parentTask = SupervisorKt.SupervisorJob(null);
                CoroutineDispatcher defaultScheduler = Dispatchers.getDefault();
                CoroutineScope scope = CoroutineScopeKt.CoroutineScope(parentTask.plus(Dispatchers.getIO()));
                // The holder starts empty and is shared with the adapter, which stores each write
                // Job in it.
                Ref.ObjectRef taskHolder = new Ref.ObjectRef();
                boolean chinese = HashUtil.isLanguage("zh");
                PdfPrintAdapter adapter = new PdfPrintAdapter(preparedPdfFile, chinese, printJobName, pageCount, taskHolder, scope, completionInvoked, completion);

                // If print succeeds, completion is left to the adapter's onFinish. If it throws,
                // the scope is torn down and completion runs here.
                try {
                    printManager.print(printJobName, adapter, attributes);
                } catch (Throwable error) {
                    CoroutineScopeKt.cancel(scope, null);
                    PrintHelper.invokeCallbackOnce(completionInvoked, completion);
                }
            }

        } else {
            invokeCallbackOnce(completionInvoked, completion);
        }
    }

    public static final void invokeCallbackOnce(AtomicBoolean called, Function0 completion) {
        // compareAndSet lets only the first caller on any thread run completion. The flag stays
        // set even if completion throws, and that exception is swallowed.
        if (called.compareAndSet(false, true)) {
            try {
                completion.invoke();
            } catch (Throwable ignored) {
                ResultKt.createFailure(ignored);
            }

        }
    }

    // writes the value as a run of 255 bytes followed by the remainder; negative values write nothing
    public static void writeLengthBytes(int value, ByteArrayOutputStream output) {
        // Example: 300 writes 255 then 45; 255 writes 255 then 0; 14 writes just 14.
        if (value >= 0) {
            int remainingValue = value;

            while(remainingValue >= 255) {
                output.write(255);
                remainingValue -= 255;
            }

            output.write(remainingValue);
        }
    }

    public static final void flushRasterBatch(ArrayList sequences, Ref.IntRef rowCount, OutputStream output, Ref.LongRef bytesRef) throws IOException {
        // An empty batch writes nothing and leaves both counters untouched.
        if (!sequences.isEmpty()) {
            int chunkRows = sequences.size();
            // The decimal in the command is rowCount.element plus 2; for example, an element of 40
            // gives ESC "42w".
            String command = "\u001B" + (rowCount.element + 2) + "w";
            byte[] commandBytes = command.getBytes(Charsets.UTF_8);
            output.write(commandBytes);
            // The number of rows in the batch follows as two big-endian bytes; for example, 300
            // rows give 0x01 then 0x2C.
            output.write(chunkRows >>> 8 & 255);
            output.write(chunkRows & 255);
            // bytesRef counts command bytes, count bytes and row bytes, so it totals everything
            // this method sends.
            bytesRef.element += (long)(commandBytes.length + 2);
            Iterator sequence = sequences.iterator();

            while(sequence.hasNext()) {
                Object nextSequence = sequence.next();
                byte[] rowBytes = (byte[])nextSequence;
                output.write(rowBytes);
                bytesRef.element += (long)rowBytes.length;
            }

            // Clearing the list and zeroing rowCount lets the caller start the next batch from
            // empty.
            sequences.clear();
            rowCount.element = 0;
        }
    }

    // header byte holds min(raw, 15) in bits 3-6 and min(length - 1, 7) in bits 0-2; larger values continue as length bytes
    public static void writeLiteralRun(int raw, byte[] output, int runLength, int literalsLength, ByteArrayOutputStream offset) {
        // Bytes from index runLength up to literalsLength in output are copied as literals; raw
        // must be non-negative and the span non-empty, or the method throws
        // IllegalArgumentException.
        int length = literalsLength - runLength;
        int remainder = Math.min(raw, 15);
        boolean valid;
        if (remainder >= 0) {
            valid = true;
        } else {
            valid = false;
        }

        if (valid && length > 0) {
            // Example: raw 20 with 12 literals gives header (15 << 3 | 7) = 0x7F, then extra raw
            // byte 5, extra length byte 4, then the 12 bytes.
            offset.write((remainder << 3 | Math.min(length - 1, 7)) & 255);
            PrintHelper.writeLengthBytes(raw - 15, offset);
            PrintHelper.writeLengthBytes(length - 8, offset);
            offset.write(output, runLength, length);
        } else {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
    }
}

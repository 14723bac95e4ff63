/*
 * Coroutine body that pushes a prepared raster file over an open socket while reporting progress.
 * It starts a WriteWatchdog on the IO dispatcher with the socket and a timestamp that every
 * successful write refreshes, then copies the file in 64 KiB chunks until end of file or until the
 * controller's cancelled flag is seen. Bytes sent accumulate in the shared progress counter, which
 * drives the UI callback and, on a broken stream, an estimate of pages delivered. The watchdog is
 * cancelled on every exit.
 */
package app.printer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.CoroutineStart;

public final class RasterStreamer extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object L$0;
    public final /* synthetic */ Socket $raw;
    public final /* synthetic */ File $pwgFile;
    public final /* synthetic */ AtomicLong $writeClock;
    public final /* synthetic */ PrintController $stopToken;
    public final /* synthetic */ int $totalCopies;
    public final /* synthetic */ Ref.LongRef $progress;
    public final /* synthetic */ long $fileSize;
    public final /* synthetic */ Function1 $uiFeedback;
    public final /* synthetic */ PrintMode $ippParams;

    public RasterStreamer(Socket socket, File file, AtomicLong atomicLong, PrintController printController, int i, Ref.LongRef longRef, long j, Function1 function1, PrintMode printMode, Continuation continuation) {
        super(2, continuation);
        this.$raw = socket;
        this.$pwgFile = file;
        this.$writeClock = atomicLong;
        this.$stopToken = printController;
        this.$totalCopies = i;
        this.$progress = longRef;
        this.$fileSize = j;
        this.$uiFeedback = function1;
        this.$ippParams = printMode;
    }

    /**
     * Builds a fresh instance bound to the given scope and runs its body at once on the calling
     * thread; the value invokeSuspend returns is discarded and Unit returned.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        RasterStreamer rasterStreamer = (RasterStreamer) create(coroutineScope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        rasterStreamer.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        Function1 function1 = this.$uiFeedback;
        PrintMode printMode = this.$ippParams;
        RasterStreamer rasterStreamer = new RasterStreamer(this.$raw, this.$pwgFile, this.$writeClock, this.$stopToken, this.$totalCopies, this.$progress, this.$fileSize, function1, printMode, continuation);
        rasterStreamer.L$0 = obj;
        return rasterStreamer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            ResultKt.throwOnFailure(obj);
            CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
            Job watchdog = BuildersKt.launch(coroutineScope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new WriteWatchdog(this.$raw, this.$writeClock, null));
            BufferedOutputStream bufferedOutputStream;
            FileInputStream input;
            try {
                OutputStream outputStream = this.$raw.getOutputStream();
                Intrinsics.checkNotNullExpressionValue(outputStream, "getOutputStream(...)");
                // An already buffered socket stream is used as is; otherwise it is wrapped with a
                // 64 KiB buffer matching the read chunk size.
                bufferedOutputStream = outputStream instanceof BufferedOutputStream ? (BufferedOutputStream) outputStream : new BufferedOutputStream(outputStream, 65536);
                input = new FileInputStream(this.$pwgFile);
            } catch (Throwable th) {
                // If the socket stream or the file cannot be opened, the watchdog is stopped
                // before the error propagates.
                watchdog.cancel((CancellationException) null);
                throw th;
            }
            try {
                try {
                    byte[] buffer = new byte[65536];
                    boolean finished = false;
                    // The cancelled flag is checked before every chunk, so a stop request takes
                    // effect within one 64 KiB write.
                    while (!this.$stopToken.cancelled) {
                        int read = input.read(buffer);
                        if (read <= 0) {
                            finished = true;
                            break;
                        }
                        try {
                            bufferedOutputStream.write(buffer, 0, read);
                            // The clock moves only after a write succeeds, so it holds the time of
                            // the last accepted write.
                            this.$writeClock.set(System.currentTimeMillis());
                        } catch (Exception e) {
                            // A write that fails after the user stopped the job is reported as
                            // cancellation rather than as an I/O error.
                            if (this.$stopToken.cancelled) {
                                throw new CancellationException("\u7528\u6237\u5df2\u624b\u52a8\u505c\u6b62\u6253\u5370\u4efb\u52a1");
                            }
                            // Report how many pages were already sent when a multi-page stream breaks off
                            if (this.$totalCopies > 1) {
                                long sent = this.$progress.element;
                                if (sent > 0L) {
                                    // Progress is added only after a successful write, so sent
                                    // counts earlier chunks. Example: 3 copies, a 900000-byte file
                                    // and 300000 sent give 300000*3/900000 = 1, clamped to 1..2
                                    // because bytes went out but the stream broke before the end.
                                    int pagesSent = RangesKt.coerceIn((int) (sent * this.$totalCopies / this.$fileSize), 1, this.$totalCopies - 1);
                                    throw new PartialSendException(pagesSent, e);
                                }
                            }
                            throw e;
                        }
                        // Adds this chunk to the shared counter, then maps it onto 82..99.
                        // Example: 500000 of 1000000 bytes gives 500000*17/1000000 = 8, so 90; a
                        // complete file gives 99. The percentage in the text is clamped separately
                        // to 1..100.
                        int progressPercent = RangesKt.coerceIn((int) ((this.$progress.element += (long) read) * 17L / this.$fileSize), 0, 17) + 82;
                        this.$uiFeedback.invoke(new PrintProgress(this.$totalCopies, this.$totalCopies,
                                PrintController.localize("\u6b63\u5728\u9ad8\u901f\u8fde\u7eed\u53d1\u9001 " + this.$totalCopies
                                + " \u9875\u5149\u6805\u6d41 (" + RangesKt.coerceIn(this.$progress.element * 100L / this.$fileSize, 1L, 100L) + "%)...",
                                "Streaming " + this.$totalCopies + " page(s) raster (" + RangesKt.coerceIn(this.$progress.element * 100L / this.$fileSize, 1L, 100L) + "%)..."),
                                progressPercent, false));
                    }
                    // finished is set only when read returns -1 at end of file, so false here
                    // means the loop ended on the cancelled flag.
                    if (!finished) {
                        // Stopped by the user: tell the printer to drop the job, then cancel
                        try {
                            PrintController.sendCancelSequence(bufferedOutputStream, this.$ippParams);
                        } catch (Throwable th) {
                            // A failing cancel sequence is wrapped and discarded so the
                            // cancellation below is still thrown.
                            ResultKt.createFailure(th);
                        }
                        throw new CancellationException("\u7528\u6237\u5df2\u624b\u52a8\u505c\u6b62\u6253\u5370\u4efb\u52a1");
                    }
                } catch (Throwable th) {
                    // closeFinally closes the file and attaches any close failure as suppressed to
                    // the error being thrown.
                    CloseableKt.closeFinally(input, th);
                    throw th;
                }
                CloseableKt.closeFinally(input, null);
                // Flushed after the file closes, pushing the buffered tail into the socket before
                // the final clock update.
                bufferedOutputStream.flush();
                this.$writeClock.set(System.currentTimeMillis());
            } catch (Throwable th) {
                watchdog.cancel((CancellationException) null);
                throw th;
            }
            watchdog.cancel((CancellationException) null);
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions unchanged from a method that cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure turns the cast into a no-op, so any Throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(th).
        throw (T) thrown;
    }
}

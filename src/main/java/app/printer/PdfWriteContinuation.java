/*
 * Copies a prepared PDF file into the print framework's output descriptor inside a coroutine and
 * reports the result through the write callback. create stores the coroutine scope in L$0, and
 * invokeSuspend reads it back to check the Job between 32 KB chunks. The copy also checks the
 * CancellationSignal and stops as soon as either one says stop. A missing or empty file is
 * reported as a failure, a stop or CancellationException as a cancel, a completed copy as all
 * pages finished, and any other error as a failure with its message. The output descriptor is
 * closed on every way out of invokeSuspend.
 */
package app.printer;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.io.CloseableKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * The arity of 2 matches the (scope, continuation) pair that invoke receives, and the captured
 * values are final fields that create copies into each new instance.
 */
public final class PdfWriteContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the CoroutineScope receiver given to create, and invokeSuspend casts it back to find
     * the Job for its cancellation checks.
     */
    public Object L$0;
    public final File $file;
    public final PrintDocumentAdapter.WriteResultCallback $writeCallback;
    /**
     * Chooses the Chinese or the English text for every failure message this class sends.
     */
    public final boolean $isChinese;
    public final ParcelFileDescriptor $output;
    public final CancellationSignal $cancellationSignal;

    public PdfWriteContinuation(File file, PrintDocumentAdapter.WriteResultCallback writeResultCallback, boolean z, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, Continuation continuation) {
        super(2, continuation);
        this.$file = file;
        this.$writeCallback = writeResultCallback;
        this.$isChinese = z;
        this.$output = parcelFileDescriptor;
        this.$cancellationSignal = cancellationSignal;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // invoke runs the body once on a fresh instance. invokeSuspend has no suspension point, so
        // the result is Unit unless the body throws.
        PdfWriteContinuation pdfWriteContinuation = (PdfWriteContinuation) create(obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        pdfWriteContinuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Copying every captured value gives each invocation its own L$0 slot and leaves this
        // instance unchanged.
        PdfWriteContinuation pdfWriteContinuation = new PdfWriteContinuation(this.$file, this.$writeCallback, this.$isChinese, this.$output, this.$cancellationSignal, continuation);
        pdfWriteContinuation.L$0 = obj;
        return pdfWriteContinuation;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        final boolean z = this.$isChinese;
        Unit unit = Unit.INSTANCE;
        final File file = this.$file;
        final PrintDocumentAdapter.WriteResultCallback writeResultCallback = this.$writeCallback;
        final ParcelFileDescriptor parcelFileDescriptor = this.$output;
        CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
        boolean cancelled = false;
        try {
            try {
                // A missing path, a directory or a zero-length file counts as expired. No copy is
                // attempted, and the descriptor is still closed at the end.
                if (!file.isFile() || file.length() <= 0L) {
                    if (writeResultCallback != null) {
                        try {
                            writeResultCallback.onWriteFailed(z ? "打印临时 PDF 文件已失效" : "Temporary print PDF file expired");
                        } catch (Throwable th) {
                            // The callback's exception is wrapped into a Result failure that is
                            // then discarded, so a throwing callback cannot escape the coroutine.
                            ResultKt.createFailure(th);
                        }
                    }
                } else {
                    FileInputStream input = new FileInputStream(file);
                    CancellationSignal cancellationSignal = this.$cancellationSignal;
                    boolean stopped = false;
                    try {
                        FileOutputStream stream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                        try {
                            // For example, a 100000-byte file is copied in reads of 32768, 32768,
                            // 32768 and 1696 bytes, and a fifth read returning -1 ends the loop.
                            byte[] bArr = new byte[32768];
                            while (true) {
                                // The Job is looked up on every pass. If the context has no Job,
                                // the copy counts as active and only the CancellationSignal can
                                // stop it.
                                Job job = (Job) coroutineScope.getCoroutineContext().get(Job.Key);
                                if ((job != null ? job.isActive() : true) && (cancellationSignal == null || !cancellationSignal.isCanceled())) {
                                    int read = input.read(bArr);
                                    // A read result of zero or -1 ends the copy normally.
                                    if (read > 0) {
                                        stream.write(bArr, 0, read);
                                        continue;
                                    }
                                    // The flush happens before both streams are closed, so every
                                    // byte reaches the descriptor before onWriteFinished is sent.
                                    stream.flush();
                                    break;
                                }
                                if (writeResultCallback != null) {
                                    try {
                                        writeResultCallback.onWriteCancelled();
                                    } catch (Throwable th) {
                                        ResultKt.createFailure(th);
                                    }
                                }
                                // stopped keeps onWriteFinished from running and leads to the
                                // unguarded close after the outer try.
                                stopped = true;
                                break;
                            }
                        } catch (Throwable th) {
                            // closeFinally closes the stream but keeps the original throwable as
                            // the primary one. The rethrow then closes the input the same way and
                            // reaches the catch blocks below.
                            CloseableKt.closeFinally(stream, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(stream, null);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(input, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(input, null);
                    if (stopped) {
                        cancelled = true;
                    } else if (writeResultCallback != null) {
                        try {
                            // Reports the whole document as written, since the copy keeps no
                            // record of page ranges.
                            writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        } catch (Throwable th) {
                            ResultKt.createFailure(th);
                        }
                    }
                }
            } catch (CancellationException e) {
                // A CancellationException raised during the copy is reported as a cancel instead
                // of a failure and is not rethrown, so the coroutine body returns normally.
                if (writeResultCallback != null) {
                    try {
                        writeResultCallback.onWriteCancelled();
                    } catch (Throwable th2) {
                        ResultKt.createFailure(th2);
                    }
                }
            } catch (Throwable th) {
                if (writeResultCallback != null) {
                    try {
                        String localizedMessage = th.getLocalizedMessage();
                        // When the exception has no localized message, for example an IOException
                        // built without one, a fixed message in the chosen language is sent
                        // instead.
                        if (localizedMessage == null) {
                            localizedMessage = z ? "写入系统打印流失败" : "Failed to write print stream";
                        }
                        writeResultCallback.onWriteFailed(localizedMessage);
                    } catch (Throwable th2) {
                        ResultKt.createFailure(th2);
                    }
                }
            }
        } catch (Throwable th) {
            try {
                // Anything that escapes the reporting blocks still closes the descriptor before
                // being rethrown.
                parcelFileDescriptor.close();
            } catch (Throwable th2) {
                ResultKt.createFailure(th2);
            }
            throw th;
        }
        if (cancelled) {
            // After a cancelled copy the output is closed without guarding; a failure propagates.
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
            return unit;
        }
        try {
            // On every path except the cancelled copy, a failure to close is swallowed and Unit is
            // returned.
            parcelFileDescriptor.close();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        return unit;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

/*
 * Coroutine body that makes sure a four-page test PDF exists in the app cache directory and
 * returns its File. The whole check-and-build runs while holding the FontHelper.INSTANCE monitor,
 * so concurrent runs don't build the file twice. A rebuild writes to a uniquely named temp file,
 * syncs it to disk, and then moves it into place by rename, or by copy when the rename fails. On
 * any failure the temp file is removed and the error is rethrown.
 */
package app.preview;

import android.content.Context;
import android.graphics.pdf.PdfDocument;

import com.zallevex.brotherprint.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

import app.convert.FontHelper;

public final class PdfSampleWriter extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity $activity;

    public PdfSampleWriter(MainActivity activity, Continuation continuation) {
        super(2, continuation);
        this.$activity = activity;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((PdfSampleWriter) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PdfSampleWriter(this.$activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Every caller locks the same singleton, so only one of them can test and rebuild the file
        // at a time.
        FontHelper lock = FontHelper.INSTANCE;
        Context context = this.$activity;
        File file;
        synchronized (lock) {
            Intrinsics.checkNotNullParameter(context, "context");
            file = new File(context.getCacheDir(), "HawkEye_600DPI_Test_Sample.pdf");
            // Rebuild the sample when it is missing or too small to be complete
            if (!file.exists() || file.length() <= 1024L) {
                // nanoTime makes the temp name unique, so a stale temp file from an earlier failed
                // run is never reused.
                File tempFile = new File(context.getCacheDir(), "HawkEye_600DPI_Test_Sample.pdf.tmp." + System.nanoTime());
                PdfDocument document = new PdfDocument();
                try {
                    // The pages are added in this order, so they appear in the PDF as pages one to
                    // four.
                    FontHelper.addTestPageOne(document);
                    FontHelper.addTestPageTwo(document);
                    FontHelper.addTestPageThree(document);
                    FontHelper.addTestPageFour(document);
                    FileOutputStream stream = new FileOutputStream(tempFile);
                    try {
                        document.writeTo(stream);
                        // Syncing before the rename gets the bytes to storage first, so the final
                        // name never points at a partly written file.
                        stream.getFD().sync();
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(stream, t);
                        throw t;
                    }
                    // A null cause closes the stream normally. The catch above closes it with the
                    // error as cause and then rethrows.
                    CloseableKt.closeFinally(stream, null);
                    // The old file is removed first so the rename has no existing target.
                    if (file.exists()) {
                        file.delete();
                    }
                    // Fall back to copying when the temp file cannot be renamed
                    if (!tempFile.renameTo(file)) {
                        // The copy overwrites the target, with an 8192-byte buffer, and the temp
                        // file is deleted afterwards.
                        FilesKt.copyTo(tempFile, file, true, 8192);
                        tempFile.delete();
                    }
                } catch (Throwable t) {
                    // Any failure, including one from the copy, removes the temp file. finally
                    // then closes the document whether or not the write worked.
                    tempFile.delete();
                    throw sneakyThrow(t);
                } finally {
                    document.close();
                }
            }
        }
        // Returns the same File whether it already existed or was just built.
        return file;
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure lets this throw any Throwable unchanged, including checked ones. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}

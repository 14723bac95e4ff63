/*
 * Rejects an empty image list with a message in Chinese or English, chosen by the device language.
 * It then clears the converter's lazyValue map, converts the images to a PDF file and wraps that
 * file's Uri in a ConvertedPdfSource tagged as image output. invoke builds a new instance for the
 * given completion and runs its body at once; the body has no suspension points, so it finishes in
 * that one call.
 */
package app.convert;

import android.net.Uri;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.collections.MapsKt;
import app.util.HashUtil;

/**
 * Coroutine body that exports the image list through DocumentConverter. create() builds a fresh copy
 * bound to the new continuation.
 */
public final class ImageExportTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final List images;
    public final DocumentConverter exporter;
    public final String format;
    public final String fileName;
    /**
     * Callback handed on to convertImagesToPdf; it is separate from the coroutine continuation,
     * which goes to super.
     */
    public final Function2 continuation;

    public ImageExportTask(List list, DocumentConverter documentConverter, String format, String fileName, Function2 callback, Continuation continuation) {
        // Arity 2 matches invoke's (scope, completion) arguments.
        super(2, continuation);
        this.images = list;
        this.exporter = documentConverter;
        this.format = format;
        this.fileName = fileName;
        this.continuation = callback;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ImageExportTask) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ImageExportTask(this.images, this.exporter, this.format, this.fileName, this.continuation, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine is resumed with a failure result.
        ResultKt.throwOnFailure(result);
        if (this.images.isEmpty()) {
            throw new IllegalArgumentException((HashUtil.isLanguage("zh") ? "未选择任何图片" : "No images selected").toString());
        }
        DocumentConverter documentConverter = this.exporter;
        // Replaced with an empty map before each conversion, so entries from an earlier run on the
        // same converter do not remain; the returned source also gets an empty map.
        documentConverter.lazyValue = MapsKt.emptyMap();
        // convertImagesToPdf returns a File, which Uri.fromFile turns into a file-scheme Uri.
        Uri fromFile = Uri.fromFile(documentConverter.convertImagesToPdf(this.images, this.format, this.fileName, this.continuation));
        Intrinsics.checkNotNullExpressionValue(fromFile, "fromFile(...)");
        return new ConvertedPdfSource(fromFile, this.format, OutputFormat.IMAGE, MapsKt.emptyMap());
    }
}

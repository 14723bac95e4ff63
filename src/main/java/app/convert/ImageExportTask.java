package app.convert;

import android.net.Uri;

import java.util.List;

/**
 * Coroutine body that exports the image list through DocumentConverter. l() builds a fresh copy
 * bound to the new continuation.
 */
public final class ImageExportTask extends f1.h implements n1.p_2 {
    public final List images;
    public final DocumentConverter exporter;
    public final String format;
    public final String fileName;
    public final n1.p_2 continuation;

    public ImageExportTask(List list, DocumentConverter documentConverter, String format, String fileName, n1.p_2 callback, d1.d_2 continuation) {
        super(2, continuation);
        this.images = list;
        this.exporter = documentConverter;
        this.format = format;
        this.fileName = fileName;
        this.continuation = callback;
    }

    @Override
    public final Object f(Object scope, Object completion) {
        return ((ImageExportTask) l((d1.d_2) completion, (w1.v_2) scope)).o(Z0.j_2.a);
    }

    @Override
    public final d1.d_2 l(d1.d_2 continuation, Object value) {
        return new ImageExportTask(this.images, this.exporter, this.format, this.fileName, this.continuation, continuation);
    }

    @Override
    public final Object o(Object result) {
        V.d_2.Q0(result);
        // An empty list fails before anything is converted. The message language follows the zh
        // check.
        if (this.images.isEmpty()) {
            throw new IllegalArgumentException((A1.x_2.u("zh") ? "未选择任何图片" : "No images selected").toString());
        }
        DocumentConverter documentConverter = this.exporter;
        // lazyValue is reset before every conversion.
        documentConverter.lazyValue = a1.t_2.a;
        Uri fromFile = Uri.fromFile(documentConverter.convertImagesToPdf(this.images, this.format, this.fileName, this.continuation));
        o1.h.e(fromFile, "fromFile(...)");
        return new ConvertedPdfSource(fromFile, this.format, OutputFormat.IMAGE, a1.t_2.a);
    }
}

/*
 * Opens a document through its PdfRenderer2 and builds the first PdfMeta for import from the page
 * count, source page sizes and third integer that tryLoad returns. invoke binds a fresh copy to
 * the given continuation through create and runs invokeSuspend with Unit. The body never suspends,
 * so invoke returns the PdfMeta itself. A SecurityException during loading is rethrown as an
 * IllegalStateException carrying a localized message.
 */
package app.convert;

import android.net.Uri;

import java.util.ArrayList;

import app.activation.MultiFunction;
import kotlin.ResultKt;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class DocumentImportJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final OutputFormat $format;
    public final String $name;
    public final Uri $uri;
    public final PdfRenderer2 this$0;

    public DocumentImportJob(PdfRenderer2 pdfRenderer2, Uri $uri, OutputFormat $format, String $name, Continuation $completion) {
        super(2, $completion);
        this.this$0 = pdfRenderer2;
        this.$uri = $uri;
        this.$format = $format;
        this.$name = $name;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        ImpositionMode defaultMode = ImpositionMode.NONE_SHRINK_1_A4;
        // Rethrows the exception held by a failed resume result before any work starts.
        ResultKt.throwOnFailure($result);
        PdfRenderer2 pdfRenderer2 = this.this$0;
        Uri uri = this.$uri;
        // This call sits outside the try block, so a SecurityException raised here is not turned
        // into the localized IllegalStateException.
        pdfRenderer2.prepareImport(uri, null, defaultMode);

        try {
            Triple spec = (Triple) pdfRenderer2.tryLoad(uri, PdfRenderer2.localize("\u65e0\u6cd5\u6253\u5f00\u6587\u6863\u63cf\u8ff0\u7b26: " + uri, "Unable to open document: " + uri), new MultiFunction(2, pdfRenderer2));
            int pageCount = ((Number) spec.getFirst()).intValue();
            ArrayList sourceSizes = (ArrayList) spec.getSecond();
            int lastValue = ((Number) spec.getThird()).intValue();
            OutputFormat format = this.$format;
            PageLayout layout;

            // Only PPT and EXCEL get a placeholder layout; every other format, including a null
            // one, leaves layout null.
            if (format != OutputFormat.PPT && format != OutputFormat.EXCEL) {
                layout = null;
            } else {
                // The count is clamped to at least 1, so an empty document still gets one
                // analysis: pageCount 0 gives a single entry with index 0, while the pages list
                // below stays empty.
                int analysisCount = 1;
                if (pageCount >= 1) {
                    analysisCount = pageCount;
                }
                ArrayList analyses = new ArrayList(analysisCount);
                for (int i = 0; i < analysisCount; i++) {
                    // Mask 32764 is 0x7FFC, which sets bits 4 through 0x4000. Every field except
                    // the index and the candidate flag therefore takes its default: split at 0.5,
                    // left slice 0 to 0.5, right slice 0.5 to 1, full height, no fold, no rotation
                    // and not portrait.
                    analyses.add(new SourcePageA3Analysis(i, false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                            0.0F, 0.0F, false, 0, false, 32764));
                }
                layout = new PageLayout(analyses, analysisCount, 0);
            }

            ArrayList pages = new ArrayList(pageCount);
            for (int i = 0; i < pageCount; i++) {
                pages.add(new VirtualPageSlice(i, NormalizedCropRect.DEFAULT, "full", 0, 56));
            }

            return new PdfMeta(this.$uri, $name, pageCount, this.$format, pageCount, layout, defaultMode, pages, sourceSizes, MapsKt.emptyMap(), SetsKt.emptySet(), lastValue);
        } catch (SecurityException se) {
            // The original SecurityException is kept as the cause.
            throw new IllegalStateException(PdfRenderer2.localize("\u8be5 PDF \u5df2\u52a0\u5bc6\u6216\u53d7\u6743\u9650\u9650\u5236\uff0c\u8bf7\u5148\u89e3\u5bc6\u540e\u518d\u5bfc\u5165", "This PDF is password-protected or restricted. Please decrypt it before importing."), se);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DocumentImportJob(this.this$0, this.$uri, this.$format, this.$name, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        CoroutineScope scope = (CoroutineScope) p1;
        return ((DocumentImportJob) create(scope, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }
}

package app.preview;

import app.convert.FontHelper;
import app.convert.PdfRenderer2;
import app.imaging.DocumentEnhancer;
import app.render.PageUtils;

public final class StartPrintCoroutine extends f1.h implements n1.p_2 {

    @Override
    public final Object o(Object obj) {
        PageUtils.rethrowIfFailed(obj);
        Object pdfRenderer2 = PdfRenderer2.defaultRenderer;
        FontHelper.releaseRenderer();
        DocumentEnhancer documentEnhancer = DocumentEnhancer.INSTANCE;
        DocumentEnhancer.clearCaches();
        return Z0.j_2.a;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        w1.v_2 scope = (w1.v_2) obj;
        StartPrintCoroutine coroutine = (StartPrintCoroutine) l((d1.d_2) obj2, scope);
        Z0.j_2 unit = Z0.j_2.a;
        coroutine.o(unit);
        return unit;
    }

    @Override
    public final d1.d_2 l(d1.d_2 continuation, Object obj) {
        return new StartPrintCoroutine(2, continuation);
    }

    public StartPrintCoroutine(int i, d1.d_2 continuation) {
        super(i, continuation);
    }
}

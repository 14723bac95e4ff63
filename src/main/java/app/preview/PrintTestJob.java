package app.preview;

import app.convert.ConversionState;
import app.convert.FontHelper;
import app.imaging.DocumentEnhancer;
import app.render.PageUtils;

public final class PrintTestJob extends f1.h implements n1.p_2 {
    public PrintTestJob(int arity, d1.d_2 continuation) {
        super(arity, continuation);
    }

    @Override
    public final Object f(Object scope, Object completion) {
        return ((PrintTestJob) l((d1.d_2) completion, (w1.v_2) scope)).o(Z0.j_2.a);
    }

    @Override
    public final d1.d_2 l(d1.d_2 completion, Object value) {
        // Always rebuilds with arity 2, whatever arity this instance was created with.
        return new PrintTestJob(2, completion);
    }

    @Override
    public final Object o(Object result) {
        PageUtils.checkResult(result);
        Object lock = ConversionState.lock;
        // The default test font is ensured before the enhancer caches are cleared.
        FontHelper.ensureDefaultTestFont();
        DocumentEnhancer enhancer = DocumentEnhancer.INSTANCE;
        DocumentEnhancer.clearCaches();
        return Z0.j_2.a;
    }
}

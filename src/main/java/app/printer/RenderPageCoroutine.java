package app.printer;

import app.render.PageUtils;
import base.NoResult;
import contexts.Resumable;
import functions.Func2;
import suspending.BaseContinuation;

/**
 * Suspend block that checks port 631, the IPP port, through PrinterDiscovery.isPortOpen for path
 * and pageIndex.
 */
public final class RenderPageCoroutine extends BaseContinuation implements Func2 {

    public final PrinterDiscovery renderer;

    public final String path;

    public final int pageIndex;

    public RenderPageCoroutine(int pageIndex, PrinterDiscovery renderer, Resumable completion, String path) {
        super(2, completion);
        this.renderer = renderer;
        this.path = path;
        this.pageIndex = pageIndex;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each call runs a fresh copy, so the stored fields are not shared between runs.
        return ((RenderPageCoroutine) this.create((Resumable) completion, scope)).invokeSuspend(NoResult.INSTANCE);
    }

    @Override
    public final Resumable create(Resumable completion, Object value) {
        String path = this.path;
        return new RenderPageCoroutine(this.pageIndex, this.renderer, completion, path);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failure passed in as the resume value is rethrown before the check.
        PageUtils.throwOnFailure(result);

        int pageIndex = this.pageIndex;
        return PrinterDiscovery.isPortOpen(this.renderer, this.path, 631, pageIndex);
    }
}

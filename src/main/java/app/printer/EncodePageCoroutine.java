package app.printer;

import app.render.PageUtils;
import base.NoResult;
import contexts.Resumable;
import functions.Func2;
import suspending.BaseContinuation;

/**
 * Same shape as the port 631 check, but probes port 9100, the raw printing port.
 */
public final class EncodePageCoroutine extends BaseContinuation implements Func2 {

    public final PrinterDiscovery renderer;

    public final String path;

    public final int pageIndex;

    public EncodePageCoroutine(int pageIndex, PrinterDiscovery renderer, Resumable completion, String path) {
        super(2, completion);
        this.renderer = renderer;
        this.path = path;
        this.pageIndex = pageIndex;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Runs a fresh copy per call, starting with no prior result.
        return ((EncodePageCoroutine) this.create((Resumable) completion, scope)).invokeSuspend(NoResult.INSTANCE);
    }

    @Override
    public final Resumable create(Resumable completion, Object value) {
        String path = this.path;
        return new EncodePageCoroutine(this.pageIndex, this.renderer, completion, path);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume value is rethrown before the probe runs.
        PageUtils.throwOnFailure(result);

        return PrinterDiscovery.isPortOpen(this.renderer, this.path, 9100, this.pageIndex);
    }
}

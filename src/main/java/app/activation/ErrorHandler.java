/*
 * Coroutine context element that receives uncaught coroutine failures and drops them. With it in a
 * context, a failure is handed to handleException instead of the thread's default handler. The
 * state code is read there but changes nothing.
 */
package app.activation;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * Coroutine exception handler. Its handleException() takes the context and throwable and returns without
 * rethrowing.
 */
public final class ErrorHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final int state;

    /**
     * The key is the one the element registers under. The coroutine runtime finds it only under
     * CoroutineExceptionHandler.Key.
     */
    public ErrorHandler(CoroutineContext.Key key, int i) {
        super(key);
        this.state = i;
    }

    private final void onStartFailure(CoroutineContext coroutineContext, Throwable th) {
    }

    private final void onStopFailure(CoroutineContext coroutineContext, Throwable th) {
    }

    private final void onRetryFailure(CoroutineContext coroutineContext, Throwable th) {
    }

    @Override
    public final void handleException(CoroutineContext coroutineContext, Throwable th) {
        int state = this.state;
    }
}

package app.activation;

/**
 * Coroutine exception handler. Its d() takes the context and throwable and returns without
 * rethrowing.
 */
public final class ErrorHandler extends d1.a_2 implements w1.u_2 {
    public final int state;

    public ErrorHandler(d1.h key, int i) {
        super(key);
        this.state = i;
    }

    private final void onStartFailure(d1.i coroutineContext, Throwable th) {
    }

    private final void onStopFailure(d1.i coroutineContext, Throwable th) {
    }

    private final void onRetryFailure(d1.i coroutineContext, Throwable th) {
    }

    @Override
    public final void d(d1.i coroutineContext, Throwable th) {
        int state = this.state;
    }
}

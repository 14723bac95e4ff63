/*
 * Runs IdleSocketCloser once as a coroutine state machine over the socket and write clock it was
 * built with. Each invoke makes a fresh copy through create, which stores the scope, and then
 * starts invokeSuspend on that copy. The first step starts the closer; a later resume only
 * rethrows a failure and finishes with Unit.
 */
package app.printer;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body RasterStreamer launches next to its copy loop: it closes the raw socket once no
 * write has gone through for 25 seconds (IdleSocketCloser), so a printer that stops reading cannot
 * hang the job.
 */
public final class WriteWatchdog extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The coroutine scope from create, read when step 0 starts the closer.
     */
    public Object L$0;
    /**
     * 0 before the closer starts, 1 once it has been started; any other value is rejected.
     */
    public int label;
    public final Socket $socket;
    public final AtomicLong $writeClock;

    public WriteWatchdog(Socket socket, AtomicLong writeClock, Continuation continuation) {
        super(2, continuation);
        this.$socket = socket;
        this.$writeClock = writeClock;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Works on a new instance, so this one keeps its state and can be invoked again.
        return ((WriteWatchdog) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        WriteWatchdog watchdog = new WriteWatchdog(this.$socket, this.$writeClock, completion);
        watchdog.L$0 = scope;
        return watchdog;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.label) {
            case 0: {
                ResultKt.throwOnFailure(result);
                // Set before the call, so a closer that suspends resumes into case 1.
                this.label = 1;
                Object outcome = new IdleSocketCloser(this.$socket, this.$writeClock).run((CoroutineScope) this.L$0, this);
                if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return outcome;
                }
                break;
            }
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}

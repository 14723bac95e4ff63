package app.convert;

import java.util.function.BiFunction;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/** Runs a suspend call from Java test code and returns its result. */
final class Await {
    private Await() {
    }

    @SuppressWarnings("unchecked")
    static <T> T call(BiFunction<CoroutineScope, Continuation<? super T>, Object> call) throws InterruptedException {
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> call.apply(scope, (Continuation<? super T>) cont));
    }
}

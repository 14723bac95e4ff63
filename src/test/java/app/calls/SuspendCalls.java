package app.calls;

import java.lang.reflect.Method;
import java.util.Arrays;
import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/** Runs the app's suspend functions from a test thread. */
public final class SuspendCalls {
    private SuspendCalls() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T await(Function2<CoroutineScope, Continuation<? super T>, Object> block) throws InterruptedException {
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (Function2) block);
    }

    /**
     * Calls a suspend function that returns a kotlin.Result (its JVM name is mangled) and gives the
     * result's underlying value: the value, or a Result.Failure.
     */
    public static Object awaitResult(Object target, String name, Object... args) throws Exception {
        Method method = Arrays.stream(target.getClass().getMethods())
                .filter(m -> m.getName().startsWith(name + "-") && m.getParameterCount() == args.length + 1)
                .findFirst().orElseThrow();
        Object result = await((scope, c) -> {
            Object[] all = Arrays.copyOf(args, args.length + 1);
            all[args.length] = c;
            try {
                return method.invoke(target, all);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return result instanceof Result ? Result.class.getMethod("unbox-impl").invoke(result) : result;
    }
}

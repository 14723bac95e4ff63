package app.preview;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/**
 * Ignores all four arguments and always returns Unit.INSTANCE.
 */
public final class UnitCallback implements Function4<Integer, Object, Object, Object, Object> {
    @Override
    public Object invoke(Integer ignoredIndex, Object ignoredValue, Object ignoredText, Object ignoredExtra) {
        return Unit.INSTANCE;
    }
}

package app.preview;

/**
 * Ignores all four arguments and always returns Z0.j_2.a.
 */
public final class UnitCallback implements n1.r_2 {
    @Override
    public Object a(Integer ignoredIndex, Object ignoredValue, Object ignoredText, Object ignoredExtra) {
        return Z0.j_2.a;
    }
}

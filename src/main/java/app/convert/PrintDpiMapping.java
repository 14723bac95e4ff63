/*
 * Maps PrintDpi ordinals to switch case numbers: only ordinal 1, DPI_1200_HQ, gets 1 and the rest
 * stay 0.
 */
package app.convert;

public abstract class PrintDpiMapping {
    public static final int[] $SwitchMap$app$convert$PrintDpi;

    static {
        int[] ordinals = new int[PrintDpi.values().length];
        try {
            ordinals[1] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$convert$PrintDpi = ordinals;
    }
}

/*
 * Translates a ScanFilterMode ordinal into a switch label: ordinal 2 gives 1, ordinal 1 gives 2,
 * and every other ordinal gives 0.
 */
package app.imaging;

import app.convert.ScanFilterMode;

public abstract class ModeSwitchMap {
    // Maps ScanFilterMode ordinals to switch case labels.
    public static final int[] $SwitchMap$app$convert$ScanFilterMode;

    static {
        int[] mapping = new int[ScanFilterMode.values().length];
        try {
            mapping[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$convert$ScanFilterMode = mapping;
    }
}

/*
 * Builds an ordinal-indexed table for switching on Layout.Alignment: ALIGN_CENTER reads 1,
 * ALIGN_OPPOSITE reads 2, and every other constant reads 0.
 */
package app.convert;

import android.text.Layout;

/**
 * Switch table mapping {@link Layout.Alignment} ordinals to case indices.
 */
public abstract class LayoutAlignmentMap {
    public static final int[] $SwitchMap$android$text$Layout$Alignment;

    static {
        int[] map = new int[Layout.Alignment.values().length];
        // A missing constant leaves its slot at 0 instead of failing class initialization.
        try {
            map[Layout.Alignment.ALIGN_CENTER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[Layout.Alignment.ALIGN_OPPOSITE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$android$text$Layout$Alignment = map;
    }
}

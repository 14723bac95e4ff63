package app.convert;

/** Page selection modes. */
public enum PageSelection {
    /**
     * Ordinals follow this declaration order, so reordering the constants changes ordinal() and
     * compareTo results.
     */
    ALL, CURRENT, ODD, EVEN, CUSTOM
}

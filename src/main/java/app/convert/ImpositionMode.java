/*
 * Choices planPages uses to turn source pages into output page slices.
 */
package app.convert;

public enum ImpositionMode {

    NONE_SHRINK_1_A4,
    SPLIT_2_A4_SEQUENTIAL,
    SPLIT_2_A4_BOOKLET,
    SPLIT_MANUAL_CUSTOM;

    private ImpositionMode() {
    }

}

/*
 * Fixed set of ten font family choices, and their declaration order sets each constant's ordinal.
 */
package app.convert;

public enum FontFamily {
    MONOSPACE,
    SONGTI_SERIF,
    KAITI,
    FANGSONG,
    SANS_LIGHT,
    HEITI_HEAVY,
    YAHEI_SANS,
    DENGXIAN,
    DENGXIAN_LIGHT,
    DEFAULT_SANS
}

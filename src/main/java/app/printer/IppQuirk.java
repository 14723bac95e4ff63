/*
 * Names three IPP quirk flags as bare enum constants with no fields or behaviour.
 */
package app.printer;

public enum IppQuirk {
    MEDIA_COL,
    LEGACY_TOP_LEVEL_MEDIA_SOURCE,
    OMIT_TRAY_AND_BIN
}

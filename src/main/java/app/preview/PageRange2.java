/*
 * Two page ranges: every page, or a custom selection.
 */
package app.preview;

public enum PageRange2 {
    ALL_PAGES,
    CUSTOM_SELECTED;

    PageRange2() {
    }
}

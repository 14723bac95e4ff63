/*
 * Conversion output formats, each with a display label. IMAGE's label is Chinese text, and the
 * others repeat their names.
 */
package app.convert;

public enum OutputFormat {
    PDF("PDF"),
    WORD("WORD"),
    EXCEL("EXCEL"),
    PPT("PPT"),
    IMAGE("图片");

    public final String label;

    OutputFormat(String label) {
        this.label = label;
    }

}

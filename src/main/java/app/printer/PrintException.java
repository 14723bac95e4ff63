/*
 * Checked exception that pairs a caller-chosen integer code with the underlying cause.
 */
package app.printer;

public final class PrintException extends Exception {
    public final int code;

    public PrintException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }
}

package app.printer;

/**
 * Exception wrapping a failure during IPP communication.
 */
public final class IppException extends Exception {
    public IppException(Throwable cause) {
        super(cause);
    }
}

package app.printer;

/**
 * IppHelper under the name some callers use for it (IPP paths, model-name clean-up, duplex
 * catalogue); it adds nothing.
 */
public final class DuplexCatalog extends IppHelper {
    private DuplexCatalog() {
    }
}

package app.printer;

/**
 * IppHelper under the name some callers use for it (IPP paths, model-name clean-up, duplex
 * catalogue); it adds nothing.
 */
public final class ConfigReader extends IppHelper {
    private ConfigReader() {
    }
}

package app.emoji;

import app.printing.PrinterUtils;

/**
 * Uses the MetadataLoader constructor, so cachedPosition starts at 0.
 */
public final class DefaultAxisHelper extends AxisHelper {

    /**
     * Created once, when the class is initialised.
     */
    public static final PrinterUtils defaultMode = new PrinterUtils(0);

    public DefaultAxisHelper(MetadataLoader layoutManager) {
        super(layoutManager);
    }
}

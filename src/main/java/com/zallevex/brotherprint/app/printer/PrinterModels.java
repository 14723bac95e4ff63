package com.zallevex.brotherprint.app.printer;

import app.printer.IppHelper;

/**
 * IppHelper's duplex catalogue under the name the duplex button uses (PrinterModels.models,
 * isKnownModel); it adds nothing.
 */
public final class PrinterModels extends IppHelper {
    private PrinterModels() {
    }
}

/*
 * Holds one fixed set of print-render inputs as final fields set once in the constructor: the
 * activity, a document, a filter mode, gamma and mirror flags, an output size and a target DPI. It
 * implements only the kotlin.Function marker and has no behaviour of its own; PreviewResetTask
 * keeps one as ownerJ and passes it to PageUtils.startPrefetch.
 */
package app.preview;

import app.convert.PdfMeta;
import app.convert.PrintDpi;
import app.convert.ScanFilterMode;

import com.zallevex.brotherprint.ui.MainActivity;
import kotlin.Function;

public final class PrintJobConfig implements Function {
    public final MainActivity activity;
    public final PdfMeta document;
    public final ScanFilterMode filterMode;
    public final boolean gammaEnabled;
    public final boolean mirrorX;
    public final int outputWidth;
    public final int outputHeight;
    public final PrintDpi targetDpi;

    /**
     * Stores the values as given, with no checks: nulls, and zero or negative sizes, reach later
     * users unchanged.
     */
    public PrintJobConfig(MainActivity activity, PdfMeta document, ScanFilterMode filterMode, boolean gammaEnabled, boolean mirrorX, int outputWidth, int outputHeight, PrintDpi targetDpi) {
        this.activity = activity;
        this.document = document;
        this.filterMode = filterMode;
        this.gammaEnabled = gammaEnabled;
        this.mirrorX = mirrorX;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.targetDpi = targetDpi;
    }
}

/*
 * Immutable settings for one print job: the source PDF, the target printer, pages and copies,
 * resolution, per-page image filter options, the IPP flag, path and protocol mode, and the media,
 * duplex and output-bin choices. buildPageFilter turns these into the filter parameters for a
 * given page and applies the configured filter only to pages in the optimized set. copy$default
 * derives a variant that changes the IPP flag, IPP path and printer name and carries everything
 * else over. Equality and hashing cover all twenty-one fields.
 */
package app.printer;

import android.net.Uri;

import app.convert.EffectivePageFilterParams;
import app.convert.PageRenderer3;
import app.convert.PrintDpi;
import app.convert.ScanFilterMode;
import app.util.HashUtil;

import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class PrintJobConfig {
    public final int copies;
    public final PrintDpi dpiMode;
    public final DuplexMode duplexMode;
    /**
     * enableHalftone and removePaperShadow apply only to optimized pages; other pages always get
     * halftone on and shadow removal off.
     */
    public final boolean enableHalftone;
    /**
     * Nullable; copy$default can keep it from the source config instead of taking the argument.
     */
    public final String ippPath;
    public final boolean useIppProtocol;
    /**
     * Used only for optimized pages; every other page gets a fixed threshold of 146.
     */
    public final int threshold;
    public final String printerIp;
    public final boolean preserveMicroGaps;
    /**
     * Nullable: null means every page counts as optimized in buildPageFilter, not that none do.
     */
    public final Set optimizedPageIndices;
    public final ScaleMode paperSource;
    public final List pageIndicesToPrint;
    public final boolean removePaperShadow;
    public final ScanFilterMode scanFilterMode;
    public final PrintMode protocolMode;
    public final String rawOutputBinKeyword;
    public final MediaSizeMode outputBin;
    public final boolean forceDemoMode;
    /**
     * Both raw keyword strings are nullable and are kept next to their enum choices; hashCode adds
     * 0 for a null one.
     */
    public final String rawMediaSourceKeyword;
    public final Uri pdfUri;
    public final String printerName;

    /**
     * Only eight reference parameters are null-checked: pdfUri, pageIndicesToPrint, dpiMode,
     * scanFilterMode, duplexMode, paperSource, outputBin and printerName; the rest are not
     * checked. The lists and the set are stored as given, not copied.
     */
    public PrintJobConfig(Uri pdfUri, String printerIp, List pageIndicesToPrint, int copies, PrintDpi dpiMode, int threshold, boolean preserveMicroGaps, boolean removePaperShadow, boolean enableHalftone, ScanFilterMode scanFilterMode, Set optimizedPageIndices, boolean forceDemoMode, boolean useIppProtocol, String ippPath, PrintMode protocolMode, DuplexMode duplexMode, ScaleMode paperSource, String rawMediaSourceKeyword, MediaSizeMode outputBin, String rawOutputBinKeyword, String printerName) {
        Intrinsics.checkNotNullParameter(pdfUri, "pdfUri");
        Intrinsics.checkNotNullParameter(pageIndicesToPrint, "pageIndicesToPrint");
        Intrinsics.checkNotNullParameter(dpiMode, "dpiMode");
        Intrinsics.checkNotNullParameter(scanFilterMode, "scanFilterMode");
        Intrinsics.checkNotNullParameter(duplexMode, "duplexMode");
        Intrinsics.checkNotNullParameter(paperSource, "paperSource");
        Intrinsics.checkNotNullParameter(outputBin, "outputBin");
        Intrinsics.checkNotNullParameter(printerName, "printerName");
        this.pdfUri = pdfUri;
        this.printerIp = printerIp;
        this.pageIndicesToPrint = pageIndicesToPrint;
        this.copies = copies;
        this.dpiMode = dpiMode;
        this.threshold = threshold;
        this.preserveMicroGaps = preserveMicroGaps;
        this.removePaperShadow = removePaperShadow;
        this.enableHalftone = enableHalftone;
        this.scanFilterMode = scanFilterMode;
        this.optimizedPageIndices = optimizedPageIndices;
        this.forceDemoMode = forceDemoMode;
        this.useIppProtocol = useIppProtocol;
        this.ippPath = ippPath;
        this.protocolMode = protocolMode;
        this.duplexMode = duplexMode;
        this.paperSource = paperSource;
        this.rawMediaSourceKeyword = rawMediaSourceKeyword;
        this.outputBin = outputBin;
        this.rawOutputBinKeyword = rawOutputBinKeyword;
        this.printerName = printerName;
    }

    // Copies the config with a new IPP flag and printer name; bit 0x2000 of the mask keeps the old IPP path.
    public static PrintJobConfig copy$default(PrintJobConfig printJobConfig, boolean useIppProtocol, String ippPath, String printerName, int mask) {
        // With mask 8192 (bit 0x2000) set, the ippPath argument is ignored and the source path is
        // kept; with mask 0 the argument replaces it, even when it is null.
        String newIppPath = (mask & 8192) != 0 ? printJobConfig.ippPath : ippPath;
        Uri pdfUri = printJobConfig.pdfUri;
        // These checks re-verify fields that were set from already-checked constructor parameters,
        // so they pass for any config built through the constructor.
        Intrinsics.checkNotNullParameter(pdfUri, "pdfUri");
        String printerIp = printJobConfig.printerIp;
        List pageIndicesToPrint = printJobConfig.pageIndicesToPrint;
        Intrinsics.checkNotNullParameter(pageIndicesToPrint, "pageIndicesToPrint");
        PrintDpi dpiMode = printJobConfig.dpiMode;
        Intrinsics.checkNotNullParameter(dpiMode, "dpiMode");
        ScanFilterMode scanFilterMode = printJobConfig.scanFilterMode;
        Intrinsics.checkNotNullParameter(scanFilterMode, "scanFilterMode");
        PrintMode protocolMode = printJobConfig.protocolMode;
        DuplexMode duplexMode = printJobConfig.duplexMode;
        Intrinsics.checkNotNullParameter(duplexMode, "duplexMode");
        ScaleMode paperSource = printJobConfig.paperSource;
        Intrinsics.checkNotNullParameter(paperSource, "paperSource");
        MediaSizeMode outputBin = printJobConfig.outputBin;
        Intrinsics.checkNotNullParameter(outputBin, "outputBin");
        // The new printerName always comes from the argument and must be non-null; copies,
        // threshold, the filter flags, the page lists and the media settings all come from the
        // source unchanged.
        Intrinsics.checkNotNullParameter(printerName, "printerName");
        // The argument order must match the constructor exactly; several neighbouring parameters
        // share a type, so swapping two of them would still compile.
        return new PrintJobConfig(pdfUri, printerIp, pageIndicesToPrint, printJobConfig.copies, dpiMode, printJobConfig.threshold, printJobConfig.preserveMicroGaps, printJobConfig.removePaperShadow, printJobConfig.enableHalftone, scanFilterMode, printJobConfig.optimizedPageIndices, printJobConfig.forceDemoMode, useIppProtocol, newIppPath, protocolMode, duplexMode, paperSource, printJobConfig.rawMediaSourceKeyword, outputBin, printJobConfig.rawOutputBinKeyword, printerName);
    }

    // Pages outside the optimized set fall back to the original filter with fixed defaults.
    public final EffectivePageFilterParams buildPageFilter(int pageIndex) {
        int[][] tables = PageRenderer3.tables;
        Set optimizedIndices = this.optimizedPageIndices;
        // Example: with the optimized set {0, 2}, page 1 is not optimized, while a null set makes
        // every page optimized. The int is boxed so that contains matches Integer elements.
        boolean isOptimized = optimizedIndices == null || optimizedIndices.contains(Integer.valueOf(pageIndex));
        ScanFilterMode baseFilter = this.scanFilterMode;
        Intrinsics.checkNotNullParameter(baseFilter, "baseFilter");
        // Non-optimized pages ignore this config's filter settings entirely: the ORIGINAL filter,
        // no shadow removal, halftone on, threshold 146 and no micro-gap preservation.
        return isOptimized ? new EffectivePageFilterParams(baseFilter, this.removePaperShadow, this.enableHalftone, this.threshold, this.preserveMicroGaps) : new EffectivePageFilterParams(ScanFilterMode.ORIGINAL, false, true, 146, false);
    }

    public final int getCopies() {
        return this.copies;
    }

    public final PrintDpi getDpiMode() {
        return this.dpiMode;
    }

    public final DuplexMode getDuplexMode() {
        return this.duplexMode;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrintJobConfig)) {
            return false;
        }
        PrintJobConfig printJobConfig = (PrintJobConfig) other;
        // Enum fields compare by identity and the rest through Intrinsics.areEqual, which also
        // matches two nulls; the lists and the set compare by content through their own equals.
        return Intrinsics.areEqual(this.pdfUri, printJobConfig.pdfUri) && Intrinsics.areEqual(this.printerIp, printJobConfig.printerIp) && Intrinsics.areEqual(this.pageIndicesToPrint, printJobConfig.pageIndicesToPrint) && this.copies == printJobConfig.copies && this.dpiMode == printJobConfig.dpiMode && this.threshold == printJobConfig.threshold && this.preserveMicroGaps == printJobConfig.preserveMicroGaps && this.removePaperShadow == printJobConfig.removePaperShadow && this.enableHalftone == printJobConfig.enableHalftone && this.scanFilterMode == printJobConfig.scanFilterMode && Intrinsics.areEqual(this.optimizedPageIndices, printJobConfig.optimizedPageIndices) && this.forceDemoMode == printJobConfig.forceDemoMode && this.useIppProtocol == printJobConfig.useIppProtocol && Intrinsics.areEqual(this.ippPath, printJobConfig.ippPath) && this.protocolMode == printJobConfig.protocolMode && this.duplexMode == printJobConfig.duplexMode && this.paperSource == printJobConfig.paperSource && Intrinsics.areEqual(this.rawMediaSourceKeyword, printJobConfig.rawMediaSourceKeyword) && this.outputBin == printJobConfig.outputBin && Intrinsics.areEqual(this.rawOutputBinKeyword, printJobConfig.rawOutputBinKeyword) && Intrinsics.areEqual(this.printerName, printJobConfig.printerName);
    }

    public final boolean getEnableHalftone() {
        return this.enableHalftone;
    }

    /**
     * May return null, which buildPageFilter treats as all pages optimized.
     */
    public final Set getOptimizedPageIndices() {
        return this.optimizedPageIndices;
    }

    public final boolean getPreserveMicroGaps() {
        return this.preserveMicroGaps;
    }

    @Override
    public final int hashCode() {
        // Folds the fields into the hash in constructor order, multiplying by 31 between steps;
        // nullable fields read directly here contribute 0 when null, so configs that are equal
        // under equals produce equal hashes.
        int result = this.pdfUri.hashCode() * 31;
        result = HashUtil.addStringHash(this.printerIp, result, 31);
        result = (this.pageIndicesToPrint.hashCode() + result) * 31;
        result = HashUtil.addIntHash(this.copies, result, 31);
        result = (this.dpiMode.hashCode() + result) * 31;
        result = HashUtil.addBooleanHash(HashUtil.addBooleanHash(HashUtil.addBooleanHash(HashUtil.addIntHash(this.threshold, result, 31), 31, this.preserveMicroGaps), 31, this.removePaperShadow), 31, this.enableHalftone);
        result = (this.scanFilterMode.hashCode() + result) * 31;
        Set optimizedPageIndices = this.optimizedPageIndices;
        // The optimized set adds 0 when null, then forceDemoMode and useIppProtocol are folded in.
        result = HashUtil.addBooleanHash(HashUtil.addBooleanHash((result + (optimizedPageIndices == null ? 0 : optimizedPageIndices.hashCode())) * 31, 31, this.forceDemoMode), 31, this.useIppProtocol);
        String ippPath = this.ippPath;
        result = (result + (ippPath == null ? 0 : ippPath.hashCode())) * 31;
        result = (this.protocolMode.hashCode() + result) * 31;
        result = (this.duplexMode.hashCode() + result) * 31;
        result = (this.paperSource.hashCode() + result) * 31;
        String rawMediaSourceKeyword = this.rawMediaSourceKeyword;
        result = (result + (rawMediaSourceKeyword == null ? 0 : rawMediaSourceKeyword.hashCode())) * 31;
        result = (this.outputBin.hashCode() + result) * 31;
        String rawOutputBinKeyword = this.rawOutputBinKeyword;
        result = (result + (rawOutputBinKeyword != null ? rawOutputBinKeyword.hashCode() : 0)) * 31;
        return this.printerName.hashCode() + result;
    }

    public final String getPrinterIp() {
        return this.printerIp;
    }

    public final String getRawMediaSourceKeyword() {
        return this.rawMediaSourceKeyword;
    }

    public final String getRawOutputBinKeyword() {
        return this.rawOutputBinKeyword;
    }

    public final boolean getRemovePaperShadow() {
        return this.removePaperShadow;
    }

    public final ScanFilterMode getScanFilterMode() {
        return this.scanFilterMode;
    }

    public final int getThreshold() {
        return this.threshold;
    }

    public final boolean getUseIppProtocol() {
        return this.useIppProtocol;
    }

    @Override
    public final String toString() {
        // Lists all twenty-one fields in constructor order as name=value pairs; null fields print
        // as "null" through StringBuilder.append.
        StringBuilder sb = new StringBuilder("PrintJobConfig(pdfUri=");
        sb.append(this.pdfUri);
        sb.append(", printerIp=");
        sb.append(this.printerIp);
        sb.append(", pageIndicesToPrint=");
        sb.append(this.pageIndicesToPrint);
        sb.append(", copies=");
        sb.append(this.copies);
        sb.append(", dpiMode=");
        sb.append(this.dpiMode);
        sb.append(", threshold=");
        sb.append(this.threshold);
        sb.append(", preserveMicroGaps=");
        sb.append(this.preserveMicroGaps);
        sb.append(", removePaperShadow=");
        sb.append(this.removePaperShadow);
        sb.append(", enableHalftone=");
        sb.append(this.enableHalftone);
        sb.append(", scanFilterMode=");
        sb.append(this.scanFilterMode);
        sb.append(", optimizedPageIndices=");
        sb.append(this.optimizedPageIndices);
        sb.append(", forceDemoMode=");
        sb.append(this.forceDemoMode);
        sb.append(", useIppProtocol=");
        sb.append(this.useIppProtocol);
        sb.append(", ippPath=");
        sb.append(this.ippPath);
        sb.append(", protocolMode=");
        sb.append(this.protocolMode);
        sb.append(", duplexMode=");
        sb.append(this.duplexMode);
        sb.append(", paperSource=");
        sb.append(this.paperSource);
        sb.append(", rawMediaSourceKeyword=");
        sb.append(this.rawMediaSourceKeyword);
        sb.append(", outputBin=");
        sb.append(this.outputBin);
        sb.append(", rawOutputBinKeyword=");
        sb.append(this.rawOutputBinKeyword);
        sb.append(", printerName=");
        return HashUtil.appendAndBuild(sb, this.printerName, ")");
    }
}

/*
 * Holds the capabilities of one network printer and derives print decisions from them: a display
 * name, whether any raster format is accepted, whether colour can be used, and which resolution to
 * request. The methods chain together: pickResolutionDpi and isRasterColorSupported both call
 * getDisplayName, which relies on IppHelper's model-name checks. equals and hashCode cover every
 * field, so two instances are equal only when all of them match.
 */
package app.printer;

import app.util.HashUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Printer capabilities parsed from an IPP Get-Printer-Attributes response.
 */
public final class IppPrinterInfo extends ProbeResult {
    public final String ip;
    public final int port;
    public final String ippPath;
    public final String printerName;
    public final String makeAndModel;
    public final String printerInfo;
    /**
     * The three format flags are stored as given; supportsAnyRasterFormat is true when any one of
     * them is set.
     */
    public final boolean supportsPdf;
    public final boolean supportsPwgRaster;
    public final boolean supportsUrf;
    public final LinkedHashSet<String> supportedFormats;
    public final boolean supportsDuplex;
    public final LinkedHashSet<String> supportedSides;
    /** True, false or null when not known. */
    public final Boolean colorSupported;
    /**
     * Dpi values from PWG Raster attributes, read by pickResolutionDpi when useUrf is false; their
     * insertion order matters there only for breaking distance ties.
     */
    public final LinkedHashSet<Integer> pwgSupportedResolutionsDpi;
    /**
     * PWG document type names; the colour checks look for the substrings srgb, sgray and black
     * here with case-sensitive matching.
     */
    public final LinkedHashSet<String> pwgSupportedDocumentTypes;
    /**
     * Dpi values from URF attributes, read by pickResolutionDpi when useUrf is true.
     */
    public final LinkedHashSet<Integer> urfSupportedResolutionsDpi;
    /**
     * URF colour space names, compared whole and case-insensitively against srgb24 and w8.
     */
    public final LinkedHashSet<String> urfSupportedColorSpaces;
    public final LinkedHashSet<String> supportedMediaSources;
    public final String defaultMediaSource;
    public final LinkedHashSet<String> supportedOutputBins;
    public final String defaultOutputBin;

    public IppPrinterInfo(
            String ip,
            int port,
            String ippPath,
            String printerName,
            String makeAndModel,
            String printerInfo,
            boolean supportsPdf,
            boolean supportsPwgRaster,
            boolean supportsUrf,
            LinkedHashSet<String> supportedFormats,
            boolean supportsDuplex,
            LinkedHashSet<String> supportedSides,
            Boolean colorSupported,
            LinkedHashSet<Integer> pwgSupportedResolutionsDpi,
            LinkedHashSet<String> pwgSupportedDocumentTypes,
            LinkedHashSet<Integer> urfSupportedResolutionsDpi,
            LinkedHashSet<String> urfSupportedColorSpaces,
            LinkedHashSet<String> supportedMediaSources,
            String defaultMediaSource,
            LinkedHashSet<String> supportedOutputBins,
            String defaultOutputBin
    ) {
        // Path, media sources and output bins are also handed to ProbeResult, so this object and
        // its base hold the same set instances.
        super(ippPath, supportedMediaSources, supportedOutputBins);
        this.ip = ip;
        this.port = port;
        this.ippPath = ippPath;
        this.printerName = printerName;
        this.makeAndModel = makeAndModel;
        this.printerInfo = printerInfo;
        this.supportsPdf = supportsPdf;
        this.supportsPwgRaster = supportsPwgRaster;
        this.supportsUrf = supportsUrf;
        this.supportedFormats = supportedFormats;
        this.supportsDuplex = supportsDuplex;
        this.supportedSides = supportedSides;
        this.colorSupported = colorSupported;
        this.pwgSupportedResolutionsDpi = pwgSupportedResolutionsDpi;
        this.pwgSupportedDocumentTypes = pwgSupportedDocumentTypes;
        this.urfSupportedResolutionsDpi = urfSupportedResolutionsDpi;
        this.urfSupportedColorSpaces = urfSupportedColorSpaces;
        this.supportedMediaSources = supportedMediaSources;
        this.defaultMediaSource = defaultMediaSource;
        this.supportedOutputBins = supportedOutputBins;
        this.defaultOutputBin = defaultOutputBin;
    }

    /**
     * Human-readable display name.  The first non-blank of make-and-model,
     * printer-info and printer-name that is not a branded model is normalised;
     * otherwise the first non-blank one is used, and finally a label built
     * from the IP.
     */
    public final String getDisplayName() {
        // The order here sets priority: make-and-model beats printer-info, which beats
        // printer-name, in both the preferred pick and the fallback pick.
        List<String> names = CollectionsKt.listOf(new String[]{this.makeAndModel, this.printerInfo, this.printerName});
        ArrayList<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(names, 10));
        for (String name : names) {
            trimmed.add(StringsKt.trim(name).toString());
        }
        // Names are trimmed before the blank test, so whitespace-only values are dropped and the
        // kept names carry no outer spaces.
        ArrayList<String> transform = new ArrayList<>();
        for (String name : trimmed) {
            if (!StringsKt.isBlank(name)) {
                transform.add(name);
            }
        }

        String preferredModel = null;
        // Takes the first name IppHelper does not treat as branded; later names are not checked
        // once one is found.
        for (String name : transform) {
            if (!IppHelper.isBrandedModel(name)) {
                preferredModel = name;
                break;
            }
        }
        if (preferredModel != null) {
            return IppHelper.normalizeModelName(preferredModel);
        }

        // Reached when every kept name is branded, in which case the first one is returned without
        // normalising, or when all three are blank.
        String displayName = (String) CollectionsKt.firstOrNull(transform);
        if (displayName == null) {
            // With all names blank, the label is built from the IP, in Chinese when HashUtil
            // reports that language and in English otherwise.
            if (HashUtil.isLanguage("zh")) {
                displayName = "无线 IPP 打印机 (" + this.ip + ")";
            } else {
                displayName = "Wireless IPP Printer (" + this.ip + ")";
            }
        }
        return displayName;
    }

    /** True when the printer accepts PDF, PWG Raster or URF. */
    public final boolean supportsAnyRasterFormat() {
        return this.supportsPdf || this.supportsPwgRaster || this.supportsUrf;
    }

    /** True when the PWG document types include sRGB and no grey or black type. */
    public final boolean isColorCapable() {
        LinkedHashSet<String> types = this.pwgSupportedDocumentTypes;
        // No advertised types means not colour-capable, even if colorSupported is true.
        if (types.isEmpty()) {
            return false;
        }
        boolean hasSrgb = false;
        for (String type : types) {
            // Case-sensitive substring test: "srgb_8" matches, "SRGB_8" does not.
            if (StringsKt.contains(type, "srgb", false)) {
                hasSrgb = true;
                break;
            }
        }
        if (!hasSrgb) {
            return false;
        }
        // Any grey or black type vetoes colour even when sRGB is present: {"srgb_8"} gives true,
        // {"srgb_8", "sgray_8"} gives false.
        for (String type : types) {
            if (StringsKt.contains(type, "sgray", false) || StringsKt.contains(type, "black", false)) {
                return false;
            }
        }
        return true;
    }

    /** True when the URF colour spaces include sRGB 24-bit and no 8-bit grey. */
    public final boolean supportsSrgb24ColorSpace() {
        LinkedHashSet<String> spaces = this.urfSupportedColorSpaces;
        if (spaces.isEmpty()) {
            return false;
        }
        boolean hasColor = false;
        for (String space : spaces) {
            // Whole-name match ignoring case, so "SRGB24" counts but "srgb24_x" does not.
            if (StringsKt.equals(space, "srgb24", true)) {
                hasColor = true;
                break;
            }
        }
        if (!hasColor) {
            return false;
        }
        // A w8 entry vetoes colour: {"srgb24"} gives true, {"srgb24", "W8"} gives false.
        for (String space : spaces) {
            if (StringsKt.equals(space, "w8", true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks a resolution from the advertised set (URF or PWG).  Uses 300 or
     * 600 dpi when supported, then a list of common values, and finally the
     * advertised resolution closest to that target.  Without advertised
     * resolutions, Epson models get 360 dpi for PWG at the lower target.
     */
    public final int pickResolutionDpi(final boolean preferSmall, final boolean useUrf) {
        LinkedHashSet<Integer> resolutions = useUrf ? this.urfSupportedResolutionsDpi : this.pwgSupportedResolutionsDpi;
        // The target is 300 dpi when preferSmall is set, else 600; it is returned directly when
        // advertised and anchors the nearest-value search.
        final int defaultWanted = preferSmall ? 300 : 600;
        if (resolutions.isEmpty()) {
            // Only the PWG, low-target case checks the display name, case-insensitively, for
            // epson; every other empty case returns the target.
            return !useUrf && preferSmall && StringsKt.contains(this.getDisplayName(), "epson", true) ? 360 : defaultWanted;
        }
        if (resolutions.contains(defaultWanted)) {
            return defaultWanted;
        }
        // Candidates are tried in list order, so with preferSmall and {200, 360} advertised the
        // result is 360, not 200.
        List<Number> candidates = preferSmall
                ? CollectionsKt.listOf(new Integer[]{300, 360, 600, 400, 720, 200, 150})
                : CollectionsKt.listOf(new Integer[]{600, 360, 300, 720, 400, 1200, 200});
        for (Number number : candidates) {
            int candidate = number.intValue();
            if (resolutions.contains(candidate)) {
                return candidate;
            }
        }

        // No candidate is advertised, so this picks the value nearest the target: target 600 with
        // {500, 900} gives 500 (distances 100 and 300).
        Iterator<Integer> iterator = resolutions.iterator();
        Integer closest;
        if (!iterator.hasNext()) {
            closest = null;
        } else {
            closest = iterator.next();
            if (iterator.hasNext()) {
                // bestDist starts from the first value, so the loop only needs to compare the
                // later ones.
                int bestDist = Math.abs(closest.intValue() - defaultWanted);
                do {
                    Integer resolution = iterator.next();
                    int dist = Math.abs(resolution.intValue() - defaultWanted);
                    // The strict comparison keeps the earlier value on a tie, so {500, 700} with
                    // target 600 gives 500 by insertion order.
                    if (bestDist > dist) {
                        closest = resolution;
                        bestDist = dist;
                    }
                } while (iterator.hasNext());
            }
        }
        return closest != null ? closest.intValue() : defaultWanted;
    }

    /**
     * Whether colour output can be used with URF ({@code useUrf}) or PWG Raster.
     */
    public final boolean isRasterColorSupported(boolean useUrf) {
        // An explicit false vetoes colour; null means unknown and falls through to the advertised
        // lists.
        if (Intrinsics.areEqual(this.colorSupported, Boolean.FALSE)) {
            return false;
        }
        if (useUrf) {
            // When URF colour spaces are listed they alone decide: any srgb24 gives true, and
            // unlike supportsSrgb24ColorSpace a w8 entry does not veto.
            if (!this.urfSupportedColorSpaces.isEmpty()) {
                for (String space : this.urfSupportedColorSpaces) {
                    if (StringsKt.equals(space, "srgb24", true)) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            // The same holds for PWG: any type containing srgb, matched case-sensitively, gives
            // true, and grey types do not veto here as they do in isColorCapable.
            if (!this.pwgSupportedDocumentTypes.isEmpty()) {
                for (String type : this.pwgSupportedDocumentTypes) {
                    if (StringsKt.contains(type, "srgb", false)) {
                        return true;
                    }
                }
                return false;
            }
        }
        // Without advertised colour spaces, fall back to the colour flag or the model name.
        return Intrinsics.areEqual(this.colorSupported, Boolean.TRUE) || IppHelper.isColorModel(this.getDisplayName());
    }

    @Override
    public final boolean equals(Object o) {
        // ip, the three names and colorSupported are compared null-tolerantly through
        // Intrinsics.areEqual; the sets compare by contents regardless of insertion order.
        if (this == o) {
            return true;
        }
        if (!(o instanceof IppPrinterInfo)) {
            return false;
        }
        IppPrinterInfo other = (IppPrinterInfo) o;
        return Intrinsics.areEqual(ip, other.ip) &&
                port == other.port &&
                ippPath.equals(other.ippPath) &&
                Intrinsics.areEqual(printerName, other.printerName) &&
                Intrinsics.areEqual(makeAndModel, other.makeAndModel) &&
                Intrinsics.areEqual(printerInfo, other.printerInfo) &&
                supportsPdf == other.supportsPdf &&
                supportsPwgRaster == other.supportsPwgRaster &&
                supportsUrf == other.supportsUrf &&
                supportedFormats.equals(other.supportedFormats) &&
                supportsDuplex == other.supportsDuplex &&
                supportedSides.equals(other.supportedSides) &&
                Intrinsics.areEqual(colorSupported, other.colorSupported) &&
                pwgSupportedResolutionsDpi.equals(other.pwgSupportedResolutionsDpi) &&
                pwgSupportedDocumentTypes.equals(other.pwgSupportedDocumentTypes) &&
                urfSupportedResolutionsDpi.equals(other.urfSupportedResolutionsDpi) &&
                urfSupportedColorSpaces.equals(other.urfSupportedColorSpaces) &&
                supportedMediaSources.equals(other.supportedMediaSources) &&
                defaultMediaSource.equals(other.defaultMediaSource) &&
                supportedOutputBins.equals(other.supportedOutputBins) &&
                defaultOutputBin.equals(other.defaultOutputBin);
    }

    @Override
    public final int hashCode() {
        // Folds the same fields that equals compares with the usual 31 multiplier, so equal
        // instances hash alike; set hashes do not depend on order, and a null colorSupported adds
        // 0.
        int h = ip.hashCode();
        h = 31 * h + Integer.hashCode(port);
        h = 31 * h + ippPath.hashCode();
        h = 31 * h + printerName.hashCode();
        h = 31 * h + makeAndModel.hashCode();
        h = 31 * h + printerInfo.hashCode();
        h = 31 * h + Boolean.hashCode(supportsPdf);
        h = 31 * h + Boolean.hashCode(supportsPwgRaster);
        h = 31 * h + Boolean.hashCode(supportsUrf);
        h = 31 * h + supportedFormats.hashCode();
        h = 31 * h + Boolean.hashCode(supportsDuplex);
        h = 31 * h + supportedSides.hashCode();
        h = 31 * h + (colorSupported == null ? 0 : colorSupported.hashCode());
        h = 31 * h + pwgSupportedResolutionsDpi.hashCode();
        h = 31 * h + pwgSupportedDocumentTypes.hashCode();
        h = 31 * h + urfSupportedResolutionsDpi.hashCode();
        h = 31 * h + urfSupportedColorSpaces.hashCode();
        h = 31 * h + supportedMediaSources.hashCode();
        h = 31 * h + defaultMediaSource.hashCode();
        h = 31 * h + supportedOutputBins.hashCode();
        h = 31 * h + defaultOutputBin.hashCode();
        return h;
    }

    @Override
    public final String toString() {
        // Lists every field in declaration order.
        return "IppPrinterInfo(" +
                "ip=" + ip + ", port=" + port + ", ippPath=" + ippPath + ", printerName=" + printerName +
                ", makeAndModel=" + makeAndModel + ", printerInfo=" + printerInfo +
                ", supportsPdf=" + supportsPdf + ", supportsPwgRaster=" + supportsPwgRaster +
                ", supportsUrf=" + supportsUrf + ", supportedFormats=" + supportedFormats +
                ", supportsDuplex=" + supportsDuplex + ", supportedSides=" + supportedSides +
                ", colorSupported=" + colorSupported +
                ", pwgSupportedResolutionsDpi=" + pwgSupportedResolutionsDpi +
                ", pwgSupportedDocumentTypes=" + pwgSupportedDocumentTypes +
                ", urfSupportedResolutionsDpi=" + urfSupportedResolutionsDpi +
                ", urfSupportedColorSpaces=" + urfSupportedColorSpaces +
                ", supportedMediaSources=" + supportedMediaSources +
                ", defaultMediaSource=" + defaultMediaSource +
                ", supportedOutputBins=" + supportedOutputBins +
                ", defaultOutputBin=" + defaultOutputBin +
                ")";
    }
}

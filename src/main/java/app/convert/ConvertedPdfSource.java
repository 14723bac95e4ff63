/*
 * Immutable record of a converted PDF: its Uri, the original document name, the chosen output
 * format and a map of missing fonts. equals, hashCode and toString use all four fields.
 */
package app.convert;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;
import app.util.HashUtil;

import java.util.Map;

public final class ConvertedPdfSource {
    public final Uri pdfUri;
    public final String originalName;
    public final OutputFormat format;
    public final Map missingFonts;

    public ConvertedPdfSource(Uri pdfUri, String originalName, OutputFormat format, Map map) {
        this.pdfUri = pdfUri;
        this.originalName = originalName;
        this.format = format;
        // The map is stored by reference, so later changes to it show through this object and
        // alter its hash.
        this.missingFonts = map;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConvertedPdfSource)) {
            return false;
        }
        ConvertedPdfSource other = (ConvertedPdfSource) obj;
        if (!Intrinsics.areEqual(this.pdfUri, other.pdfUri)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.originalName, other.originalName)) {
            return false;
        }
        // Enum constants are singletons, so identity comparison is enough here.
        if (this.format != other.format) {
            return false;
        }
        return Intrinsics.areEqual(this.missingFonts, other.missingFonts);
    }

    public final int hashCode() {
        // pdfUri, format and missingFonts are dereferenced, so they must not be null for hashCode.
        // The fields are folded in declaration order with multiplier 31.
        int result = this.pdfUri.hashCode() * 31;
        int elementHash = HashUtil.addStringHash(this.originalName, result, 31);
        int result2 = (this.format.hashCode() + elementHash) * 31;
        return this.missingFonts.hashCode() + result2;
    }

    public final String toString() {
        return "ConvertedPdfSource(pdfUri=" + this.pdfUri + ", originalName=" + this.originalName + ", format=" + this.format + ", missingFonts=" + this.missingFonts + ")";
    }
}

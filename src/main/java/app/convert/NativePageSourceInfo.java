/*
 * Immutable record tying a page image file to an A4-margin flag, an orientation value and a
 * normalized content rectangle. equals, hashCode and toString use all four fields.
 */
package app.convert;

import kotlin.jvm.internal.Intrinsics;
import app.util.HashUtil;

import java.io.File;

public final class NativePageSourceInfo {
    /**
     * File equality compares path names, not file contents.
     */
    public final File imageFile;
    public final boolean hasA4Margin;
    /**
     * Compared as an exact int; no range is enforced here.
     */
    public final int pdfOrientCwFromExif;
    public final NormalizedCropRect contentRectNorm;

    public NativePageSourceInfo(File imageFile, boolean hasA4Margin, int pdfOrientCwFromExif, NormalizedCropRect normalizedCropRect) {
        this.imageFile = imageFile;
        this.hasA4Margin = hasA4Margin;
        this.pdfOrientCwFromExif = pdfOrientCwFromExif;
        this.contentRectNorm = normalizedCropRect;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativePageSourceInfo)) {
            return false;
        }
        NativePageSourceInfo other = (NativePageSourceInfo) obj;
        if (!Intrinsics.areEqual(this.imageFile, other.imageFile)) {
            return false;
        }
        if (this.hasA4Margin != other.hasA4Margin) {
            return false;
        }
        if (this.pdfOrientCwFromExif != other.pdfOrientCwFromExif) {
            return false;
        }
        return Intrinsics.areEqual(this.contentRectNorm, other.contentRectNorm);
    }

    public final int hashCode() {
        // imageFile and contentRectNorm are dereferenced, so both must be non-null for hashCode.
        // The fold order is imageFile, hasA4Margin, pdfOrientCwFromExif, contentRectNorm.
        int k = HashUtil.addBooleanHash(this.imageFile.hashCode() * 31, 31, this.hasA4Margin);
        int elementHash = HashUtil.addIntHash(this.pdfOrientCwFromExif, k, 31);
        return this.contentRectNorm.hashCode() + elementHash;
    }

    public final String toString() {
        return "NativePageSourceInfo(imageFile=" + this.imageFile + ", hasA4Margin=" + this.hasA4Margin + ", pdfOrientCwFromExif=" + this.pdfOrientCwFromExif + ", contentRectNorm=" + this.contentRectNorm + ")";
    }
}

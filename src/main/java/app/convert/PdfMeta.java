/*
 * Holds an immutable description of one opened PDF: its source, display name, page counts, output
 * format, optional layout analysis, imposition mode, planned virtual pages, and per-page manual
 * rotations or zero-rotation locks. Changes produce new instances through copy, whose bit mask
 * picks which fields carry over from the old instance. withSplitMode and withManualRotations both
 * rebuild the virtual pages through pagesForMode, which builds placeholder per-page analyses when
 * a3Analysis is null. Switching split mode clears rotations and locks, while setting rotations
 * keeps the current split mode and page count.
 */
package app.convert;

import android.net.Uri;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import app.util.HashUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class PdfMeta {
    public final Uri uri;
    public final String displayName;
    /**
     * Page count after imposition: withSplitMode sets it to the planned page count (at least 1),
     * and withManualRotations only accepts page indexes below it.
     */
    public final int pageCount;
    public final OutputFormat format;
    /**
     * Page count of the source document; pagesForMode builds one placeholder analysis per source
     * page from it when a3Analysis is null.
     */
    public final int sourcePageCount;
    public final PageLayout a3Analysis;
    public final ImpositionMode a3SplitMode;
    public final List virtualPages;
    public final List sourcePageSizes;
    /**
     * Page index to degrees exactly as supplied, not normalized (for example -90 stays -90), so
     * read values through normalizedRotation.
     */
    public final Map manualPageRotations;
    public final Set lockedZeroRotationPages;
    public final int exactPageSizeScannedCount;

    public PdfMeta(Uri uri, String displayName, int pageCount, OutputFormat format, int sourcePageCount, PageLayout a3Analysis, ImpositionMode a3SplitMode, List virtualPages, List sourcePageSizes, Map manualPageRotations, Set lockedZeroRotationPages, int exactPageSizeScannedCount) {
        this.uri = uri;
        this.displayName = displayName;
        this.pageCount = pageCount;
        this.format = format;
        this.sourcePageCount = sourcePageCount;
        this.a3Analysis = a3Analysis;
        this.a3SplitMode = a3SplitMode;
        this.virtualPages = virtualPages;
        this.sourcePageSizes = sourcePageSizes;
        this.manualPageRotations = manualPageRotations;
        this.lockedZeroRotationPages = lockedZeroRotationPages;
        this.exactPageSizeScannedCount = exactPageSizeScannedCount;
    }

    // Each bit set in mask keeps the source's value for that field instead of the given one.
    public static PdfMeta copy(PdfMeta pdfMeta, int pageCount, PageLayout a3Analysis, ImpositionMode a3SplitMode, List virtualPages, List sourcePageSizes, Map manualPageRotations, Set lockedZeroRotationPages, int exactPageSizeScannedCount, int mask) {
        Uri uri = pdfMeta.uri;
        String displayName = pdfMeta.displayName;
        // Bits used here: 4 page count, 32 analysis, 64 split mode, 128 virtual pages, 256 source
        // sizes, 512 rotations, 1024 locks, 2048 scanned count; uri, displayName, format and
        // sourcePageCount always come from the source, so other bits change nothing.
        int newPageCount = (mask & 4) != 0 ? pdfMeta.pageCount : pageCount;
        OutputFormat format = pdfMeta.format;
        int sourcePageCount = pdfMeta.sourcePageCount;
        PageLayout newA3Analysis = (mask & 32) != 0 ? pdfMeta.a3Analysis : a3Analysis;
        ImpositionMode newSplitMode = (mask & 64) != 0 ? pdfMeta.a3SplitMode : a3SplitMode;
        List newVirtualPages = (mask & 128) != 0 ? pdfMeta.virtualPages : virtualPages;
        List newSourcePageSizes = (mask & 256) != 0 ? pdfMeta.sourcePageSizes : sourcePageSizes;
        Map newRotations = (mask & 512) != 0 ? pdfMeta.manualPageRotations : manualPageRotations;
        Set newLockedPages = (mask & 1024) != 0 ? pdfMeta.lockedZeroRotationPages : lockedZeroRotationPages;
        int newScannedCount = (mask & 2048) != 0 ? pdfMeta.exactPageSizeScannedCount : exactPageSizeScannedCount;
        return new PdfMeta(uri, displayName, newPageCount, format, sourcePageCount, newA3Analysis, newSplitMode, newVirtualPages, newSourcePageSizes, newRotations, newLockedPages, newScannedCount);
    }

    public final ArrayList pagesForMode(ImpositionMode impositionMode) {
        PageLayout pageLayout;
        PageLayout analysis = this.a3Analysis;
        if (analysis == null) {
            // Without an analysis at least one placeholder is built, so a source page count of 0
            // still yields a one-page layout.
            int count = this.sourcePageCount;
            if (count < 1) {
                count = 1;
            }
            int pages = count >= 1 ? count : 1;
            ArrayList analyses = new ArrayList(pages);
            for (int index = 0; index < pages; index++) {
                // Placeholder for this page index with false flags and zero measurements.
                analyses.add(new SourcePageA3Analysis(index, false, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, false, 0, false, 32764));
            }
            pageLayout = new PageLayout(analyses, pages, 0);
        } else {
            pageLayout = analysis;
        }
        int ordinal = impositionMode.ordinal();
        // Modes with ordinal 0 and 3 plan pages from the layout as it stands; every other mode
        // first has missing analyses filled in.
        if (ordinal != 0 && ordinal != 3) {
            pageLayout = pageLayout.fillMissingAnalyses();
        }
        return pageLayout.planPages(impositionMode);
    }

    /**
     * How many edits the page carries: a manual rotation or a zero-rotation lock (withManualRotations
     * never keeps both), so 0 or 1.
     */
    public final int editCount(int page) {
        return (normalizedRotation(page) != 0 ? 1 : 0) + (this.lockedZeroRotationPages.contains(Integer.valueOf(page)) ? 1 : 0);
    }

    public final int normalizedRotation(int page) {
        Integer rotation = (Integer) this.manualPageRotations.get(Integer.valueOf(page));
        // Brings any stored value into 0..359, e.g. -90 gives (-90 + 360) % 360 = 270, 450 gives
        // 90, and a missing entry gives 0.
        return ((rotation != null ? rotation.intValue() : 0) % 360 + 360) % 360;
    }

    // Keeps rotations of in-range pages by a quarter turn, and locked pages that are in range and not rotated.
    public final PdfMeta withManualRotations(Map rotations, Set lockedPages) {
        // Empty arguments return this unchanged, so the existing rotations and locks stay in
        // place.
        if (rotations.isEmpty() && lockedPages.isEmpty()) {
            return this;
        }
        LinkedHashMap validRotations = new LinkedHashMap();
        for (Object item : rotations.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            int page = ((Number) entry.getKey()).intValue();
            int degrees = ((Number) entry.getValue()).intValue();
            // A page passes only if 0 <= page < pageCount and its degrees normalize to 90, 180 or
            // 270; e.g. -90 passes as 270, 360 normalizes to 0 and is dropped, 45 is dropped. The
            // original value, not the normalized one, is stored.
            if (page >= 0 && page < this.pageCount && ArraysKt.asList(new Integer[]{90, 180, 270}).contains(((degrees % 360) + 360) % 360)) {
                validRotations.put(entry.getKey(), entry.getValue());
            }
        }
        ArrayList validLocked = new ArrayList();
        for (Object lockedPage : lockedPages) {
            int page = ((Number) lockedPage).intValue();
            // A lock is dropped for any page that also has a valid rotation, which keeps editCount
            // at most 1.
            if (page >= 0 && page < this.pageCount && !validRotations.containsKey(Integer.valueOf(page))) {
                validLocked.add(lockedPage);
            }
        }
        Set lockedSet = CollectionsKt.toSet(validLocked);
        // If filtering removed every entry, the instance is returned unchanged.
        if (validRotations.isEmpty() && lockedSet.isEmpty()) {
            return this;
        }
        // Virtual pages are replanned from the layout for the current split mode before rotations
        // are applied, so they are not applied on top of an earlier rotated page list.
        ArrayList pages = pagesForMode(this.a3SplitMode);
        Object renderer = PdfRenderer2.Companion;
        // Mask 2431 keeps page count, analysis, split mode, source sizes and scanned count, and
        // takes the new pages, rotations and locks; the filtered rotations and locks replace the
        // previous ones rather than merging with them.
        return copy(this, 0, null, null, PdfRenderer2.applyPageRotations(this.uri, pages, validRotations, this.sourcePageSizes, lockedSet), null, validRotations, lockedSet, 0, 2431);
    }

    public final PdfMeta withSplitMode(ImpositionMode impositionMode) {
        ArrayList pages = pagesForMode(impositionMode);
        int size = pages.size();
        // Mask 2363 keeps analysis, source sizes and scanned count; page count becomes the planned
        // size but at least 1 (an empty plan gives 1), and rotations and locks are cleared.
        return copy(this, size >= 1 ? size : 1, null, impositionMode, pages, null, MapsKt.emptyMap(), SetsKt.emptySet(), 0, 2363);
    }

    @Override
    public final boolean equals(Object other) {
        // Compares every field; references go through Objects.equals, the split mode by identity.
        if (this == other) {
            return true;
        }
        if (!(other instanceof PdfMeta)) {
            return false;
        }
        PdfMeta pdfMeta = (PdfMeta) other;
        Uri uri = pdfMeta.uri;
        if (!Objects.equals(this.uri, uri)) {
            return false;
        }
        if (!Objects.equals(this.displayName, pdfMeta.displayName)) {
            return false;
        }
        if (this.pageCount != pdfMeta.pageCount) {
            return false;
        }
        if (this.format != pdfMeta.format) {
            return false;
        }
        if (this.sourcePageCount != pdfMeta.sourcePageCount) {
            return false;
        }
        if (!Objects.equals(this.a3Analysis, pdfMeta.a3Analysis)) {
            return false;
        }
        if (this.a3SplitMode != pdfMeta.a3SplitMode) {
            return false;
        }
        if (!Objects.equals(this.virtualPages, pdfMeta.virtualPages)) {
            return false;
        }
        if (!Objects.equals(this.sourcePageSizes, pdfMeta.sourcePageSizes)) {
            return false;
        }
        if (!Objects.equals(this.manualPageRotations, pdfMeta.manualPageRotations)) {
            return false;
        }
        if (!Objects.equals(this.lockedZeroRotationPages, pdfMeta.lockedZeroRotationPages)) {
            return false;
        }
        return this.exactPageSizeScannedCount == pdfMeta.exactPageSizeScannedCount;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in equals order, multiplying the running value by 31 before each
        // addition; a null a3Analysis contributes 0.
        int hash = (this.format.hashCode() + HashUtil.mixInt(this.pageCount, HashUtil.mixString(this.displayName, this.uri.hashCode() * 31, 31), 31)) * 31;
        PageLayout analysis = this.a3Analysis;
        return Integer.hashCode(this.exactPageSizeScannedCount) + ((this.lockedZeroRotationPages.hashCode() + ((this.manualPageRotations.hashCode() + ((this.sourcePageSizes.hashCode() + ((this.virtualPages.hashCode() + ((this.a3SplitMode.hashCode() + ((HashUtil.mixInt(this.sourcePageCount, hash, 31) + (analysis == null ? 0 : analysis.hashCode())) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Lists every field in declaration order.
        StringBuilder sb = new StringBuilder("PdfMeta(uri=");
        sb.append(this.uri);
        sb.append(", displayName=");
        sb.append(this.displayName);
        sb.append(", pageCount=");
        sb.append(this.pageCount);
        sb.append(", format=");
        sb.append(this.format);
        sb.append(", sourcePageCount=");
        sb.append(this.sourcePageCount);
        sb.append(", a3Analysis=");
        sb.append(this.a3Analysis);
        sb.append(", a3SplitMode=");
        sb.append(this.a3SplitMode);
        sb.append(", virtualPages=");
        sb.append(this.virtualPages);
        sb.append(", sourcePageSizes=");
        sb.append(this.sourcePageSizes);
        sb.append(", manualPageRotations=");
        sb.append(this.manualPageRotations);
        sb.append(", lockedZeroRotationPages=");
        sb.append(this.lockedZeroRotationPages);
        sb.append(", exactPageSizeScannedCount=");
        sb.append(this.exactPageSizeScannedCount);
        sb.append(")");
        return sb.toString();
    }
}

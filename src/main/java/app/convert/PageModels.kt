/*
 * Gives the Java page-plan classes Kotlin-style construction and copy helpers. Each copy takes the
 * receiver's current values as defaults and rebuilds the object, so a caller names only the fields
 * it changes.
 */
package app.convert

import android.net.Uri

// The page-plan value classes are Java; Kotlin callers build and copy them with named arguments,
// as they would Kotlin data classes. The defaults are the ones the classes' mask constructors use.

fun SourcePageA3Analysis(pageIndex: Int, isCandidateDoubleColumnA3: Boolean = false, isPortraitSourcePage: Boolean = false) =
    SourcePageA3Analysis(pageIndex, isCandidateDoubleColumnA3, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, false, 0, isPortraitSourcePage, 0x3FFC)

/**
 * Only these four fields can be overridden; every other field comes from the Java copy, which is
 * called with 0 as its last argument.
 */
fun SourcePageA3Analysis.copy(
    pageIndex: Int = this.pageIndex,
    isCandidateDoubleColumnA3: Boolean = this.isCandidateDoubleColumnA3,
    preRotateCwDeg: Int = this.preRotateCwDeg,
    isPortraitSourcePage: Boolean = this.isPortraitSourcePage,
): SourcePageA3Analysis = SourcePageA3Analysis.copy(this, pageIndex, isCandidateDoubleColumnA3, preRotateCwDeg, isPortraitSourcePage, 0)

/**
 * Builds a new slice from all six fields, so rotateCwDeg = 90 alone gives a slice with the
 * receiver's crop, id and margin.
 */
fun VirtualPageSlice.copy(
    sourcePageIndex: Int = this.sourcePageIndex,
    crop: NormalizedCropRect = this.crop,
    sliceId: String = this.sliceId,
    rotateCwDeg: Int = this.rotateCwDeg,
    lockOrientation: Boolean = this.lockOrientation,
    safeMarginRatio: Float = this.safeMarginRatio,
) = VirtualPageSlice(sourcePageIndex, crop, sliceId, rotateCwDeg, lockOrientation, safeMarginRatio)

/**
 * The list, map and set parameters are star-projected, so any element type is accepted, and they
 * are passed to the constructor as given.
 */
fun PdfMeta.copy(
    uri: Uri = this.uri,
    displayName: String = this.displayName,
    pageCount: Int = this.pageCount,
    format: OutputFormat = this.format,
    sourcePageCount: Int = this.sourcePageCount,
    a3Analysis: PageLayout? = this.a3Analysis,
    a3SplitMode: ImpositionMode = this.a3SplitMode,
    virtualPages: List<*> = this.virtualPages,
    sourcePageSizes: List<*> = this.sourcePageSizes,
    manualPageRotations: Map<*, *> = this.manualPageRotations,
    lockedZeroRotationPages: Set<*> = this.lockedZeroRotationPages,
    exactPageSizeScannedCount: Int = this.exactPageSizeScannedCount,
) = PdfMeta(uri, displayName, pageCount, format, sourcePageCount, a3Analysis, a3SplitMode, virtualPages, sourcePageSizes, manualPageRotations,
    lockedZeroRotationPages, exactPageSizeScannedCount)

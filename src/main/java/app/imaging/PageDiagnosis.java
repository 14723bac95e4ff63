/*
 * Holds the measurements and labels gathered for one processed page in final fields. equals,
 * hashCode and toString all cover the same seventeen fields in constructor order, so two diagnoses
 * are equal only when every field matches. The shorter constructor fills the per-line styles with
 * an empty list and the timing text with an empty string.
 */
package app.imaging;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PageDiagnosis {
    public final float blurScore;
    public final String dominantFontLabel;
    public final int grayBoxCount;
    public final int reconstructedGlyphs;
    public final float shadowScore;
    public final String backend;
    public final int appliedOrientCw;
    public final boolean cropTriggered;
    public final String sceneName;
    public final boolean watermarkRemoved;
    public final int watermarkRegime;
    public final float watermarkCoveragePct;
    public final float moireScore;
    public final boolean usedDeblurSr2x;
    public final long elapsedMs;
    /**
     * Kept by reference, so later changes the caller makes to this list show up in equals,
     * hashCode and toString.
     */
    public final List lineStyles;
    public final String timingBreakdown;

    public PageDiagnosis(String backend, int appliedOrientCw, boolean cropTriggered, String sceneName,
            boolean watermarkRemoved, int watermarkRegime, float watermarkCoveragePct, int grayBoxCount,
            float blurScore, float shadowScore, float moireScore, boolean usedDeblurSr2x, int reconstructedGlyphs,
            String dominantFontLabel, long elapsedMs, List lineStyles, String timingBreakdown) {
        // Only the five reference parameters are checked, and a null fails here before any field
        // is set. hashCode relies on this because it calls hashCode() on those fields with no null
        // check.
        Intrinsics.checkNotNullParameter(backend, "backend");
        Intrinsics.checkNotNullParameter(sceneName, "sceneName");
        Intrinsics.checkNotNullParameter(dominantFontLabel, "dominantFontLabel");
        Intrinsics.checkNotNullParameter(lineStyles, "lineStyles");
        Intrinsics.checkNotNullParameter(timingBreakdown, "timingBreakdown");
        this.backend = backend;
        this.appliedOrientCw = appliedOrientCw;
        this.cropTriggered = cropTriggered;
        this.sceneName = sceneName;
        this.watermarkRemoved = watermarkRemoved;
        this.watermarkRegime = watermarkRegime;
        this.watermarkCoveragePct = watermarkCoveragePct;
        this.grayBoxCount = grayBoxCount;
        this.blurScore = blurScore;
        this.shadowScore = shadowScore;
        this.moireScore = moireScore;
        this.usedDeblurSr2x = usedDeblurSr2x;
        this.reconstructedGlyphs = reconstructedGlyphs;
        this.dominantFontLabel = dominantFontLabel;
        this.elapsedMs = elapsedMs;
        this.lineStyles = lineStyles;
        this.timingBreakdown = timingBreakdown;
    }

    /**
     * Compares fields in constructor order and returns false at the first mismatch.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PageDiagnosis)) {
            return false;
        }
        PageDiagnosis other = (PageDiagnosis) o;
        if (!Intrinsics.areEqual(backend, other.backend)) {
            return false;
        }
        if (appliedOrientCw != other.appliedOrientCw) {
            return false;
        }
        if (cropTriggered != other.cropTriggered) {
            return false;
        }
        if (!Intrinsics.areEqual(sceneName, other.sceneName)) {
            return false;
        }
        if (watermarkRemoved != other.watermarkRemoved) {
            return false;
        }
        if (watermarkRegime != other.watermarkRegime) {
            return false;
        }
        // Float.compare, unlike ==, treats NaN as equal to NaN and 0.0f as unequal to -0.0f, which
        // matches Float.hashCode below.
        if (Float.compare(watermarkCoveragePct, other.watermarkCoveragePct) != 0) {
            return false;
        }
        if (grayBoxCount != other.grayBoxCount) {
            return false;
        }
        if (Float.compare(blurScore, other.blurScore) != 0) {
            return false;
        }
        if (Float.compare(shadowScore, other.shadowScore) != 0) {
            return false;
        }
        if (Float.compare(moireScore, other.moireScore) != 0) {
            return false;
        }
        if (usedDeblurSr2x != other.usedDeblurSr2x) {
            return false;
        }
        if (reconstructedGlyphs != other.reconstructedGlyphs) {
            return false;
        }
        if (!Intrinsics.areEqual(dominantFontLabel, other.dominantFontLabel)) {
            return false;
        }
        // elapsedMs takes part as well, so diagnoses that differ only in timing are unequal.
        if (elapsedMs != other.elapsedMs) {
            return false;
        }
        // Intrinsics.areEqual falls back to List.equals here, so the same styles in a different
        // order make the objects unequal.
        if (!Intrinsics.areEqual(lineStyles, other.lineStyles)) {
            return false;
        }
        if (!Intrinsics.areEqual(timingBreakdown, other.timingBreakdown)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds every field with the usual multiplier 31, in the same order as equals, so equal
        // objects hash alike. The step after backend is backend.hashCode() * 31 + appliedOrientCw.
        int result = backend.hashCode();
        result = result * 31 + Integer.hashCode(appliedOrientCw);
        result = result * 31 + Boolean.hashCode(cropTriggered);
        result = result * 31 + sceneName.hashCode();
        result = result * 31 + Boolean.hashCode(watermarkRemoved);
        result = result * 31 + Integer.hashCode(watermarkRegime);
        result = result * 31 + Float.hashCode(watermarkCoveragePct);
        result = result * 31 + Integer.hashCode(grayBoxCount);
        result = result * 31 + Float.hashCode(blurScore);
        result = result * 31 + Float.hashCode(shadowScore);
        result = result * 31 + Float.hashCode(moireScore);
        result = result * 31 + Boolean.hashCode(usedDeblurSr2x);
        result = result * 31 + Integer.hashCode(reconstructedGlyphs);
        result = result * 31 + dominantFontLabel.hashCode();
        result = result * 31 + Long.hashCode(elapsedMs);
        result = result * 31 + lineStyles.hashCode();
        return result * 31 + timingBreakdown.hashCode();
    }

    @Override
    public final String toString() {
        // Prints every field as name=value in constructor order inside PageDiagnosis(...).
        return new StringBuilder("PageDiagnosis(backend=").append(backend).append(", appliedOrientCw=")
                .append(appliedOrientCw).append(", cropTriggered=").append(cropTriggered).append(", sceneName=")
                .append(sceneName).append(", watermarkRemoved=").append(watermarkRemoved)
                .append(", watermarkRegime=").append(watermarkRegime).append(", watermarkCoveragePct=")
                .append(watermarkCoveragePct).append(", grayBoxCount=").append(grayBoxCount)
                .append(", blurScore=").append(blurScore).append(", shadowScore=").append(shadowScore)
                .append(", moireScore=").append(moireScore).append(", usedDeblurSr2x=").append(usedDeblurSr2x)
                .append(", reconstructedGlyphs=").append(reconstructedGlyphs).append(", dominantFontLabel=")
                .append(dominantFontLabel).append(", elapsedMs=").append(elapsedMs).append(", lineStyles=")
                .append(lineStyles).append(", timingBreakdown=").append(timingBreakdown).append(")").toString();
    }

    /**
     * Delegates with an empty list and an empty timing string, both non-null, so the null checks
     * of the full constructor pass.
     */
    public PageDiagnosis(String backend, int appliedOrientCw, boolean cropTriggered, String sceneName,
            boolean watermarkRemoved, int watermarkRegime, float watermarkCoveragePct, int grayBoxCount,
            float blurScore, float shadowScore, float moireScore, boolean usedDeblurSr2x, int reconstructedGlyphs,
            String dominantFontLabel, long elapsedMs) {
        this(backend, appliedOrientCw, cropTriggered, sceneName, watermarkRemoved, watermarkRegime,
                watermarkCoveragePct, grayBoxCount, blurScore, shadowScore, moireScore, usedDeblurSr2x,
                reconstructedGlyphs, dominantFontLabel, elapsedMs, CollectionsKt.emptyList(), "");
    }
}

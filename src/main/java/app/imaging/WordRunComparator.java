/*
 * Sorts candidate triples of (token, SyllableInfo, SyllableInfo) by a score computed afresh for
 * every comparison. The score is OcrReconstructor.placementScore on the token and its two
 * syllables plus OcrReconstructor.textScore on the token, with the stored fields passed through
 * unchanged. Nothing is cached, so each comparison scores both arguments again. options and
 * variant are mutable references whose contents are read at comparison time.
 */
package app.imaging;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class WordRunComparator implements Comparator {
    public final String target;
    public final Ref.BooleanRef options;
    public final float weightX;
    public final float weightY;
    public final int sizeX;
    public final int sizeY;
    public final float scale;
    public final float bias;
    public final int limit;
    public final OcrReconstructor model;
    public final TemplateScorer profile;
    public final int minSize;
    public final int maxSize;
    public final Triple candidate;
    public final HashSet exclusions;
    public final Ref.ObjectRef variant;
    public final boolean allowCompound;
    public final boolean allowSplit;
    public final HashSet skipSet;
    public final Set ignored;

    public WordRunComparator(String target, Ref.BooleanRef options, float weightX, float weightY, int sizeX, int sizeY, float scale, float bias, int limit, OcrReconstructor model, TemplateScorer profile, int minSize, int maxSize, Triple candidate, HashSet exclusions, Ref.ObjectRef variant, boolean allowCompound, boolean allowSplit, HashSet skipSet, Set ignored) {
        this.target = target;
        this.options = options;
        this.weightX = weightX;
        this.weightY = weightY;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.scale = scale;
        this.bias = bias;
        this.limit = limit;
        this.model = model;
        this.profile = profile;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.candidate = candidate;
        this.exclusions = exclusions;
        this.variant = variant;
        this.allowCompound = allowCompound;
        this.allowSplit = allowSplit;
        this.skipSet = skipSet;
        this.ignored = ignored;
    }

    // Orders by descending score; an exact match on the target scores a fixed 99.
    @Override
    public final int compare(Object b1, Object b2) {
        Triple b;
        // The second argument is scored first. Using its score as the left operand of
        // compareValues makes higher scores sort earlier.
        Triple b0 = (Triple) b2;
        String p0Token = (String) b0.getFirst();
        SyllableInfo p0 = (SyllableInfo) b0.getSecond();
        SyllableInfo p1 = (SyllableInfo) b0.getThird();
        String text0 = this.target;
        // The fixed score applies only while options.element is true; otherwise a token equal to
        // target is scored like any other.
        Float fcmp0 = Float.valueOf(!Intrinsics.areEqual(p0Token, text0) || !options.element
                ? OcrReconstructor.placementScore(weightX, weightY, sizeX, sizeY, scale, bias, limit, model, profile, minSize, maxSize,
                        p0Token, p0, p1)
                + OcrReconstructor.textScore(target, options, candidate, exclusions, variant, allowCompound, allowSplit, skipSet,
                        ignored, p0Token)
                : 99.0f);
        b = (Triple) b1;
        String p1Token = (String) b.getFirst();
        SyllableInfo p00 = (SyllableInfo) b.getSecond();
        SyllableInfo p10 = (SyllableInfo) b.getThird();
        // compareValues uses Float.compareTo, which ranks NaN above every number, so a NaN score
        // sorts first. Equal scores return 0, so a stable sort keeps their input order.
        return ComparisonsKt.compareValues(fcmp0,
                Float.valueOf(
                        !Intrinsics.areEqual(p1Token, text0) || !options.element
                                ? OcrReconstructor.placementScore(weightX, weightY, sizeX, sizeY, scale, bias, limit, model, profile,
                                minSize, maxSize, p1Token, p00, p10)
                        + OcrReconstructor.textScore(target, options, candidate, exclusions, variant, allowCompound, allowSplit,
                                skipSet, ignored, p1Token)
                        : 99.0f));
    }
}

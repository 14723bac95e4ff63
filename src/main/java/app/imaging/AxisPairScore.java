package app.imaging;

/**
 * Result of the orientation template check (DocumentEnhancer.analyzeImage): whether any candidate
 * text strips were found, then the score sum, hit count and count of distinct glyphs matched at
 * the proposed angle (A) and at the opposite angle (B).
 */
public final class AxisPairScore {
    public final boolean hasStrips;
    public final float scoreA;
    public final int hitsA;
    public final int uniqA;
    public final float scoreB;
    public final int hitsB;
    public final int uniqB;

    public AxisPairScore(boolean hasStrips, float scoreA, int hitsA, int uniqA, float scoreB, int hitsB, int uniqB) {
        this.hasStrips = hasStrips;
        this.scoreA = scoreA;
        this.hitsA = hitsA;
        this.uniqA = uniqA;
        this.scoreB = scoreB;
        this.hitsB = hitsB;
        this.uniqB = uniqB;
    }
}

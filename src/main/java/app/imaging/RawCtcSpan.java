/*
 * Value type for one span from a CTC decoder, comparing and hashing all five fields.
 */
package app.imaging;

/** Raw CTC span: winning class, its probability and the time steps it covers. */
public final class RawCtcSpan {
    public final int cls;

    public final float prob;

    public final int bestT;

    public final int startT;

    public final int endT;

    /**
     * The probability comes before the class here, the reverse of the field order, so callers must
     * pass prob first.
     */
    public RawCtcSpan(float prob, int cls, int bestT, int startT, int endT) {
        this.cls = cls;
        this.prob = prob;
        this.bestT = bestT;
        this.startT = startT;
        this.endT = endT;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RawCtcSpan)) {
            return false;
        }
        RawCtcSpan other = (RawCtcSpan) o;
        if (this.cls != other.cls) {
            return false;
        }
        // Float.compare makes NaN probabilities equal each other and keeps equals consistent with
        // Float.hashCode.
        if (Float.compare(prob, other.prob) != 0) {
            return false;
        }
        if (bestT != other.bestT) {
            return false;
        }
        if (startT != other.startT) {
            return false;
        }
        return endT == other.endT;
    }

    @Override
    public final int hashCode() {
        // Each field is combined with multiplier 31 in the same order equals checks them.
        int result = Integer.hashCode(cls);
        result = result * 31 + Float.hashCode(prob);
        result = result * 31 + Integer.hashCode(bestT);
        result = result * 31 + Integer.hashCode(startT);
        return result * 31 + Integer.hashCode(endT);
    }

    @Override
    public final String toString() {
        return "RawCtcSpan(cls=" + cls + ", prob=" + prob + ", bestT=" + bestT + ", startT=" + startT
                + ", endT=" + endT + ")";
    }
}

/*
 * Immutable value holding three measurements of one text column, two floats and an int, with
 * field-by-field equality, a matching hash and a readable string form.
 */
package app.convert;

import app.util.HashUtil;

public final class ColumnTextStats {

    public final float meanInk;
    public final float activeRowFraction;
    public final int lineTransitions;

    public ColumnTextStats(float meanInk, float activeRowFraction, int lineTransitions) {
        this.meanInk = meanInk;
        this.activeRowFraction = activeRowFraction;
        this.lineTransitions = lineTransitions;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ColumnTextStats)) {
            return false;
        }
        ColumnTextStats other = (ColumnTextStats) obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, so equality
        // agrees with Float.hashCode rather than with the == operator.
        if (Float.compare(this.meanInk, other.meanInk) != 0) {
            return false;
        }
        if (Float.compare(this.activeRowFraction, other.activeRowFraction) != 0) {
            return false;
        }
        if (this.lineTransitions != other.lineTransitions) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Seeds with meanInk's hash times 31, folds in activeRowFraction through
        // HashUtil.hashFloat with multiplier 31, then adds the hash of lineTransitions.
        return Integer.hashCode(this.lineTransitions) + HashUtil.hashFloat(this.activeRowFraction, Float.hashCode(this.meanInk) * 31, 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ColumnTextStats(meanInk=");
        sb.append(this.meanInk);
        sb.append(", activeRowFraction=");
        sb.append(this.activeRowFraction);
        sb.append(", lineTransitions=");
        return HashUtil.appendAndBuild(sb, this.lineTransitions, ")");
    }

}

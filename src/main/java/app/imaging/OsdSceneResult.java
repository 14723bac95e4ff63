/*
 * Immutable record of an integer chosenCw, a scene name and blur, shadow and moire scores. Its
 * value equality and hashing cover all five fields.
 */
package app.imaging;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class OsdSceneResult {
    public final int chosenCw;

    public final @NotNull String sceneName;

    public final float blurScore;

    public final float shadowScore;

    public final float moireScore;

    public OsdSceneResult(int chosenCw, @NotNull String sceneName, float blurScore, float shadowScore, float moireScore) {
        this.chosenCw = chosenCw;
        this.sceneName = sceneName;
        this.blurScore = blurScore;
        this.shadowScore = shadowScore;
        this.moireScore = moireScore;
    }

    public final float getBlurScore() {
        return this.blurScore;
    }

    public final float getMoireScore() {
        return this.moireScore;
    }

    public final @NotNull String getSceneName() {
        return this.sceneName;
    }

    public final float getShadowScore() {
        return this.shadowScore;
    }

    /**
     * The three float scores are compared with Float.compare rather than ==. So NaN scores count
     * as equal and 0.0f differs from -0.0f, matching the Float.hashCode values hashCode mixes in.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OsdSceneResult)) {
            return false;
        }
        OsdSceneResult other = (OsdSceneResult) o;
        if (this.chosenCw != other.chosenCw) {
            return false;
        }
        // Objects.equals tolerates a null sceneName here, unlike hashCode below.
        if (!Objects.equals(sceneName, other.sceneName)) {
            return false;
        }
        if (Float.compare(blurScore, other.blurScore) != 0) {
            return false;
        }
        if (Float.compare(shadowScore, other.shadowScore) != 0) {
            return false;
        }
        return Float.compare(moireScore, other.moireScore) == 0;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31. sceneName is declared
        // non-null, and a null name throws at its hashCode call.
        int result = Integer.hashCode(chosenCw);
        result = result * 31 + sceneName.hashCode();
        result = result * 31 + Float.hashCode(blurScore);
        result = result * 31 + Float.hashCode(shadowScore);
        return result * 31 + Float.hashCode(moireScore);
    }

    @Override
    public final String toString() {
        // The printed form lists every field by name in declaration order.
        return "OsdSceneResult(chosenCw=" + chosenCw + ", sceneName=" + sceneName + ", blurScore=" + blurScore
                + ", shadowScore=" + shadowScore + ", moireScore=" + moireScore + ")";
    }
}

/*
 * Immutable value of a font name, a centre size and an int array of levels. equals compares levels
 * by array identity, so two distinct arrays with equal contents make unequal specs, while hashCode
 * and toString use the contents.
 */
package app.imaging;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.Objects;

public final class CandSpec {
    public final @NotNull String font;

    public final int centerSize;

    public final int[] levels;

    public CandSpec(@NotNull String font, int centerSize, int[] levels) {
        this.font = font;
        this.centerSize = centerSize;
        this.levels = levels;
    }

    public final int getCenterSize() {
        return this.centerSize;
    }

    /**
     * Returns the stored array itself, so writing into it changes this spec's hashCode and printed
     * form.
     */
    public final int[] getLevels() {
        return this.levels;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CandSpec)) {
            return false;
        }
        CandSpec other = (CandSpec) o;
        if (!Objects.equals(this.font, other.font)) {
            return false;
        }
        if (centerSize != other.centerSize) {
            return false;
        }
        // Objects.equals on arrays compares references, not elements.
        if (!Objects.equals(levels, other.levels)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // font is declared non-null, and a null font throws here.
        int result = font.hashCode();
        result = result * 31 + Integer.hashCode(centerSize);
        return result * 31 + Arrays.hashCode(levels);
    }

    @Override
    public final String toString() {
        String s = Arrays.toString(levels);
        return "CandSpec(font=" + font + ", centerSz=" + centerSize + ", levels=" + s + ")";
    }
}

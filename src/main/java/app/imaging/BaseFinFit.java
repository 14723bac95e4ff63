/*
 * Immutable value pairing a font name with an integer size, a float scale and a vertical offset.
 * Equality and hashing both cover all four fields, so two instances built from the same values are
 * interchangeable.
 */
package app.imaging;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class BaseFinFit {
    public final @NotNull String font;

    public final int size;

    public final float scale;

    public final int offsetY;

    public BaseFinFit(@NotNull String font, int size, float scale, int offsetY) {
        this.font = font;
        this.size = size;
        this.scale = scale;
        this.offsetY = offsetY;
    }

    public final @NotNull String getFont() {
        return this.font;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseFinFit)) {
            return false;
        }
        BaseFinFit other = (BaseFinFit) o;
        if (!Objects.equals(this.font, other.font)) {
            return false;
        }
        if (size != other.size) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and tells 0.0f from -0.0f, unlike ==, which
        // keeps equals consistent with Float.hashCode below.
        if (Float.compare(scale, other.scale) != 0) {
            return false;
        }
        return offsetY == other.offsetY;
    }

    @Override
    public final int hashCode() {
        // font is declared non-null, and a null font would throw here even though equals accepts
        // it through Objects.equals.
        int result = font.hashCode();
        result = result * 31 + Integer.hashCode(size);
        result = result * 31 + Float.hashCode(scale);
        return result * 31 + Integer.hashCode(offsetY);
    }

    @Override
    public final String toString() {
        return "BaseFinFit(font=" + font + ", sz=" + size + ", sc=" + scale + ", oy=" + offsetY + ")";
    }
}

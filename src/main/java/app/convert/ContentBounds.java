/*
 * Immutable pairing of page content bounds with a normalized hard bottom limit, compared, hashed
 * and printed by value.
 */
package app.convert;

import kotlin.jvm.internal.Intrinsics;

public final class ContentBounds {

    public final PageContentBounds bounds;
    public final float hardBottomLimitNorm;

    public ContentBounds(PageContentBounds bounds, float hardBottomLimitNorm) {
        this.bounds = bounds;
        this.hardBottomLimitNorm = hardBottomLimitNorm;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContentBounds)) {
            return false;
        }
        ContentBounds other = (ContentBounds) obj;
        // Intrinsics.areEqual is null-safe and defers to the bounds' own equals; the float goes
        // through Float.compare, so NaN matches NaN and 0.0f differs from -0.0f.
        if (!Intrinsics.areEqual(this.bounds, other.bounds)) {
            return false;
        }
        if (Float.compare(this.hardBottomLimitNorm, other.hardBottomLimitNorm) != 0) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Standard 31-multiplier combination of the two fields' hashes, bounds first.
        return Float.hashCode(this.hardBottomLimitNorm) + (this.bounds.hashCode() * 31);
    }

    public final String toString() {
        return "ContentBoundsInternal(bounds=" + this.bounds + ", hardBottomLimitNorm=" + this.hardBottomLimitNorm + ")";
    }

}

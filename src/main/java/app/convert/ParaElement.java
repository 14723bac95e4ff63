/*
 * TextNode that wraps one DocxParagraph and delegates equality, hashing and its text form to that
 * paragraph.
 */
package app.convert;

import kotlin.jvm.internal.Intrinsics;

public final class ParaElement extends TextNode {
    public final DocxParagraph paragraph;

    public ParaElement(DocxParagraph paragraph) {
        this.paragraph = paragraph;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParaElement)) {
            return false;
        }
        ParaElement other = (ParaElement) obj;
        return Intrinsics.areEqual(this.paragraph, other.paragraph);
    }

    public final int hashCode() {
        // paragraph must be non-null for hashCode.
        return this.paragraph.hashCode();
    }

    public final String toString() {
        // The text form is labeled "Para" rather than the class name.
        return "Para(paragraph=" + this.paragraph + ")";
    }
}

/*
 * Pairs a slide number with its list of shapes as a value type whose equality, hash and text form
 * cover both.
 */
package app.convert;

import java.util.ArrayList;

/**
 * Slide data-class model representing PPTX slide contents.
 */
public final class PptSlideModel {

    public final int slideNumber;
    /**
     * Stored by reference and must not be null, since hashCode and equals call it directly.
     */
    public final ArrayList shapes;

    public PptSlideModel(int slideNumber, ArrayList shapes) {
        this.slideNumber = slideNumber;
        this.shapes = shapes;
    }

    public String toString() {
        return "PptSlideModel(slideNumber=" + this.slideNumber + ", shapes=" + this.shapes + ")";
    }

    public int hashCode() {
        // slideNumber * 31 plus the list hash; slide 3 with an empty list gives 93 + 1 = 94.
        return this.shapes.hashCode() + (Integer.hashCode(this.slideNumber) * 31);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PptSlideModel)) {
            return false;
        } else {
            PptSlideModel other = (PptSlideModel) obj;
            if (this.slideNumber != other.slideNumber) {
                return false;
            } else if (!this.shapes.equals(other.shapes)) {
                return false;
            } else {
                return true;
            }
        }
    }
}

/*
 * Groups a source page index, a clockwise rotation in degrees and a list of boxes into an
 * immutable value type with field-by-field equality and hashing.
 */
package app.convert;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class ManualPageSplitConfig {

    public final int sourcePageIndex;
    public final int rotateCwDeg;
    public final List boxes;

    public ManualPageSplitConfig(int sourcePageIndex, int rotateCwDeg, List boxes) {
        // boxes must not be null; sourcePageIndex and rotateCwDeg are stored without range checks.
        Intrinsics.checkNotNullParameter(boxes, "boxes");
        this.sourcePageIndex = sourcePageIndex;
        this.rotateCwDeg = rotateCwDeg;
        this.boxes = boxes;
    }

    public String toString() {
        return "ManualPageSplitConfig(sourcePageIndex=" + this.sourcePageIndex + ", rotateCwDeg=" + this.rotateCwDeg + ", boxes=" + this.boxes + ")";
    }

    public int hashCode() {
        // Index, then rotation, then boxes: (index * 31 + rotation) * 31 + boxes hash, so index 2,
        // rotation 90 and an empty list (hash 1) give (62 + 90) * 31 + 1 = 4713.
        return this.boxes.hashCode() + (((Integer.hashCode(this.sourcePageIndex) * 31) + this.rotateCwDeg) * 31);
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof ManualPageSplitConfig)) {
                return false;
            }
            ManualPageSplitConfig other = (ManualPageSplitConfig) obj;
            if (this.sourcePageIndex != other.sourcePageIndex || this.rotateCwDeg != other.rotateCwDeg || !Intrinsics.areEqual(this.boxes, other.boxes)) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Immutable path command made of a type string and its list of points, with value equality,
 * hashing and a string form.
 */
package app.convert;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class CustomPathCommand {

    public final String type;
    public final List points;

    public CustomPathCommand(String type, List pts) {
        // A null point list makes construction fail through Intrinsics.
        Intrinsics.checkNotNullParameter(pts, "pts");
        this.type = type;
        this.points = pts;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomPathCommand)) {
            return false;
        }
        CustomPathCommand other = (CustomPathCommand) obj;
        if (!Intrinsics.areEqual(this.type, other.type)) {
            return false;
        }
        // The lists compare through List.equals, element by element, so point order matters.
        if (!Intrinsics.areEqual(this.points, other.points)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.points.hashCode() + (this.type.hashCode() * 31);
    }

    public final String toString() {
        return "PptCustomPathCmd(type=" + this.type + ", pts=" + this.points + ")";
    }

}

/*
 * Comparator over Integer indices into values, ordering them by how far each indexed number's int
 * value lies from target, nearest first.
 */
package app.imaging;

import java.util.Comparator;
import java.util.List;
import kotlin.comparisons.ComparisonsKt;

public final class DistanceComparator implements Comparator {
    public final List values;

    public final float target;

    public DistanceComparator(List values, float target) {
        this.values = values;
        this.target = target;
    }

    @Override
    public final int compare(Object a, Object b) {
        // Values are truncated with intValue before the distance is taken. Example: values [10,
        // 14, 20] with target 15 put index 1 (distance 1) first, and indices 0 and 2 tie at 5.
        return ComparisonsKt.compareValues(Float.valueOf(Math.abs(((Number)this.values.get(((Number) a).intValue())).intValue() - this.target)), Float.valueOf(Math.abs(((Number)this.values.get(((Number) b).intValue())).intValue() - this.target)));
    }
}

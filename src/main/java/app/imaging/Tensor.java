/*
 * Holds a shape with float data and optional long data. getAsLong prefers the long array when one
 * is present, and size reports the float length unless the float array is empty.
 */
package app.imaging;

import kotlin.jvm.internal.Intrinsics;

public final class Tensor {
    public final float[] data;
    public long[] longData;
    public final int[] shape;

    public Tensor(int[] shape, float[] data) {
        this(shape, data, null);
    }

    public final float[] getData() {
        return this.data;
    }

    public final long[] getLongData() {
        return this.longData;
    }

    public final int[] getShape() {
        return this.shape;
    }

    public final long getAsLong(int index) {
        long[] values = this.longData;
        // Without long data the float is truncated toward zero: 2.7 gives 2, and -2.7 gives -2.
        return values != null ? values[index] : (long) this.data[index];
    }

    public final int size() {
        long[] longData = this.longData;
        // Example: an empty float array with a 5-element long array gives 5, and with no long
        // array gives 0.
        return this.data.length == 0 ? longData != null ? longData.length : 0 : this.data.length;
    }

    public final void setLongData(long[] longData) {
        this.longData = longData;
    }

    /**
     * shape and data must be non-null, while longData may be null. All three arrays are stored
     * without copying.
     */
    public Tensor(int[] shape, float[] data, long[] longData) {
        Intrinsics.checkNotNullParameter(shape, "shape");
        Intrinsics.checkNotNullParameter(data, "fdata");
        this.shape = shape;
        this.data = data;
        this.longData = longData;
    }
}

/*
 * Returns one of three values depending on factoryClass: for 0 it reads CubicKernel.INSTANCE and
 * returns false, for 1 a new 4 by 256 float array, and for any other value a new float array of
 * 65536 entries.
 */
package app.imaging;

import java.util.function.Supplier;

public final class BufferSupplier implements Supplier {
    public final int factoryClass;

    public BufferSupplier(int factoryClass) {
        this.factoryClass = factoryClass;
    }

    @Override
    public final Object get() {
        switch (this.factoryClass) {
            case 0:
                // Reading the instance makes sure the kernel class is initialised.
                CubicKernel cubicKernel = CubicKernel.INSTANCE;
                return false;
            case 1:
                return new float[4][256];
            default:
                float[] buffer = new float[65536];
                return buffer;
        }
    }
}

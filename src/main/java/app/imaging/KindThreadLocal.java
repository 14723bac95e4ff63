/*
 * Thread-local whose per-thread initial value is chosen by savedResult. 0 yields Boolean false
 * after reading CubicKernel.INSTANCE, 1 yields whatever the supplier returns, and any other number
 * yields a new float array of 65536 entries.
 */
package app.imaging;

import java.util.function.Supplier;

public final class KindThreadLocal extends ThreadLocal {
    public final int savedResult;
    public final Supplier supplier;

    public KindThreadLocal(Supplier supplier, int i) {
        super();
        this.savedResult = i;
        this.supplier = supplier;
    }

    @Override // java.lang.ThreadLocal
    public final Object initialValue() {
        int i = this.savedResult;
        Supplier supplier = this.supplier;
        switch (i) {
            case 0:
                // Every branch casts supplier to BufferSupplier, so any other supplier type throws
                // here, and getClass() throws when it is null.
                BufferSupplier bufferSupplier = (BufferSupplier) supplier;
                bufferSupplier.getClass();
                CubicKernel cubicKernel = CubicKernel.INSTANCE;
                return false;
            case 1:
                return ((BufferSupplier) supplier).get();
            default:
                BufferSupplier bufferSupplier2 = (BufferSupplier) supplier;
                bufferSupplier2.getClass();
                return new float[65536];
        }
    }


}

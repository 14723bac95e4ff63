/*
 * Names the raster output formats and flags the banded one.
 */
package app.printer;

public enum PrintMode {
    GDI_600_PACKBITS,
    PCL5E_600_RASTER,
    LEGACY_GDI_UNCOMPRESSED,
    BROTHER_NATIVE_BANDED_GDI;

    public final boolean isBrotherNativeBanded() {
        return this == BROTHER_NATIVE_BANDED_GDI;
    }

}

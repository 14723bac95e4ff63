/*
 * Bundles, under a cache key, a ScanFilterMode together with scale, base and grid sizes, flags,
 * scene and watermark results, and the gray, color and mask buffers. Some fields, such as
 * baseWidth, baseHeight, baseGray01, baseColorArgb and sharp, have no getter and are read directly
 * through their public final fields.
 */
package app.imaging;

import app.convert.ScanFilterMode;

import kotlin.jvm.internal.Intrinsics;

public final class RasterPlan {
    public final String cacheKey;
    public final ScanFilterMode mode;
    public final float scaleFactor;
    public final int baseWidth;
    public final int baseHeight;
    public final int cols;
    public final int rows;
    public final boolean flagged;
    public final OsdSceneResult plan;
    public final WatermarkStats style;
    public final boolean sharp;
    public final boolean inverted;
    public final float[] baseGray01;
    public final int[] baseColorArgb;
    public final float[] srInputGray;
    public final byte[] packedMasks;
    public final String preStageSummary;

    public RasterPlan(String cacheKey, ScanFilterMode mode, float scaleFactor, int baseWidth, int baseHeight,
            int cols, int rows, boolean flagged, OsdSceneResult plan, WatermarkStats style, boolean sharp,
            boolean inverted, float[] baseGray01, int[] baseColorArgb, float[] srInputGray, byte[] packedMasks,
            String preStageSummary) {
        // The cache key, mode, summary and all four arrays must be non-null. plan and style are
        // not checked and may be null, so callers of getPlan and getStyle must handle null.
        Intrinsics.checkNotNullParameter(cacheKey, "cacheKey");
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(baseGray01, "baseGray01");
        Intrinsics.checkNotNullParameter(baseColorArgb, "baseColorArgb");
        Intrinsics.checkNotNullParameter(srInputGray, "srInputGray");
        Intrinsics.checkNotNullParameter(packedMasks, "packedMasks");
        Intrinsics.checkNotNullParameter(preStageSummary, "preStageSummary");
        this.cacheKey = cacheKey;
        this.mode = mode;
        this.scaleFactor = scaleFactor;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        this.cols = cols;
        this.rows = rows;
        this.flagged = flagged;
        this.plan = plan;
        this.style = style;
        this.sharp = sharp;
        this.inverted = inverted;
        // Arrays are stored as passed, not copied, so the creator and every reader of this plan
        // share the same buffers and any of them can change them.
        this.baseGray01 = baseGray01;
        this.baseColorArgb = baseColorArgb;
        this.srInputGray = srInputGray;
        this.packedMasks = packedMasks;
        this.preStageSummary = preStageSummary;
    }

    public final float getScaleFactor() {
        return scaleFactor;
    }

    public final String getCacheKey() {
        return cacheKey;
    }

    public final boolean getFlagged() {
        return flagged;
    }

    public final int getRows() {
        return rows;
    }

    public final int getCols() {
        return cols;
    }

    public final ScanFilterMode getMode() {
        return mode;
    }

    public final OsdSceneResult getPlan() {
        return plan;
    }

    /**
     * Returns the stored array itself, so writes through it change this plan's masks.
     */
    public final byte[] getPackedMasks() {
        return packedMasks;
    }

    public final String getPreStageSummary() {
        return preStageSummary;
    }

    public final float[] getSrInputGray() {
        return srInputGray;
    }

    public final WatermarkStats getStyle() {
        return style;
    }

    public final boolean getInverted() {
        return inverted;
    }
}

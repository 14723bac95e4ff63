/*
 * Holds a custom shape path as a width, a height and a list of drawing commands, with value
 * equality over all three.
 */
package app.convert;

import app.util.HashUtil;

import java.util.ArrayList;

public final class PptCustomPath {
    public final ArrayList cmds;
    public final float w;
    public final float h;

    /**
     * Arguments come in the order width, height, commands, unlike the field order.
     */
    public PptCustomPath(float w, float h, ArrayList cmds) {
        this.w = w;
        this.h = h;
        this.cmds = cmds;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PptCustomPath)) {
            return false;
        }
        PptCustomPath pptCustomPath = (PptCustomPath) other;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
        // Float.hashCode.
        if (Float.compare(this.w, pptCustomPath.w) != 0 || Float.compare(this.h, pptCustomPath.h) != 0) {
            return false;
        }
        return this.cmds.equals(pptCustomPath.cmds);
    }

    @Override
    public final int hashCode() {
        // Mixes w, then h, then adds the command list's hash, covering the same fields equals
        // checks.
        return this.cmds.hashCode() + HashUtil.mixFloat(this.h, Float.hashCode(this.w) * 31, 31);
    }

    @Override
    public final String toString() {
        return "PptCustomPath(w=" + this.w + ", h=" + this.h + ", cmds=" + this.cmds + ")";
    }
}

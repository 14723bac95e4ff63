/*
 * Mutable device-context state for WMF playback: window and viewport origin and extent, the
 * current pen, brush and font, text color and alignment, and the current drawing position. The
 * four-argument constructor builds a default state, and the setters replace single pieces. copy
 * takes a snapshot that later assignments to the original do not touch, though it shares the same
 * pen, brush and font objects. equals and hashCode cover all sixteen fields.
 */
package app.convert;

import app.util.HashUtil;
import kotlin.jvm.internal.Intrinsics;

/**
 * Device-context state maintained during WMF record playback.
 *
 * @property curX Current drawing position X.
 * @property curY Current drawing position Y.
 */
public final class WmfDcState {
    public float winOrgX;
    public float winOrgY;
    public float winExtX;
    public float winExtY;
    public float viewOrgX;
    public float viewOrgY;
    public float viewExtX;
    public float viewExtY;
    /**
     * hasViewport is stored apart from the viewport values; the short constructor sets it to
     * false, with a zero viewport origin and extent.
     */
    public boolean hasViewport;
    public app.convert.PenObj curPen;
    public app.convert.BrushObj curBrush;
    public app.convert.FontObj curFont;
    public int textColor;
    public int textAlign;
    public float curX;
    public float curY;

    public WmfDcState(float winOrgX, float winOrgY, float winExtX, float winExtY, float viewOrgX, float viewOrgY, float viewExtX, float viewExtY, boolean hasViewport,
    app.convert.PenObj curPen,
    app.convert.BrushObj curBrush,
    app.convert.FontObj curFont, int textColor, int textAlign, float curX, float curY) {
        this.winOrgX = winOrgX;
        this.winOrgY = winOrgY;
        this.winExtX = winExtX;
        this.winExtY = winExtY;
        this.viewOrgX = viewOrgX;
        this.viewOrgY = viewOrgY;
        this.viewExtX = viewExtX;
        this.viewExtY = viewExtY;
        this.hasViewport = hasViewport;
        this.curPen = curPen;
        this.curBrush = curBrush;
        this.curFont = curFont;
        this.textColor = textColor;
        this.textAlign = textAlign;
        // curX and curY can only be reached as public fields, because this class has no accessors
        // for them.
        this.curX = curX;
        this.curY = curY;
    }

    /**
     * A shallow copy: all sixteen fields are copied, but the pen, brush and font references point
     * to the same objects as in state. Any change made inside one of those objects shows in both
     * states, while replacing one through a setter does not.
     */
    public static app.convert.WmfDcState copy(app.convert.WmfDcState state) {
        return new WmfDcState(state.winOrgX, state.winOrgY, state.winExtX, state.winExtY, state.viewOrgX,
                state.viewOrgY, state.viewExtX, state.viewExtY, state.hasViewport, state.curPen, state.curBrush,
                state.curFont, state.textColor, state.textAlign, state.curX, state.curY);
    }

    public final app.convert.BrushObj getCurBrush() {
        return curBrush;
    }

    public final app.convert.FontObj getCurFont() {
        return curFont;
    }

    public final app.convert.PenObj getCurPen() {
        return curPen;
    }

    public final float getViewExtX() {
        return viewExtX;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WmfDcState)) {
            return false;
        }
        WmfDcState state = (WmfDcState) other;
        // Floats are compared with Float.compare, so NaN matches NaN and 0.0f differs from -0.0f.
        // The pen, brush and font use their own equals through the null-safe Intrinsics.areEqual.
        if (Float.compare(winOrgX, state.winOrgX) != 0) {
            return false;
        }
        if (Float.compare(winOrgY, state.winOrgY) != 0) {
            return false;
        }
        if (Float.compare(winExtX, state.winExtX) != 0) {
            return false;
        }
        if (Float.compare(winExtY, state.winExtY) != 0) {
            return false;
        }
        if (Float.compare(viewOrgX, state.viewOrgX) != 0) {
            return false;
        }
        if (Float.compare(viewOrgY, state.viewOrgY) != 0) {
            return false;
        }
        if (Float.compare(viewExtX, state.viewExtX) != 0) {
            return false;
        }
        if (Float.compare(viewExtY, state.viewExtY) != 0) {
            return false;
        }
        if (hasViewport != state.hasViewport) {
            return false;
        }
        if (!Intrinsics.areEqual(curPen, state.curPen)) {
            return false;
        }
        if (!Intrinsics.areEqual(curBrush, state.curBrush)) {
            return false;
        }
        if (!Intrinsics.areEqual(curFont, state.curFont)) {
            return false;
        }
        if (textColor != state.textColor) {
            return false;
        }
        if (textAlign != state.textAlign) {
            return false;
        }
        if (Float.compare(curX, state.curX) != 0) {
            return false;
        }
        return Float.compare(curY, state.curY) == 0;
    }

    public final float getViewExtY() {
        return viewExtY;
    }

    public final float getViewOrgX() {
        return viewOrgX;
    }

    public final float getViewOrgY() {
        return viewOrgY;
    }

    @Override
    public final int hashCode() {
        // Every field is mutable and part of the hash, so a state must not change while it is a
        // key in a hash set or map.
        int hash = Float.hashCode(winOrgX) * 31;
        int hash1 = HashUtil.hashFloat(winOrgY, hash, 31);
        int hash2 = HashUtil.hashFloat(winExtX, hash1, 31);
        int hash3 = HashUtil.hashFloat(winExtY, hash2, 31);
        int hash4 = HashUtil.hashFloat(viewOrgX, hash3, 31);
        int hash5 = HashUtil.hashFloat(viewOrgY, hash4, 31);
        int hash6 = HashUtil.hashFloat(viewExtX, hash5, 31);
        int hash7 = HashUtil.hashBoolean(HashUtil.hashFloat(viewExtY, hash6, 31), 31, hasViewport);
        // hashCode dereferences curPen, curBrush and curFont directly, so it requires all three to
        // be non-null.
        int hash8 = (curPen.hashCode() + hash7) * 31;
        int hash9 = (curBrush.hashCode() + hash8) * 31;
        int hash10 = (curFont.hashCode() + hash9) * 31;
        int hash11 = HashUtil.hashInt(textColor, hash10, 31);
        int hash12 = HashUtil.hashInt(textAlign, hash11, 31);
        int hash13 = HashUtil.hashFloat(curX, hash12, 31);
        return Float.hashCode(curY) + hash13;
    }

    public final float getWinExtX() {
        return winExtX;
    }

    public final float getWinExtY() {
        return winExtY;
    }

    /**
     * The setters replace only the reference and leave the previous object as it was, so a copy
     * taken earlier keeps the old object.
     */
    public final void setCurBrush(app.convert.BrushObj p0) {
        this.curBrush = p0;
    }

    public final void setCurFont(app.convert.FontObj p0) {
        this.curFont = p0;
    }

    public final void setCurPen(app.convert.PenObj p0) {
        this.curPen = p0;
    }

    /**
     * textAlign and textColor are stored as given, with no range check.
     */
    public final void setTextAlign(int p0) {
        this.textAlign = p0;
    }

    public final void setTextColor(int p0) {
        this.textColor = p0;
    }

    @Override
    public final String toString() {
        return "WmfDcState(winOrgX=" + winOrgX + ", winOrgY=" + winOrgY + ", winExtX=" + winExtX + ", winExtY="
                + winExtY + ", viewOrgX=" + viewOrgX + ", viewOrgY=" + viewOrgY + ", viewExtX=" + viewExtX
                + ", viewExtY=" + viewExtY + ", hasViewport=" + hasViewport + ", curPen=" + curPen + ", curBrush="
                + curBrush + ", curFont=" + curFont + ", textColor=" + textColor + ", textAlign=" + textAlign
                + ", curX=" + curX + ", curY=" + curY + ")";
    }

    /**
     * Starts a fresh state from a window origin and extent: a zero viewport with hasViewport
     * false, text alignment 0 and the position at the origin. Each call builds a new pen, brush
     * and font, so two states created here never share them.
     */
    public WmfDcState(float winOrgX, float winOrgY, float winExtX, float winExtY) {
        this(winOrgX, winOrgY, winExtX, winExtY, 0.0F, 0.0F, 0.0F, 0.0F, false, new PenObj(1.5F, 0, -16777216),
                new BrushObj(1, 0), new FontObj(16.0F, false, false, 134), -16777216, 0, 0.0F, 0.0F);
    }
}

/*
 * Mutable drawing state holding window and viewport origins and extents, flags for whether each
 * extent pair was set, a six-value world transform, the selected pen, brush and font, text color
 * and alignment, and the current position. Setters and the two enable methods change it in place.
 * The static copy returns a separate instance with the same values, so edits to one leave the
 * other's fields alone, though the pen, brush and font objects themselves are shared. Equals and
 * hashCode span all twenty-three fields.
 */
package app.convert;

import kotlin.jvm.internal.Intrinsics;
import app.util.HashUtil;

/**
 * EMF device context state.
 */
public final class EmfDcState {
    // Window/viewport mapping
    public float winOrgX, winOrgY;
    /**
     * The short constructor fills both extent pairs yet leaves hasWinExt and hasViewExt false.
     * Only enableWinExt and enableViewExt set the flags, and no method here clears them again.
     */
    public float winExtX, winExtY;
    public float viewOrgX, viewOrgY;
    public float viewExtX, viewExtY;
    // Flags: whether WindowExt/ViewportExt were explicitly set
    public boolean hasWinExt, hasViewExt;
    // World transform (Xform matrix: M11 M12 M21 M22 Mdx Mdy)
    public float m11, m12, m21, m22, mDx, mDy;
    // Current drawing state
    public PenObj curPen;
    /**
     * The constructors and the brush and font setters reject null for these three. HashCode calls
     * hashCode on each, so they must stay non-null even though the fields are public and writable.
     * curPen has no setter and changes only through the field.
     */
    public BrushObj curBrush;
    public FontObj curFont;
    public int textColor;
    public int textAlign;
    public float curX, curY; // current position

    /**
     * Arguments follow field declaration order. The three object references are stored, not
     * copied, and the null checks run before any field is assigned.
     */
    public EmfDcState(float winOrgX, float winOrgY,
                      float winExtX, float winExtY,
                      float viewOrgX, float viewOrgY,
                      float viewExtX, float viewExtY,
                      boolean hasWinExt, boolean hasViewExt,
                      float m11, float m12,
                      float m21, float m22,
                      float mDx, float mDy,
                      PenObj curPen, BrushObj curBrush,
                      FontObj curFont, int textColor,
                      int textAlign, float curX,
                      float curY) {
        Intrinsics.checkNotNullParameter(curPen, "curPen");
        Intrinsics.checkNotNullParameter(curBrush, "curBrush");
        Intrinsics.checkNotNullParameter(curFont, "curFont");
        this.winOrgX = winOrgX;
        this.winOrgY = winOrgY;
        this.winExtX = winExtX;
        this.winExtY = winExtY;
        this.viewOrgX = viewOrgX;
        this.viewOrgY = viewOrgY;
        this.viewExtX = viewExtX;
        this.viewExtY = viewExtY;
        this.hasWinExt = hasWinExt;
        this.hasViewExt = hasViewExt;
        this.m11 = m11;
        this.m12 = m12;
        this.m21 = m21;
        this.m22 = m22;
        this.mDx = mDx;
        this.mDy = mDy;
        this.curPen = curPen;
        this.curBrush = curBrush;
        this.curFont = curFont;
        this.textColor = textColor;
        this.textAlign = textAlign;
        this.curX = curX;
        this.curY = curY;
    }

    public final BrushObj getCurBrush() {
        return this.curBrush;
    }

    public final PenObj getCurPen() {
        return this.curPen;
    }

    public final float getCurX() {
        return this.curX;
    }

    public final float getCurY() {
        return this.curY;
    }

    public final float getViewExtX() {
        return this.viewExtX;
    }

    public final int getTextAlign() {
        return this.textAlign;
    }

    public final int getTextColor() {
        return this.textColor;
    }

    public final float getViewExtY() {
        return this.viewExtY;
    }

    public final float getWinExtX() {
        return this.winExtX;
    }

    public final float getWinExtY() {
        return this.winExtY;
    }

    public final void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Origins have setters but extents do not; extents change only through the constructors or the
     * public fields.
     */
    public final void setViewOrgX(float viewOrgX) {
        this.viewOrgX = viewOrgX;
    }

    public final void setViewOrgY(float viewOrgY) {
        this.viewOrgY = viewOrgY;
    }

    public final void setWinOrgX(float winOrgX) {
        this.winOrgX = winOrgX;
    }

    public final void setWinOrgY(float winOrgY) {
        this.winOrgY = winOrgY;
    }

    public final void setCurBrush(BrushObj b) {
        Intrinsics.checkNotNullParameter(b, "<set-?>");
        this.curBrush = b;
    }

    public final void setCurFont(FontObj fontObj) {
        Intrinsics.checkNotNullParameter(fontObj, "<set-?>");
        this.curFont = fontObj;
    }

    public final void setCurX(float curX) {
        this.curX = curX;
    }

    public final void setCurY(float curY) {
        this.curY = curY;
    }

    /**
     * Reads all twenty-three fields of the source and passes them to the full constructor, giving
     * a new state whose numbers, flags and position can change without touching the source. Pen,
     * brush and font are passed by reference, so mutating one of those objects shows in both
     * states. A null argument throws NullPointerException on the first field read.
     */
    public static EmfDcState copy(EmfDcState emfDcState) {
        float winOrgX = emfDcState.winOrgX;
        float winOrgY = emfDcState.winOrgY;
        float winExtX = emfDcState.winExtX;
        float winExtY = emfDcState.winExtY;
        float viewOrgX = emfDcState.viewOrgX;
        float viewOrgY = emfDcState.viewOrgY;
        float viewExtX = emfDcState.viewExtX;
        float viewExtY = emfDcState.viewExtY;
        boolean hasWinExt = emfDcState.hasWinExt;
        boolean hasViewExt = emfDcState.hasViewExt;
        float m11 = emfDcState.m11;
        float m12 = emfDcState.m12;
        float m21 = emfDcState.m21;
        float m22 = emfDcState.m22;
        float mDx = emfDcState.mDx;
        float mDy = emfDcState.mDy;
        PenObj penObj = emfDcState.curPen;
        BrushObj brushObj = emfDcState.curBrush;
        FontObj fontObj = emfDcState.curFont;
        int textColor = emfDcState.textColor;
        int textAlign = emfDcState.textAlign;
        float curX = emfDcState.curX;
        float curY = emfDcState.curY;
        // These repeat the constructor's checks and can only fail if the source's public pen,
        // brush or font field was set to null after construction.
        Intrinsics.checkNotNullParameter(penObj, "curPen");
        Intrinsics.checkNotNullParameter(brushObj, "curBrush");
        Intrinsics.checkNotNullParameter(fontObj, "curFont");
        return new EmfDcState(winOrgX, winOrgY, winExtX, winExtY, viewOrgX, viewOrgY, viewExtX, viewExtY, hasWinExt, hasViewExt, m11, m12, m21, m22, mDx, mDy, penObj, brushObj, fontObj, textColor, textAlign, curX, curY);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EmfDcState)) {
            return false;
        }
        EmfDcState emfDcState = (EmfDcState) other;
        // Floats use Float.compare, so NaN matches NaN and 0.0 does not match -0.0. The test is
        // split into two statements but covers every field in declaration order, returning false
        // on the first mismatch.
        if (Float.compare(this.winOrgX, emfDcState.winOrgX) == 0 && Float.compare(this.winOrgY, emfDcState.winOrgY) == 0 && Float.compare(this.winExtX, emfDcState.winExtX) == 0 && Float.compare(this.winExtY, emfDcState.winExtY) == 0 && Float.compare(this.viewOrgX, emfDcState.viewOrgX) == 0 && Float.compare(this.viewOrgY, emfDcState.viewOrgY) == 0 && Float.compare(this.viewExtX, emfDcState.viewExtX) == 0 && Float.compare(this.viewExtY, emfDcState.viewExtY) == 0 && this.hasWinExt == emfDcState.hasWinExt && this.hasViewExt == emfDcState.hasViewExt && Float.compare(this.m11, emfDcState.m11) == 0 && Float.compare(this.m12, emfDcState.m12) == 0 && Float.compare(this.m21, emfDcState.m21) == 0 && Float.compare(this.m22, emfDcState.m22) == 0) {
            return Float.compare(this.mDx, emfDcState.mDx) == 0 && Float.compare(this.mDy, emfDcState.mDy) == 0 && Intrinsics.areEqual(this.curPen, emfDcState.curPen) && Intrinsics.areEqual(this.curBrush, emfDcState.curBrush) && Intrinsics.areEqual(this.curFont, emfDcState.curFont) && this.textColor == emfDcState.textColor && this.textAlign == emfDcState.textAlign && Float.compare(this.curX, emfDcState.curX) == 0 && Float.compare(this.curY, emfDcState.curY) == 0;
        }
        return false;
    }

    public final void enableViewExt() {
        this.hasViewExt = true;
    }

    public final void enableWinExt() {
        this.hasWinExt = true;
    }

    @Override
    public final int hashCode() {
        // Folds every field from winOrgX through curY in declaration order, passing 31 to each
        // HashUtil step and adding curY last without a multiply. curPen, curBrush and curFont are
        // dereferenced, so a null in any of them throws here.
        return Float.hashCode(this.curY) + HashUtil.hashFloat(this.curX, HashUtil.hashInt(this.textAlign, HashUtil.hashInt(this.textColor, (this.curFont.hashCode() + ((this.curBrush.hashCode() + ((this.curPen.hashCode() + HashUtil.hashFloat(this.mDy, HashUtil.hashFloat(this.mDx, HashUtil.hashFloat(this.m22, HashUtil.hashFloat(this.m21, HashUtil.hashFloat(this.m12, HashUtil.hashFloat(this.m11, HashUtil.hashBoolean(HashUtil.hashBoolean(HashUtil.hashFloat(this.viewExtY, HashUtil.hashFloat(this.viewExtX, HashUtil.hashFloat(this.viewOrgY, HashUtil.hashFloat(this.viewOrgX, HashUtil.hashFloat(this.winExtY, HashUtil.hashFloat(this.winExtX, HashUtil.hashFloat(this.winOrgY, Float.hashCode(this.winOrgX) * 31, 31), 31), 31), 31), 31), 31), 31), 31, this.hasWinExt), 31, this.hasViewExt), 31), 31), 31), 31), 31), 31)) * 31)) * 31)) * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        float winOrgX = this.winOrgX;
        float winOrgY = this.winOrgY;
        float winExtX = this.winExtX;
        float winExtY = this.winExtY;
        float viewOrgX = this.viewOrgX;
        float viewOrgY = this.viewOrgY;
        float viewExtX = this.viewExtX;
        float viewExtY = this.viewExtY;
        boolean hasWinExt = this.hasWinExt;
        boolean hasViewExt = this.hasViewExt;
        float m11 = this.m11;
        float m12 = this.m12;
        float m21 = this.m21;
        float m22 = this.m22;
        float mDx = this.mDx;
        float mDy = this.mDy;
        PenObj penObj = this.curPen;
        BrushObj brushObj = this.curBrush;
        FontObj fontObj = this.curFont;
        int textColor = this.textColor;
        int textAlign = this.textAlign;
        float curX = this.curX;
        float curY = this.curY;
        return "EmfDcState(winOrgX=" + winOrgX + ", winOrgY=" + winOrgY + ", winExtX=" + winExtX + ", winExtY=" + winExtY
                + ", viewOrgX=" + viewOrgX + ", viewOrgY=" + viewOrgY + ", viewExtX=" + viewExtX + ", viewExtY=" + viewExtY
                + ", hasWinExt=" + hasWinExt + ", hasViewExt=" + hasViewExt + ", m11=" + m11 + ", m12=" + m12
                + ", m21=" + m21 + ", m22=" + m22 + ", mDx=" + mDx + ", mDy=" + mDy + ", curPen=" + penObj
                + ", curBrush=" + brushObj + ", curFont=" + fontObj + ", textColor=" + textColor + ", textAlign="
                + textAlign + ", curX=" + curX + ", curY=" + curY + ")";
    }

    /**
     * Starts with zero origins, the given extents, both flags false, the identity transform (m11
     * and m22 at 1, the rest 0), alignment 0 and position 0,0. Each call builds fresh PenObj,
     * BrushObj and FontObj instances, so states made this way share no drawing objects. The pen
     * color and the text color get the same value.
     */
    public EmfDcState(float winExtX, float winExtY, float viewExtX, float viewExtY) {
        this(0f, 0f, winExtX, winExtY, 0f, 0f, viewExtX, viewExtY, false, false, 1f, 0f, 0f, 1f, 0f, 0f, new PenObj(1.5f, 0, -16777216), new BrushObj(1, 0), new FontObj(18.0f, false, false, 134), -16777216, 0, 0f, 0f);
    }
}

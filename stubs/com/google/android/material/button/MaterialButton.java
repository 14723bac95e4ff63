// Stand-in for com.google.android.material.button.MaterialButton (material, AAR-only, not on Maven
// Central), built on android.widget.Button, with only the members the app calls: setInsetTop,
// setInsetBottom, setCornerRadius, setStrokeWidth, setStrokeColor, and the fill through
// setBackgroundTintList and setBackgroundColor. The values are kept and drawn by a GradientDrawable
// background, as the library draws its shape, so they show on screen.
package com.google.android.material.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialButton extends Button {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The filled, stroked, rounded shape; null while the Button constructor runs. */
    private GradientDrawable shape;
    /** The shape inset at top and bottom; it reports no padding, so the view keeps its own. */
    private LayerDrawable background;
    /** Set once the app or the layout gives the button a background of its own. */
    private boolean backgroundOverwritten;
    private int insetTop;
    private int insetBottom;
    private int strokeWidth;
    private ColorStateList strokeColor;
    private boolean checked;

    public MaterialButton(Context context) {
        this(context, null);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        insetTop = Math.round(6 * density);
        insetBottom = insetTop;
        shape = new GradientDrawable();
        shape.setColor(themeColor(context, android.R.attr.colorAccent, 0xFF6200EE));
        shape.setCornerRadius(Math.round(4 * density));
        boolean ownBackground = attrs != null && attrs.getAttributeValue(ANDROID_NS, "background") != null;
        if (ownBackground) {
            backgroundOverwritten = true;
        } else {
            applyBackground();
        }
        if (attrs == null || (attrs.getAttributeValue(ANDROID_NS, "textColor") == null && attrs.getStyleAttribute() == 0)) {
            setTextColor(Color.WHITE);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setInsetTop(int insetTop) {
        setVerticalInsets(insetTop, insetBottom);
    }

    public void setInsetBottom(int insetBottom) {
        setVerticalInsets(insetTop, insetBottom);
    }

    public void setCornerRadius(int cornerRadius) {
        shape.setCornerRadius(cornerRadius);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        applyStroke();
    }

    public void setStrokeColor(ColorStateList strokeColor) {
        this.strokeColor = strokeColor;
        applyStroke();
    }

    /** Tints the fill of the button's shape (a background of the app's own is tinted instead). */
    @Override
    public void setBackgroundTintList(ColorStateList tint) {
        if (shape == null || backgroundOverwritten) {
            super.setBackgroundTintList(tint);
        } else if (tint != null) {
            shape.setColor(tint);
        }
    }

    /** Fills the button's shape with this colour, keeping corners and stroke. */
    @Override
    public void setBackgroundColor(int color) {
        if (shape == null || backgroundOverwritten) {
            super.setBackgroundColor(color);
        } else {
            shape.setColor(color);
        }
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable drawable) {
        if (shape != null && drawable != background) backgroundOverwritten = true;
        super.setBackgroundDrawable(drawable);
    }

    /** Like the library, a change of inset moves the content by the same amount. */
    private void setVerticalInsets(int top, int bottom) {
        int paddingTop = Math.max(0, getPaddingTop() + top - insetTop);
        int paddingBottom = Math.max(0, getPaddingBottom() + bottom - insetBottom);
        insetTop = top;
        insetBottom = bottom;
        if (!backgroundOverwritten) applyBackground();
        setPaddingRelative(getPaddingStart(), paddingTop, getPaddingEnd(), paddingBottom);
    }

    private void applyStroke() {
        shape.setStroke(strokeWidth, strokeColor != null ? strokeColor : ColorStateList.valueOf(Color.TRANSPARENT));
    }

    private void applyBackground() {
        LayerDrawable layer = new LayerDrawable(new Drawable[] {shape});
        layer.setLayerInset(0, 0, insetTop, 0, insetBottom);
        background = layer;
        int start = getPaddingStart(), top = getPaddingTop(), end = getPaddingEnd(), bottom = getPaddingBottom();
        super.setBackgroundDrawable(layer);
        setPaddingRelative(start, top, end, bottom);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}

// Stand-in for com.google.android.material.chip.Chip (material, AAR-only, not on Maven Central),
// built on android.widget.CheckBox, with only the members the app uses: the class and its
// inflation constructors (checked state and listeners come from the framework CompoundButton), and
// the listener field Material keeps the app's check listener in (app.preview.CheckedChangeHandler
// forwards to it).
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class Chip extends CheckBox {
    /** The check listener the app set; Material's own listener hands every change on to it. */
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public Chip(Context context) {
        super(context);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }
}

// Stand-in for com.google.android.material.chip.Chip (material, AAR-only, not on Maven Central),
// built on android.widget.CheckBox, with only the members the app uses: the class and its
// inflation constructors (checked state and listeners come from the framework CompoundButton).
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class Chip extends CheckBox {
    public Chip(Context context) {
        super(context);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

// Stand-in for com.google.android.material.switchmaterial.SwitchMaterial (material, AAR-only, not
// on Maven Central), built on android.widget.Switch, with only the members the app calls (checked
// state and listeners come from the framework Switch).
package com.google.android.material.switchmaterial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchMaterial extends Switch {
    public SwitchMaterial(Context context) {
        super(context);
    }

    public SwitchMaterial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchMaterial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

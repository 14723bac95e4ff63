/*
 * Reads a view id and a referenced constraints resource id from the attributes of an XML element,
 * using the ConstraintLayout State styleable. A second constructor takes those ids directly along
 * with a float array payload. The payload field is typed Object so it can hold either the list
 * made by the XML path or the float array.
 */
package app.convert;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.R;

public final class ConstraintAttributes {
    public int viewId;
    /**
     * -1 remains when the XML carries no constraints attribute.
     */
    public int layoutId = -1;
    public final Object payload;

    public ConstraintAttributes(Context context, XmlResourceParser xmlResourceParser) {
        this.payload = new ArrayList();
        // Only attributes that are actually present are visited, so unset ones keep their field
        // defaults.
        TypedArray attributes = context.obtainStyledAttributes(Xml.asAttributeSet(xmlResourceParser), R.styleable.State);
        int indexCount = attributes.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int index = attributes.getIndex(i);
            // Index 0 holds the view id, index 1 the referenced constraints resource.
            if (index == 0) {
                this.viewId = attributes.getResourceId(index, this.viewId);
            } else if (index != 1) {
                continue;
            } else {
                // The current layoutId (-1 on the first hit) is the fallback if the attribute
                // holds no resource.
                int resourceId = attributes.getResourceId(index, this.layoutId);
                this.layoutId = resourceId;
                // Resources.getResourceTypeName and getResourceName throw
                // Resources.NotFoundException for an id that does not resolve.
                String resourceTypeName = context.getResources().getResourceTypeName(resourceId);
                context.getResources().getResourceName(resourceId);
                if ("layout".equals(resourceTypeName)) {
                    // The inflated layout's root must be a ConstraintLayout, otherwise the cast
                    // throws ClassCastException.
                    new ConstraintSet().clone((ConstraintLayout) LayoutInflater.from(context).inflate(resourceId, null));
                }
            }
        }
        // TypedArray must be recycled after use, and no attribute may be read after this point.
        attributes.recycle();
    }

    public ConstraintAttributes(float[] payload, int viewId, int layoutId) {
        this.payload = payload;
        this.viewId = viewId;
        this.layoutId = layoutId;
    }
}

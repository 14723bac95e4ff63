/*
 * Turns emoji support on or off for a TextView through two hooks: an EmojiInputFilter in its
 * filter array and an EmojiTransformationMethod wrapped around its current transformation method.
 * The enabled flag sets the direction for both hooks. When true, the filter and the wrapper are
 * added if absent. When false, every EmojiInputFilter is stripped and the wrapper is removed.
 * setEnabled stores the flag first and then reapplies both hooks to the TextView, so both see the
 * new value.
 */
package app.emoji2;
import androidx.emoji2.viewsintegration.EmojiInputFilter;
import androidx.emoji2.viewsintegration.EmojiTransformationMethod;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.emoji2.viewsintegration.EmojiTextViewHelper.HelperInternal;

public final class EmojiTransformHelper extends HelperInternal {
    public final EmojiInputFilter filter;
    public boolean enabled;
    public final TextView textView;

    public EmojiTransformHelper(TextView textView) {
        this.textView = textView;
        this.enabled = true;
        this.filter = new EmojiInputFilter(textView);
    }

    @Override
    public final InputFilter[] filterInputs(InputFilter[] inputFilterArr) {
        if (this.enabled) {
            // If this exact filter instance is already present, the array is returned unchanged,
            // so repeated calls never stack duplicates.
            int length = inputFilterArr.length;
            for (int i = 0; i < length; i++) {
                if (inputFilterArr[i] == this.filter) {
                    return inputFilterArr;
                }
            }
            // Builds an array one slot longer with the filter last. For example, [a, b] becomes
            // [a, b, filter].
            InputFilter[] inputFilterArr2 = new InputFilter[inputFilterArr.length + 1];
            System.arraycopy(inputFilterArr, 0, inputFilterArr2, 0, length);
            inputFilterArr2[length] = this.filter;
            return inputFilterArr2;
        }
        // Collect the positions of all emoji filters and copy the rest.
        SparseArray sparseArray = new SparseArray(1);
        int i2 = 0;
        for (int i3 = 0; i3 < inputFilterArr.length; i3++) {
            InputFilter inputFilter = inputFilterArr[i3];
            if (inputFilter instanceof EmojiInputFilter) {
                sparseArray.put(i3, inputFilter);
            }
        }
        // When there is nothing to remove, the same array is returned.
        if (sparseArray.size() == 0) {
            return inputFilterArr;
        }
        int length2 = inputFilterArr.length;
        // The new size is the old size minus the removed count. For example, [a, E, b, E] becomes
        // [a, b], with order kept.
        InputFilter[] inputFilterArr3 = new InputFilter[inputFilterArr.length - sparseArray.size()];
        int i4 = 0;
        while (i2 < length2) {
            // A negative indexOfKey means this position was not marked for removal.
            if (sparseArray.indexOfKey(i2) < 0) {
                inputFilterArr3[i4] = inputFilterArr[i2];
                i4++;
            }
            i2++;
        }
        return inputFilterArr3;
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if (this.enabled) {
            // A method that is already wrapped or is a PasswordTransformationMethod is returned as
            // is. Any other method, including null, gets wrapped.
            return ((transformationMethod instanceof EmojiTransformationMethod) || (transformationMethod instanceof PasswordTransformationMethod)) ? transformationMethod : new EmojiTransformationMethod(transformationMethod);
        }
        if (transformationMethod instanceof EmojiTransformationMethod) {
            // Disabling unwraps the method back to the one it originally wrapped.
            return ((EmojiTransformationMethod) transformationMethod).original;
        }
        return transformationMethod;
    }

    @Override
    public final void setEnabled(boolean z) {
        this.enabled = z;
        TextView textView = this.textView;
        textView.setTransformationMethod(wrapTransformationMethod(textView.getTransformationMethod()));
        textView.setFilters(filterInputs(textView.getFilters()));
    }

    @Override
    public final void setTransformationEnabled(boolean z) {
        // Only true has an effect. Passing false neither unwraps nor touches the filters.
        if (z) {
            TextView textView = this.textView;
            textView.setTransformationMethod(wrapTransformationMethod(textView.getTransformationMethod()));
        }
    }
}

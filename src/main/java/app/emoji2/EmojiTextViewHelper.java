/*
 * Guards an EmojiTransformHelper so that nothing changes while EmojiCompat has no instance. In
 * that case the filter array and the transformation method are returned exactly as given, and
 * transformation toggling is ignored. setEnabled works differently: without an instance it only
 * records the flag, and with one it reapplies the filters and the transformation to the TextView.
 */
package app.emoji2;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.viewsintegration.EmojiTextViewHelper.HelperInternal;

public final class EmojiTextViewHelper extends HelperInternal {
    public final EmojiTransformHelper helper;

    public EmojiTextViewHelper(TextView textView) {
        this.helper = new EmojiTransformHelper(textView);
    }

    @Override
    public final InputFilter[] filterInputs(InputFilter[] inputFilterArr) {
        if (!(EmojiCompat.instance != null)) {
            return inputFilterArr;
        }
        return this.helper.filterInputs(inputFilterArr);
    }

    @Override
    public final boolean isEnabled() {
        // Reports the helper's flag whether or not EmojiCompat exists.
        return this.helper.enabled;
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if (!(EmojiCompat.instance != null)) {
            return transformationMethod;
        }
        return this.helper.wrapTransformationMethod(transformationMethod);
    }

    @Override
    public final void setTransformationEnabled(boolean z) {
        if (!(EmojiCompat.instance != null)) {
            return;
        }
        this.helper.setTransformationEnabled(z);
    }

    @Override
    public final void setEnabled(boolean z) {
        boolean z2;
        if (EmojiCompat.instance != null) {
            z2 = true;
        } else {
            z2 = false;
        }
        // Without an instance, only the flag is stored, so later helper calls use the new value.
        // The TextView itself is left untouched.
        if (!z2) {
            this.helper.enabled = z;
        } else {
            this.helper.setEnabled(z);
        }
    }
}

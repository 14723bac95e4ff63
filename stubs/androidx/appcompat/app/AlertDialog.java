// Stand-in for androidx.appcompat.app.AlertDialog and its Builder (appcompat, AAR-only, not on
// Maven Central), built on android.app.AlertDialog and android.app.AlertDialog.Builder, with only
// the members the app calls. The dialog is a framework AlertDialog, so getButton, getListView and
// Robolectric's ShadowAlertDialog work on it as on any platform dialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import com.android.internal.app.AlertController;
import java.lang.reflect.Field;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Applies what the framework builder collected, the way the framework's own create() does:
     * the builder's parameters go into this dialog's controller, then the cancel and dismiss
     * settings onto the dialog.
     */
    void apply(android.app.AlertDialog.Builder platform) {
        AlertController.AlertParams params = (AlertController.AlertParams)
                read(android.app.AlertDialog.Builder.class, "P", platform);
        params.apply((AlertController) read(android.app.AlertDialog.class, "mAlert", this));
        setCancelable(params.mCancelable);
        if (params.mCancelable) setCanceledOnTouchOutside(true);
        setOnCancelListener(params.mOnCancelListener);
        setOnDismissListener(params.mOnDismissListener);
        if (params.mOnKeyListener != null) setOnKeyListener(params.mOnKeyListener);
    }

    private static Object read(Class<?> owner, String name, Object target) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("framework AlertDialog has no " + name, e);
        }
    }

    public static class Builder {
        private final Context context;
        private final int themeResId;
        private final android.app.AlertDialog.Builder platform;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
            this.platform = new android.app.AlertDialog.Builder(context, themeResId);
        }

        public Builder setTitle(CharSequence title) {
            platform.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            platform.setMessage(message);
            return this;
        }

        public Builder setView(View view) {
            platform.setView(view);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            platform.setCancelable(cancelable);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            platform.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            platform.setNegativeButton(text, listener);
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            platform.setNeutralButton(text, listener);
            return this;
        }

        /** A plain list; a tap calls the listener with the item's index and closes the dialog. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            platform.setItems(items, listener);
            return this;
        }

        /** A radio list with checkedItem marked; a tap calls the listener and leaves it open. */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                DialogInterface.OnClickListener listener) {
            platform.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context, themeResId);
            dialog.apply(platform);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}

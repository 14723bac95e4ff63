package app.preview;

import android.app.Dialog;
import android.view.View;

import com.zallevex.brotherprint.ui.MainActivity;

import kotlin.jvm.internal.Ref;

/** A copy-count preset of the copies dialog: sets the copies and closes the dialog held in dialogRef. */
public final class SelectDismissListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int copies;
    public final Ref.ObjectRef dialogRef;

    public SelectDismissListener(MainActivity activity, int copies, Ref.ObjectRef dialogRef) {
        this.activity = activity;
        this.copies = copies;
        this.dialogRef = dialogRef;
    }

    @Override
    public void onClick(View view) {
        activity.setCopies(copies);
        Object dialog = dialogRef.element;
        if (dialog instanceof Dialog && ((Dialog) dialog).isShowing()) {
            ((Dialog) dialog).dismiss();
        }
    }
}

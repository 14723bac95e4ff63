/*
 * One click listener class serves four unrelated buttons, and the state code given at construction
 * picks which. State 0 shows a progress dialog and starts an update check on the license manager's
 * IO scope. State 1 pastes a trimmed, normalized code from the clipboard into an EditText. State 2
 * dismisses MainActivity's progress dialog and then runs a callback. Any other state copies a
 * pairing code to the clipboard. The two Object slots hold a different type for each state and are
 * cast in onClick, so constructor arguments that don't match the state fail with a
 * ClassCastException on the click, not at construction.
 */
package app.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.common.Preconditions;

import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.ui.MainActivity;

import java.util.List;

import kotlinx.coroutines.Job;
import androidx.appcompat.app.AlertDialog;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ActionClickListener implements View.OnClickListener {
    public final int state;
    /**
     * Holds the Activity for states 0 and 1, the Function0 callback for state 2, and a
     * Ref.ObjectRef holding the pairing code for any other state.
     */
    public final Object arg0;
    /**
     * Holds the LicenseManager for state 0, the EditText for state 1, the MainActivity for state
     * 2, and a Context for any other state.
     */
    public final Object arg1;

    public ActionClickListener(Activity activity, EditText editText) {
        this.state = 1;
        this.arg0 = activity;
        this.arg1 = editText;
    }

    // The first argument is stored as arg1, the last as arg0.
    public ActionClickListener(Object arg1, int state, Object arg0) {
        // For state 2 the MainActivity goes first and the callback last, as in new
        // ActionClickListener(mainActivity, 2, callback).
        this.state = state;
        this.arg1 = arg1;
        this.arg0 = arg0;
    }

    @Override
    public final void onClick(View v) {
        ClipboardManager clipboardManager;
        switch (this.state) {
            default:
                // The code is read from the holder at click time, so a value assigned to element
                // after the listener was built is the one copied.
                Ref.ObjectRef objectRef = (Ref.ObjectRef) this.arg0;
                Context context = (Context) this.arg1;
                Object systemService = context.getSystemService("clipboard");
                // A clipboard service that is missing or of another type skips the copy instead of
                // throwing, and the toast below is still shown.
                if (systemService instanceof ClipboardManager) {
                    clipboardManager = (ClipboardManager) systemService;
                } else {
                    clipboardManager = null;
                }
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("PairingCode", (CharSequence) objectRef.element));
                }
                // 0 is Toast.LENGTH_SHORT, and the code fills the format argument of the string
                // resource.
                Toast.makeText(context, context.getString(R.string.toast_pairing_code_copied_prefix, objectRef.element), 0).show();
                return;
            case 1:
                Activity context2 = (Activity) this.arg0;
                EditText targetEditText = (EditText) this.arg1;
                String pastedCode = "";
                // Any Throwable while reading the clipboard is swallowed, and pastedCode stays
                // empty, so the user sees the empty-clipboard toast instead.
                try {
                    Object systemService2 = context2.getSystemService("clipboard");
                    ClipboardManager clipboard = systemService2 instanceof ClipboardManager ? (ClipboardManager) systemService2 : null;
                    android.content.ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
                    if (clip != null && clip.getItemCount() > 0) {
                        android.content.ClipData.Item item = clip.getItemAt(0);
                        // Only the first item is used, and coerceToText also turns non-text items
                        // such as URIs into text.
                        CharSequence charSequence = item != null ? item.coerceToText(context2) : null;
                        String string = charSequence != null ? charSequence.toString() : null;
                        if (string != null) {
                            // Trimming turns "  AB12 \n" into "AB12", so a clip holding only
                            // whitespace counts as empty at the next check.
                            pastedCode = StringsKt.trim((CharSequence) string).toString();
                        }
                    }
                } catch (Throwable th) {
                }
                if (pastedCode.length() > 0) {
                    List list = LicenseManager.serverUrls;
                    // The field and the toast both get the normalized form, not the raw clipboard
                    // text.
                    pastedCode = Preconditions.normalizeCode(pastedCode);
                    targetEditText.setText(pastedCode);
                    Toast.makeText(context2, "已自动识别并粘贴：".concat(pastedCode), 0).show();
                } else {
                    Toast.makeText(context2, "剪贴板为空", 0).show();
                }
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) this.arg1;
                // The dialog can be null when none was shown. It is dismissed before the callback
                // runs, so the callback starts with the dialog already closed.
                AlertDialog dialog = mainActivity.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                ((Function0) this.arg0).invoke();
                return;
            case 0:
                LicenseManager licenseManager = (LicenseManager) this.arg1;
                // getClass() serves only as a null check, throwing on a null manager before
                // anything is shown.
                licenseManager.getClass();
                Activity activity = (Activity) this.arg0;
                Intrinsics.checkNotNullParameter(activity, "activity");
                // When isActivityAlive reports false, the click does nothing, so no dialog is
                // attached to a dead window.
                if (LicenseManager.isActivityAlive(activity)) {
                    android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(activity);
                    progressDialog.setMessage("正在连接鹰眼官网 (app-site.example) 检查最新版本...");
                    progressDialog.setCancelable(true);
                    licenseManager.showDialogSafely(activity, progressDialog);
                    CheckUpdate checkUpdate = new CheckUpdate(licenseManager, progressDialog, activity, null);
                    // The Job returned here is the handle passed to the cancel listener, so the
                    // launch must come before setOnCancelListener.
                    Job job = BuildersKt.launch(licenseManager.ioScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, checkUpdate);
                    progressDialog.setOnCancelListener(new CancelTaskListener(job, 0));
                    return;
                }
                return;
        }
    }
}

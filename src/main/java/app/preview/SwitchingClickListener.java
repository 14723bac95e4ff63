package app.preview;

import android.app.Dialog;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * "Connect" of the pairing dialog's connect tab: the typed code and alias, trimmed, go to the
 * dialog's connect (the SubmitClickListener in submitRef).
 */
public final class SwitchingClickListener implements View.OnClickListener {
    public final EditText codeField;
    public final EditText aliasField;
    public final Ref.ObjectRef submitRef;

    /** The dialog builds it with the same arguments as its SubmitClickListener; only the fields and submitRef are used. */
    public SwitchingClickListener(float density, CoroutineScope scope, ConnectCallback onConnected, Dialog dialog, MainActivity activity,
            EditText codeField, EditText aliasField, LinearLayout savedList, LinearLayout savedCard, TextView statusView,
            MaterialButton connectButton, Ref.ObjectRef pairingCode, Ref.ObjectRef submitRef) {
        this.codeField = codeField;
        this.aliasField = aliasField;
        this.submitRef = submitRef;
    }

    private static String text(EditText field) {
        Editable text = field.getText();
        return text == null ? "" : StringsKt.trim((CharSequence) text.toString()).toString();
    }

    @Override
    public void onClick(View view) {
        ((Function2) submitRef.element).invoke(text(codeField), text(aliasField));
    }
}

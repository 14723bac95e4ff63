/*
 * Adapts the pairing dialog's state to a two-argument Kotlin function. invoke receives a code and
 * an optional alias and forwards them to PageUtils.connectWithCode, which does the connecting.
 * Every view, holder, scope and callback the dialog built is captured once in the constructor and
 * handed over whole on each call.
 */
package app.preview;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

/**
 * The pairing dialog's one way to connect with a code (and an alias): the connect button and the
 * saved-code rows all hand their code to it through submitRef.
 */
public final class SubmitClickListener implements Function2<Object, Object, Object> {
    public final float density;
    public final CoroutineScope scope;
    public final ConnectCallback onConnected;
    public final Dialog dialog;
    public final MainActivity activity;
    public final EditText codeField;
    public final EditText aliasField;
    public final LinearLayout savedList;
    public final LinearLayout savedCard;
    public final TextView statusView;
    public final MaterialButton connectButton;
    /**
     * A holder shared with the dialog, passed on as is so connectWithCode works on the dialog's
     * current value.
     */
    public final Ref.ObjectRef pairingCode;
    /**
     * The holder the connect button and saved-code rows call through; it is passed on too, so
     * connectWithCode can reach the dialog's submit function.
     */
    public final Ref.ObjectRef submitRef;

    public SubmitClickListener(float density, CoroutineScope scope, ConnectCallback onConnected, Dialog dialog, MainActivity activity,
            EditText codeField, EditText aliasField, LinearLayout savedList, LinearLayout savedCard, TextView statusView,
            MaterialButton connectButton, Ref.ObjectRef pairingCode, Ref.ObjectRef submitRef) {
        this.density = density;
        this.scope = scope;
        this.onConnected = onConnected;
        this.dialog = dialog;
        this.activity = activity;
        this.codeField = codeField;
        this.aliasField = aliasField;
        this.savedList = savedList;
        this.savedCard = savedCard;
        this.statusView = statusView;
        this.connectButton = connectButton;
        this.pairingCode = pairingCode;
        this.submitRef = submitRef;
    }

    @Override
    public Object invoke(Object code, Object alias) {
        // The code is cast to String, so a caller must pass a String. A null alias becomes "", and
        // connectWithCode never receives a null alias.
        PageUtils.connectWithCode(activity, pairingCode, statusView, connectButton, scope, dialog, onConnected, savedList, savedCard, density,
                codeField, aliasField, submitRef, (String) code, alias == null ? "" : (String) alias);
        // Unit is returned because the function type needs a result; callers ignore it.
        return Unit.INSTANCE;
    }
}

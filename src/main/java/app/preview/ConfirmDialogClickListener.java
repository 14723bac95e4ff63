/*
 * Forwards a click to a MainActivityCallback, handing it one DecodedCodeCallback built from every
 * value captured here: the dialog, its inputs, panels, status text, save button, coroutine scope,
 * ConnectCallback, scale and two shared Ref holders. Which branch of MainActivityCallback runs
 * depends on the action number it was built with, so that number must belong to a branch that
 * accepts this argument type.
 */
package app.preview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.internal.Ref;

public final class ConfirmDialogClickListener implements View.OnClickListener {
    public final MainActivityCallback callback;
    public final Dialog dialog;
    public final EditText nameInput;
    public final Context context;
    public final EditText ipInput;
    /**
     * A Kotlin Ref box: the same instance is passed on, so anything written to its element later
     * is visible to every holder of the box.
     */
    public final Ref.ObjectRef selectionRef;
    public final TextView statusText;
    public final MaterialButton saveButton;
    public final CoroutineScope scope;
    public final ConnectCallback connectCallback;
    public final LinearLayout firstPanel;
    public final LinearLayout secondPanel;
    public final float scale;
    public final Ref.ObjectRef resultRef;

    public ConfirmDialogClickListener(MainActivityCallback callback, Dialog dialog, EditText nameInput, Context context, EditText ipInput, Ref.ObjectRef selectionRef, TextView statusText, MaterialButton saveButton, CoroutineScope scope, ConnectCallback connectCallback, LinearLayout firstPanel, LinearLayout secondPanel, float scale, Ref.ObjectRef resultRef) {
        this.callback = callback;
        this.dialog = dialog;
        this.nameInput = nameInput;
        this.context = context;
        this.ipInput = ipInput;
        this.selectionRef = selectionRef;
        this.statusText = statusText;
        this.saveButton = saveButton;
        this.scope = scope;
        this.connectCallback = connectCallback;
        this.firstPanel = firstPanel;
        this.secondPanel = secondPanel;
        this.scale = scale;
        this.resultRef = resultRef;
    }

    @Override
    public final void onClick(View v) {
        // A new DecodedCodeCallback is built on each click, so repeated clicks never share one
        // instance.
        this.callback.invoke(new DecodedCodeCallback(this.scale, this.scope, this.connectCallback, this.dialog, this.context, this.nameInput, this.ipInput, this.firstPanel, this.secondPanel, this.statusText, this.saveButton, this.selectionRef, this.resultRef));
    }
}

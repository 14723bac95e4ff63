/*
 * A coroutine body that writes a status text into a dialog's text view and restyles an action
 * button. Both steps are skipped once the dialog is no longer showing. invoke makes a fresh copy
 * through create, bound to the caller's continuation, and runs invokeSuspend on it. Every copy
 * shares the same captured dialog, views, text and context.
 */
package app.preview;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.render.PageUtils;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class DialogStatusUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Dialog dialog;
    public final TextView statusView;
    public final String statusText;
    public final MaterialButton actionButton;
    public final Context context;

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        // create returns a new instance tied to the given continuation. Running that copy, rather
        // than this object, keeps each launch's continuation separate.
        DialogStatusUpdater updater = (DialogStatusUpdater) create(coroutineScope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        updater.invokeSuspend(unit);
        return unit;
    }

    public DialogStatusUpdater(Dialog dialog, TextView textView, String str, MaterialButton materialButton, Context context, Continuation continuation) {
        super(2, continuation);
        this.dialog = dialog;
        this.statusView = textView;
        this.statusText = str;
        this.actionButton = materialButton;
        this.context = context;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DialogStatusUpdater(this.dialog, this.statusView, this.statusText, this.actionButton, this.context, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the resumed result carries a failure, as the coroutine contract requires
        // before the body does any work.
        ResultKt.throwOnFailure(obj);
        // The coroutine can resume after the dialog has been dismissed, so views that are no
        // longer on screen are left untouched.
        if (this.dialog.isShowing()) {
            this.statusView.setText(this.statusText);
            PageUtils.updateButtonStyle(this.actionButton, this.context);
        }
        return Unit.INSTANCE;
    }
}

/*
 * Turns a tap on the submit button into a call to RemotePrintDialog.onSubmitClick. It forwards a
 * string callback, both text inputs, the name holder, status view, button, scope, four-argument
 * function, dialog, layouts, scale and pairing holder. This is the same state the pairing-input
 * listener carries, plus the callback, and it is passed in constructor order.
 */
package com.zallevex.brotherprint.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class RemotePrintDialogSubmitClickListener(
    private val callback: Function1<String, Unit>,
    private val nameInput: EditText,
    private val context: Context,
    private val addressInput: EditText,
    private val nameRef: Ref.ObjectRef<String>,
    private val statusView: TextView,
    private val button: MaterialButton,
    private val scope: CoroutineScope,
    private val block: Function4<Context, PrinterDiscoveryManager, TextView, MaterialButton,
        Unit>,
    private val dialog: Dialog,
    private val layout: LinearLayout,
    private val otherLayout: LinearLayout,
    private val scale: Float,
    private val pairingRef: Ref.ObjectRef<String?>,
) : View.OnClickListener {
    public override fun onClick(v: View) {
        // Reads no text from the inputs here. The EditText objects themselves are passed, so the
        // handler reads their contents at click time.
        RemotePrintDialog.onSubmitClick(
            this.callback,
            this.nameInput,
            this.context,
            this.addressInput,
            this.nameRef,
            this.statusView,
            this.button,
            this.scope,
            this.block,
            this.dialog,
            this.layout,
            this.otherLayout,
            this.scale,
            this.pairingRef,
            v,
        )
    }
}

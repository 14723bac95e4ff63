/*
 * Acts as a (String, String) -> Unit callback that receives the final name and address of a
 * pairing entry and hands them, together with state fixed at construction, to
 * RemotePrintDialog.onPairingConfirmed. Nothing is decided here; every value goes through
 * unchanged.
 */
package com.zallevex.brotherprint.ui

import android.app.Dialog
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager

import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class RemotePrintDialogPairingInputListener(
    private val context: Context,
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
    private val nameInput: EditText,
    private val addressInput: EditText,
    private val pairingRef: Ref.ObjectRef<String?>,
) : Function2<String, String, Unit> {
    /**
     * The two callback arguments are appended after all captured values, so their position in
     * onPairingConfirmed's parameter list must stay last.
     */
    public override fun invoke(finalName: String, finalAddress: String) {
        RemotePrintDialog.onPairingConfirmed(
            this.context,
            this.nameRef,
            this.statusView,
            this.button,
            this.scope,
            this.block,
            this.dialog,
            this.layout,
            this.otherLayout,
            this.scale,
            this.nameInput,
            this.addressInput,
            this.pairingRef,
            finalName,
            finalAddress,
        )
    }
}

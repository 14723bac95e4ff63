/*
 * Turns a tap on the relay button into a call to RemotePrintDialog.onRelayButtonClick, passing
 * along a fixed button and manager plus nullable Ref holders of the same types. Which of the two a
 * handler uses is decided there, not here.
 */
package com.zallevex.brotherprint.ui

import android.content.Context
import android.view.View
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager

import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class RemotePrintDialogRelayClickListener(
    private val buttonRef: Ref.ObjectRef<MaterialButton?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val managerRef: Ref.ObjectRef<PrinterDiscoveryManager?>,
    private val statusRef: Ref.ObjectRef<TextView?>,
    private val otherButtonRef: Ref.ObjectRef<MaterialButton?>,
    private val button: MaterialButton,
    private val manager: PrinterDiscoveryManager,
    private val block: Function4<Context, PrinterDiscoveryManager, TextView, MaterialButton,
        Unit>,
    private val statusView: TextView,
    private val textRef: Ref.ObjectRef<String?>,
) : View.OnClickListener {
    public override fun onClick(v: View) {
        // Arguments follow the constructor's field order exactly, ending with the tapped view, so
        // reordering either side shifts which reference lands in which parameter.
        RemotePrintDialog.onRelayButtonClick(
            this.buttonRef,
            this.context,
            this.scope,
            this.managerRef,
            this.statusRef,
            this.otherButtonRef,
            this.button,
            this.manager,
            this.block,
            this.statusView,
            this.textRef,
            v,
        )
    }
}

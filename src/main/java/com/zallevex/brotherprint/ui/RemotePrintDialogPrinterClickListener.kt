/*
 * Turns a tap on one discovered-printer row into a call to RemotePrintDialog.onPrinterItemClick.
 * The row's index, the printer list and the nullable Ref holders are captured when the listener is
 * built.
 */
package com.zallevex.brotherprint.ui

import android.content.Context
import android.view.View
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.zallevex.brotherprint.core.printer.PrinterDiscoveryManager

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class RemotePrintDialogPrinterClickListener(
    private val context: Context,
    private val index: Int,
    private val scope: CoroutineScope,
    private val buttonRef: Ref.ObjectRef<MaterialButton?>,
    private val statusRef: Ref.ObjectRef<TextView?>,
    private val managerRef: Ref.ObjectRef<PrinterDiscoveryManager?>,
    private val textRef: Ref.ObjectRef<String?>,
    private val otherTextRef: Ref.ObjectRef<String?>,
    private val statusView: TextView,
    private val items: List<PrinterDiscoveryManager.DiscoveredPrinter>,
    private val scale: Float,
) : View.OnClickListener {
    public override fun onClick(v: View) {
        // The Ref holders are passed as holders, so the handler sees and can replace their current
        // elements rather than construction-time values.
        RemotePrintDialog.onPrinterItemClick(
            this.context,
            this.index,
            this.scope,
            this.buttonRef,
            this.statusRef,
            this.managerRef,
            this.textRef,
            this.otherTextRef,
            this.statusView,
            this.items,
            this.scale,
            v,
        )
    }
}

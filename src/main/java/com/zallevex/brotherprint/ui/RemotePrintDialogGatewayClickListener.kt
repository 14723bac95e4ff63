/*
 * Turns a tap on a saved remote gateway entry into a call to RemotePrintDialog.onGatewayClick. The
 * gateway, views, scale and pairing holder are fixed when the listener is built, and the tapped
 * view is passed last.
 */
package com.zallevex.brotherprint.ui

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay

import kotlin.jvm.internal.Ref

internal class RemotePrintDialogGatewayClickListener(
    private val context: Context,
    private val gateway: ZalleVexCloudRelay.SavedRemoteGateway,
    private val scale: Float,
    private val layout: LinearLayout,
    private val otherLayout: LinearLayout,
    private val nameInput: EditText,
    private val addressInput: EditText,
    private val pairingRef: Ref.ObjectRef<String?>,
) : View.OnClickListener {
    public override fun onClick(v: View) {
        RemotePrintDialog.onGatewayClick(
            context,
            gateway,
            scale,
            layout,
            otherLayout,
            nameInput,
            addressInput,
            pairingRef,
            v,
        )
    }
}

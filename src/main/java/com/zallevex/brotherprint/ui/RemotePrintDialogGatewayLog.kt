/*
 * Shows a gateway log line and refreshes the toggle button, but skips both once the dialog is no
 * longer showing.
 */
package com.zallevex.brotherprint.ui

import android.app.Dialog
import android.widget.TextView

import com.google.android.material.button.MaterialButton

internal suspend fun updateGatewayLog(
    dialog: Dialog,
    tvGatewayLiveLog: TextView,
    logMsg: String,
    btnToggleGateway: MaterialButton,
) {
    if (dialog.isShowing) {
        tvGatewayLiveLog.text = logMsg
        RemotePrintDialog.updateGatewayButtonUi(btnToggleGateway)
    }
}

/*
 * Turns the activation server's JSON reply into feedback for the user. A null reply shows a
 * timeout toast. A reply marked ok hands its token to activateLicense and runs the success
 * callback only if that returns true. Any other reply shows the server's error text in a dialog.
 */
package com.zallevex.brotherprint.billing

import android.app.ProgressDialog
import app.activation.LicenseManager
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

internal fun LicenseManager.showActivationResult(
    progress: ProgressDialog,
    resp: JSONObject?,
    activity: android.app.Activity,
    onActivatedSuccess: (() -> Unit)?
) {
    // Any exception from dismissing the dialog is swallowed, so the reply is still handled.
    try { progress.dismiss() } catch (_: Exception) {}
    if (resp == null) {
        Toast.makeText(
            activity,
            "连接核销服务器 (activation.example) 超时，请检查手机网络后重试",
            Toast.LENGTH_LONG
        ).show()
        return
    }
    if (resp.optBoolean("ok", false)) {
        // A reply without he1_token passes an empty string to activateLicense.
        val heToken = resp.optString("he1_token", "")
        if (activateLicense(activity, heToken)) {
            onActivatedSuccess?.invoke()
        }
    } else {
        val errMsg = resp.optString("error", "卡密核销失败，请核对卡密是否正确")
        MaterialAlertDialogBuilder(activity)
            .setTitle("❌ 激活未通过")
            .setMessage(errMsg)
            .setPositiveButton("确定", null)
            .show()
    }
}

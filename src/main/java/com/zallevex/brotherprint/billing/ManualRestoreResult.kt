/*
 * Applies the server's restore reply after closing the progress dialog. Each entry of the tokens
 * array is offered to storeToken. If at least one entry is accepted, the license is backed up,
 * proState is refreshed from hasPaidLicense and the callback runs. Otherwise a toast reports that
 * deviceCode has no record.
 */
package com.zallevex.brotherprint.billing

import android.app.ProgressDialog
import app.activation.LicenseManager
import android.widget.Toast
import org.json.JSONObject

internal fun LicenseManager.showManualRestoreResult(
    progress: ProgressDialog,
    resp: JSONObject?,
    activity: android.app.Activity,
    onRestored: () -> Unit
) {
    try { progress.dismiss() } catch (_: Exception) {}
    if (resp == null) {
        Toast.makeText(activity, "无法连接官网服务器 (activation.example)，请检查网络", Toast.LENGTH_LONG).show()
        return
    }
    // A reply with no tokens array falls through with a count of 0.
    val tokensArr = resp.optJSONArray("tokens")
    var restoredCount = 0
    if (tokensArr != null) {
        for (i in 0 until tokensArr.length()) {
            val token = tokensArr.optString(i, "")
            // Only entries that storeToken accepts are counted. For example, three tokens with one
            // accepted gives restoredCount 1.
            if (storeToken(token, false)) restoredCount++
        }
    }
    if (restoredCount > 0) {
        backupLicense()
        proState.update(hasPaidLicense())
        onRestored()
        Toast.makeText(activity, "🎉 恢复成功！已找回本机 ($deviceCode) 绑定的会员权益", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(activity, "未查询到设备码 $deviceCode 的已激活记录，如已购买请在下方粘贴闲鱼卡密激活", Toast.LENGTH_LONG).show()
    }
}

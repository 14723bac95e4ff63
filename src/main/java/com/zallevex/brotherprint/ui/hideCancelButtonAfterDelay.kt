/*
 * Waits 35 seconds, then hides button2, the view btnCancelPrint returns.
 */
package com.zallevex.brotherprint.ui

/**
 * 打印请求已发出 35 秒后隐藏取消按钮。
 */
suspend fun MainActivity.hideCancelButtonAfterDelay() {
    kotlinx.coroutines.delay(35000)
    binding.button2.visibility = android.view.View.GONE
}

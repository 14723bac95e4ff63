/*
 * Builds the pairing image and writes it on the IO dispatcher. Back in the caller's context, it
 * wraps the file in a content URI and launches a chooser. An exception from rendering, writing,
 * URI lookup or starting the activity ends in a short toast instead.
 */
package com.zallevex.brotherprint.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast

import androidx.core.content.FileProvider

import com.zallevex.brotherprint.core.remote.QrCodeCodec

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Renders the pairing card to a PNG in the cache and opens the system share sheet for it.
internal suspend fun shareRemotePairing(
    context: Context,
    homePairingCode: Ref.ObjectRef<String>,
    boundLanName: Ref.ObjectRef<String>,
) {
    try {
        val shareFile = withContext(Dispatchers.IO) {
            val bmp = QrCodeCodec.createShareCardBitmap(
                homePairingCode.element,
                boundLanName.element,
            )
            val shareDir = File(context.cacheDir, "remote_share").apply { mkdirs() }
            // The name depends only on the pairing code, so sharing the same code again overwrites
            // the same cached file.
            val file = File(shareDir, "printhub_pair_${homePairingCode.element}.png")
            // PNG is lossless, so the quality value 100 has no effect on the output.
            file.outputStream().use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
            file
        }

        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider" whose paths cover cache/remote_share. Otherwise this throws, and the
        // catch below handles it.
        val fileUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            shareFile,
        )

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, fileUri)
            putExtra(
                Intent.EXTRA_TEXT,
                "【鹰眼打印】家中远程打印网关已开启！配对码：${
                    QrCodeCodec.formatPairingCodeDisplay(
                        homePairingCode.element,
                    )
                }（也可在 App 内直接从相册识别本二维码图片连接）",
            )
            // Without this grant, the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "发送远程打印配对卡给家人"))
    } catch (e: Exception) {
        Toast.makeText(context, "分享失败: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}

/*
 * Builds a pairing image file and offers it through the system share sheet. PairingImageSaver runs
 * on the IO dispatcher and its result is cast to File. The file is exposed through the app's
 * FileProvider authority and sent as an image/png ACTION_SEND, with the grouped code as text.
 * Failures other than cancellation are shown as a short toast. The share button is re-enabled in
 * every case, because the finally block also runs on cancellation and on the early return.
 */
package app.preview

import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import app.calls.PairingCodec
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.zallevex.brotherprint.R
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal suspend fun shareImage(
    dialog: Dialog,
    context: Context,
    shareButton: MaterialButton,
    codeRef: Ref.ObjectRef<String>,
    qrText: Ref.ObjectRef<String>,
    nameA: String,
    nameB: String,
    nameC: String
) {
    try {
        // invokeSuspend is called directly with a null continuation. If its result is not a File,
        // the cast throws ClassCastException, which ends in the Throwable toast.
        val file = withContext(Dispatchers.IO) {
            PairingImageSaver(
                codeRef,
                qrText,
                nameA,
                nameB,
                nameC,
                context,
                null
            ).invokeSuspend(Unit) as File
        }
        // The early return for a dismissed dialog still passes through finally, so the button is
        // re-enabled.
        if (!dialog.isShowing) return
        // The authority is the package name plus ".fileprovider". If it does not match a provider
        // declared for the app, or the file lies outside that provider's paths, getUriForFile
        // throws and the toast branch runs.
        val shareUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, shareUri)
            val shareCodeSuffix = context.getString(R.string.share_code_suffix)
            putExtra(Intent.EXTRA_TEXT, "$shareCodeSuffix — ${PairingCodec.formatCodeGroups(codeRef.element)}")
            // Setting clipData to the same URI alongside the stream extra lets the read-permission
            // flag cover that URI for the app picked in the chooser.
            clipData = ClipData.newRawUri("", shareUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.also { context.startActivity(Intent.createChooser(it, context.getString(R.string.share_chooser_title))) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // localizedMessage can be null, hence the fallback text.
        Toast.makeText(context, e.localizedMessage ?: "Error", Toast.LENGTH_SHORT).show()
    } finally {
        shareButton.isEnabled = true
    }
}

/** The form the pairing dialog launches, `launch(scope, ctx, start, new ShareImageJob(dialog, context, shareButton, codeRef, nameRef, title, subtitle, footer, null))`; the continuation slot of that form is not used. */
class ShareImageJob(
    private val dialog: Dialog,
    private val context: Context,
    private val shareButton: MaterialButton,
    private val codeRef: Ref.ObjectRef<String>,
    private val qrText: Ref.ObjectRef<String>,
    private val nameA: String,
    private val nameB: String,
    private val nameC: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = shareImage(dialog, context, shareButton, codeRef, qrText, nameA, nameB, nameC)
}

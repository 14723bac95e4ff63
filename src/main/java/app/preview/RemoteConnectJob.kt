package app.preview

import android.app.Dialog
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.calls.HomeGatewayRelay
import app.calls.PairingCodec
import app.printer.Transport
import app.render.PageUtils
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import com.zallevex.brotherprint.R
import kotlinx.coroutines.CoroutineScope

internal suspend fun connectRemote(
    code: String,
    buttonView: MaterialButton,
    context: Context,
    dialog: Dialog,
    label: String,
    onFound: ConnectCallback,
    statusView: TextView,
    layoutA: LinearLayout,
    layoutB: LinearLayout,
    scale: Float,
    nameEdit: EditText,
    detailsEdit: EditText,
    gatewayRef: Ref.ObjectRef<String?>
) {
    // Every exception except cancellation becomes null, so a thrown error and an offline gateway
    // both take the same offline branch.
    val status = try {
        HomeGatewayRelay.checkGatewayStatus(code)
    } catch (e: CancellationException) {
        // The button is restored before the cancellation is rethrown, because the restore below is
        // skipped when the exception propagates.
        buttonView.isEnabled = true
        buttonView.text = context.getString(R.string.connect_button)
        throw e
    } catch (e: Throwable) { null }

    buttonView.isEnabled = true
    buttonView.text = context.getString(R.string.connect_button)

    // The button reset above still runs when the dialog was dismissed; only the result handling is
    // skipped.
    if (!dialog.isShowing) return

    if (status != null) {
        context.getSharedPreferences("zallevex_remote_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_connected_remote_code", PairingCodec.normalizeCode(code))
            .apply()
        val relay = HomeGatewayRelay.savePairedGateway(context, code, label, status.printerName, status.ippPath, status.supportsDuplex)
        // The saved-gateway list is rebuilt after savePairedGateway, so the new entry can appear
        // in it.
        PageUtils.populateSavedGateways(
            layoutA,
            context,
            layoutB,
            scale,
            nameEdit,
            detailsEdit,
            gatewayRef
        )
        // The display name joins the saved relay's remoteName with the grouped code in brackets,
        // so two gateways with the same name still look different.
        onFound.invoke(
            "remote://$code",
            "\u2601\uFE0F " + relay.remoteName + " [" + PairingCodec.formatCodeGroups(code) + "]",
            Transport.REMOTE_GATEWAY,
            status.ippPath,
            status.supportsDuplex,
            status.supportedMediaSources,
            status.supportedOutputBins
        )
        Toast.makeText(context, context.getString(R.string.remote_connected_as, relay.remoteName), Toast.LENGTH_LONG).show()
        // runCatching discards any exception thrown by dismiss, so the success path ends quietly
        // after the toast.
        runCatching { dialog.dismiss() }
    } else {
        // On failure the dialog stays open with the same offline message in both the status view
        // and a long toast, so the user can retry.
        statusView.text = context.getString(R.string.remote_not_online, code)
        val offlineMessage = context.getString(R.string.remote_not_online, code)
        Toast.makeText(context, offlineMessage, Toast.LENGTH_LONG).show()
    }
}

/** The pairing dialog's connect (PageUtils.connectWithCode launches it). */
class RemoteConnectJob(
    private val code: String,
    private val buttonView: MaterialButton,
    private val context: Context,
    private val dialog: Dialog,
    private val label: String,
    private val onFound: ConnectCallback,
    private val statusView: TextView,
    private val layoutA: LinearLayout,
    private val layoutB: LinearLayout,
    private val scale: Float,
    private val nameEdit: EditText,
    private val detailsEdit: EditText,
    private val gatewayRef: Ref.ObjectRef<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = connectRemote(
        code, buttonView, context, dialog, label, onFound, statusView, layoutA, layoutB, scale, nameEdit, detailsEdit, gatewayRef,
    )
}

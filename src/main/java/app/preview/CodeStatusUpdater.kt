/*
 * Refreshes a dialog's relay status line. It first picks a relay on the IO dispatcher. It then
 * names that relay by its 1-based position among the saved relay nodes, or by its own label if it
 * is not in that list. Finally it either asks HomeGatewayRelay to refresh the bound gateway or
 * writes the relay name to the status view. The Ref holders are read when the job runs, not when
 * it is built.
 */
package app.preview

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import app.calls.HomeGatewayRelay
import app.printer.Transport
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.zallevex.brotherprint.R
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal suspend fun updateCodeStatus(
    dialog: Dialog,
    context: Context,
    gatewayRef: Ref.ObjectRef<String>,
    homeCodeRef: Ref.ObjectRef<String>,
    nameRef: Ref.ObjectRef<String>,
    typeRef: Ref.ObjectRef<Transport?>,
    ippPathRef: Ref.ObjectRef<String?>,
    statusView: TextView
) {
    // The code after this call resumes in the launching coroutine's context, not on the IO
    // dispatcher.
    val relayIndex = withContext(Dispatchers.IO) { HomeGatewayRelay.selectBestBrokerForGateway() }
    // If the dialog closed while the relay was being selected, stop before touching its views.
    if (!dialog.isShowing) return
    val relayNodes = HomeGatewayRelay.getRelayNodes(context)
    // Nodes are matched by host and port, not by object identity. For example, a match at index 2
    // shows relay_n_title with the number 3, while no match (-1) falls back to the selected
    // entry's label.
    val finalIndex = relayNodes.indexOfFirst {
        it.host == relayIndex.host && it.port == relayIndex.port
    }
    val relayName = if (finalIndex >= 0) context.getString(R.string.relay_n_title, finalIndex + 1) else relayIndex.label
    // With an active relay and a non-blank gateway, the refresh gets the current Ref values and
    // the status view is not written here. The computed relay name is only used in the else
    // branch.
    if (HomeGatewayRelay.active && gatewayRef.element.isNotBlank()) {
        HomeGatewayRelay.refreshIfNamesChange(
            homeCodeRef.element,
            gatewayRef.element,
            nameRef.element,
            typeRef.element,
            ippPathRef.element
        )
    } else {
        statusView.text = "✅ $relayName"
    }
}

/** The relay-node chips' job (RelaySelectListener launches it): refreshes the relay status line. */
class CodeStatusUpdater(
    private val dialog: Dialog,
    private val context: Context,
    private val gatewayRef: Ref.ObjectRef<String>,
    private val homeCodeRef: Ref.ObjectRef<String>,
    private val nameRef: Ref.ObjectRef<String>,
    private val typeRef: Ref.ObjectRef<Transport?>,
    private val ippPathRef: Ref.ObjectRef<String?>,
    private val statusView: TextView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        updateCodeStatus(dialog, context, gatewayRef, homeCodeRef, nameRef, typeRef, ippPathRef, statusView)
}

/*
 * Runs a one-shot printer scan for the share button, picking the best printer on the IO
 * dispatcher. If the dialog is still open and a printer was found, the printer is first reported
 * to the connect callback. PageUtils.showGatewayState then writes it into the shared gateway Refs,
 * the status view and the refresh button. When nothing is found, a long toast is shown and the
 * Refs are left unchanged.
 */
package app.preview

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import android.widget.Toast
import app.printer.PrinterDiscovery
import app.printer.PrinterPicker
import app.printer.Transport
import app.render.PageUtils
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.zallevex.brotherprint.R
import kotlinx.coroutines.CoroutineScope

internal suspend fun loadGatewayList(
    discovery: PrinterDiscovery,
    dialog: Dialog,
    onFound: ConnectCallback,
    context: Context,
    gatewayRef: Ref.ObjectRef<String>,
    nameRef: Ref.ObjectRef<String>,
    typeRef: Ref.ObjectRef<Transport?>,
    ippPathRef: Ref.ObjectRef<String?>,
    statusView: TextView,
    homeGatewayCode: Ref.ObjectRef<String>,
    refreshButton: MaterialButton
) {
    // The scan is moved off the calling thread. A null result means no printer was picked and
    // selects the toast branch.
    val foundPrinter = withContext(Dispatchers.IO) {
        PrinterPicker.pickBestPrinter(discovery)
    }
    // A dismissed dialog skips both the callback and the view updates, so a late scan result is
    // dropped rather than bound.
    if (!dialog.isShowing) return
    if (foundPrinter != null) {
        // onFound runs before showGatewayState and is the only one of the two that receives
        // supportsDuplex. showGatewayState is given the address, name, transport, path, media
        // sources and output bins.
        onFound.invoke(
            foundPrinter.ip,
            foundPrinter.name,
            foundPrinter.transport,
            foundPrinter.ippPath,
            foundPrinter.supportsDuplex,
            foundPrinter.supportedMediaSources,
            foundPrinter.supportedOutputBins
        )
        // The shared Refs are passed together with the new values, so the same printer ends up
        // both in the callback's state and in the dialog's Refs.
        PageUtils.showGatewayState(
            gatewayRef,
            nameRef,
            typeRef,
            ippPathRef,
            statusView,
            homeGatewayCode,
            refreshButton,
            context,
            foundPrinter.ip,
            foundPrinter.name,
            foundPrinter.transport,
            foundPrinter.ippPath,
            foundPrinter.supportedMediaSources,
            foundPrinter.supportedOutputBins
        )
    } else {
        Toast.makeText(context, context.getString(R.string.no_printer_discovered), Toast.LENGTH_LONG).show()
    }
}

/** The share button's scan (GatewayShareClickListener launches it) when no printer is bound yet. */
class GatewayListLoadJob(
    private val discovery: PrinterDiscovery,
    private val dialog: Dialog,
    private val onFound: ConnectCallback,
    private val context: Context,
    private val gatewayRef: Ref.ObjectRef<String>,
    private val nameRef: Ref.ObjectRef<String>,
    private val typeRef: Ref.ObjectRef<Transport?>,
    private val ippPathRef: Ref.ObjectRef<String?>,
    private val statusView: TextView,
    private val homeGatewayCode: Ref.ObjectRef<String>,
    private val refreshButton: MaterialButton,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Arguments are forwarded in constructor order. If a parameter is added or reordered in one of
     * the two signatures, the other must change to match.
     */
    override suspend fun invoke(scope: CoroutineScope) = loadGatewayList(
        discovery, dialog, onFound, context, gatewayRef, nameRef, typeRef, ippPathRef, statusView, homeGatewayCode, refreshButton,
    )
}

/*
 * Refreshes the pairing dialog's home-gateway panel in three stages. First, unless a stored flag
 * marks the code as verified, it fetches the home-gateway code on the IO dispatcher and redraws
 * the grouped text and the QR image if the code changed. Next, if an address is already bound, a
 * short reachability probe decides whether that binding is simply shown again. Otherwise a full
 * scan either binds the best printer, or clears the binding, stops the gateway service and
 * switches the layout. After every suspension the dialog is checked for still showing before any
 * view is touched.
 */
package app.preview

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.HomeGatewayRelay
import app.calls.PairingCodeGenerator
import app.calls.PairingCodec
import app.printer.PrinterDiscovery
import app.printer.PrinterPicker
import app.printer.Transport
import app.render.PageUtils
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.zallevex.brotherprint.R
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal suspend fun refreshHomeGateway(
    context: Context,
    dialog: Dialog,
    homeGatewayCode: Ref.ObjectRef<String>,
    subtitleView: TextView,
    qrView: ImageView,
    gatewayRef: Ref.ObjectRef<String>,
    discovery: PrinterDiscovery,
    nameRef: Ref.ObjectRef<String>,
    typeRef: Ref.ObjectRef<Transport?>,
    ippPathRef: Ref.ObjectRef<String?>,
    statusView: TextView,
    onFound: ConnectCallback,
    detailsView: TextView,
    refreshButton: MaterialButton,
    layoutA: LinearLayout,
    layoutB: LinearLayout,
    btnShare: MaterialButton,
    btnLabel: MaterialButton
) {
    // The flag is stored as the string "true", not as a boolean. A missing key (null) or any other
    // string counts as unverified and triggers a fetch.
    val prefs = context.getSharedPreferences("zallevex_remote_prefs", Context.MODE_PRIVATE)
    val gatewayMqttVerified = prefs.getString("home_gateway_code_mqtt_verified_v1", null) == "true"
    // An already verified code is kept; otherwise fetch the current one
    if (!gatewayMqttVerified) {
        val newCode = withContext(Dispatchers.IO) {
            PairingCodeGenerator.getOrCreateVerifiedHomeGatewayCode(context)
        }
        // Stop if the dialog was dismissed while the code was being fetched.
        if (!dialog.isShowing) return
        // Only a changed code is redrawn, so the text and QR bitmap are not rebuilt when the
        // fetched code equals the one on screen. The Ref is updated first, so the QR bitmap is
        // rendered from the new value.
        if (newCode != homeGatewayCode.element) {
            homeGatewayCode.element = newCode
            subtitleView.text = PairingCodec.formatCodeGroups(newCode)
            val qrBitmap = PairingCodec.renderCode(homeGatewayCode.element, 520)
            qrView.setImageBitmap(qrBitmap)
        }
    }

    // A blank address skips the probe and counts as unreachable. Otherwise the probe gets a 700 ms
    // timeout before the code falls through to the full scan.
    val alreadyReachable = if (gatewayRef.element.isNotBlank()) {
        discovery.probePrinterAsync(gatewayRef.element, timeoutMs = 700)
    } else false
    if (!dialog.isShowing) return

    if (alreadyReachable) {
        // The current binding is shown again from its own Ref values. Both list arguments are
        // empty because the probe only yields reachability, and onFound is not called because the
        // binding did not change.
        PageUtils.showGatewayState(
            gatewayRef,
            nameRef,
            typeRef,
            ippPathRef,
            statusView,
            homeGatewayCode,
            refreshButton,
            context,
            gatewayRef.element,
            nameRef.element,
            typeRef.element,
            ippPathRef.element,
            emptyList<String>(),
            emptyList<String>()
        )
        // Returning here means a reachable bound printer never triggers a rescan, even if a better
        // printer is on the network.
        return
    }

    // The status is set before the scan so that the view shows progress while pickBestPrinter runs
    // on the IO dispatcher.
    statusView.text = context.getString(R.string.scanning_printers_title)
    val foundPrinter = withContext(Dispatchers.IO) {
        PrinterPicker.pickBestPrinter(discovery)
    }
    if (!dialog.isShowing) return

    if (foundPrinter != null) {
        // As in the share-button scan, the callback receives the duplex flag and runs before the
        // Refs and views are updated.
        onFound.invoke(
            foundPrinter.ip,
            foundPrinter.name,
            foundPrinter.transport,
            foundPrinter.ippPath,
            foundPrinter.supportsDuplex,
            foundPrinter.supportedMediaSources,
            foundPrinter.supportedOutputBins
        )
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
        // The gateway Ref is cleared first, so any code that checks it with isNotBlank, such as
        // updateCodeStatus when given the same Ref, treats the dialog as unbound afterwards.
        gatewayRef.element = ""
        // The service is stopped only when no printer was found. The reachable and found branches
        // leave it running.
        HomeGatewayRelay.stopHomeGatewayServiceIfRunning()
        PageUtils.updateButtonStyle(refreshButton, context)
        statusView.text = context.getString(R.string.no_printer_discovered)
        detailsView.text = context.getString(R.string.home_gateway_title)
        // The layout is switched with the flag false, and the two layouts and two buttons are
        // passed together.
        PageUtils.switchLayoutMode(layoutA, layoutB, btnShare, btnLabel, false)
    }
}

/** The form the pairing dialog launches, `launch(scope, ctx, start, new HomeGatewayRefreshJob(context, dialog, …, null))`; the continuation slot of that form is not used. */
class HomeGatewayRefreshJob(
    private val context: Context,
    private val dialog: Dialog,
    private val homeGatewayCode: Ref.ObjectRef<String>,
    private val subtitleView: TextView,
    private val qrView: ImageView,
    private val gatewayRef: Ref.ObjectRef<String>,
    private val discovery: PrinterDiscovery,
    private val nameRef: Ref.ObjectRef<String>,
    private val typeRef: Ref.ObjectRef<Transport?>,
    private val ippPathRef: Ref.ObjectRef<String?>,
    private val statusView: TextView,
    private val onFound: ConnectCallback,
    private val detailsView: TextView,
    private val refreshButton: MaterialButton,
    private val layoutA: LinearLayout,
    private val layoutB: LinearLayout,
    private val btnShare: MaterialButton,
    private val btnLabel: MaterialButton,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = refreshHomeGateway(
        context, dialog, homeGatewayCode, subtitleView, qrView, gatewayRef, discovery, nameRef, typeRef, ippPathRef, statusView, onFound,
        detailsView, refreshButton, layoutA, layoutB, btnShare, btnLabel,
    )
}

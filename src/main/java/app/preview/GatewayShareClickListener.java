/*
 * Chooses between three paths on each click: stop a running gateway, share the already bound
 * printer at once, or launch a background scan. The printer fields are Ref holders read at click
 * time, so a printer bound after the listener was built is still used. The gateway's running state
 * comes from HomeGatewayRelay.active, not from this listener.
 */
package app.preview;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.calls.HomeGatewayRelay;
import app.printer.PrinterDiscovery;
import app.printer.Transport;
import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

/**
 * "Start sharing" / "Stop sharing" of the pairing dialog's share tab. While the home gateway runs
 * it stops it. Otherwise it shares the printer bound to the dialog, or, with none bound yet, scans
 * the LAN for the best printer and shares that one.
 */
public final class GatewayShareClickListener implements View.OnClickListener {
    public final Ref.ObjectRef printerIp;
    public final MainActivity activity;
    public final CoroutineScope scope;
    public final Ref.ObjectRef printerName;
    public final Ref.ObjectRef transport;
    public final Ref.ObjectRef ippPath;
    public final MaterialButton shareButton;
    public final PrinterDiscovery discovery;
    public final Dialog dialog;
    public final ConnectCallback onFound;
    public final TextView statusView;
    public final Ref.ObjectRef pairingCode;

    public GatewayShareClickListener(Ref.ObjectRef printerIp, MainActivity activity, CoroutineScope scope, Ref.ObjectRef printerName,
            Ref.ObjectRef transport, Ref.ObjectRef ippPath, MaterialButton shareButton, PrinterDiscovery discovery, Dialog dialog,
            ConnectCallback onFound, TextView statusView, Ref.ObjectRef pairingCode) {
        this.printerIp = printerIp;
        this.activity = activity;
        this.scope = scope;
        this.printerName = printerName;
        this.transport = transport;
        this.ippPath = ippPath;
        this.shareButton = shareButton;
        this.discovery = discovery;
        this.dialog = dialog;
        this.onFound = onFound;
        this.statusView = statusView;
        this.pairingCode = pairingCode;
    }

    @Override
    public void onClick(View view) {
        if (HomeGatewayRelay.active) {
            HomeGatewayRelay.stopHomeGatewayServiceIfRunning();
            // Restyles the button right after stopping so it shows the stopped state. The return
            // keeps this same click from starting sharing again.
            PageUtils.updateButtonStyle(shareButton, activity);
            return;
        }
        String ip = (String) printerIp.element;
        // A null or whitespace-only address means no printer is bound. For example "  " falls
        // through to the scan.
        if (ip != null && !StringsKt.isBlank(ip)) {
            // Passes the holders along with their current values, plus the gateway's known media
            // sources and output bins.
            PageUtils.showGatewayState(printerIp, printerName, transport, ippPath, statusView, pairingCode, shareButton, activity, ip,
                    (String) printerName.element, (Transport) transport.element, (String) ippPath.element, HomeGatewayRelay.mediaSources,
                    HomeGatewayRelay.outputBins);
            return;
        }
        // The scan runs as a coroutine in the given scope, so the click returns at once. The job
        // gets the discovery, onFound and the same holders and views that the direct share path
        // uses.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new GatewayListLoadJob(discovery, dialog, onFound, activity, printerIp, printerName, transport, ippPath, statusView, pairingCode,
                        shareButton));
    }
}

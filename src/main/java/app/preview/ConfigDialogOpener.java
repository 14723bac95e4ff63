/*
 * Forwards each click to the discovery opener, together with a new PrinterSelectedCallback that
 * carries the dialog, the status view, the share button, the activity and the printer holders. The
 * holders are Ref objects kept as passed, so values stored in them are seen by any other code
 * holding the same refs.
 */
package app.preview;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;

import kotlin.jvm.internal.Ref;

/**
 * "Change printer" of the pairing dialog's share tab: opens the printer discovery of the screen
 * (MainActivityCallback 6); the printer picked there becomes the one the home gateway shares
 * (PrinterSelectedCallback).
 */
public final class ConfigDialogOpener implements View.OnClickListener {
    public final MainActivityCallback openDiscovery;
    public final Dialog dialog;
    public final Ref.ObjectRef printerIp;
    public final Ref.ObjectRef printerName;
    public final Ref.ObjectRef transport;
    public final Ref.ObjectRef ippPath;
    public final TextView statusView;
    public final Ref.ObjectRef pairingCode;
    public final MaterialButton shareButton;
    public final MainActivity activity;

    /**
     * Keeps every reference as passed, with nothing copied or checked.
     */
    public ConfigDialogOpener(MainActivityCallback openDiscovery, Dialog dialog, Ref.ObjectRef printerIp, Ref.ObjectRef printerName,
            Ref.ObjectRef transport, Ref.ObjectRef ippPath, TextView statusView, Ref.ObjectRef pairingCode, MaterialButton shareButton,
            MainActivity activity) {
        this.openDiscovery = openDiscovery;
        this.dialog = dialog;
        this.printerIp = printerIp;
        this.printerName = printerName;
        this.transport = transport;
        this.ippPath = ippPath;
        this.statusView = statusView;
        this.pairingCode = pairingCode;
        this.shareButton = shareButton;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // A fresh callback is built per click, but always from the same holders, so each callback
        // sees the same shared state.
        openDiscovery.invoke(new PrinterSelectedCallback(dialog, printerIp, printerName, transport, ippPath, statusView, pairingCode, shareButton,
                activity));
    }
}

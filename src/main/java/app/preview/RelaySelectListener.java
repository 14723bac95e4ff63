/*
 * Stores the tapped relay-node index in two places: through ZalleVexCloudRelay, with the activity
 * passed in, and in the static HomeGatewayRelay.selectedNodeIndex. It then restyles the chip row
 * and starts a CodeStatusUpdater coroutine in the dialog's scope. All dialog state the updater
 * needs is handed over through the shared holders and views kept here.
 */
package app.preview;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.calls.HomeGatewayRelay;
import com.zallevex.brotherprint.core.remote.ZalleVexCloudRelay;
import app.render.PageUtils;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.ArrayList;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

/**
 * A relay-node chip of the pairing dialog: picks that node (-1: the fastest by round-trip time)
 * and keeps the choice, marks it, and lets CodeStatusUpdater pick the broker again and report it (or move the running
 * home gateway to it).
 */
public final class RelaySelectListener implements View.OnClickListener {
    /**
     * The Ref.ObjectRef holders are the dialog's own. They are passed on unchanged, so the updater
     * works on the dialog's current values rather than on copies taken when this listener was
     * built.
     */
    public final MainActivity activity;
    public final int nodeIndex;
    public final CoroutineScope scope;
    public final Ref.ObjectRef printerIp;
    public final Ref.ObjectRef pairingCode;
    public final Ref.ObjectRef printerName;
    public final Ref.ObjectRef transport;
    public final Ref.ObjectRef ippPath;
    public final TextView statusView;
    /**
     * Every chip of the row, handed to PageUtils.styleOptions together with density so the marking
     * can be redrawn.
     */
    public final ArrayList chips;
    public final float density;
    public final Dialog dialog;

    public RelaySelectListener(MainActivity activity, int nodeIndex, CoroutineScope scope, Ref.ObjectRef printerIp, Ref.ObjectRef pairingCode,
            Ref.ObjectRef printerName, Ref.ObjectRef transport, Ref.ObjectRef ippPath, TextView statusView, ArrayList chips, float density,
            Dialog dialog) {
        this.activity = activity;
        this.nodeIndex = nodeIndex;
        this.scope = scope;
        this.printerIp = printerIp;
        this.pairingCode = pairingCode;
        this.printerName = printerName;
        this.transport = transport;
        this.ippPath = ippPath;
        this.statusView = statusView;
        this.chips = chips;
        this.density = density;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Both stores are written before the coroutine launches, so anything the updater reads
        // from either of them already holds the new index.
        ZalleVexCloudRelay.INSTANCE.setSelectedNodeIndex(activity, nodeIndex);
        HomeGatewayRelay.selectedNodeIndex = nodeIndex;
        PageUtils.styleOptions(activity, chips, density);
        // Each tap launches a new updater in the same scope.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new CodeStatusUpdater(dialog, activity, printerIp, pairingCode, printerName, transport, ippPath, statusView));
    }
}

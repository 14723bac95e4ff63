/*
 * On a long press, looks up the rotation of the page shown now, and only when that rotation is not
 * a multiple of 360 does it stop the activity's preview render, clear the rotation through the
 * controller, refresh the rotate button and redraw the print options. Almost every field is only
 * passed through to PageUtils.showPrintOptions. The listener itself reads just rotations, item,
 * session, controller, rotateButton and activity. Because the holders are read at press time, one
 * listener built once keeps working as the dialog moves between pages.
 */
package app.preview;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.printer.PrintStageMapper;
import app.printer.PrinterUiAction;
import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.HashMap;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Ref;

/**
 * Long-press handler that clears the current page's rotation and redraws the page. The Ref fields
 * are shared mutable holders, so item.element is the page index at the moment of the press, not
 * when the listener was built.
 */
public final class ActionLongClickListener implements View.OnLongClickListener {
    /**
     * Passed as the first argument of every redraw. onLongClick never reads it otherwise.
     */
    public final int rotation;
    /**
     * Maps a page index to its rotation in degrees. It is consulted once per press to decide
     * whether there is anything to clear, then handed to the button update and the redraw, which
     * both run after the reset.
     */
    public final MainActivityCallback rotations;
    public final Ref.BooleanRef flag;
    /**
     * Holds the page index shown now. The press reads item.element when it happens, and the same
     * holder, not its value, goes on to the button update and the redraw.
     */
    public final Ref.IntRef item;
    /**
     * Not invoked at all when the page has no rotation to clear.
     */
    public final ActivityAction2 session;
    public final Ref.IntRef target;
    public final Ref.BooleanRef enabled;
    public final PrintJobConfig helper;
    public final TextView titleView;
    public final TextView infoView;
    public final Ref.IntRef selection;
    public final MaterialButton zoomInButton;
    public final TextView statusView;
    public final MaterialButton printButton;
    public final MaterialButton cancelButton;
    public final MaterialButton undoButton;
    public final MainActivityCallback previewState;
    public final MaterialButton rotateButton;
    public final Ref.ObjectRef pageInfo;
    public final Ref.ObjectRef pageBounds;
    public final PrintStageMapper settings;
    public final String name;
    public final String mode;
    public final Dialog dialog;
    public final LinearLayout container;
    public final ZoomablePreviewView preview;
    public final Ref.LongRef config;
    public final MainActivity activity;
    public final boolean showPreview;
    public final PrinterUiAction controller;
    /**
     * These maps, like every Ref holder here, are the instances the constructor received. The
     * redraw gets those same objects, so anything stored in them is seen by whoever else holds
     * them.
     */
    public final HashMap thumbnails;
    public final HashMap glyphs;
    public final HashMap labels;
    public final HashMap sizes;
    public final HashMap indexes;
    public final LinkedHashMap bitmaps;
    public final LinkedHashMap previewCache;
    public final String fileName;

    /**
     * Stores each argument as passed, with no checks. The parameter order differs from the field
     * order, so match arguments by name when building one.
     */
    public ActionLongClickListener(int rotation, PrintStageMapper settings, PrinterUiAction controller, MainActivityCallback rotations, MainActivityCallback previewState, ActivityAction2 session, PrintJobConfig helper, Dialog dialog, LinearLayout container, TextView titleView, TextView infoView, TextView statusView, MaterialButton rotateButton, MaterialButton zoomInButton, MaterialButton printButton, MaterialButton cancelButton, MaterialButton undoButton, MainActivity activity, ZoomablePreviewView preview, String fileName, String mode, String name, HashMap thumbnails, HashMap glyphs, HashMap labels, HashMap sizes, HashMap indexes, LinkedHashMap bitmaps, LinkedHashMap previewCache, Ref.BooleanRef flag, Ref.BooleanRef enabled, Ref.IntRef item, Ref.IntRef selection, Ref.IntRef target, Ref.LongRef config, Ref.ObjectRef pageInfo, Ref.ObjectRef pageBounds, boolean showPreview) {
        this.rotation = rotation;
        this.settings = settings;
        this.controller = controller;
        this.rotations = rotations;
        this.previewState = previewState;
        this.session = session;
        this.helper = helper;
        this.dialog = dialog;
        this.container = container;
        this.titleView = titleView;
        this.infoView = infoView;
        this.statusView = statusView;
        this.rotateButton = rotateButton;
        this.zoomInButton = zoomInButton;
        this.printButton = printButton;
        this.cancelButton = cancelButton;
        this.undoButton = undoButton;
        this.activity = activity;
        this.preview = preview;
        this.fileName = fileName;
        this.mode = mode;
        this.name = name;
        this.thumbnails = thumbnails;
        this.glyphs = glyphs;
        this.labels = labels;
        this.sizes = sizes;
        this.indexes = indexes;
        this.bitmaps = bitmaps;
        this.previewCache = previewCache;
        this.flag = flag;
        this.enabled = enabled;
        this.item = item;
        this.selection = selection;
        this.target = target;
        this.config = config;
        this.pageInfo = pageInfo;
        this.pageBounds = pageBounds;
        this.showPreview = showPreview;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // A local alias for the holder only. item.element is still read live at each use below.
        Ref.IntRef item = this.item;
        boolean handled;
        // Only a page with a rotation (normalized to 0..359) gets reset
        if ((((Number) this.rotations.invoke(Integer.valueOf(item.element))).intValue() % 360 + 360) % 360 == 0) {
            // Not handled, so the long press is left unconsumed. For example a rotation of 720 or
            // -360 gives ((r % 360) + 360) % 360 = 0 and lands here, while -90 gives 270 and is
            // reset.
            handled = false;
        } else {
            // Stops the activity's own preview render before the rotation changes.
            this.session.run();
            // Passing null as the rotation performs the reset. The button and the page are
            // refreshed only after this call, so both run after the change.
            this.controller.invoke(item.element, null);
            PageUtils.configureActionButton(this.rotateButton, this.rotations, item, this.activity);
            // This passes the item holder itself rather than its value, so the redraw reads the
            // page index from the shared ref.
            PageUtils.showPrintOptions(this.rotation, this.settings, this.rotations, this.previewState, this.helper, this.dialog, this.container, this.titleView, this.infoView, this.statusView, this.zoomInButton, this.printButton, this.cancelButton, this.rotateButton, this.undoButton, this.activity, this.preview, this.fileName, this.mode, this.name, this.thumbnails, this.glyphs, this.labels, this.sizes, this.indexes, this.bitmaps, this.previewCache, this.flag, this.enabled, item, this.selection, this.target, this.config, this.pageInfo, this.pageBounds, this.showPreview);
            // Returning true consumes the long press.
            handled = true;
        }
        return handled;
    }
}

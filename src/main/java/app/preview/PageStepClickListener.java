/*
 * Pages the preview one step backward or forward when a button is tapped, by handing the current
 * page index plus or minus one to PageUtils.showPage. The listener owns no state of its own. Every
 * field is a reference it shares with the screen that built it: views, caches, and Kotlin Ref
 * holders whose element values other listeners also read and write. Because of this, whatever
 * showPage changes through those holders is seen by every other control built on the same refs.
 */
package app.preview;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.printer.PrintStageMapper;
import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.HashMap;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Ref;

/**
 * One instance is built per paging control, and the direction argument fixes at construction
 * whether it steps back or forward.
 */
public final class PageStepClickListener implements View.OnClickListener {
    /**
     * Shared holder of the page index currently shown; onClick reads its element but never writes
     * it, leaving any update to showPage.
     */
    public final Ref.IntRef item;
    public final int direction;
    public final Ref.IntRef target;
    public final int step;
    public final MaterialButton cancelButton;
    public final String fileName;
    public final MaterialButton zoomInButton;
    public final TextView infoView;
    public final MainActivityCallback rotationsAlt;
    public final Ref.IntRef selectionAlt;
    public final Ref.LongRef config;
    public final MainActivity activity;
    public final boolean showPreview;
    public final String label;
    public final MainActivityCallback rotations;
    public final PrintJobConfig helper;
    public final HashMap glyphs;
    public final HashMap labels;
    public final HashMap sizes;
    public final HashMap indexes;
    public final HashMap layouts;
    public final LinkedHashMap bitmaps;
    public final LinkedHashMap previewCache;
    public final Ref.ObjectRef pageBounds;
    public final String mode;
    public final Ref.ObjectRef pageBoundsAlt;
    public final TextView statusView;
    public final MaterialButton zoomOutButton;
    public final PrintStageMapper settings;
    public final Ref.BooleanRef flag;
    public final MaterialButton printButton;
    public final ActivityAction2 session;
    public final TextView titleView;
    public final LinearLayout container;
    public final MainActivityCallback previewState;
    public final ZoomablePreviewView preview;
    public final MaterialButton undoButton;
    public final Dialog dialog;
    public final Ref.BooleanRef enabledFlag;

    /**
     * Parameters arrive in a different order from both the field declarations and the showPage
     * argument list. For example, rotation is stored as step, and direction comes last, so callers
     * must match this exact signature.
     */
    public PageStepClickListener(Ref.IntRef indexRef, ZoomablePreviewView preview, Ref.IntRef selection, MainActivity activity, ActivityAction2 session, MainActivityCallback rotations, Ref.BooleanRef flag, LinkedHashMap bitmaps, LinkedHashMap previewCache, Ref.IntRef target, Ref.BooleanRef enabledFlag, TextView titleView, String fileName, TextView statusView, MaterialButton printButton, TextView infoView, MaterialButton zoomInButton, MaterialButton zoomOutButton, String mode, PrintStageMapper settings, int rotation, MaterialButton undoButton, MainActivityCallback rotationsAlt, MaterialButton cancelButton, MainActivityCallback previewState, String label, boolean showPreview, Ref.ObjectRef pageBounds, LinearLayout container, HashMap glyphs, HashMap labels, HashMap sizes, HashMap indexes, HashMap layouts, Ref.ObjectRef pageBoundsAlt, Dialog dialog, Ref.LongRef config, PrintJobConfig helper, int direction) {
        this.direction = direction;
        this.item = indexRef;
        this.preview = preview;
        this.selectionAlt = selection;
        this.activity = activity;
        this.session = session;
        this.rotations = rotations;
        this.flag = flag;
        this.bitmaps = bitmaps;
        this.previewCache = previewCache;
        this.target = target;
        this.enabledFlag = enabledFlag;
        this.titleView = titleView;
        this.fileName = fileName;
        this.statusView = statusView;
        this.printButton = printButton;
        this.infoView = infoView;
        this.zoomInButton = zoomInButton;
        this.zoomOutButton = zoomOutButton;
        this.mode = mode;
        this.settings = settings;
        this.step = rotation;
        this.undoButton = undoButton;
        this.rotationsAlt = rotationsAlt;
        this.cancelButton = cancelButton;
        this.previewState = previewState;
        this.label = label;
        this.showPreview = showPreview;
        this.pageBounds = pageBounds;
        this.container = container;
        this.glyphs = glyphs;
        this.labels = labels;
        this.sizes = sizes;
        this.indexes = indexes;
        this.layouts = layouts;
        this.pageBoundsAlt = pageBoundsAlt;
        this.dialog = dialog;
        this.config = config;
        this.helper = helper;
    }

    /**
     * Each click re-reads item.element, so repeated taps keep stepping as long as showPage updates
     * that holder in between.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Direction 0 steps back one page, anything else steps forward
        switch (this.direction) {
            // Only a direction of exactly 0 takes this branch.
            case 0: {
                Ref.IntRef intRef = this.item;
                // For example, with item.element at 3 this asks for page 2, and at 0 it asks for
                // -1; no clamping happens here, so the raw value reaches showPage.
                int previousIndex = intRef.element - 1;
                // The holder itself is passed alongside the new index, which lets showPage compare
                // the requested page with the current one and write the new value back.
                PageUtils.showPage(this.preview, this.selectionAlt, this.activity, intRef, this.session, this.rotations, this.flag, this.bitmaps, this.previewCache, this.target, this.enabledFlag, this.titleView, this.fileName, this.statusView, this.printButton, this.infoView, this.zoomInButton, this.zoomOutButton, this.mode, this.settings, this.step, this.undoButton, this.rotationsAlt, this.cancelButton, this.previewState, this.label, this.showPreview, this.pageBounds, this.container, this.glyphs, this.labels, this.sizes, this.indexes, this.layouts, this.pageBoundsAlt, this.dialog, this.config, this.helper, previousIndex);
                break;
            }
            // Any non-zero direction, including a negative value, lands here and steps forward.
            default: {
                Ref.IntRef intRef = this.item;
                // For example, with item.element at 3 this asks for page 4, whether or not such a
                // page exists; showPage receives the value unchanged.
                int nextIndex = intRef.element + 1;
                PageUtils.showPage(this.preview, this.selectionAlt, this.activity, intRef, this.session, this.rotations, this.flag, this.bitmaps, this.previewCache, this.target, this.enabledFlag, this.titleView, this.fileName, this.statusView, this.printButton, this.infoView, this.zoomInButton, this.zoomOutButton, this.mode, this.settings, this.step, this.undoButton, this.rotationsAlt, this.cancelButton, this.previewState, this.label, this.showPreview, this.pageBounds, this.container, this.glyphs, this.labels, this.sizes, this.indexes, this.layouts, this.pageBoundsAlt, this.dialog, this.config, this.helper, nextIndex);
                break;
            }
        }
    }
}

/*
 * Toggles the preview between its two modes for the current page, recorded as a flipped shared
 * boolean, and then shows the page in the new mode. It first looks in two caches keyed by page and
 * mode: a Bitmap map and a map of packed 1-bit pages. On a usable hit it shows the cached image at
 * once and starts prefetching. On a miss it clears the page state, switches the controls into
 * their pending form and asks PageUtils.requestPageRender for a fresh rendering, passing two
 * callbacks that carry copies of the page index and mode. All state lives in shared Ref holders
 * and maps owned by the building screen.
 */
package app.preview;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.convert.Packed1BitPage;
import app.printer.PrintStageMapper;
import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.HashMap;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Ref;

/**
 * Apart from stateAlt, this holds the same shared references as the page-step listener, so both
 * act on one set of caches, views and holders.
 */
public final class PreviewToggleClickListener implements View.OnClickListener {
    public final ActivityAction2 session;
    public final Ref.BooleanRef flag;
    public final MainActivityCallback rotations;
    public final Ref.IntRef item;
    public final Ref.IntRef target;
    public final Ref.BooleanRef enabledFlag;
    public final PrintJobConfig helper;
    public final ZoomablePreviewView preview;
    public final TextView titleView;
    public final Ref.IntRef selection;
    public final MaterialButton printButton;
    public final MaterialButton cancelButton;
    public final MaterialButton undoButton;
    public final MainActivityCallback previewState;
    public final MaterialButton zoomInButton;
    public final Ref.ObjectRef pageBounds;
    public final MainActivityCallback rotationsAlt;
    public final PrintStageMapper settings;
    public final String label;
    public final int rotation;
    public final MainActivityCallback stateAlt;
    public final LinearLayout container;
    public final Ref.LongRef config;
    public final MainActivity activity;
    public final boolean showPreview;
    public final HashMap glyphs;
    public final HashMap layouts;
    public final HashMap labels;
    public final HashMap sizes;
    public final HashMap indexes;
    public final LinkedHashMap bitmaps;
    public final LinkedHashMap previewCache;
    public final String mode;
    public final Ref.ObjectRef pageBoundsAlt;
    public final TextView statusView;
    public final TextView infoView;
    public final MaterialButton zoomOutButton;
    public final Dialog dialog;
    public final String fileName;

    /**
     * The flag holder passed here must be the same one other controls read, because onClick
     * inverts it in place.
     */
    public PreviewToggleClickListener(ActivityAction2 session, Ref.BooleanRef flag, MainActivityCallback rotations, Ref.IntRef item, LinkedHashMap bitmaps, LinkedHashMap previewCache, Ref.IntRef target, Ref.BooleanRef enabledFlag, ZoomablePreviewView preview, TextView titleView, MainActivity activity, String fileName, Ref.IntRef selection, TextView statusView, MaterialButton printButton, TextView infoView, MaterialButton zoomInButton, MaterialButton zoomOutButton, String mode, PrintStageMapper settings, int rotation, MaterialButton cancelButton, MainActivityCallback rotationsAlt, MaterialButton undoButton, MainActivityCallback previewState, String label, boolean showPreview, Ref.ObjectRef pageBounds, LinearLayout container, HashMap glyphs, HashMap labels, HashMap sizes, HashMap indexes, HashMap layouts, Ref.ObjectRef pageBoundsAlt, Dialog dialog, Ref.LongRef config, PrintJobConfig helper, MainActivityCallback stateAlt) {
        this.session = session;
        this.flag = flag;
        this.rotations = rotations;
        this.item = item;
        this.bitmaps = bitmaps;
        this.previewCache = previewCache;
        this.target = target;
        this.enabledFlag = enabledFlag;
        this.preview = preview;
        this.titleView = titleView;
        this.activity = activity;
        this.fileName = fileName;
        this.selection = selection;
        this.statusView = statusView;
        this.printButton = printButton;
        this.infoView = infoView;
        this.zoomInButton = zoomInButton;
        this.zoomOutButton = zoomOutButton;
        this.mode = mode;
        this.settings = settings;
        this.rotation = rotation;
        this.cancelButton = cancelButton;
        this.rotationsAlt = rotationsAlt;
        this.undoButton = undoButton;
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
        this.stateAlt = stateAlt;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // session runs before anything else, ahead of the flag flip and any cache lookup.
        this.session.run();
        Ref.BooleanRef flagRef = this.flag;
        // Flipping before the key is built means the lookup below targets the newly selected mode,
        // not the one being left.
        flagRef.element = !flagRef.element;
        // Reports the new flag value to the rotations callback before the cache is checked, so it
        // fires on both the hit and the miss path.
        this.rotations.invoke(Boolean.valueOf(flagRef.element));
        // The key combines the page index with the new flag, so each page has separate cache slots
        // for the two modes.
        String cacheKey = PageUtils.pageKey(this.item.element, flagRef.element);
        Bitmap stored = (Bitmap) this.bitmaps.get(cacheKey);
        Packed1BitPage storedPage = (Packed1BitPage) this.previewCache.get(cacheKey);
        // Reuse the cached rendering when it is still usable
        if (stored != null && !stored.isRecycled() && (flagRef.element || storedPage != null)) {
            // target and enabledFlag record which page and mode are now on screen, and the render
            // callbacks receive these same holders.
            this.target.element = this.item.element;
            this.enabledFlag.element = flagRef.element;
            // The final false selects the non-pending control state, since the image is shown
            // synchronously right after.
            PageUtils.updatePageControls(this.item, this.titleView, this.activity, this.fileName, this.selection, this.statusView, this.printButton, flagRef, this.infoView, this.zoomInButton, this.zoomOutButton, this.mode, this.settings, this.rotation, this.cancelButton, this.rotationsAlt, this.undoButton, this.previewState, this.label, false);
            // storedPage may be null here only when the flag is true, by the condition above.
            this.preview.setPreview(stored, 0, storedPage);
            // Prefetch starts from the page just shown, using the updated flag.
            PageUtils.startPrefetch(flagRef, this.showPreview, this.pageBounds, this.container, this.preview, this.item, this.selection, this.bitmaps, this.glyphs, this.labels, this.sizes, this.indexes, this.layouts, this.pageBoundsAlt, this.dialog, this.previewCache, this.config, this.helper, this.item.element);
            return;
        }
        // Discards the per-page data held in the glyph, label, size, index, layout and bounds maps
        // for this page and mode before re-rendering.
        PageUtils.clearPageState(this.glyphs, this.labels, this.sizes, this.indexes, this.layouts, this.pageBounds, this.pageBoundsAlt, this.item.element, flagRef.element, false);
        // Here the final true selects the pending control state while the render is outstanding.
        PageUtils.updatePageControls(this.item, this.titleView, this.activity, this.fileName, this.selection, this.statusView, this.printButton, flagRef, this.infoView, this.zoomInButton, this.zoomOutButton, this.mode, this.settings, this.rotation, this.cancelButton, this.rotationsAlt, this.undoButton, this.previewState, this.label, true);
        // Page and mode are copied into locals so both callbacks receive the values in effect at
        // this click, unaffected by later changes to the shared holders.
        int pageIdx = this.item.element;
        boolean showingRotatedPreview = flagRef.element;
        // ValueUpdateAction gets the snapshot plus the holders and views it may update;
        // PreviewRenderCallback also gets the prefetch inputs and the caches, and its trailing
        // argument is 1.
        PageUtils.requestPageRender(this.bitmaps, this.previewCache, this.glyphs, this.sizes, this.labels, this.layouts, this.indexes, this.config, this.helper, this.dialog, this.item, flagRef, pageIdx, showingRotatedPreview, false, new ValueUpdateAction(this.item, pageIdx, flagRef, showingRotatedPreview, this.target, this.selection, this.enabledFlag, this.rotations, this.stateAlt, this.preview, this.bitmaps, this.titleView, this.activity, this.fileName, this.statusView, this.printButton, this.infoView, this.zoomInButton, this.zoomOutButton, this.mode, this.settings, this.rotation, this.cancelButton, this.rotationsAlt, this.undoButton, this.previewState, this.label), new PreviewRenderCallback(this.dialog, this.item, pageIdx, flagRef, showingRotatedPreview, this.target, this.enabledFlag, this.preview, this.selection, this.bitmaps, this.titleView, this.activity, this.fileName, this.statusView, this.printButton, this.infoView, this.zoomInButton, this.zoomOutButton, this.mode, this.settings, this.rotation, this.cancelButton, this.rotationsAlt, this.undoButton, this.previewState, this.label, this.showPreview, this.pageBounds, this.container, this.glyphs, this.labels, this.sizes, this.indexes, this.layouts, this.pageBoundsAlt, this.previewCache, this.config, this.helper, 1));
    }
}

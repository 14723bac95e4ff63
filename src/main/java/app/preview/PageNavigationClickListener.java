/*
 * Handles previous and next page clicks in the preview dialog. Direction 0 steps back one page and
 * any other direction steps forward. Both directions first check a shared boolean holder and do
 * nothing while it is true. They then bound-check the current index, which is read from a shared
 * IntRef at click time. The mutable Ref holders, the widgets, the caches and the dialog are all
 * passed unchanged to PageUtils.showPreviewPage together with the target index. Because the
 * holders are shared Ref objects rather than copied values, updates made elsewhere are seen on the
 * next click.
 */
package app.preview;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;

import java.util.LinkedHashMap;
import java.util.List;

import app.convert.PageContentBounds;
import app.render.PageUtils;

import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class PageNavigationClickListener implements View.OnClickListener {
    public final MaterialButton actionButton;
    /**
     * A shared flag. While its element is true, both directions ignore clicks.
     */
    public final Ref.BooleanRef adapter;
    public final TextView converter;
    public final Dialog dialog;
    public final TextView firstButton;
    public final MaterialButton lastButton;
    public final PageContentBounds[] mode;
    public final CoroutineScope nextButton;
    public final PageRenderFunction nextIndex;
    public final Ref.IntRef pageCache;
    /**
     * The total page count, fixed when the listener is built. It bounds forward steps to pageCount
     * - 1.
     */
    public final int pageCount;
    public final Ref.ObjectRef pageFilters;
    /**
     * The current page index, read at click time, so the back and forward listeners that share it
     * stay in step.
     */
    public final Ref.IntRef pageIndex;
    public final TextView pageLabel;
    public final CropView cropView;
    public final MainActivity pager;
    public final int[] pageSizes;
    public final MaterialButton prevButton;
    public final MaterialButton state;
    public final List[] statusLabel;
    public final Ref.IntRef pageToken;
    public final MaterialButton totalLabel;
    /**
     * 0 means back. Any other value means forward.
     */
    public final int direction;
    public final LinkedHashMap view;

    /**
     * Stores every argument as given. The last argument, i2, chooses the direction, and the Ref
     * holders are kept as holders so later changes to them remain visible.
     */
    public PageNavigationClickListener(Ref.BooleanRef boolRef, Ref.IntRef intRef, int i, Ref.ObjectRef objectRef, CoroutineScope coroutineScopeHolder, Ref.IntRef intRef2, MaterialButton materialButton, MaterialButton materialButton2, TextView textView, MainActivity mainActivity, TextView textView2, MaterialButton materialButton3, MaterialButton materialButton4, MaterialButton materialButton5, List[] listArr, int[] iArr, LinkedHashMap linkedHashMap, TextView textView3, PageRenderFunction pageRenderFunction, Dialog dialog, CropView cropView, PageContentBounds[] pageContentBoundsArr, Ref.IntRef intRef3, int i2) {
        this.direction = i2;
        this.adapter = boolRef;
        this.pageIndex = intRef;
        this.pageCount = i;
        this.pageFilters = objectRef;
        this.nextButton = coroutineScopeHolder;
        this.pageCache = intRef2;
        this.prevButton = materialButton;
        this.totalLabel = materialButton2;
        this.pageLabel = textView;
        this.pager = mainActivity;
        this.firstButton = textView2;
        this.lastButton = materialButton3;
        this.actionButton = materialButton4;
        this.state = materialButton5;
        this.statusLabel = listArr;
        this.pageSizes = iArr;
        this.view = linkedHashMap;
        this.converter = textView3;
        this.nextIndex = pageRenderFunction;
        this.dialog = dialog;
        this.cropView = cropView;
        this.mode = pageContentBoundsArr;
        this.pageToken = intRef3;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.direction) {
            case 0:
                Ref.BooleanRef boolRef = this.adapter;
                // A true flag makes the click a no-op.
                if (!boolRef.element) {
                    Ref.IntRef intRef = this.pageIndex;
                    int i = intRef.element;
                    // Index 0 has no previous page, so nothing happens. Index 3 leads to 2.
                    if (i > 0) {
                        // Passes the holder intRef itself, not its value, and the target i - 1.
                        PageUtils.showPreviewPage(this.pageCount, intRef, this.pageFilters, this.nextButton, this.pageCache, this.prevButton, this.totalLabel, this.pageLabel, this.pager, this.firstButton, this.lastButton, boolRef, this.actionButton, this.state, this.statusLabel, this.pageSizes, this.view, this.converter, this.nextIndex, this.dialog, this.cropView, this.mode, this.pageToken, i - 1, false);
                        return;
                    }
                    return;
                }
                return;
            default:
                Ref.BooleanRef boolRef2 = this.adapter;
                if (!boolRef2.element) {
                    Ref.IntRef intRef2 = this.pageIndex;
                    int i2 = intRef2.element;
                    // For example, with pageCount 5, index 4 is the last page and nothing happens,
                    // while index 3 leads to 4.
                    if (i2 < this.pageCount - 1) {
                        // Passes the same state as the back path, but with target i2 + 1.
                        PageUtils.showPreviewPage(this.pageCount, intRef2, this.pageFilters, this.nextButton, this.pageCache, this.prevButton, this.totalLabel, this.pageLabel, this.pager, this.firstButton, this.lastButton, boolRef2, this.actionButton, this.state, this.statusLabel, this.pageSizes, this.view, this.converter, this.nextIndex, this.dialog, this.cropView, this.mode, this.pageToken, i2 + 1, false);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}

/*
 * Applies a previously requested page and mode to the live preview, provided pageCounter and
 * modeFlag still hold the page and mode captured at construction. It clamps requestedPage into the
 * valid index range and copies it and requestedMode into the shared counter and flag. It then
 * shows whatever preview PageUtils has cached, notifies onPageChanged with the new index,
 * refreshes the page controls and finally refits the image. Because the Ref holders are shared,
 * any navigation between creating and running this action makes the check fail, and the action
 * does nothing.
 */
package app.preview;

import android.content.Context;
import android.widget.TextView;

import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

/**
 * The Ref fields are shared holders that other code reads and writes; the plain int and boolean
 * fields are the snapshot this action is compared against.
 */
public final class PageRenderAction implements Function0 {
    public final Ref.IntRef pageCounter;
    public final int expectedPage;
    public final Ref.BooleanRef modeFlag;
    public final boolean expectedMode;
    public final Ref.IntRef requestedPage;
    public final Ref.IntRef pageLimit;
    public final Ref.BooleanRef requestedMode;
    public final Function1 onPageChanged;
    public final ZoomablePreviewView previewView;
    public final LinkedHashMap cachedPages;
    public final TextView titleView;
    public final Context context;
    public final String fileName;
    public final TextView statusView;
    public final MaterialButton zoomInButton;
    public final TextView pageLabel;
    public final MaterialButton prevButton;
    public final MaterialButton nextButton;
    public final String jobId;
    public final Function1 stageCallback;
    public final int pageIndex;
    public final MaterialButton printButton;
    public final Function1 optionsCallback;
    public final MaterialButton cancelButton;
    public final Function1 printOptionsCallback;
    public final String previewPath;

    public PageRenderAction(Ref.IntRef pageCounter, int expectedPage, Ref.BooleanRef modeFlag, boolean expectedMode, Ref.IntRef requestedPage, Ref.IntRef pageLimit, Ref.BooleanRef requestedMode, Function1 onPageChanged, ZoomablePreviewView previewView,
            LinkedHashMap cachedPages, TextView titleView, Context context, String fileName, TextView statusView, MaterialButton zoomInButton, TextView pageLabel,
            MaterialButton prevButton, MaterialButton nextButton, String jobId, Function1 stageCallback, int pageIndex, MaterialButton printButton, Function1 optionsCallback, MaterialButton cancelButton,
            Function1 printOptionsCallback, String previewPath) {
        this.pageCounter = pageCounter;
        this.expectedPage = expectedPage;
        this.modeFlag = modeFlag;
        this.expectedMode = expectedMode;
        this.requestedPage = requestedPage;
        this.pageLimit = pageLimit;
        this.requestedMode = requestedMode;
        this.onPageChanged = onPageChanged;
        this.previewView = previewView;
        this.cachedPages = cachedPages;
        this.titleView = titleView;
        this.context = context;
        this.fileName = fileName;
        this.statusView = statusView;
        this.zoomInButton = zoomInButton;
        this.pageLabel = pageLabel;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
        this.jobId = jobId;
        this.stageCallback = stageCallback;
        this.pageIndex = pageIndex;
        this.printButton = printButton;
        this.optionsCallback = optionsCallback;
        this.cancelButton = cancelButton;
        this.printOptionsCallback = printOptionsCallback;
        this.previewPath = previewPath;
    }

    @Override
    public final Object invoke() {
        Ref.IntRef intRef = this.pageCounter;
        // Only act if the page and mode have not changed in the meantime
        if (intRef.element == this.expectedPage) {
            Ref.BooleanRef boolRef = this.modeFlag;
            if (boolRef.element == this.expectedMode) {
                int i = this.requestedPage.element;
                Ref.IntRef limit = this.pageLimit;
                // The upper bound is pageLimit minus one, floored at zero, so a limit of 0 still
                // gives the range 0..0; coerceIn throws when max is below min.
                int i2 = limit.element - 1;
                // Example: requestedPage 7 with pageLimit 5 becomes 4, and requestedPage -1
                // becomes 0.
                intRef.element = RangesKt.coerceIn(i, 0, i2 < 0 ? 0 : i2);
                boolRef.element = this.requestedMode.element;
                ZoomablePreviewView view = this.previewView;
                // The counter and flag are written before showCachedPreview, which receives the
                // Refs and therefore sees the new values.
                PageUtils.showCachedPreview(view, intRef, limit, this.cachedPages, boolRef);
                Integer valueOf = Integer.valueOf(intRef.element);
                // The listener receives the clamped index, not the raw requested value.
                this.onPageChanged.invoke(valueOf);
                // The controls are refreshed after the listener runs, with the same trailing false
                // as the bitmap-ready path.
                PageUtils.updatePageControls(intRef, this.titleView, this.context, this.fileName, limit, this.statusView, this.zoomInButton, boolRef, this.pageLabel, this.prevButton, this.nextButton, this.jobId, this.stageCallback, this.pageIndex, this.printButton, this.optionsCallback, this.cancelButton, this.printOptionsCallback, this.previewPath, false);
                // The image is refitted last, after the preview and controls reflect the new page.
                view.fitImageToView();
            }
        }
        return Unit.INSTANCE;
    }
}

/*
 * Steps the preview dialog one page back or forward. Each invoke reads the current page from the
 * shared pageCounter holder at that moment, adds or subtracts one, and passes the result to
 * PageUtils.showPage as its last argument. Every view, cache, holder and callback captured at
 * construction goes along with it. This action does no range check of its own, so on page 0 a back
 * step passes -1, and on the last page a forward step passes one past it. The value returned is
 * always Unit.
 */
package app.preview;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.printer.PrintStageMapper;
import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.HashMap;
import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Page-step action for the preview dialog. classId 0 steps back one page and any other value steps
 * forward. Both branches hand every captured view, cache and callback to PageUtils.refreshPreview
 * together with the target page.
 */
public final class PageSwipeAction implements Function0 {
    /**
     * 0 means back. Every other value, 1 or -1 alike, means forward.
     */
    public final int classId;
    public final MainActivity activity;
    public final boolean isColor;
    /**
     * Read at each invoke, not at construction, so consecutive steps start from whatever page the
     * holder has by then.
     */
    public final Ref.IntRef pageCounter;
    public final Ref.ObjectRef pageRange;
    public final String previewPath;
    public final ZoomablePreviewView previewView;
    public final Ref.IntRef scaleIndex;
    public final SettingsAction settings;
    public final MainActivityCallback config;
    public final MainActivityCallback options;
    public final Ref.BooleanRef enabledFlag;
    /**
     * These two are LinkedHashMaps, which keep insertion order, unlike the HashMap caches below.
     */
    public final LinkedHashMap pendingPages;
    public final LinkedHashMap cachedPages;
    public final Ref.IntRef pageLimit;
    public final Ref.BooleanRef dirtyFlag;
    public final TextView titleView;
    public final String fileName;
    public final TextView statusView;
    public final MaterialButton zoomInButton;
    public final TextView pageLabel;
    public final MaterialButton prevButton;
    public final MaterialButton nextButton;
    public final String jobId;
    public final PrintStageMapper renderState;
    /**
     * A fixed index passed through to showPage unchanged. It is not the base of the step, which
     * comes from pageCounter.
     */
    public final int pageIndex;
    public final MaterialButton printButton;
    public final MaterialButton cancelButton;
    public final MainActivityCallback printOptions;
    public final LinearLayout buttonBar;
    /**
     * The same map instances reach showPage on every step this action makes.
     */
    public final HashMap bitmapCache;
    public final HashMap thumbnailCache;
    public final HashMap pendingLoads;
    public final HashMap loadCallbacks;
    public final HashMap errorCache;
    public final Ref.ObjectRef scrollPosition;
    public final Dialog dialog;
    /**
     * Only passed through to showPage. invoke never reads it.
     */
    public final Ref.LongRef listener;
    /**
     * Passed to showPage just before the target page, which fills the last position of the
     * argument list.
     */
    public final PrintJobConfig scope;

    /**
     * classId is the last argument and pageCounter the first, unlike the field order. The
     * references are stored as passed, so the maps and holders are shared with the caller and
     * changes made by either side are seen by both.
     */
    public PageSwipeAction(Ref.IntRef pageCounter, ZoomablePreviewView previewView, Ref.IntRef scaleIndex, MainActivity activity, SettingsAction settings, MainActivityCallback config, Ref.BooleanRef enabledFlag,
            LinkedHashMap pendingPages, LinkedHashMap cachedPages, Ref.IntRef pageLimit, Ref.BooleanRef dirtyFlag, TextView titleView, String fileName, TextView statusView,
            MaterialButton zoomInButton, TextView pageLabel, MaterialButton prevButton, MaterialButton nextButton, String jobId,
            PrintStageMapper renderState, int pageIndex, MaterialButton printButton, MainActivityCallback options, MaterialButton cancelButton, MainActivityCallback printOptions, String previewPath, boolean isColor,
            Ref.ObjectRef pageRange, LinearLayout buttonBar, HashMap bitmapCache, HashMap thumbnailCache, HashMap pendingLoads, HashMap loadCallbacks, HashMap errorCache,
            Ref.ObjectRef scrollPosition, Dialog dialog, Ref.LongRef listener, PrintJobConfig scope, int classId) {
        // classId is assigned first, but nothing here depends on the order of these assignments.
        this.classId = classId;
        this.pageCounter = pageCounter;
        this.previewView = previewView;
        this.scaleIndex = scaleIndex;
        this.activity = activity;
        this.settings = settings;
        this.config = config;
        this.enabledFlag = enabledFlag;
        this.pendingPages = pendingPages;
        this.cachedPages = cachedPages;
        this.pageLimit = pageLimit;
        this.dirtyFlag = dirtyFlag;
        this.titleView = titleView;
        this.fileName = fileName;
        this.statusView = statusView;
        this.zoomInButton = zoomInButton;
        this.pageLabel = pageLabel;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
        this.jobId = jobId;
        this.renderState = renderState;
        this.pageIndex = pageIndex;
        this.printButton = printButton;
        this.options = options;
        this.cancelButton = cancelButton;
        this.printOptions = printOptions;
        this.previewPath = previewPath;
        this.isColor = isColor;
        this.pageRange = pageRange;
        this.buttonBar = buttonBar;
        this.bitmapCache = bitmapCache;
        this.thumbnailCache = thumbnailCache;
        this.pendingLoads = pendingLoads;
        this.loadCallbacks = loadCallbacks;
        this.errorCache = errorCache;
        this.scrollPosition = scrollPosition;
        this.dialog = dialog;
        this.listener = listener;
        this.scope = scope;
    }

    @Override
    public final Object invoke() {
        // The switch has only two outcomes. A third direction would need its own case before
        // default, since default catches everything else.
        switch (this.classId) {
            case 0:
                {
                    // Move to the previous page
                    int i2 = this.pageCounter.element - 1;
                    // For example, with pageCounter.element at 3 the target is 2. The holder
                    // itself is also passed, and this line does not change it.
                    PageUtils.showPage(this.previewView, this.scaleIndex, this.activity, this.pageCounter, this.settings, this.config, this.enabledFlag, this.pendingPages, this.cachedPages, this.pageLimit, this.dirtyFlag, this.titleView, this.fileName, this.statusView, this.zoomInButton, this.pageLabel, this.prevButton, this.nextButton, this.jobId, this.renderState, this.pageIndex, this.printButton, this.options, this.cancelButton, this.printOptions, this.previewPath, this.isColor, this.pageRange, this.buttonBar, this.bitmapCache, this.thumbnailCache, this.pendingLoads, this.loadCallbacks, this.errorCache, this.scrollPosition, this.dialog, this.listener, this.scope, i2);
                    // Unit satisfies Function0's return type, so Kotlin callers see an ordinary
                    // Unit-returning lambda.
                    return Unit.INSTANCE;
                }
            default:
                {
                    // Move to the next page
                    int i2 = this.pageCounter.element + 1;
                    // The argument list matches the branch above and only the target differs, so
                    // the two calls must be changed together.
                    PageUtils.showPage(this.previewView, this.scaleIndex, this.activity, this.pageCounter, this.settings, this.config, this.enabledFlag, this.pendingPages, this.cachedPages, this.pageLimit, this.dirtyFlag, this.titleView, this.fileName, this.statusView, this.zoomInButton, this.pageLabel, this.prevButton, this.nextButton, this.jobId, this.renderState, this.pageIndex, this.printButton, this.options, this.cancelButton, this.printOptions, this.previewPath, this.isColor, this.pageRange, this.buttonBar, this.bitmapCache, this.thumbnailCache, this.pendingLoads, this.loadCallbacks, this.errorCache, this.scrollPosition, this.dialog, this.listener, this.scope, i2);
                    // With pageCounter.element at 3 this target is 4. Nothing here compares it
                    // with pageLimit, which is only passed along.
                    return Unit.INSTANCE;
                }
        }
    }
}

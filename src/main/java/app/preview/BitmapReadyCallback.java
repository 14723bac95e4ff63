/*
 * Shows a newly loaded page bitmap in the preview, but only while the dialog is showing and the
 * shared page counter and mode flag still equal the page and mode this callback was created for.
 * On a match, it records them in requestedPage and requestedMode and lets
 * PageUtils.showCachedPreview and updatePageControls refresh the view and navigation controls. It
 * then animates the new bitmap in with direction and asks PageUtils.startPrefetch to load more
 * pages from the current one. The Ref holders, maps and views are shared with whoever built this
 * callback, so every write here is visible to them. Any mismatch returns Unit without side
 * effects.
 */
package app.preview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.convert.Packed1BitPage;
import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * The snapshot values expectedPage, expectedMode and direction are fixed at construction; only the
 * Ref elements, map contents and views change over time.
 */
public final class BitmapReadyCallback implements Function2 {
    public final Dialog dialog;
    public final Ref.IntRef pageCounter;
    /**
     * The page index captured when the load was requested; comparing it with pageCounter.element
     * detects navigation in the meantime.
     */
    public final int expectedPage;
    public final Ref.BooleanRef modeFlag;
    /**
     * The mode captured together with expectedPage; it is compared with modeFlag.element.
     */
    public final boolean expectedMode;
    public final Ref.IntRef requestedPage;
    public final Ref.BooleanRef requestedMode;
    public final ZoomablePreviewView previewView;
    public final int direction;
    public final Ref.IntRef pageLimit;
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
    public final boolean isColor;
    public final Ref.ObjectRef pageRange;
    public final LinearLayout buttonBar;
    public final HashMap bitmapCache;
    public final HashMap thumbnailCache;
    public final HashMap pendingLoads;
    public final HashMap loadCallbacks;
    public final HashMap errorCache;
    public final Ref.ObjectRef scrollPosition;
    public final LinkedHashMap pendingPages;
    public final Ref.LongRef listener;
    public final PrintJobConfig scope;

    public BitmapReadyCallback(Dialog dialog, Ref.IntRef pageCounter, int expectedPage, Ref.BooleanRef modeFlag, boolean expectedMode, Ref.IntRef requestedPage, Ref.BooleanRef requestedMode, ZoomablePreviewView previewView, int direction,
            Ref.IntRef pageLimit, LinkedHashMap cachedPages, TextView titleView, Context context, String fileName, TextView statusView, MaterialButton zoomInButton, TextView pageLabel,
            MaterialButton prevButton, MaterialButton nextButton, String jobId, Function1 stageCallback, int pageIndex, MaterialButton printButton, Function1 optionsCallback, MaterialButton cancelButton,
            Function1 printOptionsCallback, String previewPath, boolean isColor, Ref.ObjectRef pageRange, LinearLayout buttonBar, HashMap bitmapCache, HashMap thumbnailCache, HashMap pendingLoads,
            HashMap loadCallbacks, HashMap errorCache, Ref.ObjectRef scrollPosition, LinkedHashMap pendingPages, Ref.LongRef listener, PrintJobConfig scope) {
        this.dialog = dialog;
        this.pageCounter = pageCounter;
        this.expectedPage = expectedPage;
        this.modeFlag = modeFlag;
        this.expectedMode = expectedMode;
        this.requestedPage = requestedPage;
        this.requestedMode = requestedMode;
        this.previewView = previewView;
        this.direction = direction;
        this.pageLimit = pageLimit;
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
        this.isColor = isColor;
        this.pageRange = pageRange;
        this.buttonBar = buttonBar;
        this.bitmapCache = bitmapCache;
        this.thumbnailCache = thumbnailCache;
        this.pendingLoads = pendingLoads;
        this.loadCallbacks = loadCallbacks;
        this.errorCache = errorCache;
        this.scrollPosition = scrollPosition;
        this.pendingPages = pendingPages;
        this.listener = listener;
        this.scope = scope;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Bitmap bmp = (Bitmap) obj;
        Packed1BitPage page = (Packed1BitPage) obj2;
        Intrinsics.checkNotNullParameter(bmp, "bmp");
        Dialog dialog = this.dialog;
        // A dismissed dialog skips everything, prefetch included, so this callback starts no
        // further loads after close.
        if (dialog.isShowing()) {
            Ref.IntRef intRef = this.pageCounter;
            int expected = this.expectedPage;
            // Ignore bitmaps for a page or mode that is no longer current
            if (intRef.element == expected) {
                Ref.BooleanRef boolRef = this.modeFlag;
                boolean mode = this.expectedMode;
                if (boolRef.element == mode) {
                    // The shown page and mode are mirrored into requestedPage and requestedMode
                    // before any view work.
                    this.requestedPage.element = expected;
                    this.requestedMode.element = mode;
                    ZoomablePreviewView view = this.previewView;
                    Ref.IntRef limit = this.pageLimit;
                    LinkedHashMap pages = this.cachedPages;
                    // The cached preview and controls are refreshed before the animation, so the
                    // labels and buttons already match the incoming page; the trailing false is
                    // passed through to updatePageControls unchanged.
                    PageUtils.showCachedPreview(view, intRef, limit, pages, boolRef);
                    PageUtils.updatePageControls(intRef, this.titleView, this.context, this.fileName, limit, this.statusView, this.zoomInButton, boolRef, this.pageLabel, this.prevButton, this.nextButton, this.jobId, this.stageCallback, this.pageIndex, this.printButton, this.optionsCallback, this.cancelButton, this.printOptionsCallback, this.previewPath, false);
                    view.setPageAnimated(bmp, this.direction, page);
                    // This value is read after the view calls, so prefetch starts from whatever
                    // intRef holds at that moment; for example, expectedPage 3 gives current 3
                    // unless one of those calls moved the counter.
                    int current = intRef.element;
                    // Prefetch is started last, after the visible page is set, and receives the
                    // same dialog and caches shared with the other callbacks.
                    PageUtils.startPrefetch(boolRef, this.isColor, this.pageRange, this.buttonBar, view, intRef, limit, pages, this.bitmapCache, this.thumbnailCache, this.pendingLoads, this.loadCallbacks, this.errorCache, this.scrollPosition, dialog, this.pendingPages, this.listener, this.scope, current);
                }
            }
        }
        return Unit.INSTANCE;
    }
}

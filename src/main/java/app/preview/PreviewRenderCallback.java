/*
 * Receives a rendered Bitmap and its Packed1BitPage and shows them only if the dialog is still
 * open and the live page and colour mode still match the values captured at construction. An
 * accepted result records the page and mode as shown, refreshes the cached preview and the
 * controls, hands the bitmap to the view, animated or not according to kind, and then starts a
 * prefetch from the current page. A stale result does nothing, so a slow render can never
 * overwrite a newer selection. The Refs and caches are shared with the other preview callbacks,
 * which is how the stale check sees the current state.
 */
package app.preview;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import app.convert.Packed1BitPage;
import app.printer.PrintStageMapper;
import app.render.PageUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class PreviewRenderCallback implements Function2 {
    // kinds 0 to 2 show the page animated, any other kind shows it directly
    public final int kind;
    /**
     * Results are applied only while this dialog is showing; it is also passed on to
     * startPrefetch.
     */
    public final Dialog $this_attach;
    /**
     * Live selected page shared with the other callbacks; other code may change it while a render
     * is in flight.
     */
    public final Ref.IntRef $previewPage;
    /**
     * Value the selected page had when this callback was built; a mismatch at invoke marks the
     * result as stale.
     */
    public final int $expectedPage;
    /**
     * Live colour mode flag, checked against $expectedWhite the same way the page is checked.
     */
    public final Ref.BooleanRef $previewUseWhite;
    public final boolean $expectedWhite;
    /**
     * Written only when a result is accepted, so it reflects the page the view actually holds.
     */
    public final Ref.IntRef $shownPage;
    /**
     * Set together with $shownPage, so the page and mode are always recorded as a pair.
     */
    public final Ref.BooleanRef $shownWhite;
    public final ZoomablePreviewView $preview;
    public final Ref.IntRef $maxPages;
    public final LinkedHashMap $dlgPreviewCache;
    public final TextView $title;
    public final MainActivity $owner;
    public final String $tone;
    public final TextView $subtitle;
    public final MaterialButton $keepOpen;
    public final TextView $previewHint;
    public final MaterialButton $action;
    public final MaterialButton $progressHint;
    public final String $details;
    public final PrintStageMapper $dims;
    public final int $gifFrameDelayMs;
    public final MaterialButton $infoText;
    public final MainActivityCallback $pagesDefined;
    public final MaterialButton $isContinuousDefined;
    public final MainActivityCallback $confirmAction;
    public final String $hintText;
    public final boolean $animInfinite;
    public final Ref.ObjectRef $thumbsTask;
    public final LinearLayout $root;
    public final HashMap $dlgPreviewFitScale;
    public final HashMap $dlgPagePreviewFitScaleBaseZoomArea;
    public final HashMap $dlgPageMeasuredWidthCache;
    public final HashMap $dlgPageMeasuredHeightCache;
    public final HashMap $dlgPageLeftCache;
    public final Ref.ObjectRef $pendingPreviewTask;
    public final LinkedHashMap $dlgThumbCache;
    public final Ref.LongRef $docRevision;
    public final PrintJobConfig $controller;

    /**
     * Only stores arguments; the Refs and maps are kept by reference, so invoke compares against
     * their state at call time, not at construction.
     */
    public PreviewRenderCallback(Dialog dialog, Ref.IntRef previewPage, int expectedPage, Ref.BooleanRef previewUseWhite,
            boolean expectedWhite, Ref.IntRef shownPage, Ref.BooleanRef shownWhite, ZoomablePreviewView preview,
            Ref.IntRef maxPages, LinkedHashMap dlgPreviewCache, TextView title, MainActivity owner, String tone,
            TextView subtitle, MaterialButton keepOpen, TextView previewHint, MaterialButton action,
            MaterialButton progressHint, String details, PrintStageMapper dims, int gifFrameDelayMs,
            MaterialButton infoText, MainActivityCallback pagesDefined, MaterialButton isContinuousDefined,
            MainActivityCallback confirmAction, String hintText, boolean animInfinite, Ref.ObjectRef thumbsTask,
            LinearLayout root, HashMap dlgPreviewFitScale, HashMap dlgPagePreviewFitScaleBaseZoomArea,
            HashMap dlgPageMeasuredWidthCache, HashMap dlgPageMeasuredHeightCache, HashMap dlgPageLeftCache,
            Ref.ObjectRef pendingPreviewTask, LinkedHashMap dlgThumbCache, Ref.LongRef docRevision,
            PrintJobConfig controller, int kind) {
        this.kind = kind;
        this.$this_attach = dialog;
        this.$previewPage = previewPage;
        this.$expectedPage = expectedPage;
        this.$previewUseWhite = previewUseWhite;
        this.$expectedWhite = expectedWhite;
        this.$shownPage = shownPage;
        this.$shownWhite = shownWhite;
        this.$preview = preview;
        this.$maxPages = maxPages;
        this.$dlgPreviewCache = dlgPreviewCache;
        this.$title = title;
        this.$owner = owner;
        this.$tone = tone;
        this.$subtitle = subtitle;
        this.$keepOpen = keepOpen;
        this.$previewHint = previewHint;
        this.$action = action;
        this.$progressHint = progressHint;
        this.$details = details;
        this.$dims = dims;
        this.$gifFrameDelayMs = gifFrameDelayMs;
        this.$infoText = infoText;
        this.$pagesDefined = pagesDefined;
        this.$isContinuousDefined = isContinuousDefined;
        this.$confirmAction = confirmAction;
        this.$hintText = hintText;
        this.$animInfinite = animInfinite;
        this.$thumbsTask = thumbsTask;
        this.$root = root;
        this.$dlgPreviewFitScale = dlgPreviewFitScale;
        this.$dlgPagePreviewFitScaleBaseZoomArea = dlgPagePreviewFitScaleBaseZoomArea;
        this.$dlgPageMeasuredWidthCache = dlgPageMeasuredWidthCache;
        this.$dlgPageMeasuredHeightCache = dlgPageMeasuredHeightCache;
        this.$dlgPageLeftCache = dlgPageLeftCache;
        this.$pendingPreviewTask = pendingPreviewTask;
        this.$dlgThumbCache = dlgThumbCache;
        this.$docRevision = docRevision;
        this.$controller = controller;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The casts throw ClassCastException for other types; only bmp is null-checked, so a null
        // packed page passes through to the view calls.
        Bitmap bmp = (Bitmap) obj;
        Packed1BitPage packed = (Packed1BitPage) obj2;
        Intrinsics.checkNotNullParameter(bmp, "bmp");
        // ignore results for a page or colour mode the dialog no longer shows
        if (this.$this_attach.isShowing() && this.$previewPage.element == this.$expectedPage && this.$previewUseWhite.element == this.$expectedWhite) {
            // Example: with $expectedPage 2 and $previewPage.element 3 the check above fails and
            // $shownPage keeps its old value.
            this.$shownPage.element = this.$expectedPage;
            this.$shownWhite.element = this.$expectedWhite;
            PageUtils.showCachedPreview(this.$preview, this.$previewPage, this.$maxPages, this.$dlgPreviewCache, this.$previewUseWhite);
            // Passes false, where PreviewDialogUpdater passes true before the render was
            // requested.
            PageUtils.updatePageControls(this.$previewPage, this.$title, this.$owner, this.$tone, this.$maxPages, this.$subtitle, this.$keepOpen, this.$previewUseWhite, this.$previewHint, this.$action, this.$progressHint, this.$details, this.$dims, this.$gifFrameDelayMs, this.$infoText, this.$pagesDefined, this.$isContinuousDefined, this.$confirmAction, this.$hintText, false);
            // kind never changes after construction; PreviewDialogUpdater builds this callback
            // with 0, so its results take the animated path.
            switch (this.kind) {
                case 0:
                case 1:
                case 2:
                    // The second argument is the literal 0; packed is passed as received, possibly
                    // null.
                    this.$preview.setPageAnimated(bmp, 0, packed);
                    break;
                default:
                    this.$preview.setPage(bmp, packed);
                    break;
            }
            // Read again from the shared Ref rather than using $expectedPage, so any change made
            // by the calls above is picked up.
            int currentPage = this.$previewPage.element;
            // Prefetch starts only for accepted results, so a stale bitmap never triggers further
            // work.
            PageUtils.startPrefetch(this.$previewUseWhite, this.$animInfinite, this.$thumbsTask, this.$root, this.$preview, this.$previewPage, this.$maxPages, this.$dlgPreviewCache, this.$dlgPreviewFitScale, this.$dlgPagePreviewFitScaleBaseZoomArea, this.$dlgPageMeasuredWidthCache, this.$dlgPageMeasuredHeightCache, this.$dlgPageLeftCache, this.$pendingPreviewTask, this.$this_attach, this.$dlgThumbCache, this.$docRevision, this.$controller, currentPage);
        }
        // Unit is returned on both paths; a stale result is dropped without any signal to the
        // caller.
        return Unit.INSTANCE;
    }
}

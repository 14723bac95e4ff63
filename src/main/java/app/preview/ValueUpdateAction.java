/*
 * Applies a requested page and generating flag to the preview dialog as a deferred Function0. It
 * uses the same staleness check as the page-control refresh: it acts only if the page and
 * generating flag still equal the values captured at construction. On a match it clamps the
 * requested page into the document and copies the pending generating flag into the live one. It
 * then reports both new values through the two callbacks, shows the cached preview for the page
 * and redraws the page controls. The holders are written before showCachedPreview and
 * updatePageControls run, because both receive those same holders and so see the new page and
 * flag.
 */
package app.preview;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import app.printer.PrintStageMapper;
import app.render.PageUtils;

import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

public final class ValueUpdateAction implements Function0 {
    public final Ref.IntRef $previewPage;
    public final int $expectedPage;
    public final Ref.BooleanRef $generating;
    public final boolean $generatingSnapshot;
    /**
     * Requested page, read only at invoke time; it may lie outside the document.
     */
    public final Ref.IntRef $value;
    public final Ref.IntRef $maxPages;
    /**
     * Generating flag to apply, copied into $generating when the action runs.
     */
    public final Ref.BooleanRef $temp;
    /**
     * Receives the new generating flag after it is applied.
     */
    public final MainActivityCallback $generatingState;
    /**
     * Receives the clamped page number after it is applied.
     */
    public final MainActivityCallback $pageState;
    public final ZoomablePreviewView $preview;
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

    public ValueUpdateAction(Ref.IntRef intRef, int expectedPage, Ref.BooleanRef boolRef, boolean generatingSnapshot,
            Ref.IntRef intRef2, Ref.IntRef intRef3, Ref.BooleanRef boolRef2, MainActivityCallback generatingState,
            MainActivityCallback pageState, ZoomablePreviewView preview, LinkedHashMap dlgPreviewCache, TextView title,
            MainActivity owner, String tone, TextView subtitle, MaterialButton keepOpen, TextView previewHint,
            MaterialButton action, MaterialButton progressHint, String details, PrintStageMapper dims,
            int gifFrameDelayMs, MaterialButton infoText, MainActivityCallback pagesDefined,
            MaterialButton isContinuousDefined, MainActivityCallback confirmAction, String hintText) {
        this.$previewPage = intRef;
        this.$expectedPage = expectedPage;
        this.$generating = boolRef;
        this.$generatingSnapshot = generatingSnapshot;
        this.$value = intRef2;
        this.$maxPages = intRef3;
        this.$temp = boolRef2;
        this.$generatingState = generatingState;
        this.$pageState = pageState;
        this.$preview = preview;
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
    }

    @Override
    public final Object invoke() {
        // A page or generating change after construction means a newer action owns the state, so
        // this one does nothing.
        if (this.$previewPage.element == this.$expectedPage && this.$generating.element == this.$generatingSnapshot) {
            // With an empty document, maxPages 0 gives lastPage -1, and the next line raises the
            // upper bound to 0 so coerceIn never gets a maximum below its minimum.
            int lastPage = this.$maxPages.element - 1;
            // keep the requested page inside the document
            this.$previewPage.element = RangesKt.coerceIn(this.$value.element, 0, lastPage < 0 ? 0 : lastPage);
            // A chained assignment: the live flag takes $temp's value, and the same value is kept
            // locally for the callback.
            boolean generating = this.$generating.element = this.$temp.element;
            this.$generatingState.setValue(generating);
            Integer page = this.$previewPage.element;
            this.$pageState.setValue(page);
            // Runs after both holders are updated, so the cached image shown matches the clamped
            // page.
            PageUtils.showCachedPreview(this.$preview, this.$previewPage, this.$maxPages, this.$dlgPreviewCache, this.$generating);
            // The controls are redrawn last, from the holders just set, with the same trailing
            // false as the plain refresh action.
            PageUtils.updatePageControls(this.$previewPage, this.$title, this.$owner, this.$tone, this.$maxPages, this.$subtitle, this.$keepOpen, this.$generating, this.$previewHint, this.$action, this.$progressHint, this.$details, this.$dims, this.$gifFrameDelayMs, this.$infoText, this.$pagesDefined, this.$isContinuousDefined, this.$confirmAction, this.$hintText, false);
        }
        return Unit.INSTANCE;
    }
}

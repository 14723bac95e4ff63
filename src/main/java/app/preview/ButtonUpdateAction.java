/*
 * Redraws the preview's page controls later, as a Kotlin Function0, but only if the preview state
 * has not moved since the action was built. The constructor stores shared mutable holders for the
 * page and the generating flag, along with fixed copies of their values at that moment. invoke
 * compares the two and, on a match, passes every captured view and value to
 * PageUtils.updatePageControls. Any change to the page or the flag in between turns the call into
 * a no-op.
 */
package app.preview;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;

import app.printer.PrintStageMapper;
import app.render.PageUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class ButtonUpdateAction implements Function0 {
    // every kind performs the same refresh
    public final int kind;
    /**
     * Shared with the code that built this action, so it may hold a different page by the time
     * invoke runs.
     */
    public final Ref.IntRef $previewPage;
    /**
     * Page number captured at construction; invoke checks it against $previewPage to detect a
     * stale refresh.
     */
    public final int $expectedPage;
    public final Ref.BooleanRef $generating;
    /**
     * Copy of $generating taken at construction; the refresh runs only if the live flag still has
     * this value.
     */
    public final boolean $generatingSnapshot;
    public final TextView $title;
    public final MainActivity $owner;
    public final String $tone;
    /**
     * Shared page-count holder, passed through unread so the refresh sees the current count.
     */
    public final Ref.IntRef $maxPages;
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

    /**
     * The holders are read when invoke runs, while $expectedPage and $generatingSnapshot stay fixed
     * from construction.
     */
    public ButtonUpdateAction(Ref.IntRef intRef, int expectedPage, Ref.BooleanRef boolRef, boolean generatingSnapshot,
            TextView title, MainActivity owner, String tone, Ref.IntRef intRef2, TextView subtitle,
            MaterialButton keepOpen, TextView previewHint, MaterialButton action, MaterialButton progressHint,
            String details, PrintStageMapper dims, int gifFrameDelayMs, MaterialButton infoText,
            MainActivityCallback pagesDefined, MaterialButton isContinuousDefined, MainActivityCallback confirmAction,
            String hintText, int kind) {
        this.kind = kind;
        this.$previewPage = intRef;
        this.$expectedPage = expectedPage;
        this.$generating = boolRef;
        this.$generatingSnapshot = generatingSnapshot;
        this.$title = title;
        this.$owner = owner;
        this.$tone = tone;
        this.$maxPages = intRef2;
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
        // For example, an action built with $expectedPage 3 does nothing if the user has since
        // moved to page 4 or generation has started or stopped.
        if (this.$previewPage.element == this.$expectedPage && this.$generating.element == this.$generatingSnapshot) {
            PageUtils.updatePageControls(this.$previewPage, this.$title, this.$owner, this.$tone, this.$maxPages, this.$subtitle, this.$keepOpen, this.$generating, this.$previewHint, this.$action, this.$progressHint, this.$details, this.$dims, this.$gifFrameDelayMs, this.$infoText, this.$pagesDefined, this.$isContinuousDefined, this.$confirmAction, this.$hintText, false);
        }
        // Kotlin's Function0 needs a return value, so Unit stands in for "no result".
        return Unit.INSTANCE;
    }
}

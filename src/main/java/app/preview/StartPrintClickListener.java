/*
 * Starts the print run from the preview dialog when its start button is tapped. A click sets the
 * lock, disables and relabels the start button, and refreshes the dialog through
 * PageUtils.refreshDialogState. It then launches a TileLoadingJob coroutine in the dialog's scope,
 * handing it the page lists, rotations, page map, render config and dialog views. The lock is a
 * shared BooleanRef that this listener sets but never clears, so releasing it is left to the other
 * code that holds it.
 */
package app.preview;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.ui.MainActivity;

import java.util.LinkedHashMap;
import java.util.List;

import app.convert.PageContentBounds;
import app.render.PageUtils;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class StartPrintClickListener implements android.view.View.OnClickListener {
    public final PageRenderFunction config;
    public final IntRef countState;
    public final MainActivity activity;
    public final MaterialButton cancelButton;
    public final Dialog dialog;
    public final CoroutineScope scope;
    public final MaterialButton startButton;
    public final PageContentBounds[] previews;
    public final int[] rotations;
    public final IntRef indexState;
    public final LinkedHashMap pageMap;
    public final BooleanRef lock;
    public final List[] pageLists;
    public final int pageCount;
    public final IntRef progressState;
    public final TextView summaryView;
    public final MainActivityCallback callback;
    public final MaterialButton tertiaryButton;
    public final TextView statusView;

    public StartPrintClickListener(BooleanRef lock, MaterialButton startButton, MainActivity activity, CoroutineScope scope, TextView statusView, IntRef progressState, int pageCount, TextView summaryView, MaterialButton cancelButton, MaterialButton tertiaryButton, List[] pageLists, IntRef indexState, IntRef countState, int[] rotations, LinkedHashMap pageMap, PageRenderFunction config, Dialog dialog, MainActivityCallback callback, PageContentBounds[] previews) {
        this.lock = lock;
        this.startButton = startButton;
        this.activity = activity;
        this.scope = scope;
        this.statusView = statusView;
        this.progressState = progressState;
        this.pageCount = pageCount;
        this.summaryView = summaryView;
        this.cancelButton = cancelButton;
        this.tertiaryButton = tertiaryButton;
        this.pageLists = pageLists;
        this.indexState = indexState;
        this.countState = countState;
        this.rotations = rotations;
        this.pageMap = pageMap;
        this.config = config;
        this.dialog = dialog;
        this.callback = callback;
        this.previews = previews;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // A second tap while the lock is set returns here, so this listener starts at most one job
        // until the lock is released.
        if (this.lock.element) {
            return;
        }
        // Set before the refresh and the launch, and left set afterwards.
        this.lock.element = true;
        this.startButton.setEnabled(false);
        // The new label comes from the string resource R.string.invalid and is shown while the
        // button is disabled.
        this.startButton.setText(this.activity.getString(R.string.invalid));
        PageUtils.refreshDialogState(this.statusView, this.activity, this.progressState, this.pageCount, this.summaryView, this.cancelButton, this.lock, this.tertiaryButton, this.startButton, this.pageLists, this.indexState);
        // Launched with an empty extra context and the default start, so the job runs in the
        // scope's own context and is scheduled at once; onClick returns without waiting for it.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TileLoadingJob(this.pageCount, this.countState, this.pageLists, this.rotations, this.pageMap, this.config, this.dialog, this.callback, this.lock, this.startButton, this.previews, this.indexState, this.statusView, this.activity, this.progressState, this.summaryView, this.cancelButton, this.tertiaryButton, null));
    }
}

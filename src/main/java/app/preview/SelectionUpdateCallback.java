/*
 * Receives an updated list for the page at indexState, stores a mutable copy of it and makes that
 * page the selected one. It then asks PageUtils.refreshDialogState to update the dialog's labels
 * and buttons. The arrays and Ref holders are shared by reference with the dialog's other
 * listeners, so they see these changes at once.
 */
package app.preview;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;

import java.util.List;

import app.render.PageUtils;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;

public final class SelectionUpdateCallback implements Function1 {
    public final MainActivity activity;
    public final MaterialButton actionButton;
    public final int pageCount;
    public final List[] pageLists;
    public final IntRef selectionState;
    public final boolean[] selected;
    public final IntRef countState;
    public final TextView statusView;
    public final IntRef indexState;
    public final MaterialButton deleteButton;
    public final MaterialButton startButton;
    public final BooleanRef lock;
    public final TextView summaryView;

    public SelectionUpdateCallback(List[] pageLists, IntRef indexState, boolean[] selected, IntRef selectionState, int pageCount, TextView summaryView, MainActivity activity, TextView statusView, MaterialButton startButton, BooleanRef lock, MaterialButton actionButton, MaterialButton deleteButton, IntRef countState) {
        this.pageLists = pageLists;
        this.indexState = indexState;
        this.selected = selected;
        this.selectionState = selectionState;
        this.pageCount = pageCount;
        this.summaryView = summaryView;
        this.activity = activity;
        this.statusView = statusView;
        this.startButton = startButton;
        this.lock = lock;
        this.actionButton = actionButton;
        this.deleteButton = deleteButton;
        this.countState = countState;
    }

    @Override
    public final Object invoke(Object obj) {
        List updated = (List) obj;
        // A null argument fails here, before any state is touched.
        Intrinsics.checkNotNullParameter(updated, "updated");
        int index = this.indexState.element;
        // Copied with toMutableList, so later changes to the caller's list do not reach the stored
        // one.
        this.pageLists[index] = CollectionsKt.toMutableList(updated);
        // The page becomes marked, and selectionState points at it, replacing any earlier
        // selection index.
        this.selected[index] = true;
        IntRef selection = this.selectionState;
        selection.element = index;
        int count = this.pageCount;
        // Drop the cached lists of pages that are not selected
        for (int i = 0; i < count; i++) {
            // Example: with four pages, index 1 and only page 3 marked, the lists of pages 0 and 2
            // are cleared, while pages 1 and 3 keep theirs.
            if (i != this.indexState.element && !this.selected[i]) {
                this.pageLists[i] = null;
            }
        }
        PageUtils.refreshDialogState(this.summaryView, this.activity, this.indexState, this.pageCount, this.statusView, this.startButton, this.lock, this.actionButton, this.deleteButton, this.pageLists, this.countState);
        // Returns Unit because the result carries no data.
        return Unit.INSTANCE;
    }
}

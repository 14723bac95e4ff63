/*
 * Handles the four page buttons of the preview dialog and chooses the action from mode. Modes 0
 * and 1 switch indexState to 2 or 3 and reset every page's selection and cached list, mode 2
 * rotates the current page by 90 degrees, and mode 3 drops the current page's own selection. The
 * dialog's state lives in Ref holders and arrays passed in by reference, so changes made here are
 * seen by every other holder of them. Every action does nothing while lock is set, and each ends
 * by calling PageUtils.showPreviewPage to redraw with the changed state.
 */
package app.preview;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import app.convert.PageContentBounds;
import app.render.PageUtils;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlinx.coroutines.CoroutineScope;

public final class PageActionClickListener implements android.view.View.OnClickListener {
    public final PageRenderFunction config;
    public final IntRef countState;
    public final MainActivity activity;
    public final MaterialButton cancelButton;
    public final Dialog dialog;
    public final CoroutineScope scope;
    public final MaterialButton startButton;
    /**
     * Per-page cached content bounds; an entry is set to null when that page's rotation changes.
     */
    public final PageContentBounds[] previews;
    /**
     * Per-page rotation in degrees; mode 2 steps it by 90 and wraps it at 360.
     */
    public final int[] rotations;
    public final CropView selector;
    public final IntRef indexState;
    /**
     * Chooses the branch in onClick: 0 and 1 reset to a target value, 2 rotates, and 3 or any
     * other value takes the deselect branch.
     */
    public final int mode;
    public final LinkedHashMap pageMap;
    /**
     * Shared busy flag; while it is true, every click here returns at once.
     */
    public final BooleanRef lock;
    /**
     * Per-page lists, indexed like selected and rotations; a null entry means that page has no
     * stored list.
     */
    public final List[] pageLists;
    public final int pageCount;
    public final MaterialButton deleteButton;
    public final MaterialButton printButton;
    public final MaterialButton rotateButton;
    public final TextView summaryView;
    public final IntRef selectionState;
    /**
     * Marks pages that keep their own settings; in mode 2, unmarked pages follow the current
     * page's rotation.
     */
    public final boolean[] selected;
    public final TextView infoView;
    public final ObjectRef rangeState;
    public final TextView statusView;

    /**
     * Constructor for modes 0 and 1, where the caller supplies the mode; the other two
     * constructors fix it to 2 and 3.
     */
    public PageActionClickListener(BooleanRef lock, IntRef indexState, boolean[] selected, IntRef selectionState, List[] pageLists, IntRef countState, int pageCount, ObjectRef rangeState, CoroutineScope scope, MaterialButton startButton, MaterialButton cancelButton, TextView summaryView, MainActivity activity, TextView statusView, MaterialButton deleteButton, MaterialButton rotateButton, MaterialButton printButton, int[] rotations, LinkedHashMap pageMap, TextView infoView, PageRenderFunction config, Dialog dialog, CropView selector, PageContentBounds[] previews, int mode) {
        this.mode = mode;
        this.lock = lock;
        this.indexState = indexState;
        this.selected = selected;
        this.selectionState = selectionState;
        this.pageLists = pageLists;
        this.countState = countState;
        this.pageCount = pageCount;
        this.rangeState = rangeState;
        this.scope = scope;
        this.startButton = startButton;
        this.cancelButton = cancelButton;
        this.summaryView = summaryView;
        this.activity = activity;
        this.statusView = statusView;
        this.deleteButton = deleteButton;
        this.rotateButton = rotateButton;
        this.printButton = printButton;
        this.rotations = rotations;
        this.pageMap = pageMap;
        this.infoView = infoView;
        this.config = config;
        this.dialog = dialog;
        this.selector = selector;
        this.previews = previews;
    }

    /**
     * Builds a mode 2 (rotate) listener; apart from the fixed mode, only the parameter order
     * differs from the other constructors.
     */
    public PageActionClickListener(BooleanRef lock, int[] rotations, IntRef indexState, PageContentBounds[] previews, List[] pageLists, boolean[] selected, int pageCount, ObjectRef rangeState, CoroutineScope scope, IntRef selectionState, MaterialButton startButton, MaterialButton cancelButton, TextView summaryView, MainActivity activity, TextView statusView, MaterialButton deleteButton, MaterialButton rotateButton, MaterialButton printButton, LinkedHashMap pageMap, TextView infoView, PageRenderFunction config, Dialog dialog, CropView selector, IntRef countState) {
        this.mode = 2;
        this.lock = lock;
        this.rotations = rotations;
        this.indexState = indexState;
        this.previews = previews;
        this.pageLists = pageLists;
        this.selected = selected;
        this.pageCount = pageCount;
        this.rangeState = rangeState;
        this.scope = scope;
        this.selectionState = selectionState;
        this.startButton = startButton;
        this.cancelButton = cancelButton;
        this.summaryView = summaryView;
        this.activity = activity;
        this.statusView = statusView;
        this.deleteButton = deleteButton;
        this.rotateButton = rotateButton;
        this.printButton = printButton;
        this.pageMap = pageMap;
        this.infoView = infoView;
        this.config = config;
        this.dialog = dialog;
        this.selector = selector;
        this.countState = countState;
    }

    /**
     * Builds a mode 3 listener, which clears the current page's own selection.
     */
    public PageActionClickListener(BooleanRef lock, boolean[] selected, IntRef indexState, IntRef selectionState, List[] pageLists, int pageCount, ObjectRef rangeState, CoroutineScope scope, IntRef countState, MaterialButton startButton, MaterialButton cancelButton, TextView summaryView, MainActivity activity, TextView statusView, MaterialButton deleteButton, MaterialButton rotateButton, MaterialButton printButton, int[] rotations, LinkedHashMap pageMap, TextView infoView, PageRenderFunction config, Dialog dialog, CropView selector, PageContentBounds[] previews) {
        this.mode = 3;
        this.lock = lock;
        this.selected = selected;
        this.indexState = indexState;
        this.selectionState = selectionState;
        this.pageLists = pageLists;
        this.pageCount = pageCount;
        this.rangeState = rangeState;
        this.scope = scope;
        this.countState = countState;
        this.startButton = startButton;
        this.cancelButton = cancelButton;
        this.summaryView = summaryView;
        this.activity = activity;
        this.statusView = statusView;
        this.deleteButton = deleteButton;
        this.rotateButton = rotateButton;
        this.printButton = printButton;
        this.rotations = rotations;
        this.pageMap = pageMap;
        this.infoView = infoView;
        this.config = config;
        this.dialog = dialog;
        this.selector = selector;
        this.previews = previews;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                BooleanRef lock = this.lock;
                // Returns early when busy or when indexState already holds 2, so a repeated tap
                // does not wipe the state and redraw again.
                if (lock.element || this.indexState.element == 2) {
                    return;
                }
                IntRef indexRef = this.indexState;
                indexRef.element = 2;
                boolean[] selected = this.selected;
                // Switching resets every page: no page stays marked as selected, selectionState
                // falls to -1, and every cached list is cleared.
                Arrays.fill(selected, false);
                IntRef selectionRef = this.selectionState;
                selectionRef.element = -1;
                List[] lists = this.pageLists;
                Arrays.fill(lists, 0, lists.length, null);
                int count = this.countState.element;
                PageUtils.showPreviewPage(this.pageCount, this.countState, this.rangeState, this.scope, indexRef, this.startButton, this.cancelButton, this.summaryView, this.activity, this.statusView, this.deleteButton, lock, this.rotateButton, this.printButton, lists, this.rotations, this.pageMap, this.infoView, this.config, this.dialog, this.selector, this.previews, selectionRef, count, true);
                return;
            }
            case 1: {
                BooleanRef lock = this.lock;
                // The same reset as mode 0, with 3 as the target value.
                if (lock.element || this.indexState.element == 3) {
                    return;
                }
                IntRef indexRef = this.indexState;
                indexRef.element = 3;
                boolean[] selected = this.selected;
                Arrays.fill(selected, false);
                IntRef selectionRef = this.selectionState;
                selectionRef.element = -1;
                List[] lists = this.pageLists;
                Arrays.fill(lists, 0, lists.length, null);
                int count = this.countState.element;
                PageUtils.showPreviewPage(this.pageCount, this.countState, this.rangeState, this.scope, indexRef, this.startButton, this.cancelButton, this.summaryView, this.activity, this.statusView, this.deleteButton, lock, this.rotateButton, this.printButton, lists, this.rotations, this.pageMap, this.infoView, this.config, this.dialog, this.selector, this.previews, selectionRef, count, true);
                return;
            }
            case 2: {
                BooleanRef lock = this.lock;
                // Rotation checks only the lock, so each repeated tap turns the page again.
                if (lock.element) {
                    return;
                }
                IntRef indexRef = this.indexState;
                int index = indexRef.element;
                int[] rotations = this.rotations;
                // Example: a page at 270 degrees goes to (270 + 90) % 360 = 0, so four taps bring
                // it back to where it started.
                int rotation = (rotations[index] + 90) % 360;
                rotations[index] = rotation;
                PageContentBounds[] previews = this.previews;
                // The rotated page loses its cached bounds, its list and its selected flag, so it
                // is built again with the new rotation.
                previews[index] = null;
                List[] lists = this.pageLists;
                lists[index] = null;
                boolean[] selected = this.selected;
                selected[index] = false;
                int count = this.pageCount;
                // Pages without their own selection take over the new rotation
                for (int i = 0; i < count; i++) {
                    // Example: with selected = {false, true, false} and index 0 turned to 90, page
                    // 2 also becomes 90 and loses its caches, while page 1 keeps its own rotation.
                    if (i != indexRef.element && !selected[i]) {
                        rotations[i] = rotation;
                        previews[i] = null;
                        lists[i] = null;
                    }
                }
                PageUtils.showPreviewPage(count, indexRef, this.rangeState, this.scope, this.selectionState, this.startButton, this.cancelButton, this.summaryView, this.activity, this.statusView, this.deleteButton, lock, this.rotateButton, this.printButton, lists, rotations, this.pageMap, this.infoView, this.config, this.dialog, this.selector, previews, this.countState, indexRef.element, true);
                return;
            }
            default: {
                BooleanRef lock = this.lock;
                if (lock.element) {
                    return;
                }
                IntRef indexRef = this.indexState;
                int index = indexRef.element;
                // The current page stops being selected before the scan below, so the search
                // cannot pick it again.
                this.selected[index] = false;
                IntRef selectionRef = this.selectionState;
                // The selection has to move only when it pointed at the current page; otherwise it
                // stays where it was.
                if (selectionRef.element == index) {
                    // Move the selection to the first page still selected, or -1
                    boolean[] selected = this.selected;
                    // Example: selected = {false, false, true} after page 0 was cleared gives
                    // first = 2; an all-false array gives -1.
                    int length = selected.length;
                    int first = 0;
                    while (true) {
                        if (first >= length) {
                            first = -1;
                            break;
                        } else if (selected[first]) {
                            break;
                        } else {
                            first++;
                        }
                    }
                    selectionRef.element = first;
                }
                int current = indexRef.element;
                List[] lists = this.pageLists;
                // Only the current page's list is dropped; its rotation and cached bounds stay as
                // they were.
                lists[current] = null;
                PageUtils.showPreviewPage(this.pageCount, indexRef, this.rangeState, this.scope, this.countState, this.startButton, this.cancelButton, this.summaryView, this.activity, this.statusView, this.deleteButton, lock, this.rotateButton, this.printButton, lists, this.rotations, this.pageMap, this.infoView, this.config, this.dialog, this.selector, this.previews, selectionRef, current, true);
                return;
            }
        }
    }
}

/*
 * Looks ahead from the page the preview dialog was on when this task was scheduled, which is the
 * page $limitPages holds. When run, it first empties the shared pending-task slot. It then checks
 * that the dialog is still showing and that the current index and white-mode flag still match the
 * captured values. If so, it keeps whichever of the next and previous pages lie inside the
 * document and have no entry in the preview cache for the captured mode. It hands those pages,
 * with every shared cache and holder, to PageUtils.scheduleNextPage, starting at position 0.
 */
package app.preview;

import android.app.Dialog;

import app.render.PageUtils;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

/** Preloads the pages next to the current one once the preview dialog is still showing that page. */
public final class PagePreviewTask implements Runnable {
    /**
     * Slot where the caller keeps the scheduled task; run empties it so the caller can see nothing
     * is pending.
     */
    public final Ref.ObjectRef $pendingPreviewTask;
    public final Dialog $this_attach;
    public final Ref.IntRef $currentIndex;
    /**
     * Page index the task was scheduled for, compared with $currentIndex at run time.
     */
    public final int $limitPages;
    public final Ref.BooleanRef $dlgPreviewUseWhite;
    public final boolean $whiteMode;
    public final Ref.IntRef $maxPages;
    public final LinkedHashMap $dlgPreviewCache;
    public final ZoomablePreviewView preview;
    public final LinkedHashMap $dlgThumbCache;
    public final HashMap $dlgPreviewFitScale;
    public final HashMap $dlgPagePreviewFitScaleBaseZoomArea;
    public final HashMap $dlgPageMeasuredWidthCache;
    public final HashMap $dlgPageMeasuredHeightCache;
    public final HashMap $dlgPageLeftCache;
    public final Ref.LongRef $docRevision;
    public final PrintJobConfig $controller;

    public PagePreviewTask(Ref.ObjectRef pendingPreviewTask, Dialog dialog, Ref.IntRef currentIndex, int limitPages,
            Ref.BooleanRef dlgPreviewUseWhite, boolean whiteMode, Ref.IntRef maxPages, LinkedHashMap dlgPreviewCache,
            ZoomablePreviewView zoomablePreviewView, LinkedHashMap dlgThumbCache, HashMap dlgPreviewFitScale,
            HashMap dlgPagePreviewFitScaleBaseZoomArea, HashMap dlgPageMeasuredWidthCache,
            HashMap dlgPageMeasuredHeightCache, HashMap dlgPageLeftCache, Ref.LongRef docRevision,
            PrintJobConfig controller) {
        this.$pendingPreviewTask = pendingPreviewTask;
        this.$this_attach = dialog;
        this.$currentIndex = currentIndex;
        this.$limitPages = limitPages;
        this.$dlgPreviewUseWhite = dlgPreviewUseWhite;
        this.$whiteMode = whiteMode;
        this.$maxPages = maxPages;
        this.$dlgPreviewCache = dlgPreviewCache;
        this.preview = zoomablePreviewView;
        this.$dlgThumbCache = dlgThumbCache;
        this.$dlgPreviewFitScale = dlgPreviewFitScale;
        this.$dlgPagePreviewFitScaleBaseZoomArea = dlgPagePreviewFitScaleBaseZoomArea;
        this.$dlgPageMeasuredWidthCache = dlgPageMeasuredWidthCache;
        this.$dlgPageMeasuredHeightCache = dlgPageMeasuredHeightCache;
        this.$dlgPageLeftCache = dlgPageLeftCache;
        this.$docRevision = docRevision;
        this.$controller = controller;
    }

    @Override
    public final void run() {
        // Cleared before any check, so even a run that returns early leaves the slot empty for a
        // new task.
        this.$pendingPreviewTask.element = null;
        if (this.$this_attach.isShowing()) {
            // A page change or a white-mode switch since scheduling makes the look-ahead obsolete,
            // so the task stops here.
            if (this.$currentIndex.element != this.$limitPages || this.$dlgPreviewUseWhite.element != this.$whiteMode) {
                return;
            }
            // The next page comes before the previous one, and that order is kept in the list
            // passed on.
            Iterable neighbours = CollectionsKt.listOf(new Integer[]{Integer.valueOf(this.$limitPages + 1), Integer.valueOf(this.$limitPages - 1)});
            ArrayList destination = new ArrayList<>();
            Iterator iterator = neighbours.iterator();
            while (iterator.hasNext()) {
                Object element = iterator.next();
                int it = ((Number) element).intValue();
                // only pages inside the document that are not rendered yet
                if (it >= 0 && it < this.$maxPages.element && !this.$dlgPreviewCache.containsKey(PageUtils.pageKey(it, this.$whiteMode))) {
                    destination.add(element);
                }
            }
            // The list can be empty, as in a one-page document where both neighbours fall outside
            // [0, maxPages), and it is passed on anyway.
            PageUtils.scheduleNextPage(this.$limitPages, 0, this.$controller, this.$this_attach, this.preview, destination, this.$dlgPreviewFitScale, this.$dlgPagePreviewFitScaleBaseZoomArea, this.$dlgPageMeasuredWidthCache, this.$dlgPageMeasuredHeightCache, this.$dlgPageLeftCache, this.$dlgPreviewCache, this.$dlgThumbCache, this.$dlgPreviewUseWhite, this.$currentIndex, this.$maxPages, this.$docRevision, this.$whiteMode);
        }
    }
}

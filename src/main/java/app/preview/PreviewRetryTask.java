/*
 * Lets the page chain resume from a zero-argument callback: the constructor captures a step
 * number, a count and the shared dialog state, and invoke forwards them to
 * PageUtils.scheduleNextPage. The Refs and maps are the same objects the other preview callbacks
 * use, so the call sees the selection and caches as they are when the task runs, not as they were
 * when it was built.
 */
package app.preview;

import android.app.Dialog;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import app.render.PageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Holds every argument needed to call PageUtils.scheduleNextPage again later. The fields are
 * final, so each call to invoke() passes the same values, with the second argument always attempt + 1.
 * A further step needs a new task.
 */
public final class PreviewRetryTask implements Function0 {
    /**
     * attempt, count and enabled are copied as primitives; the list, maps and Refs are held by
     * reference and may change before invoke runs.
     */
    public PreviewRetryTask(int attempt, int count, PrintJobConfig owner, Dialog dialog, ZoomablePreviewView previewView,
            ArrayList items, HashMap bitmapsA, HashMap bitmapsB, HashMap bitmapsC, HashMap bitmapsD, HashMap bitmapsE,
            LinkedHashMap cacheA, LinkedHashMap cacheB, Ref.BooleanRef toggle, Ref.IntRef pageIndex, Ref.IntRef pageIndexTarget,
            Ref.LongRef stateQ, boolean enabled) {
        this.attempt = attempt;
        this.items = items;
        this.dialog = dialog;
        this.pageIndex = pageIndex;
        this.count = count;
        this.toggle = toggle;
        this.enabled = enabled;
        this.previewView = previewView;
        this.pageIndexTarget = pageIndexTarget;
        this.cacheA = cacheA;
        this.cacheB = cacheB;
        this.bitmapsA = bitmapsA;
        this.bitmapsB = bitmapsB;
        this.bitmapsC = bitmapsC;
        this.bitmapsD = bitmapsD;
        this.bitmapsE = bitmapsE;
        this.stateQ = stateQ;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        // count is passed first and attempt + 1 second, e.g. attempt 2 with count 5 calls
        // scheduleNextPage(5, 3, ...).
        PageUtils.scheduleNextPage(
                this.count,
                this.attempt + 1,
                this.owner,
                this.dialog,
                this.previewView,
                this.items,
                this.bitmapsA,
                this.bitmapsB,
                this.bitmapsC,
                this.bitmapsD,
                this.bitmapsE,
                this.cacheA,
                this.cacheB,
                this.toggle,
                this.pageIndex,
                this.pageIndexTarget,
                this.stateQ,
                this.enabled);
        // Returns Unit as Function0 requires; the scheduling outcome is not reported back.
        return Unit.INSTANCE;
    }

    /**
     * Step number this task was built with; invoke passes it on incremented by one.
     */
    public final int attempt;
    public final ArrayList items;
    public final Dialog dialog;
    public final Ref.IntRef pageIndex;
    public final int count;
    public final Ref.BooleanRef toggle;
    public final boolean enabled;
    public final ZoomablePreviewView previewView;
    public final Ref.IntRef pageIndexTarget;
    public final LinkedHashMap cacheA;
    public final LinkedHashMap cacheB;
    public final HashMap bitmapsA;
    public final HashMap bitmapsB;
    public final HashMap bitmapsC;
    public final HashMap bitmapsD;
    public final HashMap bitmapsE;
    public final Ref.LongRef stateQ;
    public final PrintJobConfig owner;


}

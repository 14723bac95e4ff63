package app.preview;

import android.app.Dialog;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import app.render.PageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

/**
 * Continues the page chain for one page and flag, captured as stateC and flagE when the task was
 * built. Both arguments of invoke are ignored.
 */
public final class PreviewRefreshTask implements Function2 {
    public PreviewRefreshTask(int stateC, int count, PrintJobConfig owner, Dialog dialog, ZoomablePreviewView previewView,
            ArrayList items, HashMap mapL, HashMap mapM, HashMap mapN, HashMap mapO, HashMap mapP,
            LinkedHashMap linkedI, LinkedHashMap linkedK, Ref.BooleanRef stateD, Ref.IntRef stateB, Ref.IntRef stateH,
            Ref.LongRef stateQ, boolean flagE) {
        this.dialog = dialog;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.flagE = flagE;
        this.previewView = previewView;
        this.count = count;
        this.stateH = stateH;
        this.linkedI = linkedI;
        this.items = items;
        this.linkedK = linkedK;
        this.mapL = mapL;
        this.mapM = mapM;
        this.mapN = mapN;
        this.mapO = mapO;
        this.mapP = mapP;
        this.stateQ = stateQ;
        this.owner = owner;
    }

    @Override
    public Object invoke(Object bitmapObj, Object pageObj) {
        // Does nothing once the dialog is closed, or when the shared stateB.element or stateD.element has
        // moved away from the captured values. A late result then never redraws the view or
        // schedules work for a page that is no longer selected.
        if (dialog.isShowing()) {
            int currentPage = stateB.element;
            if (currentPage == stateC) {
                boolean currentFlag = stateD.element;
                if (currentFlag == flagE) {
                    // The view gets the page state before invalidate(), so the redraw uses it.
                    PageUtils.showCachedPreview(previewView, stateB, stateH, linkedI, stateD);
                    previewView.invalidate();
                    // Passes count + 1 with the same captured page and flag.
                    PageUtils.scheduleNextPage(
                            stateC,
                            count + 1,
                            owner,
                            dialog,
                            previewView,
                            items,
                            mapL,
                            mapM,
                            mapN,
                            mapO,
                            mapP,
                            linkedI,
                            linkedK,
                            stateD,
                            stateB,
                            stateH,
                            stateQ,
                            flagE);
                }
            }
        }
        return Unit.INSTANCE;
    }

    public final Dialog dialog;
    public final Ref.IntRef stateB;
    public final int stateC;
    public final Ref.BooleanRef stateD;
    public final boolean flagE;
    public final ZoomablePreviewView previewView;
    public final int count;
    public final Ref.IntRef stateH;
    public final LinkedHashMap linkedI;
    public final ArrayList items;
    public final LinkedHashMap linkedK;
    public final HashMap mapL;
    public final HashMap mapM;
    public final HashMap mapN;
    public final HashMap mapO;
    public final HashMap mapP;
    public final Ref.LongRef stateQ;
    public final PrintJobConfig owner;
}

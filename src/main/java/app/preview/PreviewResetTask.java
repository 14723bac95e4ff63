/*
 * Handles each finished page render for the preview dialog as a Function4 that receives a page
 * index, a generation flag, the rendered bitmap and its packed 1-bit page. While the dialog is
 * closed it only frees bitmaps the cache does not still hold. While it is open it stores the
 * result through PageUtils.storeBitmap and, if the result matches the page and flag now held in
 * pageState and flagD, shows it, refreshes the page controls and starts prefetching from that
 * page. The Ref holders are read when invoke runs, so changes made through them after construction
 * are seen.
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
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Ref;

public final class PreviewResetTask implements Function4<Integer, Object, Object, Object, Object> {
    /**
     * Only stores its arguments; nothing is checked, and landscape is used solely when prefetch
     * starts.
     */
    public PreviewResetTask(int count, PrintStageMapper ownerS, MainActivityCallback callbackV,
            MainActivityCallback callbackX, PrintJobConfig ownerJ, Dialog dialog, LinearLayout layout, TextView labelJ,
            TextView labelM, TextView labelO, MaterialButton buttonN, MaterialButton buttonP, MaterialButton buttonQ,
            MaterialButton buttonU, MaterialButton buttonW, MainActivity activity, ZoomablePreviewView previewView,
            String title, String subtitle, String caption, HashMap mapC, HashMap mapD, HashMap mapE, HashMap mapF,
            HashMap mapG, LinkedHashMap cacheB, LinkedHashMap cacheH, Ref.BooleanRef flagD, Ref.BooleanRef flagF, Ref.IntRef pageState,
            Ref.IntRef pageStateE, Ref.IntRef pageStateI, Ref.LongRef stateI, Ref.ObjectRef stateA, Ref.ObjectRef stateH, boolean landscape) {
        this.dialog = dialog;
        this.cacheB = cacheB;
        this.pageState = pageState;
        this.flagD = flagD;
        this.pageStateE = pageStateE;
        this.flagF = flagF;
        this.previewView = previewView;
        this.cacheH = cacheH;
        this.pageStateI = pageStateI;
        this.labelJ = labelJ;
        this.activity = activity;
        this.title = title;
        this.labelM = labelM;
        this.buttonN = buttonN;
        this.labelO = labelO;
        this.buttonP = buttonP;
        this.buttonQ = buttonQ;
        this.subtitle = subtitle;
        this.ownerS = ownerS;
        this.count = count;
        this.buttonU = buttonU;
        this.callbackV = callbackV;
        this.buttonW = buttonW;
        this.callbackX = callbackX;
        this.caption = caption;
        this.landscape = landscape;
        this.stateA = stateA;
        this.layout = layout;
        this.mapC = mapC;
        this.mapD = mapD;
        this.mapE = mapE;
        this.mapF = mapF;
        this.mapG = mapG;
        this.stateH = stateH;
        this.stateI = stateI;
        this.ownerJ = ownerJ;
    }

    @Override
    public Object invoke(Integer pageIndex, Object flagObj, Object bitmapObj, Object pageObj) {
        int pageIndex2 = pageIndex;
        // A null flag throws NullPointerException on unboxing; wrong argument types throw
        // ClassCastException.
        boolean asyncGeneration = (Boolean) flagObj;
        Bitmap previewBitmap = (Bitmap) bitmapObj;
        Packed1BitPage packedPage = (Packed1BitPage) pageObj;
        // Results that arrive after the dialog closes are not cached or shown.
        if (!dialog.isShowing()) {
            // The dialog is gone: free the bitmap unless the cache still holds it.
            if (!previewBitmap.isRecycled() && cacheB.get(PageUtils.pageKey(pageIndex2, asyncGeneration)) != previewBitmap) {
                previewBitmap.recycle();
            }
        } else {
            // Every result is cached while the dialog is open, even one for a page that is no
            // longer requested.
            PageUtils.storeBitmap(
                    cacheB, pageState, flagD, cacheH, pageIndex2, asyncGeneration, previewBitmap, packedPage);
            // Stale results stop here. Example: with pageState 3 and flagD false, a result for
            // page 2, or for page 3 with flag true, is only cached, while page 3 with false is
            // shown.
            if (pageState.element == pageIndex2 && flagD.element == asyncGeneration) {
                // Records which page and flag are now on screen.
                pageStateE.element = pageIndex2;
                flagF.element = asyncGeneration;
                PageUtils.showCachedPreview(previewView, pageState, pageStateI, cacheB, flagD);
                PageUtils.updatePageControls(
                        pageState,
                        labelJ,
                        activity,
                        title,
                        pageStateI,
                        labelM,
                        buttonN,
                        flagD,
                        labelO,
                        buttonP,
                        buttonQ,
                        subtitle,
                        ownerS,
                        count,
                        buttonU,
                        callbackV,
                        buttonW,
                        callbackX,
                        caption,
                        false);
                previewView.replacePagePreservingZoom(previewBitmap, packedPage);
                // Prefetch starts from the page index held in pageState at this point, after the
                // controls were updated.
                int currentPage = pageState.element;
                PageUtils.startPrefetch(
                        flagD,
                        landscape,
                        stateA,
                        layout,
                        previewView,
                        pageState,
                        pageStateI,
                        cacheB,
                        mapC,
                        mapD,
                        mapE,
                        mapF,
                        mapG,
                        stateH,
                        dialog,
                        cacheH,
                        stateI,
                        ownerJ,
                        currentPage);
            }
        }
        return Unit.INSTANCE;
    }

    public final Dialog dialog;
    /**
     * Keyed by PageUtils.pageKey(page, flag); bitmaps referenced here must not be recycled.
     */
    public final LinkedHashMap cacheB;
    /**
     * The page index a result must match to be displayed.
     */
    public final Ref.IntRef pageState;
    /**
     * The flag a result must match, together with pageState, to be displayed.
     */
    public final Ref.BooleanRef flagD;
    /**
     * Written only when a result is displayed, together with flagF.
     */
    public final Ref.IntRef pageStateE;
    public final Ref.BooleanRef flagF;
    public final ZoomablePreviewView previewView;
    public final LinkedHashMap cacheH;
    public final Ref.IntRef pageStateI;
    public final TextView labelJ;
    public final MainActivity activity;
    public final String title;
    public final TextView labelM;
    public final MaterialButton buttonN;
    public final TextView labelO;
    public final MaterialButton buttonP;
    public final MaterialButton buttonQ;
    public final String subtitle;
    public final PrintStageMapper ownerS;
    public final int count;
    public final MaterialButton buttonU;
    public final MainActivityCallback callbackV;
    public final MaterialButton buttonW;
    public final MainActivityCallback callbackX;
    public final String caption;
    public final boolean landscape;
    public final Ref.ObjectRef stateA;
    public final LinearLayout layout;
    public final HashMap mapC;
    public final HashMap mapD;
    public final HashMap mapE;
    public final HashMap mapF;
    public final HashMap mapG;
    public final Ref.ObjectRef stateH;
    public final Ref.LongRef stateI;
    public final PrintJobConfig ownerJ;
}

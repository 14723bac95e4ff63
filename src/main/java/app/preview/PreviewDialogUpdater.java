/*
 * Reacts to a new page count given as an Integer by clamping the count and the current page,
 * clearing all per-page state and caches, and starting a fresh render of the current page. Many
 * Ref holders and maps are shared with the other preview callbacks, so every write here is seen by
 * them. The order matters: the values are clamped first, then clearPageState runs while the maps
 * still hold entries, then jobs are cancelled and the maps emptied, and only then are controls
 * updated and a render requested through a PreviewRenderCallback built with kind 0.
 */
package app.preview;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.MainActivity;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import app.printer.PrintStageMapper;
import app.render.PageUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.Job;

public final class PreviewDialogUpdater implements Function1 {
    /**
     * Only stores references; the Refs, maps and views are shared, not copied, so changes made by
     * invoke reach every callback built on the same objects.
     */
    public PreviewDialogUpdater(int pageCount, PrintStageMapper stageMapper, MainActivityCallback cursorA,
            MainActivityCallback cursorC, PrintJobConfig ownerJ, Dialog dialog, LinearLayout layout,
            TextView pageLabel, TextView sizeLabel, TextView secondaryLabel, MaterialButton primaryButton,
            MaterialButton secondaryButton, MaterialButton tertiaryButton, MaterialButton zoomButton,
            MaterialButton cursorButton, MainActivity activity, ZoomablePreviewView previewView, String title,
            String subtitle, String caption, HashMap mapF, HashMap mapG, HashMap mapH, HashMap mapI, HashMap mapL,
            LinkedHashMap linkedJ, LinkedHashMap linkedK, Ref.BooleanRef flagD, Ref.BooleanRef flagE, Ref.IntRef stateA, Ref.IntRef stateB,
            Ref.IntRef stateC, Ref.LongRef stateI, Ref.ObjectRef stateM, Ref.ObjectRef stateN, boolean landscape) {
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.flagD = flagD;
        this.flagE = flagE;
        this.mapF = mapF;
        this.mapG = mapG;
        this.mapH = mapH;
        this.mapI = mapI;
        this.linkedJ = linkedJ;
        this.linkedK = linkedK;
        this.mapL = mapL;
        this.stateM = stateM;
        this.stateN = stateN;
        this.pageLabel = pageLabel;
        this.activity = activity;
        this.title = title;
        this.sizeLabel = sizeLabel;
        this.primaryButton = primaryButton;
        this.secondaryLabel = secondaryLabel;
        this.secondaryButton = secondaryButton;
        this.tertiaryButton = tertiaryButton;
        this.subtitle = subtitle;
        this.stageMapper = stageMapper;
        this.pageCount = pageCount;
        this.zoomButton = zoomButton;
        this.cursorA = cursorA;
        this.cursorButton = cursorButton;
        this.cursorC = cursorC;
        this.caption = caption;
        this.dialog = dialog;
        this.previewView = previewView;
        this.landscape = landscape;
        this.layout = layout;
        this.stateI = stateI;
        this.ownerJ = ownerJ;
    }

    @Override
    public Object invoke(Object pageObj) {
        // The argument must be an Integer; null or any other type throws before any shared state
        // is touched.
        int newCount = (Integer) pageObj;
        // Zero or negative counts become 1, so the preview always has at least one page, e.g. 0
        // gives stateA.element 1.
        if (newCount < 1) {
            newCount = 1;
        }
        stateA.element = newCount;
        // Keep the current page inside the new page range.
        int lastIndex = newCount - 1;
        // Example: newCount 3 with stateB.element 5 gives lastIndex 2 and stateB.element 2;
        // stateB.element -1 becomes 0.
        stateB.element = RangesKt.coerceIn(stateB.element, 0, lastIndex < 0 ? 0 : lastIndex);
        // stateC and flagD are set to the current page and flag. PreviewRenderCallback receives them
        // along with stateB and flagE.
        stateC.element = stateB.element;
        flagD.element = flagE.element;
        // Runs before the cancel loop and clear() calls, so it still sees the maps filled, and it
        // gets the page already clamped.
        PageUtils.clearPageState(
                mapF,
                mapL,
                mapG,
                mapH,
                mapI,
                stateM,
                stateN,
                stateB.element,
                flagE.element,
                false);
        // Each mapF value goes to Job.cancel before clear() drops the reference. A value that is not
        // a Job throws ClassCastException and leaves the remaining maps uncleared.
        for (Object value : mapF.values()) {
            ((Job) value).cancel((CancellationException) null);
        }
        mapF.clear();
        // Emptying every cache keeps no page data from before the count change for the new render.
        mapG.clear();
        mapH.clear();
        mapI.clear();
        linkedJ.clear();
        linkedK.clear();
        // The last argument is true here. PreviewResetTask calls the same method with false
        // once a matching page arrives.
        PageUtils.updatePageControls(
                stateB,
                pageLabel,
                activity,
                title,
                stateA,
                sizeLabel,
                primaryButton,
                flagE,
                secondaryLabel,
                secondaryButton,
                tertiaryButton,
                subtitle,
                stageMapper,
                pageCount,
                zoomButton,
                cursorA,
                cursorButton,
                cursorC,
                caption,
                true);
        // The page and flag are captured as plain values here; PreviewRenderCallback later
        // compares them with the live stateB and flagE to drop results for a selection that has
        // since changed.
        int page = stateB.element;
        boolean flag = flagE.element;
        ButtonUpdateAction controlsUpdate = new ButtonUpdateAction(stateB, page, flagE, flag, pageLabel, activity,
                title, stateA, sizeLabel, primaryButton, secondaryLabel, secondaryButton, tertiaryButton, subtitle,
                stageMapper, pageCount, zoomButton, cursorA, cursorButton, cursorC, caption, 0);
        // The render callback below is built with kind 0, so an accepted result is shown with
        // setPageAnimated.
        PageUtils.requestPageRender(
                linkedJ,
                linkedK,
                mapF,
                mapG,
                mapL,
                mapI,
                mapH,
                stateI,
                ownerJ,
                dialog,
                stateB,
                flagE,
                page,
                flag,
                false,
                controlsUpdate,
                new PreviewRenderCallback(dialog, stateB, page, flagE, flag, stateC, flagD, previewView, stateA, linkedJ,
                        pageLabel, activity, title, sizeLabel, primaryButton, secondaryLabel, secondaryButton,
                        tertiaryButton, subtitle, stageMapper, pageCount, zoomButton, cursorA, cursorButton, cursorC,
                        caption, landscape, stateM, layout, mapF, mapL, mapG, mapH, mapI, stateN, linkedK, stateI,
                        ownerJ, 0));
        // Returns Unit to fit the Function1 contract; callers get no value.
        return Unit.INSTANCE;
    }

    /**
     * Shared page count; invoke writes the clamped count, always at least 1.
     */
    public final Ref.IntRef stateA;
    /**
     * Shared current page index, kept within 0 to stateA.element - 1 by invoke.
     */
    public final Ref.IntRef stateB;
    /**
     * Set to the clamped page at each invoke and handed to PreviewRenderCallback.
     */
    public final Ref.IntRef stateC;
    public final Ref.BooleanRef flagD;
    public final Ref.BooleanRef flagE;
    /**
     * Every value must be a Job, because invoke casts each one before cancelling it.
     */
    public final HashMap mapF;
    public final HashMap mapG;
    public final HashMap mapH;
    public final HashMap mapI;
    public final LinkedHashMap linkedJ;
    public final LinkedHashMap linkedK;
    public final HashMap mapL;
    public final Ref.ObjectRef stateM;
    public final Ref.ObjectRef stateN;
    public final TextView pageLabel;
    public final MainActivity activity;
    public final String title;
    public final TextView sizeLabel;
    public final MaterialButton primaryButton;
    public final TextView secondaryLabel;
    public final MaterialButton secondaryButton;
    public final MaterialButton tertiaryButton;
    public final String subtitle;
    public final PrintStageMapper stageMapper;
    /**
     * Fixed at construction and passed on unchanged, unlike stateA, which invoke rewrites.
     */
    public final int pageCount;
    public final MaterialButton zoomButton;
    public final MainActivityCallback cursorA;
    public final MaterialButton cursorButton;
    public final MainActivityCallback cursorC;
    public final String caption;
    public final Dialog dialog;
    public final ZoomablePreviewView previewView;
    public final boolean landscape;
    public final LinearLayout layout;
    public final Ref.LongRef stateI;
    public final PrintJobConfig ownerJ;
}

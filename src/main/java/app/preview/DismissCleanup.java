package app.preview;

import android.content.DialogInterface;

import app.render.PageUtils;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Runs when the preview dialog is dismissed and releases everything the preview held. stopper.b()
 * runs only after that.
 */
public final class DismissCleanup implements DialogInterface.OnDismissListener{
    public DismissCleanup(HashMap mapA, HashMap mapB, HashMap mapC, HashMap mapD, HashMap mapE, LinkedHashMap linkedA,
            LinkedHashMap linkedB, ZoomablePreviewView previewView, ActivityAction stopper, o1.p_2 stateJ,
            o1.p_2 stateK) {
        this.mapA = mapA;
        this.mapB = mapB;
        this.mapC = mapC;
        this.mapD = mapD;
        this.mapE = mapE;
        this.linkedA = linkedA;
        this.linkedB = linkedB;
        this.previewView = previewView;
        this.stopper = stopper;
        this.stateJ = stateJ;
        this.stateK = stateK;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        PageUtils.resetState(stateJ, stateK);
        // Values of mapA go to w1.y_2.f before clear(), which drops the references. Every value
        // must be a w1.V_2. Any other type throws ClassCastException and leaves the later maps
        // uncleared.
        for (Object value : mapA.values()) {
            w1.y_2.f((w1.V_2) value);
        }
        mapA.clear();
        mapB.clear();
        mapC.clear();
        mapD.clear();
        mapE.clear();
        linkedA.clear();
        linkedB.clear();
        ZoomablePreviewView view = this.previewView;
        view.pageBitmap = null;
        view.pageData = null;
        view.pageTransform = null;
        view.baseScale = Float.NaN;
        stopper.b();
    }

    public final HashMap mapA;
    public final HashMap mapB;
    public final HashMap mapC;
    public final HashMap mapD;
    public final HashMap mapE;
    public final LinkedHashMap linkedA;
    public final LinkedHashMap linkedB;
    public final ZoomablePreviewView previewView;
    public final ActivityAction stopper;
    public final o1.p_2 stateJ;
    public final o1.p_2 stateK;
}

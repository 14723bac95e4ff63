package app.preview;

import android.content.DialogInterface;

import app.render.PageUtils;

import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CancellationException;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.Job;

/**
 * Runs when the preview dialog is dismissed and releases everything the preview held. stopper.invoke()
 * runs only after that.
 */
public final class DismissCleanup implements DialogInterface.OnDismissListener{
    public DismissCleanup(HashMap mapA, HashMap mapB, HashMap mapC, HashMap mapD, HashMap mapE, LinkedHashMap linkedA,
            LinkedHashMap linkedB, ZoomablePreviewView previewView, ActivityAction stopper, Ref.ObjectRef stateJ,
            Ref.ObjectRef stateK) {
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
        // Values of mapA go to Job.cancel before clear(), which drops the references. Every value
        // must be a Job. Any other type throws ClassCastException and leaves the later maps
        // uncleared.
        for (Object value : mapA.values()) {
            ((Job) value).cancel((CancellationException) null);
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
        view.packed1BitPage = null;
        view.cachedBitmap = null;
        view.cachedImageX = Float.NaN;
        stopper.invoke();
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
    public final Ref.ObjectRef stateJ;
    public final Ref.ObjectRef stateK;
}

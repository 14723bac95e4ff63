package app.preview;

import android.content.Context;
import android.widget.TextView;

import app.render.PageUtils;

import com.google.android.material.button.MaterialButton;
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

import java.util.LinkedHashMap;

/**
 * Deferred page switch. It applies requestedPage and requestedMode only if pageCounter and
 * modeFlag still equal expectedPage and expectedMode, so a queued action is skipped once the page
 * or mode has moved on.
 */
public final class PageRenderAction implements n1.a_2 {
    public final o1.n_2 pageCounter;
    public final int expectedPage;
    public final o1.k_2 modeFlag;
    public final boolean expectedMode;
    public final o1.n_2 requestedPage;
    public final o1.n_2 pageLimit;
    public final o1.k_2 requestedMode;
    public final n1.l_2 onPageChanged;
    public final ZoomablePreviewView previewView;
    public final LinkedHashMap cachedPages;
    public final TextView titleView;
    public final Context context;
    public final String fileName;
    public final TextView statusView;
    public final MaterialButton zoomInButton;
    public final TextView pageLabel;
    public final MaterialButton prevButton;
    public final MaterialButton nextButton;
    public final String jobId;
    public final n1.l_2 stageCallback;
    public final int pageIndex;
    public final MaterialButton printButton;
    public final n1.l_2 optionsCallback;
    public final MaterialButton cancelButton;
    public final n1.l_2 printOptionsCallback;
    public final String previewPath;

    public PageRenderAction(o1.n_2 pageCounter, int expectedPage, o1.k_2 modeFlag, boolean expectedMode, o1.n_2 requestedPage, o1.n_2 pageLimit, o1.k_2 requestedMode, n1.l_2 onPageChanged, ZoomablePreviewView previewView,
            LinkedHashMap cachedPages, TextView titleView, Context context, String fileName, TextView statusView, MaterialButton zoomInButton, TextView pageLabel,
            MaterialButton prevButton, MaterialButton nextButton, String jobId, n1.l_2 stageCallback, int pageIndex, MaterialButton printButton, n1.l_2 optionsCallback, MaterialButton cancelButton,
            n1.l_2 printOptionsCallback, String previewPath) {
        this.pageCounter = pageCounter;
        this.expectedPage = expectedPage;
        this.modeFlag = modeFlag;
        this.expectedMode = expectedMode;
        this.requestedPage = requestedPage;
        this.pageLimit = pageLimit;
        this.requestedMode = requestedMode;
        this.onPageChanged = onPageChanged;
        this.previewView = previewView;
        this.cachedPages = cachedPages;
        this.titleView = titleView;
        this.context = context;
        this.fileName = fileName;
        this.statusView = statusView;
        this.zoomInButton = zoomInButton;
        this.pageLabel = pageLabel;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
        this.jobId = jobId;
        this.stageCallback = stageCallback;
        this.pageIndex = pageIndex;
        this.printButton = printButton;
        this.optionsCallback = optionsCallback;
        this.cancelButton = cancelButton;
        this.printOptionsCallback = printOptionsCallback;
        this.previewPath = previewPath;
    }

    @Override
    public final Object b() {
        o1.n_2 intRef = this.pageCounter;
        // Only act if the page and mode have not changed in the meantime
        if (intRef.a == this.expectedPage) {
            o1.k_2 boolRef = this.modeFlag;
            if (boolRef.a == this.expectedMode) {
                int i = this.requestedPage.a;
                o1.n_2 limit = this.pageLimit;
                // The upper bound is pageLimit - 1 but never below 0. With pageLimit 0 the bound
                // is 0 rather than -1, and with pageLimit 5 it is 4.
                int i2 = limit.a - 1;
                intRef.a = g.a_2.o(i, 0, i2 < 0 ? 0 : i2);
                boolRef.a = this.requestedMode.a;
                ZoomablePreviewView view = this.previewView;
                // pageCounter and modeFlag are written first, so prepareRender, onPageChanged and
                // updateControls all read the new page and mode.
                PageUtils.prepareRender(view, intRef, limit, this.cachedPages, boolRef);
                Integer valueOf = Integer.valueOf(intRef.a);
                // Listeners get the bounded value now in pageCounter, not the raw requestedPage.
                this.onPageChanged.h(valueOf);
                PageUtils.updateControls(intRef, this.titleView, this.context, this.fileName, limit, this.statusView, this.zoomInButton, boolRef, this.pageLabel, this.prevButton, this.nextButton, this.jobId, this.stageCallback, this.pageIndex, this.printButton, this.optionsCallback, this.cancelButton, this.printOptionsCallback, this.previewPath, false);
                // Fitting runs last, after the view has been prepared and the controls updated for
                // the new page.
                view.fitImageToView();
            }
        }
        return Z0.j_2.a;
    }
}

/*
 * Adapts activity events into one Function1 whose action number, fixed at construction, decides
 * what is done with the single argument. Case 0 applies a list of manual split configurations to
 * the loaded document, re-imposes it, clears every render cache and refreshes the screen. Cases 1
 * to 3 answer per-page questions, while 4 and 5 cancel the running preview before changing the
 * page or the fit setting. Cases 6 and 7 start printer discovery or the image picker with a
 * callback, and 8 and every other number hand work to tasks run on the UI thread.
 */
package app.preview;

import app.calls.PairingCodec;
import app.convert.PageLayout;
import app.convert.FontHelper;
import app.convert.ImageCache;
import app.convert.ImpositionMode;
import app.convert.OutputFormat;
import app.convert.PdfMeta;
import app.convert.PdfRenderer2;
import app.convert.SourcePageA3Analysis;
import app.imaging.DocumentEnhancer;
import app.printer.PrintProgress;
import ui.binding.ScreenViews;
import session.PreviewSession;

import android.app.Activity;
import android.widget.Toast;

import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;

/**
 * One callback class serves several activity events. The action number picks the branch and
 * decides the argument type: a List in case 0, Integer in 1 to 4, Boolean in 5 and 8, Function1 in 6
 * and 7, and PrintProgress otherwise. Pass a number whose case matches the object delivered, or
 * the cast throws ClassCastException.
 */
public final class MainActivityCallback implements Function1 {
    /**
     * Numbers above 8 and negative numbers all reach the PrintProgress branch.
     */
    public final int action;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.action) {
            case 0:
                List configs = (List) obj;
                boolean initFlag0 = MainActivity.crashReportingStarted;
                Intrinsics.checkNotNullParameter(configs, "configs");
                MainActivity mainActivity = this.activity;
                // Cleared even when no document is loaded; in that case nothing else happens.
                mainActivity.alertDialog = null;
                PdfMeta document = mainActivity.document;
                if (document != null) {
                    PageLayout analysis = document.a3Analysis;
                    if (analysis == null) {
                        // no analysis yet: one empty entry per source page
                        int sourcePages = document.sourcePageCount;
                        // With no analysis yet, placeholders are built, one per source page; a
                        // sourcePageCount of 0 or less is clamped so that exactly one placeholder
                        // exists.
                        if (sourcePages < 1) {
                            sourcePages = 1;
                        }
                        ArrayList pageAnalyses = new ArrayList<>(sourcePages);
                        for (int page = 0; page < sourcePages; page++) {
                            // Only the index differs between placeholders; every other value is
                            // the same for each page.
                            pageAnalyses.add(new SourcePageA3Analysis(page, false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                                    0.0F, false, 0, false, 32764));
                        }
                        analysis = new PageLayout(pageAnalyses, sourcePages, 0);
                    }
                    List existingAnalyses = analysis.pageAnalyses;
                    Intrinsics.checkNotNullParameter(existingAnalyses, "pageAnalyses");
                    // Keeps the source and A3 page counts and the per-page analyses of the old
                    // layout, and attaches the configs.
                    PageLayout updatedAnalysis = new PageLayout(analysis.sourcePageCount, analysis.a3PageCount, existingAnalyses, configs);
                    PdfMeta withAnalysis = PdfMeta.copy(document, 0, updatedAnalysis, null, null, null, null, null, 0, 4063);
                    PdfRenderer2 renderer = mainActivity.pdfRenderer;
                    // pdfRenderer must be initialised, or the imposition fails with
                    // UninitializedPropertyAccessException.
                    if (renderer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("pdfRenderer");
                        throw null;
                    }
                    ImpositionMode customMode = ImpositionMode.SPLIT_MANUAL_CUSTOM;
                    renderer.applyImposition(withAnalysis.uri, updatedAnalysis, customMode);
                    // The stored document carries the custom split mode; the page is reset to 0
                    // and the selection is cleared, since the page count may have changed.
                    PdfMeta updatedDocument = withAnalysis.withSplitMode(customMode);
                    mainActivity.document = updatedDocument;
                    mainActivity.currentPage = 0;
                    mainActivity.resetSelection();
                    // These caches are emptied once the layout has changed, so nothing rendered
                    // before the change is served from them.
                    mainActivity.bitmapCache.clear();
                    DocumentEnhancer enhancer = DocumentEnhancer.INSTANCE;
                    DocumentEnhancer.reset();
                    DocumentEnhancer.deleteCacheFiles();
                    Object rendererCoroutines = PdfRenderer2.coroutines;
                    FontHelper.clearSizedCache();
                    Object imageCache = ImageCache.INSTANCE;
                    ImageCache.clear();
                    OutputFormat docFormat = OutputFormat.IMAGE;
                    // Image documents use the localised format name; any other format uses its own
                    // label.
                    String formatName = updatedDocument.format == docFormat ? mainActivity.getString(R.string.main_format_image) : updatedDocument.format.label;
                    Intrinsics.checkNotNull(formatName);
                    ScreenViews binding = mainActivity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    int pageCount = updatedDocument.pageCount;
                    binding.label5.setText(mainActivity.getString(R.string.main_document_loaded, formatName, Integer.valueOf(pageCount)));
                    mainActivity.updateStatusBanner(updatedDocument);
                    mainActivity.showPage(0);
                    PreviewSession previewController = mainActivity.previewController;
                    // Null when ActivityAction 1 has closed the preview, and then skipped.
                    if (previewController != null) {
                        previewController.setPageCount(pageCount);
                    }
                    String string = mainActivity.getString(R.string.a4_splice_done, Integer.valueOf(pageCount));
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    Job loadJob = mainActivity.loadJob;
                    // label9 is written only when no load job is active; the toast below is shown
                    // in either case.
                    if (loadJob == null || !loadJob.isActive()) {
                        ScreenViews binding2 = mainActivity.binding;
                        if (binding2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        binding2.label9.setText(string);
                    }
                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(mainActivity, string, 0).show();
                }
                return Unit.INSTANCE;
            case 1:
                int cb = ((Integer) obj).intValue();
                boolean initFlag1 = MainActivity.crashReportingStarted;
                return this.activity.shouldPrintPage(cb);
            case 2:
                int pageIndex = ((Integer) obj).intValue();
                boolean initFlag2 = MainActivity.crashReportingStarted;
                return this.activity.togglePage(pageIndex);
            case 3:
                int pageIndex1 = ((Integer) obj).intValue();
                PdfMeta pageState = this.activity.document;
                if (pageState != null) {
                    // Without a document the rotation is always 0.
                    return Integer.valueOf(pageState.normalizedRotation(pageIndex1));
                }
                return 0;
            case 4:
                int startPage = ((Integer) obj).intValue();
                MainActivity mainActivity2 = this.activity;
                Job previewJob = mainActivity2.previewJob;
                if (previewJob != null) {
                    // The preview job is cancelled before currentPage moves; only the indicator is
                    // updated, and the page is not redrawn here.
                    previewJob.cancel((CancellationException) null);
                }
                mainActivity2.currentPage = startPage;
                mainActivity2.updatePageIndicator();
                return Unit.INSTANCE;
            case 5:
                boolean autoFit = ((Boolean) obj).booleanValue();
                MainActivity mainActivity3 = this.activity;
                Job previewJob2 = mainActivity3.previewJob;
                if (previewJob2 != null) {
                    previewJob2.cancel((CancellationException) null);
                }
                // As in case 4, the preview is cancelled before the new value is stored and the
                // filter UI refreshed.
                mainActivity3.autoFit = autoFit;
                mainActivity3.updateFiltersUi();
                return Unit.INSTANCE;
            case 6:
                Function1 onSelected = (Function1) obj;
                boolean initFlag6 = MainActivity.crashReportingStarted;
                Intrinsics.checkNotNullParameter(onSelected, "onSelected");
                this.activity.startPrinterDiscovery(onSelected);
                return Unit.INSTANCE;
            case 7:
                Function1 onDecoded = (Function1) obj;
                boolean initFlag7 = MainActivity.crashReportingStarted;
                Intrinsics.checkNotNullParameter(onDecoded, "onDecoded");
                MainActivity mainActivity4 = this.activity;
                // The callback is stored first, so it is already in place when ActivityAction 8
                // opens the image picker.
                mainActivity4.preferences = onDecoded;
                mainActivity4.runGuarded(new ActivityAction(mainActivity4, 8));
                return Unit.INSTANCE;
            case 8:
                boolean cancelled = ((Boolean) obj).booleanValue();
                boolean initFlag8 = MainActivity.crashReportingStarted;
                MainActivity mainActivity5 = this.activity;
                // runOnUiThread runs the task at once when already on the UI thread and posts it
                // otherwise.
                mainActivity5.runOnUiThread(new ActivityResumeTask(mainActivity5, cancelled));
                return Unit.INSTANCE;
            default:
                PrintProgress printProgress = (PrintProgress) obj;
                Activity hostActivity = this.activity;
                // A null or wrongly typed argument here reaches PrintProgressRunnable or fails the
                // cast.
                hostActivity.runOnUiThread(new PrintProgressRunnable(hostActivity, 1, printProgress));
                return Unit.INSTANCE;
        }
    }

    /** The preview dialog hands a new value on under this name too. */
    public final Object setValue(Object value) {
        return invoke(value);
    }
}

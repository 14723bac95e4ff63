/*
 * Runs one of twelve main-screen actions each time it is invoked or run, chosen by the number
 * fixed at construction. The actions cancel or close the preview (0, 1) and open content pickers
 * with MIME filters (2, 3, 4, 6, 8). They also refresh the quota display (5), render a two-way
 * split in sequential or booklet order (7, 9), open the preview (10), and step one page back (11)
 * or forward (any other number). Every branch reads or writes fields of the shared MainActivity
 * and returns Unit.
 */
package app.preview;

import app.convert.ImpositionMode;
import app.convert.PdfMeta;
import app.convert.ScanFilterMode;
import ui.binding.ScreenViews;

import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.ui.MainActivity;
import java.util.concurrent.CancellationException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;

public final class ActivityAction implements ActivityAction2, SettingsAction {
    /**
     * Fixed once in the constructor; numbers above 11 and negative numbers both fall through to
     * the next-page branch.
     */
    public final int action;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.action) {
            case 0:
                Job previewJob = this.activity.previewJob;
                if (previewJob != null) {
                    // A null cause lets the coroutine library supply its default
                    // CancellationException; a missing job means no preview is running, so nothing
                    // is cancelled.
                    previewJob.cancel((CancellationException) null);
                }
                return Unit.INSTANCE;
            case 1:
                MainActivity mainActivity = this.activity;
                Job previewJob2 = mainActivity.previewJob;
                if (previewJob2 != null) {
                    previewJob2.cancel((CancellationException) null);
                }
                // Clearing this makes MainActivityCallback case 0 skip its page-count update on
                // the preview controller.
                mainActivity.previewController = null;
                // Everything below touches views, so it is skipped once the activity is no longer
                // alive.
                if (mainActivity.isActivityAlive()) {
                    if (mainActivity.filterMode == ScanFilterMode.SMART_OPTIMIZE) {
                        Job loadJob = mainActivity.loadJob;
                        // The done text replaces label9 only when no load job is active, the same
                        // guard MainActivityCallback case 0 uses before writing label9.
                        if (loadJob == null || !loadJob.isActive()) {
                            ScreenViews binding = mainActivity.binding;
                            // binding must already be set; otherwise an
                            // UninitializedPropertyAccessException is thrown and the page is not
                            // shown.
                            if (binding == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            binding.label9.setText(mainActivity.getString(R.string.a4_optimize_done));
                        }
                    }
                    // Passes 0, while the page-step branches pass -1 or 1 after changing
                    // currentPage themselves.
                    mainActivity.showPage(0);
                }
                return Unit.INSTANCE;
            case 2:
                this.activity.pickPhotosLauncher.launch(new String[]{"image/*"});
                return Unit.INSTANCE;
            case 3:
                // Same picker and filter as case 2.
                this.activity.pickPhotosLauncher.launch(new String[]{"image/*"});
                return Unit.INSTANCE;
            case 4:
                // The final application/octet-stream entry also offers files that carry no more
                // specific type.
                this.activity.pickFilesLauncher.launch(new String[]{"application/pdf", "image/*", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword", "application/wps-office.doc", "application/wps-office.docx", "application/wps-office.wps", "application/rtf", "text/rtf", "application/vnd.oasis.opendocument.text", "text/plain", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel", "application/vnd.ms-excel.sheet.macroEnabled.12", "application/wps-office.xls", "application/wps-office.xlsx", "application/wps-office.et", "text/csv", "text/comma-separated-values", "text/tab-separated-values", "application/vnd.oasis.opendocument.spreadsheet", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.ms-powerpoint", "application/vnd.ms-powerpoint.presentation.macroEnabled.12", "application/wps-office.ppt", "application/wps-office.pptx", "application/wps-office.dps", "application/vnd.oasis.opendocument.presentation", "font/ttf", "font/otf", "font/collection", "application/x-font-ttf", "application/x-font-opentype", "application/octet-stream"});
                return Unit.INSTANCE;
            case 5:
                boolean initFlag5 = MainActivity.crashReportingStarted;
                this.activity.refreshQuotaUi();
                return Unit.INSTANCE;
            case 6:
                this.activity.filePickerLauncher.launch(new String[]{"*/*"});
                return Unit.INSTANCE;
            case 7:
                boolean initFlag7 = MainActivity.crashReportingStarted;
                ImpositionMode sequentialMode = ImpositionMode.SPLIT_2_A4_SEQUENTIAL;
                this.activity.renderPages(sequentialMode, true);
                return Unit.INSTANCE;
            case 8:
                // This launcher takes a single MIME string rather than an array;
                // MainActivityCallback case 7 runs this branch through runGuarded after storing
                // its callback.
                this.activity.pickDocumentLauncher.launch("image/*");
                return Unit.INSTANCE;
            case 9:
                boolean initFlag9 = MainActivity.crashReportingStarted;
                ImpositionMode bookletMode = ImpositionMode.SPLIT_2_A4_BOOKLET;
                this.activity.renderPages(bookletMode, true);
                return Unit.INSTANCE;
            case 10:
                boolean initFlag10 = MainActivity.crashReportingStarted;
                this.activity.showPreview();
                return Unit.INSTANCE;
            case 11:
                MainActivity previousActivity = this.activity;
                if (previousActivity.document != null) {
                    int page = previousActivity.currentPage;
                    // Stops at the first page: at currentPage 0 nothing changes, while at 3 the
                    // page becomes 2 and is shown with -1.
                    if (page > 0) {
                        previousActivity.currentPage = page - 1;
                        previousActivity.showPage(-1);
                    }
                }
                return Unit.INSTANCE;
            default:
                MainActivity nextActivity = this.activity;
                PdfMeta document = nextActivity.document;
                if (document != null) {
                    int page = nextActivity.currentPage;
                    // Example: with pageCount 5 the last index is 4, so at currentPage 4 nothing
                    // happens; with pageCount 0 the bound is -1 and no step is taken.
                    if (page < document.pageCount - 1) {
                        nextActivity.currentPage = page + 1;
                        nextActivity.showPage(1);
                    }
                }
                return Unit.INSTANCE;
        }
    }

    /** The preview dialog runs the action under this name too. */
    @Override
    public final void run() {
        invoke();
    }
}

package app.preview;

import app.convert.ImpositionMode;
import app.convert.PdfMeta;
import app.convert.ScanFilterMode;
import ui.binding.ScreenViews;

import com.zallevex.brotherprint.R;
import com.zallevex.brotherprint.ui.MainActivity;

/**
 * Runs argument-free UI actions by number. Every value above 11 moves to the next page.
 */
public final class ActivityAction implements n1.a_2 {
    public final int action;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final Object b() {
        switch (this.action) {
            case 0:
                w1.i0_2 previewJob = this.activity.previewJob;
                if (previewJob != null) {
                    w1.y_2.f(previewJob);
                }
                return Z0.j_2.a;
            case 1:
                MainActivity mainActivity = this.activity;
                w1.i0_2 previewJob2 = mainActivity.previewJob;
                if (previewJob2 != null) {
                    w1.y_2.f(previewJob2);
                }
                // The controller is dropped before the liveness check, so it is released even when
                // the activity is finishing.
                mainActivity.previewController = null;
                if (mainActivity.isActivityAlive()) {
                    // The completion text appears only for SMART_OPTIMIZE and only while no load
                    // job is active. Page 0 is shown for every filter mode.
                    if (mainActivity.filterMode == ScanFilterMode.SMART_OPTIMIZE) {
                        w1.d0_2 loadJob = mainActivity.loadJob;
                        if (loadJob == null || !loadJob.a()) {
                            ScreenViews binding = mainActivity.binding;
                            if (binding == null) {
                                o1.h.i("binding");
                                throw null;
                            }
                            binding.label9.setText(mainActivity.getString(R.string.a4_optimize_done));
                        }
                    }
                    mainActivity.showPage(0);
                }
                return Z0.j_2.a;
            // Cases 2 and 3 do the same thing.
            case 2:
                this.activity.pickPhotosLauncher.U0(new String[]{"image/*"});
                return Z0.j_2.a;
            case 3:
                this.activity.pickPhotosLauncher.U0(new String[]{"image/*"});
                return Z0.j_2.a;
            case 4:
                // application/octet-stream lets files of unknown type through, so the receiver
                // cannot rely on this filter alone.
                this.activity.pickFilesLauncher.U0(new String[]{"application/pdf", "image/*", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword", "application/wps-office.doc", "application/wps-office.docx", "application/wps-office.wps", "application/rtf", "text/rtf", "application/vnd.oasis.opendocument.text", "text/plain", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel", "application/vnd.ms-excel.sheet.macroEnabled.12", "application/wps-office.xls", "application/wps-office.xlsx", "application/wps-office.et", "text/csv", "text/comma-separated-values", "text/tab-separated-values", "application/vnd.oasis.opendocument.spreadsheet", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.ms-powerpoint", "application/vnd.ms-powerpoint.presentation.macroEnabled.12", "application/wps-office.ppt", "application/wps-office.pptx", "application/wps-office.dps", "application/vnd.oasis.opendocument.presentation", "font/ttf", "font/otf", "font/collection", "application/x-font-ttf", "application/x-font-opentype", "application/octet-stream"});
                return Z0.j_2.a;
            case 5:
                boolean initFlag5 = MainActivity.companionFlag;
                this.activity.toggleNotification();
                return Z0.j_2.a;
            case 6:
                this.activity.filePickerLauncher.U0(new String[]{"*/*"});
                return Z0.j_2.a;
            case 7:
                boolean initFlag7 = MainActivity.companionFlag;
                ImpositionMode sequentialMode = ImpositionMode.SPLIT_2_A4_SEQUENTIAL;
                this.activity.renderPages(sequentialMode, true);
                return Z0.j_2.a;
            case 8:
                // This launcher takes one MIME string rather than an array.
                this.activity.pickDocumentLauncher.U0("image/*");
                return Z0.j_2.a;
            case 9:
                boolean initFlag9 = MainActivity.companionFlag;
                ImpositionMode bookletMode = ImpositionMode.SPLIT_2_A4_BOOKLET;
                this.activity.renderPages(bookletMode, true);
                return Z0.j_2.a;
            case 10:
                boolean initFlag10 = MainActivity.companionFlag;
                this.activity.showPreview();
                return Z0.j_2.a;
            case 11:
                MainActivity previousActivity = this.activity;
                if (previousActivity.document != null) {
                    int page = previousActivity.currentPage;
                    // Going back stops at page 0. showPage gets -1 after a step back and 1 after a
                    // step forward.
                    if (page > 0) {
                        previousActivity.currentPage = page - 1;
                        previousActivity.showPage(-1);
                    }
                }
                return Z0.j_2.a;
            default:
                MainActivity nextActivity = this.activity;
                PdfMeta document = nextActivity.document;
                if (document != null) {
                    int page = nextActivity.currentPage;
                    // The last valid index is pageCount - 1. With zero pages no step happens.
                    if (page < document.pageCount - 1) {
                        nextActivity.currentPage = page + 1;
                        nextActivity.showPage(1);
                    }
                }
                return Z0.j_2.a;
        }
    }
}

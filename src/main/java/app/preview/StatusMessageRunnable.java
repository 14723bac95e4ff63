/*
 * Runs on the UI thread to report progress to the main activity, but only while documentVersion
 * still equals the requestId captured at creation. It formats one string from copies, pageIndex,
 * jobId and pageTotal and shows it as a banner. It also writes a second string with the job's
 * display name into label8.
 */
package app.preview;

import app.convert.PdfMeta;
import com.zallevex.brotherprint.ui.MainActivity;
import ui.binding.ScreenViews;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;

public final class StatusMessageRunnable implements Runnable {
    public final MainActivity activity;
    public final long requestId;
    public final String copies;
    public final int pageIndex;
    public final int jobId;
    public final int pageTotal;
    public final PdfMeta jobName;

    public StatusMessageRunnable(MainActivity mainActivity, long j, String str, int i, int i2, int i3, PdfMeta pdfMeta) {
        this.activity = mainActivity;
        this.requestId = j;
        this.copies = str;
        this.pageIndex = i;
        this.jobId = i2;
        this.pageTotal = i3;
        this.jobName = pdfMeta;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // Only update the UI if the document has not changed since the request
        if (mainActivity.documentVersion == this.requestId) {
            // The format arguments are passed in the order copies, pageIndex, jobId, pageTotal;
            // reordering them changes which value fills which placeholder.
            String string = mainActivity.getString(2131624151, this.copies, Integer.valueOf(this.pageIndex), Integer.valueOf(this.jobId), Integer.valueOf(this.pageTotal));
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            mainActivity.showBanner(string, false, 0L);
            ScreenViews screenViews = mainActivity.binding;
            // A null binding throws UninitializedPropertyAccessException instead of skipping the
            // update.
            if (screenViews == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // label8 is set before the load-job check, so it is updated whenever the request is
            // still current.
            screenViews.label8.setText(mainActivity.getString(2131624150, this.jobName.displayName, this.copies, Integer.valueOf(this.pageTotal)));
            Job loadJob = mainActivity.loadJob;
            // label9 mirrors the banner text only when loadJob is null or its isActive() returns false.
            if (loadJob == null || !loadJob.isActive()) {
                ScreenViews screenViews2 = mainActivity.binding;
                if (screenViews2 != null) {
                    screenViews2.label9.setText(string);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
        }
    }
}

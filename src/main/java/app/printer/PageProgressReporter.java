/*
 * Function1 that takes a page-level progress value from 0 to 100 and turns it into a PrintProgress
 * event carrying both Chinese and English text and an overall percentage. Each call first checks
 * the job's cancelled flag and throws CancellationException, so cancellation surfaces inside
 * whatever loop is reporting. kind picks the phase. Kind 0 is rendering: 55 points per job,
 * clamped to 2..95. Kind 1 is demo packing: 60 points, clamped to 1..95, with the final flag true.
 * Any other kind is remote encoding: 35 points, clamped to 2..50.
 */
package app.printer;

import java.util.concurrent.CancellationException;

import kotlin.ranges.RangesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.util.HashUtil;

public final class PageProgressReporter implements Function1 {

    public final int kind;

    public final PrintController job;

    public final int startPercent;

    public final int pageCount;

    public final Function1 emitter;

    public final int pageNumber;

    public final PrintJobConfig settings;

    /**
     * kind is supplied by the caller here and picks the branch in invoke; the fields keep their
     * named roles.
     */
    public PageProgressReporter(int startPercent, int pageCount, int pageNumber, int kind, PrintJobConfig settings, PrintController job, Function1 emitter) {
        this.kind = kind;
        this.job = job;
        this.startPercent = startPercent;
        this.pageCount = pageCount;
        this.emitter = emitter;
        this.pageNumber = pageNumber;
        this.settings = settings;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                {
                    int progress = (Integer) value;
                    // The check comes before emitting, so no progress is reported for a cancelled
                    // job.
                    if (this.job.cancelled) {
                        throw new CancellationException("\u7528\u6237\u5df2\u624b\u52a8\u505c\u6b62\u6253\u5370\u4efb\u52a1");
                    }
                    // Each page gets a 55-point share of the whole run. Example: pageCount 4,
                    // startPercent 10, progress 50 gives 2750/400 = 6, plus 10 is 16, which is
                    // within 2..95.
                    int percent = progress * 55 / (this.pageCount * 100) + this.startPercent;
                    this.emitter.invoke(new PrintProgress(this.pageNumber, this.pageCount,
                            PrintController.localized(HashUtil.finish(HashUtil.start("\u7b2c ", this.pageNumber, " \u9875 ", this.settings.dpiMode.dpi,
                            "DPI \u7cbe\u7ec6\u6e32\u67d3\u4e2d ("), progress, "%)..."),
                            HashUtil.start("Rendering page ", this.pageNumber, " at ", this.settings.dpiMode.dpi, " DPI (").append(progress).append("%)...")
                            .toString()), RangesKt.coerceIn(percent, 2, 95), false));
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    int progress = (Integer) value;
                    if (this.job.cancelled) {
                        throw new CancellationException(PrintController.localized("用户已手动停止打印任务",
                                "Print job cancelled by user"));
                    }
                    // Example: pageCount 2, startPercent 5, progress 100 gives 6000/200 = 30, plus
                    // 5 is 35.
                    int percent = progress * 60 / (this.pageCount * 100) + this.startPercent;
                    this.emitter.invoke(new PrintProgress(this.pageNumber, this.pageCount,
                            PrintController.localized(HashUtil.finish(HashUtil.start("[模拟打印] 第 ", this.pageNumber, " 页 ", this.settings.dpiMode.dpi,
                            "DPI 1-Bit 高清打包 ("), progress, "%)..."),
                            HashUtil.start("[Demo] Packing page ", this.pageNumber, " at ", this.settings.dpiMode.dpi, " DPI 1-Bit (").append(progress)
                            .append("%)...").toString()), RangesKt.coerceIn(percent, 1, 95), true));
                    return Unit.INSTANCE;
                }
            default:
                {
                    // in this mode startPercent carries the page number and pageNumber the start percent
                    int page = this.startPercent;
                    int offset = this.pageNumber;
                    int progress = (Integer) value;
                    if (this.job.cancelled) {
                        throw new CancellationException("\u7528\u6237\u5df2\u624b\u52a8\u505c\u6b62\u6253\u5370\u4efb\u52a1");
                    }
                    // Example: pageCount 2, offset 5, progress 100 gives 3500/200 = 17, plus 5 is
                    // 22, then clamped to 2..50.
                    this.emitter.invoke(new PrintProgress(page, this.pageCount,
                            PrintController.localized(HashUtil.finish(HashUtil.start("\u7b2c ", page, " \u9875 ", this.settings.dpiMode.dpi,
                            "DPI \u8fdc\u7a0b\u6253\u5370\u7f16\u7801\u4e2d ("), progress, "%)..."),
                            HashUtil.start("Encoding page ", page, " at ", this.settings.dpiMode.dpi, " DPI for remote print (").append(progress)
                            .append("%)...").toString()), RangesKt.coerceIn(progress * 35 / (this.pageCount * 100) + offset, 2, 50), false));
                    return Unit.INSTANCE;
                }
        }
    }

    /**
     * This constructor always fixes kind at 2, so instances built here take the remote-encoding
     * branch.
     */
    public PageProgressReporter(PrintController job, Function1 emitter, int startPercent, int pageCount, PrintJobConfig settings, int pageNumber) {
        this.kind = 2;
        this.job = job;
        this.emitter = emitter;
        this.startPercent = startPercent;
        this.pageCount = pageCount;
        this.settings = settings;
        this.pageNumber = pageNumber;
    }
}

/*
 * Turns a 0–100 sub-progress value for one page into a localized PrintProgress and passes it to
 * the callback, in one of two stages chosen by the constructor. Kind 0 is the rendering stage: it
 * reads the DPI from a PrintJobConfig and first throws CancellationException if the controller's
 * cancelled flag is set. Kind 1 is the encoding stage and names its step from the PrintMode. The
 * two formulas split the page's share, held in scale, at the 75% mark.
 */
package app.printer;

import app.util.HashUtil;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class PageRenderProgress implements Function1 {
    public final int kind;
    public final Function1 callback;
    public final PrintController job;
    public final int offset;
    public final int pageCount;
    public final int pageNumber;
    public final Object payload;
    public final int scale;

    /**
     * Builds the rendering stage, so payload must be a PrintJobConfig.
     */
    public PageRenderProgress(int i, int i2, int i3, int i4, PrintJobConfig printJobConfig, PrintController printController, Function1 appPreferences) {
        this.kind = 0;
        this.job = printController;
        this.offset = i;
        this.scale = i2;
        this.callback = appPreferences;
        this.pageNumber = i3;
        this.pageCount = i4;
        this.payload = printJobConfig;
    }

    /**
     * Builds the encoding stage, so payload must be a PrintMode.
     */
    public PageRenderProgress(int i, int i2, PrintMode printMode, Function1 appPreferences, int i3, int i4, PrintController printController) {
        this.kind = 1;
        this.offset = i;
        this.scale = i2;
        this.payload = printMode;
        this.callback = appPreferences;
        this.pageNumber = i3;
        this.pageCount = i4;
        this.job = printController;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.pageCount;
        int i2 = this.pageNumber;
        Function1 appPreferences = this.callback;
        int i3 = this.offset;
        switch (this.kind) {
            case 0: {
                int intValue = ((Number) obj).intValue();
                PrintJobConfig printJobConfig = (PrintJobConfig) this.payload;
                // The flag is checked on every tick, so a cancel request takes effect at the next
                // progress report.
                if (this.job.cancelled) {
                    throw new CancellationException("用户已手动停止打印任务");
                }
                // Rendering fills the first 75% of scale. For example, scale 40 at 50% with offset
                // 10 gives 150000, then 1500, then 15, plus 10 makes 25, clamped to 4–78.
                int progress = this.scale * 75 * intValue / 100 / 100 + i3;
                String chinese = HashUtil.concat("第 ", i2, "/", i, " 页 ").append(printJobConfig.dpiMode.dpi)
                        .append("DPI 精细渲染中 (").append(intValue).append("%)...").toString();
                String text = PrintController.localize(chinese,
                        HashUtil.concat("Rendering page ", i2, "/", i, " at ").append(printJobConfig.dpiMode.dpi)
                        .append(" DPI (").append(intValue).append("%)...").toString());
                appPreferences.invoke(new PrintProgress(i2, i, text, RangesKt.coerceIn(progress, 4, 78), false));
                return Unit.INSTANCE;
            }
            default: {
                int intValue2 = ((Number) obj).intValue();
                // Encoding fills the last 25% of scale. For example, 40% becomes 10 + 75 = 85,
                // times scale 20 is 1700, divided by 100 is 17, then offset is added; the result
                // is clamped to 5–80.
                int progress = (intValue2 * 25 / 100 + 75) * this.scale / 100 + i3;
                PrintMode printMode = (PrintMode) this.payload;
                // Stage label depends on the print mode's position in its enum
                int ordinal = printMode.ordinal();
                String stage = ordinal != 2 ? ordinal != 3 ? "正在压缩" : "正在分带编码" : "正在编码";
                int ordinal1 = printMode.ordinal();
                String stageEnglish = ordinal1 != 2 ? ordinal1 != 3 ? "Compressing" : "Banded encoding" : "Encoding";
                String chinese = stage + "第 " + i2 + "/" + i + " 页 1-Bit 光栅流 (" + intValue2 + "%)...";
                String english = stageEnglish + " page " + i2 + "/" + i + " 1-Bit raster (" + intValue2 + "%)...";
                appPreferences.invoke(new PrintProgress(i2, i, PrintController.localize(chinese, english), RangesKt.coerceIn(progress, 5, 80), false));
                return Unit.INSTANCE;
            }
        }
    }
}

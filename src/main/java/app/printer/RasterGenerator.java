/*
 * Reports raster-generation progress for one page as a localized PrintProgress sent to the
 * callback in next. Each call first throws CancellationException if the controller's cancelled
 * flag is set. Kind 0 labels the stream AirPrint URF and kind 1 labels it PWG, and both map into
 * 5–70. The default kind, built by the six-argument constructor, labels remote encoding and maps
 * into 2–50. The seven-argument constructor takes kind from its caller, and the branches read the
 * same fields in different roles.
 */
package app.printer;

import app.util.HashUtil;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class RasterGenerator implements Function1 {
    public final int kind;
    public final Function1 next;
    public final PrintController job;
    public final int offset;
    public final int pageCount;
    public final int pageNumber;
    public final int total;

    /**
     * For kinds 0 and 1, pageNumber is shown as the page and pageCount is printed as the DPI.
     * total is the divisor, and offset is the base that gets added.
     */
    public RasterGenerator(PrintController printController, int i, int i2, Function1 appPreferences, int i3, int i4, int i5) {
        this.kind = i5;
        this.job = printController;
        this.offset = i;
        this.total = i2;
        this.next = appPreferences;
        this.pageNumber = i3;
        this.pageCount = i4;
    }

    /**
     * For the default kind, offset is shown as the page, pageNumber is printed as the DPI, and
     * pageCount is the base that gets added.
     */
    public RasterGenerator(int i, int i2, int i3, int i4, PrintController printController, Function1 appPreferences) {
        this.kind = 2;
        this.job = printController;
        this.next = appPreferences;
        this.offset = i;
        this.total = i2;
        this.pageNumber = i3;
        this.pageCount = i4;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.pageCount;
        int i2 = this.pageNumber;
        Function1 appPreferences = this.next;
        int i3 = this.total;
        int i4 = this.offset;
        switch (this.kind) {
            case 0: {
                int intValue = ((Number) obj).intValue();
                PrintController printController = this.job;
                if (printController.cancelled) {
                    throw new CancellationException("用户已手动停止打印任务");
                }
                // A total below 1 is treated as 1, so the division cannot fail. For example, 50%
                // with total 2 and offset 5 gives 3000 / 200 = 15, plus 5 makes 20, inside the
                // 5–70 clamp.
                int progress = intValue * 60 / ((i3 >= 1 ? i3 : 1) * 100) + i4;
                appPreferences.invoke(new PrintProgress(i2, i3, PrintController.localize(
                        HashUtil.appendAndBuild(HashUtil.concat("正在生成第 ", i2, " 页 ", i, "DPI AirPrint URF 光栅流 ("), intValue, "%)..."),
                        HashUtil.concat("Generating page ", i2, " ", i, " DPI AirPrint URF raster (").append(intValue).append("%)...").toString()),
                        RangesKt.coerceIn(progress, 5, 70), false));
                return Unit.INSTANCE;
            }
            case 1: {
                int intValue2 = ((Number) obj).intValue();
                PrintController printController2 = this.job;
                if (printController2.cancelled) {
                    throw new CancellationException("用户已手动停止打印任务");
                }
                // Uses the same formula as the URF branch; only the protocol name in the message
                // differs.
                int progress = intValue2 * 60 / ((i3 >= 1 ? i3 : 1) * 100) + i4;
                appPreferences.invoke(new PrintProgress(i2, i3, PrintController.localize(
                        HashUtil.appendAndBuild(HashUtil.concat("正在生成第 ", i2, " 页 ", i, "DPI PWG 光栅流 ("), intValue2, "%)..."),
                        HashUtil.concat("Generating page ", i2, " ", i, " DPI PWG raster (").append(intValue2).append("%)...").toString()),
                        RangesKt.coerceIn(progress, 5, 70), false));
                return Unit.INSTANCE;
            }
            default: {
                int intValue3 = ((Number) obj).intValue();
                PrintController printController3 = this.job;
                if (printController3.cancelled) {
                    throw new CancellationException("用户已手动停止打印任务");
                }
                // Each page adds at most 35/total points on top of pageCount. For example, 100%
                // with total 1 and pageCount 10 gives 35 + 10 = 45, which stays inside the 2–50
                // clamp.
                PrintProgress printProgress = new PrintProgress(i4, i3, PrintController.localize(
                        HashUtil.appendAndBuild(HashUtil.concat("第 ", i4, " 页 ", i2, "DPI 远程光栅编码中 ("), intValue3, "%)..."),
                        HashUtil.concat("Encoding page ", i4, " at ", i2, " DPI for remote print (").append(intValue3).append("%)...").toString()),
                        RangesKt.coerceIn(intValue3 * 35 / ((i3 >= 1 ? i3 : 1) * 100) + i, 2, 50), false);
                appPreferences.invoke(printProgress);
                return Unit.INSTANCE;
            }
        }
    }
}

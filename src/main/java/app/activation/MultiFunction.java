/*
 * invoke casts payload and argument according to kind: kind 0 takes a byte array and an Integer
 * index, kind 1 takes a Context and an asset path, and any other kind takes a PdfRenderer argument
 * and ignores the payload. The PDF branch returns a Triple of the total page count, a size list
 * with one entry per page, and the number of pages actually measured. Every Throwable leaves
 * invoke unchanged through sneakyThrow, so checked exceptions need no declaration.
 */
package app.activation;

import app.convert.PdfRenderer2;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function1;

/**
 * 通用单参数函数，按 kind 分别用于：字节转两位十六进制、打开 assets 文件、读取 PDF 页数与页面尺寸。
 */
public final class MultiFunction implements Function1 {

    public final int kind;
    public final Object payload;

    public MultiFunction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object p) {
        try {
            switch (this.kind) {
                case 0: {
                    // Masking with 0xFF turns a negative byte into 0 to 255 before formatting. For
                    // example, byte -1 becomes 255 and prints FF, and byte 10 prints 0A.
                    return String.format("%02X", Arrays.copyOf(new Object[]{((byte[]) this.payload)[(Integer) p] & 0xFF}, 1));
                }
                case 1: {
                    // The returned stream belongs to the caller, who must close it.
                    return ((Context) this.payload).getAssets().open((String) p);
                }
                default: {
                    final PdfRenderer renderer = (PdfRenderer) p;
                    // A document with no pages is rejected with a localized message rather than
                    // returning an empty list.
                    if (renderer.getPageCount() <= 0) {
                        Object companion = PdfRenderer2.Companion;
                        throw new IllegalStateException(PdfRenderer2.localize("该 PDF 文档没有任何可打印页面", "This PDF document has no printable pages"));
                    }
                    final int pageCount = renderer.getPageCount();
                    // 只读取前 32 页的尺寸，其余页沿用第一页的尺寸
                    final int count = Math.min(pageCount, 32);
                    // Capacity is the full page count because unmeasured pages are appended below.
                    final ArrayList sizes = new ArrayList<>(pageCount);
                    // Only a starting value: pageCount is above zero here, so count is at least 1
                    // and page 0 overwrites it unless opening or reading that page throws.
                    Pair firstSize = new Pair(Integer.valueOf(595), Integer.valueOf(842));
                    for (int i = 0; i < count; ++i) {
                        final PdfRenderer.Page page = renderer.openPage(i);
                        try {
                            // Both sides are clamped to at least 1, so a reported width of 0 is
                            // stored as 1.
                            Pair size = new Pair(Integer.valueOf(Math.max(1, page.getWidth())), Integer.valueOf(Math.max(1, page.getHeight())));
                            if (i == 0) {
                                firstSize = size;
                            }
                            sizes.add(size);
                        } catch (final Throwable error) {
                            try {
                                throw error;
                            } finally {
                                AutoCloseableKt.closeFinally(page, error);
                            }
                        }
                        AutoCloseableKt.closeFinally(page, null);
                    }
                    // Example: 40 pages give count 32, so pages 32 to 39 reuse page 0's size and
                    // the list still holds 40 entries.
                    for (int i = count; i < pageCount; ++i) {
                        sizes.add(firstSize);
                    }
                    return new Triple(Integer.valueOf(pageCount), sizes, Integer.valueOf(count));
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // 以非受检方式重新抛出（例如 open() 的 IOException）
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T makes the compiler accept a checked Throwable without a throws
        // clause. The RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}

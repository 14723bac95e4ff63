/*
 * One Function1 serves many unrelated mappings, and the state given at construction selects which
 * one runs on each call. They include URL-encoding a map entry, hex-formatting bytes, turning
 * zero-based indices into page numbers, normalizing OCR text, keying text boxes by row and column,
 * and testing float ranges. Others trim lines, rank relay endpoints, serialize saved gateways as
 * tab-separated lines, build PDF object references and clamp page counts. Every case casts its
 * argument to a fixed type. Any exception, checked ones included, leaves invoke unchanged and
 * unwrapped.
 */
package app.activation;

import app.imaging.DecodedToken;
import app.imaging.OcrReconstructor;
import app.imaging.TextBox;
import app.calls.BrokerEndpoint;
import app.calls.HomeGatewayRelay;
import app.calls.SavedRemoteGateway;
import app.printer.PrintController;
import app.printing.PrinterUtils;

import android.graphics.pdf.PdfRenderer;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MappingFunction implements Function1 {
    public final int state;

    /**
     * Any state above 28 falls to the default non-blank test.
     */
    public MappingFunction(int i) {
        this.state = i;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.state) {
                case 0:
                    // Form-encodes both key and value, so the entry ("name", "a b") becomes
                    // "name=a+b", because URLEncoder turns spaces into '+'.
                    Map.Entry entry = (Map.Entry) obj;
                    Intrinsics.checkNotNullParameter(entry, "<destruct>");
                    Object key = entry.getKey();
                    Intrinsics.checkNotNullExpressionValue(key, "component1(...)");
                    String str = (String) key;
                    Object value = entry.getValue();
                    Intrinsics.checkNotNullExpressionValue(value, "component2(...)");
                    String str2 = (String) value;
                    StringBuilder sb = new StringBuilder();
                    sb.append(URLEncoder.encode(str, "UTF-8"));
                    sb.append("=");
                    sb.append(URLEncoder.encode(str2, "UTF-8"));
                    return sb.toString();
                case 1:
                    // Two uppercase digits with zero padding: byte 10 gives "0A", and a negative
                    // byte is formatted unsigned, so -1 gives "FF".
                    return String.format("%02X", new Object[]{(Byte) obj});
                case 2:
                    // A zero-based page index as its one-based number: MainActivity's print
                    // summary lists the selected pages with it (they are Integers, not bytes).
                    return String.valueOf(((Integer) obj).intValue() + 1);
                case 3:
                    String str3 = (String) obj;
                    Intrinsics.checkNotNullParameter(str3, "it");
                    ExecutorService executorService = OcrReconstructor.executor;
                    // Full-width characters are folded to half-width before normalizeToken sees
                    // the text.
                    return PrinterUtils.normalizeToken(PrinterUtils.toHalfWidth(str3));
                case 4:
                    TextBox textBox = (TextBox) obj;
                    Intrinsics.checkNotNullParameter(textBox, "it");
                    // Integer division puts boxes into bands 16 units tall: y0 values of 17 and 31
                    // both give 1, and 32 gives 2.
                    return Integer.valueOf(textBox.y0 / 16);
                case 5:
                    TextBox textBox2 = (TextBox) obj;
                    Intrinsics.checkNotNullParameter(textBox2, "it");
                    // Unlike the row key, x0 is returned as is, with no bucketing.
                    return Integer.valueOf(textBox2.x0);
                case 6:
                    // Tests a closed band around zero: 0.36 and -0.36 pass, 0.37 fails.
                    return Boolean.valueOf(Math.abs(((Float) obj).floatValue()) <= 0.36f);
                case 7:
                case 9:
                case 12:
                case 15:
                    float floatValue = ((Float) obj).floatValue();
                    // Tests the closed range from -0.9 to -0.36, so -0.36 also passes the
                    // near-zero test, and -0.95 passes neither.
                    return Boolean.valueOf(-0.9f <= floatValue && floatValue <= -0.36f);
                case 8:
                case 10:
                case 13:
                case 16:
                    float floatValue2 = ((Float) obj).floatValue();
                    // Mirrors the negative range: 0.36 to 0.9 inclusive.
                    return Boolean.valueOf(0.36f <= floatValue2 && floatValue2 <= 0.9f);
                case 11:
                case 14:
                case 17:
                    return Boolean.valueOf(Math.abs(((Float) obj).floatValue()) <= 0.36f);
                case 18:
                    DecodedToken decodedToken = (DecodedToken) obj;
                    Intrinsics.checkNotNullParameter(decodedToken, "it");
                    ExecutorService executorService2 = OcrReconstructor.executor;
                    // Converts only to half-width, without the normalizeToken step of case 3.
                    return PrinterUtils.toHalfWidth(decodedToken.character);
                case 19:
                    String str4 = (String) obj;
                    Intrinsics.checkNotNullParameter(str4, "it");
                    // Removes only trailing carriage returns, so "abc\r\r" becomes "abc" and a
                    // '\r' in the middle stays.
                    return StringsKt.trimEnd(str4, '\r');
                case 20:
                    String str5 = (String) obj;
                    Intrinsics.checkNotNullParameter(str5, "it");
                    // Passes any non-empty string, including " ", which the default case rejects
                    // as blank.
                    return Boolean.valueOf(str5.length() > 0);
                case 21:
                    ((Integer) obj).getClass();
                    ConcurrentHashMap concurrentHashMap = PrintController.cache;
                    return Unit.INSTANCE;
                case 22:
                    BrokerEndpoint brokerEndpoint = (BrokerEndpoint) obj;
                    Intrinsics.checkNotNullParameter(brokerEndpoint, "it");
                    ConcurrentHashMap concurrentHashMap2 = HomeGatewayRelay.statusCache;
                    HomeGatewayRelay homeGatewayRelay = HomeGatewayRelay.instance;
                    // An endpoint with no cached status gets Long.MAX_VALUE, so it compares
                    // greater than any recorded value.
                    Long l = (Long) HomeGatewayRelay.statusCache.get(HomeGatewayRelay.nodeKey(brokerEndpoint));
                    return l == null ? Long.valueOf(Long.MAX_VALUE) : l;
                case 23:
                    SavedRemoteGateway savedRemoteGateway = (SavedRemoteGateway) obj;
                    Intrinsics.checkNotNullParameter(savedRemoteGateway, "item");
                    // Tabs and newlines in the name fields become spaces, so each gateway stays on
                    // one line with its field separators in place.
                    String replaceAll = StringsKt.replace(StringsKt.replace(savedRemoteGateway.customName, "\t", " ", false), "\n", " ", false);
                    String replaceAll2 = StringsKt.replace(StringsKt.replace(savedRemoteGateway.printerName, "\t", " ", false), "\n", " ", false);
                    String str6 = savedRemoteGateway.ippPath;
                    // A null IPP path becomes an empty field, not the text "null".
                    if (str6 == null) {
                        str6 = "";
                    }
                    // For example pairing code X1, name Home, printer P, no path and duplex true
                    // give "X1\tHome\tP\t\ttrue".
                    return savedRemoteGateway.pairingCode + "\t" + replaceAll + "\t" + replaceAll2 + "\t" + StringsKt.replace(StringsKt.replace(str6, "\t", " ", false), "\n", " ", false) + "\t" + savedRemoteGateway.supportsDuplex;
                case 24:
                    // PDF indirect-reference syntax, so object 5 gives "5 0 R", with generation
                    // number 0.
                    return ((Integer) obj).intValue() + " 0 R";
                case 25:
                    // Zero-based index to its one-based number: 0 gives "1".
                    return String.valueOf(((Integer) obj).intValue() + 1);
                case 26:
                    return String.valueOf(((Integer) obj).intValue() + 1);
                case 27:
                    return String.valueOf(((Integer) obj).intValue() + 1);
                case 28:
                    PdfRenderer pdfRenderer = (PdfRenderer) obj;
                    int pageCount = pdfRenderer.getPageCount();
                    // A document reporting 0 pages still counts as 1.
                    return Integer.valueOf(pageCount < 1 ? 1 : pageCount);
                default:
                    String str7 = (String) obj;
                    Intrinsics.checkNotNullParameter(str7, "it");
                    return Boolean.valueOf(!StringsKt.isBlank(str7));
            }
        } catch (Throwable th) {
            // The throw only satisfies the compiler, because sneakyThrow never returns normally.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions (e.g. from URLEncoder) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is,
        // whatever its type.
        throw (T) thrown;
    }
}

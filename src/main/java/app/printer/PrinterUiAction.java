/*
 * Function2 with three behaviors chosen by kind: merging IPP capability data into a discovered
 * printer, forwarding a page rotation request to the main activity, and showing or hiding a status
 * text view.
 */
package app.printer;

import android.graphics.Color;
import android.widget.TextView;

import com.zallevex.brotherprint.ui.MainActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class PrinterUiAction implements Function2 {
    public final int kind;
    public final Object function;

    public PrinterUiAction(int i, Object obj) {
        this.kind = i;
        this.function = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                DiscoveredPrinter discoveredPrinter = (DiscoveredPrinter) obj2;
                // Duplex is true if either source reports it; each IPP list replaces the
                // discovered one only when non-empty, and mask 63 keeps name, port, transport and
                // ippPath from the original record.
                boolean z = discoveredPrinter.supportsDuplex || ((IppPrinterInfo) this.function).supportsDuplex;
                List list = CollectionsKt.toList(((IppPrinterInfo) this.function).supportedMediaSources);
                List list2 = list.isEmpty() ? discoveredPrinter.supportedMediaSources : list;
                List list3 = CollectionsKt.toList(((IppPrinterInfo) this.function).supportedOutputBins);
                return DiscoveredPrinter.copy$default(discoveredPrinter, null, 0, null, null, z, list2, list3.isEmpty() ? discoveredPrinter.supportedOutputBins : list3, 63);
            case 1:
                Integer num = (Integer) obj;
                // Unboxing here throws if the first argument is null, before rotatePages is
                // called.
                num.intValue();
                Integer num2 = (Integer) obj2;
                return ((MainActivity) this.function).rotatePages(num2, false, true, num, false);
            default:
                String str = (String) obj;
                boolean zBooleanValue = ((Boolean) obj2).booleanValue();
                TextView textView = (TextView) this.function;
                // A null or blank message hides the view (8 is GONE); otherwise it is shown (0 is
                // VISIBLE) with a background color chosen by the boolean.
                if (str == null || StringsKt.isBlank(str)) {
                    textView.setVisibility(8);
                } else {
                    textView.setVisibility(0);
                    textView.setText(str);
                    textView.setBackgroundColor(Color.parseColor(zBooleanValue ? "#059669" : "#D97706"));
                }
                return Unit.INSTANCE;
        }
    }
}

/*
 * Builds a DiscoveredPrinter for one printer id only from the shared maps and an optional earlier
 * entry, and the choice between IPP and raw printing turns on whether the model is judged usable.
 * A URI containing "/printers/" makes it usable outright. Otherwise a cached capability pair, or a
 * fallback through isNonPrinter, the job mode and isUsableModel, makes the call. A usable printer
 * gets the mapped port, defaulting to 631, and a port-formatted address. A non-usable one gets
 * port 9100 and the earlier entry's plain address.
 */
package app.printer;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.Pair;
import app.printer.PrinterDiscovery;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

public final class PrinterStateBuilder implements Function2 {
    public final ConcurrentHashMap $capabilityMap;
    public final ConcurrentHashMap $duplexCapabilityMap;
    public final Transport $jobMode;
    public final String $printerId;
    public final String $printerName;
    public final ConcurrentHashMap $printerPortMap;
    public final ConcurrentHashMap $resolvedPrinters;
    public final ConcurrentHashMap $uriLookupMap;

    public PrinterStateBuilder(ConcurrentHashMap concurrentHashMap, String str, ConcurrentHashMap concurrentHashMap2, ConcurrentHashMap concurrentHashMap3, String str2, Transport transport, ConcurrentHashMap concurrentHashMap4, ConcurrentHashMap concurrentHashMap5) {
        this.$capabilityMap = concurrentHashMap;
        this.$printerId = str;
        this.$resolvedPrinters = concurrentHashMap2;
        this.$uriLookupMap = concurrentHashMap3;
        this.$printerName = str2;
        this.$jobMode = transport;
        this.$printerPortMap = concurrentHashMap4;
        this.$duplexCapabilityMap = concurrentHashMap5;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        boolean isUsableModel;
        Transport transport;
        String str;
        String str2;
        DiscoveredPrinter discoveredPrinter = (DiscoveredPrinter) obj2;
        // All three lookups use $printerId, and a missing entry comes back as null.
        Pair capability = (Pair) this.$capabilityMap.get(this.$printerId);
        ProbeResult probeResult = (ProbeResult) this.$resolvedPrinters.get(this.$printerId);
        String str3 = (String) this.$uriLookupMap.get(this.$printerId);
        boolean z = true;
        // The match is case-sensitive, so a URI such as one containing "/Printers/" does not take
        // the shortcut.
        if (str3 == null || !StringsKt.contains(str3, "/printers/", false)) {
            if (capability != null) {
                ThreadPoolExecutor executor = PrintExecutors.probeExecutor;
                isUsableModel = PrinterDiscovery.isUsableModel(this.$printerName, (Boolean) capability.getFirst(), (Boolean) capability.getSecond(), probeResult);
            } else {
                ThreadPoolExecutor executor2 = PrintExecutors.probeExecutor;
                // Without a cached pair, names flagged by isNonPrinter are never usable. Otherwise
                // the IPP_631 job mode alone makes the printer usable, and only in raw mode does
                // isUsableModel run with both capability flags assumed true.
                isUsableModel = PrinterDiscovery.isNonPrinter(this.$printerName) ? false : this.$jobMode == Transport.IPP_631 || PrinterDiscovery.isUsableModel(this.$printerName, true, true, probeResult);
            }
        } else {
            isUsableModel = true;
        }
        Integer num = (Integer) this.$printerPortMap.get(this.$printerId);
        // A missing port entry gives 631, while an entry of 8631 gives 8631. This port is used
        // only when the model is usable.
        int iIntValue = num != null ? num.intValue() : 631;
        // z starts true and is cleared only when the earlier entry lacks supportsDuplex and
        // isSupportedModel$default, called here without a probe result, also returns false.
        if (discoveredPrinter == null || !discoveredPrinter.supportsDuplex) {
            ThreadPoolExecutor executor3 = PrintExecutors.probeExecutor;
            if (!PrinterDiscovery.isSupportedModel$default(this.$printerName, null, (Boolean) this.$duplexCapabilityMap.get(this.$printerId), null, 10)) {
                z = false;
            }
        }
        int i = isUsableModel ? iIntValue : 9100;
        if (isUsableModel) {
            transport = Transport.IPP_631;
        } else {
            transport = Transport.RAW_9100;
        }
        if (isUsableModel) {
            ThreadPoolExecutor executor4 = PrintExecutors.probeExecutor;
            // For a usable printer, the URI from $uriLookupMap wins over the earlier entry's
            // address, and whichever is chosen is formatted with the port. Otherwise the earlier
            // address is used unchanged, or null when there is no earlier entry.
            String str4 = (String) this.$uriLookupMap.get(this.$printerId);
            if (str4 == null) {
                if (discoveredPrinter != null) {
                    str4 = discoveredPrinter.address;
                } else {
                    str4 = null;
                }
            }
            str = PrinterDiscovery.formatAddressWithPort(str4, iIntValue);
        } else {
            if (discoveredPrinter != null) {
                str2 = discoveredPrinter.address;
            } else {
                str2 = null;
            }
            str = str2;
        }
        // Probe lists are copied when a probe result exists. Otherwise the earlier entry's lists
        // are used, then an empty list, so the constructor never receives null.
        EmptyList emptyList = EmptyList.INSTANCE;
        List mediaSources;
        if (probeResult != null) {
            mediaSources = CollectionsKt.toList(probeResult.mediaSources);
        } else {
            mediaSources = discoveredPrinter != null ? discoveredPrinter.mediaSources : null;
            if (mediaSources == null) {
                mediaSources = emptyList;
            }
        }
        List bins;
        if (probeResult != null) {
            bins = CollectionsKt.toList(probeResult.bins);
        } else {
            bins = discoveredPrinter != null ? discoveredPrinter.bins : null;
            if (bins == null) {
                bins = emptyList;
            }
        }
        return new DiscoveredPrinter(this.$printerName, this.$printerId, i, transport, str, false, z, mediaSources, bins, 32);
    }
}

/*
 * Builds a new DiscoveredPrinter for one printer id from a probe result, the shared lookup maps
 * and an optional earlier entry passed as the second argument, whose first argument is ignored.
 * The usePort631 flag decides the port, the transport and whether the address is formatted with
 * the port. For the address and the media lists, the probe result wins over the maps and the
 * earlier entry, and an empty list stands in when no source has one.
 */
package app.printer;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import app.printer.PrinterDiscovery;
import kotlin.jvm.functions.Function2;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

public final class PrinterRequestBuilder implements Function2 {
    public final ConcurrentHashMap $duplexCapabilityMap;
    public final ConcurrentHashMap $nameLookupMap;
    public final String $printerId;
    public final String $printerName;
    public final int $printerPort;
    public final ProbeResult $resolvedPrinter;
    public final boolean $usePort631;

    public PrinterRequestBuilder(String str, ProbeResult probeResult, ConcurrentHashMap concurrentHashMap, String str2, ConcurrentHashMap concurrentHashMap2, boolean z, int i) {
        this.$printerName = str;
        this.$resolvedPrinter = probeResult;
        this.$duplexCapabilityMap = concurrentHashMap;
        this.$printerId = str2;
        this.$nameLookupMap = concurrentHashMap2;
        this.$usePort631 = z;
        this.$printerPort = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String str;
        boolean isSupportedModel$default;
        DiscoveredPrinter discoveredPrinter = (DiscoveredPrinter) obj2;
        // An earlier entry already marked supportsDuplex sets the flag directly. Otherwise
        // isSupportedModel$default decides from the name, the probe result and the cached entry in
        // $duplexCapabilityMap, which is null if none was ever recorded.
        boolean zEquals = discoveredPrinter != null ? discoveredPrinter.supportsDuplex : false;
        if (!zEquals) {
            ThreadPoolExecutor executor = PrintExecutors.probeExecutor;
            isSupportedModel$default = PrinterDiscovery.isSupportedModel$default(this.$printerName, this.$resolvedPrinter, (Boolean) this.$duplexCapabilityMap.get(this.$printerId), null, 8);
        } else {
            isSupportedModel$default = true;
        }
        ProbeResult probeResult = this.$resolvedPrinter;
        // Address precedence runs probe result, then $nameLookupMap, then the earlier entry, and
        // the address ends up null when all three are missing.
        if (probeResult != null) {
            str = probeResult.address;
        } else {
            String device = (String) this.$nameLookupMap.get(this.$printerId);
            if (device != null) {
                str = device;
            } else if (discoveredPrinter != null) {
                str = discoveredPrinter.address;
            } else {
                str = null;
            }
        }
        boolean z = this.$usePort631;
        // For example, usePort631 set with printerPort 8631 gives port 8631, IPP_631 and the
        // address passed through formatAddressWithPort with 8631. When the flag is clear, the
        // result is port 9100, RAW_9100 and the unformatted address.
        int i = z ? this.$printerPort : 9100;
        Transport transport = z ? Transport.IPP_631 : Transport.RAW_9100;
        if (z) {
            ThreadPoolExecutor executor2 = PrintExecutors.probeExecutor;
            str = PrinterDiscovery.formatAddressWithPort(str, this.$printerPort);
        }
        EmptyList emptyList = EmptyList.INSTANCE;
        List mediaSources;
        if (probeResult != null) {
            // toList copies the probe result's collection, so later changes to it do not reach the
            // new entry.
            mediaSources = CollectionsKt.toList(probeResult.mediaSources);
        } else {
            mediaSources = discoveredPrinter != null ? discoveredPrinter.mediaSources : null;
            if (mediaSources == null) {
                mediaSources = emptyList;
            }
        }
        List bins = null;
        if (probeResult != null) {
            bins = CollectionsKt.toList(probeResult.bins);
        } else {
            if (discoveredPrinter != null) {
                bins = discoveredPrinter.bins;
            }
            // The constructor always receives a list for bins, never null.
            if (bins == null) {
                bins = emptyList;
            }
        }
        return new DiscoveredPrinter(this.$printerName, this.$printerId, i, transport, str, false, isSupportedModel$default, mediaSources, bins, 32);
    }
}

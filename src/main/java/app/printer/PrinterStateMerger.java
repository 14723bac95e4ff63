/*
 * Refreshes an existing DiscoveredPrinter, passed as the second argument, with cached probe,
 * capability, port and name data for one printer id. A branded name, or one ending in the printer
 * id, is replaced by $transportIp, and that name feeds every model check that follows. Non-empty
 * probe lists replace the entry's lists. With a capability pair, the transport, port and address
 * are worked out again. Without one, the entry's own transport decides whether the address gets
 * the port.
 */
package app.printer;

import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import app.printer.PrinterDiscovery;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

public final class PrinterStateMerger implements Function2 {
    public final ConcurrentHashMap $capabilityMap;
    public final ConcurrentHashMap $duplexCapabilityMap;
    public final String $printerId;
    public final ConcurrentHashMap $printerNameMap;
    public final ConcurrentHashMap $printerPortMap;
    public final ConcurrentHashMap $resolvedPrinters;
    public final String $transportIp;

    public PrinterStateMerger(String printerId, String transportIp, ConcurrentHashMap resolvedPrinters, ConcurrentHashMap duplexCapabilityMap, ConcurrentHashMap capabilityMap, ConcurrentHashMap printerPortMap, ConcurrentHashMap printerNameMap) {
        this.$printerId = printerId;
        this.$transportIp = transportIp;
        this.$resolvedPrinters = resolvedPrinters;
        this.$duplexCapabilityMap = duplexCapabilityMap;
        this.$capabilityMap = capabilityMap;
        this.$printerPortMap = printerPortMap;
        this.$printerNameMap = printerNameMap;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        boolean isSupportedModel$default;
        List listBins;
        List listMediaSources;
        String address;
        // The entry is dereferenced without a null check, so a null second argument throws a
        // NullPointerException.
        final DiscoveredPrinter p = (DiscoveredPrinter) obj2;
        List brandPatterns = IppHelper.brandPatterns;
        boolean branded = IppHelper.isBrandedModel(p.name);
        String name = p.name;
        // endsWith is case-sensitive. For example, the name "Office-abc" with printer id "abc" is
        // replaced by $transportIp, and so is any name that isBrandedModel accepts.
        if (branded || StringsKt.endsWith(name, this.$printerId, false)) {
            name = this.$transportIp;
        }
        final ProbeResult probeResult = (ProbeResult) this.$resolvedPrinters.get(this.$printerId);
        if (!p.supportsDuplex) {
            ThreadPoolExecutor executor = PrintExecutors.probeExecutor;
            isSupportedModel$default = PrinterDiscovery.isSupportedModel$default(name, probeResult, (Boolean) this.$duplexCapabilityMap.get(this.$printerId), null, 8);
        } else {
            isSupportedModel$default = true;
        }
        final Pair capability = (Pair) this.$capabilityMap.get(this.$printerId);
        final Integer num = (Integer) this.$printerPortMap.get(this.$printerId);
        // The port defaults to 631 when the port map has no entry for this id.
        final int iIntValue = num != null ? num.intValue() : 631;
        if (probeResult != null) {
            // Address precedence runs probe result, then $printerNameMap, then the entry's current
            // address.
            address = probeResult.address;
        } else {
            address = (String) this.$printerNameMap.get(this.$printerId);
            if (address == null) {
                address = p.address;
            }
        }
        if (probeResult != null) {
            List listToList = CollectionsKt.toList(probeResult.mediaSources);
            // An empty probe list is turned into null, so it falls back to the entry's existing
            // list instead of clearing it.
            listMediaSources = listToList.isEmpty() ? null : listToList;
            if (listMediaSources == null) {
                listMediaSources = p.mediaSources;
            }
        } else {
            listMediaSources = p.mediaSources;
        }
        if (probeResult != null) {
            List listToList2 = CollectionsKt.toList(probeResult.bins);
            listBins = listToList2.isEmpty() ? null : listToList2;
            if (listBins == null) {
                listBins = p.bins;
            }
        } else {
            listBins = p.bins;
        }
        if (capability != null) {
            ThreadPoolExecutor executor = PrintExecutors.probeExecutor;
            // Having a probe result forces the second capability flag to true. For example, the
            // pair (true, false) with a probe result calls isUsableModel(name, true, true, probe).
            boolean zIsUsableModel = PrinterDiscovery.isUsableModel(name, (Boolean) capability.getFirst(), ((Boolean) capability.getSecond()).booleanValue() || probeResult != null, probeResult);
            // A usable printer gets the mapped port, IPP_631 and the port-formatted address.
            // Otherwise the result is 9100, RAW_9100 and the unformatted address.
            return DiscoveredPrinter.copy$default(p, name, zIsUsableModel ? iIntValue : 9100, zIsUsableModel ? Transport.IPP_631 : Transport.RAW_9100, zIsUsableModel ? PrinterDiscovery.formatAddressWithPort(address, iIntValue) : address, isSupportedModel$default, listMediaSources, listBins, 34);
        }
        // Without a capability pair, only an entry that is already IPP_631 has its address
        // formatted with the port.
        if (p.transport == Transport.IPP_631) {
            ThreadPoolExecutor executor = PrintExecutors.probeExecutor;
            address = PrinterDiscovery.formatAddressWithPort(address, iIntValue);
        }
        return DiscoveredPrinter.copy$default(p, name, 0, null, address, isSupportedModel$default, listMediaSources, listBins, 46);
    }
}

/*
 * Immutable description of one printer found during discovery, with value equality over its nine
 * constructor values, so two records built from the same values compare equal and hash alike. The
 * discovery merge steps derive updated records through copy$default, which keeps the identity
 * fields and swaps in capability data.
 */
package app.printer;

import app.util.HashUtil;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class DiscoveredPrinter {
    public final String ippPath;
    public final String ip;
    public final boolean isDemo;
    public final String name;
    public final int port;
    public final boolean supportsDuplex;
    public final List supportedMediaSources;
    public final List supportedOutputBins;
    public final Transport transport;
    // The discovery merge steps read ippPath and the two lists as address, mediaSources and bins.
    public final String address;
    public final List mediaSources;
    public final List bins;

    /**
     * Parameters arrive as name, ip, port, transport, ippPath, isDemo, supportsDuplex, media
     * sources, bins. Only ippPath may be null; the other references are checked and throw on null,
     * and the list references are stored as given.
     */
    public DiscoveredPrinter(String str, String str2, int i, Transport transport, String str3, boolean z, boolean z2, List list, List list2) {
        Intrinsics.checkNotNullParameter(str, "name");
        Intrinsics.checkNotNullParameter(str2, "ip");
        Intrinsics.checkNotNullParameter(transport, "transport");
        Intrinsics.checkNotNullParameter(list, "supportedMediaSources");
        Intrinsics.checkNotNullParameter(list2, "supportedOutputBins");
        this.name = str;
        this.ip = str2;
        this.port = i;
        this.transport = transport;
        this.ippPath = str3;
        this.isDemo = z;
        this.supportsDuplex = z2;
        this.supportedMediaSources = list;
        this.supportedOutputBins = list2;
        this.address = str3;
        this.mediaSources = list;
        this.bins = list2;
    }

    /**
     * Bits of the last argument pick which values come from the existing record: 1 name, 4 port, 8
     * transport, 16 ippPath. ip and isDemo always come from the record, while duplex and both
     * lists always come from the arguments; with mask 63, for example, only those three change.
     */
    public static DiscoveredPrinter copy$default(DiscoveredPrinter discoveredPrinter, String str, int i, Transport transport, String str2, boolean z, List list, List list2, int i2) {
        if ((i2 & 1) != 0) {
            str = discoveredPrinter.name;
        }
        String str3 = str;
        String str4 = discoveredPrinter.ip;
        if ((i2 & 4) != 0) {
            i = discoveredPrinter.port;
        }
        int i3 = i;
        if ((i2 & 8) != 0) {
            transport = discoveredPrinter.transport;
        }
        Transport transport2 = transport;
        if ((i2 & 16) != 0) {
            str2 = discoveredPrinter.ippPath;
        }
        return new DiscoveredPrinter(str3, str4, i3, transport2, str2, discoveredPrinter.isDemo, z, list, list2);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DiscoveredPrinter)) {
            return false;
        }
        DiscoveredPrinter discoveredPrinter = (DiscoveredPrinter) obj;
        // Transport is an enum, so identity comparison is enough; ippPath may be null on both
        // sides, which areEqual treats as equal.
        return Intrinsics.areEqual(this.name, discoveredPrinter.name) && Intrinsics.areEqual(this.ip, discoveredPrinter.ip) && this.port == discoveredPrinter.port && this.transport == discoveredPrinter.transport && Intrinsics.areEqual(this.ippPath, discoveredPrinter.ippPath) && this.isDemo == discoveredPrinter.isDemo && this.supportsDuplex == discoveredPrinter.supportsDuplex && Intrinsics.areEqual(this.supportedMediaSources, discoveredPrinter.supportedMediaSources) && Intrinsics.areEqual(this.supportedOutputBins, discoveredPrinter.supportedOutputBins);
    }

    public final int hashCode() {
        // Folds the fields in the same order equals checks them, scaling by 31 at each step, so
        // equal records hash alike; a null ippPath adds 0.
        int iHashCode = (this.transport.hashCode() + HashUtil.combineInt(this.port, HashUtil.combineString(this.ip, this.name.hashCode() * 31, 31), 31)) * 31;
        String str = this.ippPath;
        return this.supportedOutputBins.hashCode() + ((this.supportedMediaSources.hashCode() + HashUtil.combineBoolean(HashUtil.combineBoolean((iHashCode + (str == null ? 0 : str.hashCode())) * 31, 31, this.isDemo), 31, this.supportsDuplex)) * 31);
    }

    public final String toString() {
        return "DiscoveredPrinter(name=" + this.name + ", ip=" + this.ip + ", port=" + this.port + ", transport=" + this.transport + ", ippPath=" + this.ippPath + ", isDemo=" + this.isDemo + ", supportsDuplex=" + this.supportsDuplex + ", supportedMediaSources=" + this.supportedMediaSources + ", supportedOutputBins=" + this.supportedOutputBins + ")";
    }

    /**
     * Default-filling constructor: mask bit 16 makes ippPath null, 32 makes isDemo false, and 128
     * and 256 substitute empty lists for media sources and bins; supportsDuplex has no default.
     */
    public /* synthetic */ DiscoveredPrinter(String str, String str2, int i, Transport transport, String str3, boolean z, boolean z2, List list, List list2, int i2) {
        this(str, str2, i, transport, (i2 & 16) != 0 ? null : str3, (i2 & 32) != 0 ? false : z, z2, (i2 & 128) != 0 ? EmptyList.INSTANCE : list, (i2 & 256) != 0 ? EmptyList.INSTANCE : list2);
    }
}

/*
 * Holds three descriptive strings for a printer and turns them into one normalized model name, or
 * an empty string when none yields one. Candidates from the description and the device ID must
 * pass PrinterNameChooser.isGenericTitle before PrinterStatusProbe.normalizeModelName is applied,
 * and joinNonBlank supplies the combined text for the last fallback.
 */
package app.printer;

import app.util.HashUtil;
import app.naming.PrinterNameChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class SnmpPrinterIdentity {
    public final String brotherDeviceId;
    public final String hrDeviceDescr;
    public final String sysDescr;

    public SnmpPrinterIdentity(String str, String str2, String str3) {
        this.hrDeviceDescr = str;
        this.brotherDeviceId = str2;
        this.sysDescr = str3;
    }

    // Prefers hrDeviceDescr, then MFG/MDL from the device ID, then a model match over all fields.
    public final String resolveModelName() {
        String str3 = this.hrDeviceDescr;
        // A blank or generic description falls through to the device ID instead of being returned.
        if (!StringsKt.isBlank(str3)) {
            ThreadPoolExecutor executor = PrinterDiscovery.probeExecutor;
            if (!PrinterNameChooser.isGenericTitle(str3)) {
                List candidates = PrinterStatusProbe.normalizeModelCandidate;
                return PrinterStatusProbe.normalizeModelName(str3);
            }
        }
        // Matches the MDL key case-insensitively at the start or after a semicolon and captures up
        // to the next semicolon; for "MFG:Maker;MDL:Model 7;" group 1 is "Model 7".
        Regex modelRegex = new Regex("(?i)(?:^|;)MDL\\s*:\\s*([^;]+)");
        String deviceId = this.brotherDeviceId;
        MatchResult modelMatch = modelRegex.find(deviceId, 0);
        String manufacturer = null;
        String rawModel;
        String str;
        if (modelMatch != null && (rawModel = (String) CollectionsKt.getOrNull(modelMatch.getGroupValues(), 1)) != null) {
            str = StringsKt.trim((CharSequence) rawModel).toString();
        } else {
            str = null;
        }
        String strTrim = "";
        // A missing MDL becomes empty so the blank check below rejects it.
        if (str == null) {
            str = "";
        }
        if (!StringsKt.isBlank(str)) {
            ThreadPoolExecutor executor = PrinterDiscovery.probeExecutor;
            if (!PrinterNameChooser.isGenericTitle(str)) {
                MatchResult makerMatch = new Regex("(?i)(?:^|;)MFG\\s*:\\s*([^;]+)").find(deviceId, 0);
                if (makerMatch != null) {
                    String rawMaker = (String) CollectionsKt.getOrNull(makerMatch.getGroupValues(), 1);
                    if (rawMaker != null) {
                        manufacturer = StringsKt.trim((CharSequence) rawMaker).toString();
                    }
                }
                // An absent MFG leaves the prefix empty.
                if (manufacturer != null) {
                    strTrim = manufacturer;
                }
                // The maker is prefixed unless it is blank or already contained, ignoring case:
                // MFG Maker with MDL Model 7 gives "Maker Model 7", while MDL "maker Model 7"
                // stays as is.
                String fullName = !StringsKt.isBlank(strTrim) && !StringsKt.contains(str, strTrim, true) ? strTrim + " " + str : str;
                List candidates = PrinterStatusProbe.normalizeModelCandidate;
                return PrinterStatusProbe.normalizeModelName(fullName);
            }
        }
        // Last fallback: the whole text matched by PrinterDiscovery.brotherNameRegex across the
        // joined fields, trimmed and normalized.
        MatchResult nameMatch = PrinterDiscovery.brotherNameRegex.find(joinNonBlank(), 0);
        if (nameMatch != null) {
            String strNormalizeModelName = StringsKt.trim((CharSequence) nameMatch.getValue()).toString();
            if (strNormalizeModelName != null) {
                List candidates = PrinterStatusProbe.normalizeModelCandidate;
                return PrinterStatusProbe.normalizeModelName(strNormalizeModelName);
            }
        }
        // Empty when no step produced a name.
        return "";
    }

    /**
     * Joins the non-blank fields with " | " in the order description, device ID, system
     * description; a limit of -1 truncates nothing, so ("A", "", "C") gives "A | C" and all blank
     * gives "".
     */
    public final String joinNonBlank() {
        String[] parts = new String[]{this.hrDeviceDescr, this.brotherDeviceId, this.sysDescr};
        Iterable iterable = ArraysKt.asList(parts);
        ArrayList list = new ArrayList<>();
        for (Object part : iterable) {
            if (!StringsKt.isBlank((String) part)) {
                list.add(part);
            }
        }
        return CollectionsKt.joinToString(list, " | ", "", "", -1, "...", null);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SnmpPrinterIdentity)) {
            return false;
        }
        SnmpPrinterIdentity snmpPrinterIdentity = (SnmpPrinterIdentity) obj;
        return Intrinsics.areEqual(this.hrDeviceDescr, snmpPrinterIdentity.hrDeviceDescr) && Intrinsics.areEqual(this.brotherDeviceId, snmpPrinterIdentity.brotherDeviceId) && Intrinsics.areEqual(this.sysDescr, snmpPrinterIdentity.sysDescr);
    }

    /**
     * Combines the three fields in constructor order, consistent with equals.
     */
    public final int hashCode() {
        return this.sysDescr.hashCode() + HashUtil.combineString(this.brotherDeviceId, this.hrDeviceDescr.hashCode() * 31, 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("SnmpPrinterIdentity(hrDeviceDescr=");
        sb.append(this.hrDeviceDescr);
        sb.append(", brotherDeviceId=");
        sb.append(this.brotherDeviceId);
        sb.append(", sysDescr=");
        return HashUtil.appendFinal(sb, this.sysDescr, ")");
    }
}

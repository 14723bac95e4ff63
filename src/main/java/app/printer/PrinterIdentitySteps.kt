package app.printer

import app.printing.PrinterUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * The three identity lookups PrinterInfoResolver runs side by side for one printer address, and
 * the names under which it reads their results. SNMP gives SnmpPrinterIdentity, whose model
 * description, IEEE 1284 device ID and system description it reads as sysName, deviceId and
 * modelName; IPP gives IppPrinterInfo, read as a driverless-IPP summary.
 */

/** SNMP identity (hrDeviceDescr, device ID, sysDescr) of the printer at [address]. */
fun ApkExtractStep(address: String): SnmpPrinterIdentity? = PrinterUtils.queryDeviceInfo(address, 450)

/** The text of the printer's web pages that name its model (PrinterProbe2), or null when none answered. */
suspend fun SafetyCheckStepInvoke(address: String): String? =
    (PrinterProbe2(address).invokeSuspend(null) as String?)?.takeIf { it.isNotBlank() }

/** IPP attributes of the printer at [address] on port 631. */
fun IntentStep(address: String): IppPrinterInfo? = IppHelper.sendRequest(address, 631, 650, null)

val SnmpPrinterIdentity.sysName: String get() = hrDeviceDescr
val SnmpPrinterIdentity.deviceId: String get() = brotherDeviceId
val SnmpPrinterIdentity.modelName: String get() = sysDescr

val IppPrinterInfo.iPrintModel: String get() = printerInfo
val IppPrinterInfo.makeModel: String get() = makeAndModel

/** The printer takes a document format of its own (PDF, PWG raster or URF): driverless IPP. */
val IppPrinterInfo.supportsColor: Boolean get() = supportsAnyRasterFormat()

/** The IPP endpoint path the printer answered on. */
val IppPrinterInfo.brotherCapabilities: String get() = ippPath
val IppPrinterInfo.documentFormats: Set<String> get() = supportedFormats
val IppPrinterInfo.supportsCups: Boolean get() = supportsPwgRaster
val IppPrinterInfo.supportsPhoton: Boolean get() = supportsUrf

/** PrinterInfoResolver's alias list and profile cache (the cache is PrintController.cache). */
object ApkInstallStep {
    /** Names under which Brother-built printers are sold or listed without the word "brother". */
    val brotherAliases = listOf("兄弟", "lenovo", "联想")

    val profileCache: ConcurrentHashMap<String, ResolvedPrinterProfile>
        get() = PrintController.cache
}

/** ResolvedPrinterProfile with PrinterInfoResolver's argument names. */
fun ResolvedPrinterProfile(
    mode: PrintMode,
    friendlyName: String,
    isInkjet: Boolean? = false,
    supportsColor: Boolean? = false,
    brotherCapabilities: String? = null,
): ResolvedPrinterProfile = ProfileClass(mode, friendlyName, isInkjet == true, supportsColor == true, brotherCapabilities)

private typealias ProfileClass = ResolvedPrinterProfile

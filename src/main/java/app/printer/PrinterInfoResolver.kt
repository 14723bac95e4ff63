/*
 * Works out a printer's print mode and display name from three lookups keyed by cacheKey. Their
 * non-blank text fields are joined into one descriptor string, which the PrinterUtils checks
 * classify. The friendly name is the first candidate that is neither blank nor generic. A chain of
 * early returns then picks the profile: inkjet, forced native banded GDI, a fallback that chooses
 * between banded and uncompressed legacy GDI, or the configured protocolMode.
 */
package app.printer

import app.printing.PrinterUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.util.regex.Pattern

class PrinterInfoResolver(
    private val host: String,
    private val fallbackName: String,
    private val context: PrintJobConfig,
    private val cacheKey: String
) {
    suspend fun resolve(scope: CoroutineScope): ResolvedPrinterProfile {
        // All three lookups start on the IO dispatcher before the first await, so their waits
        // overlap. Awaiting them in a fixed order does not lengthen the total time.
        val snmpTask = scope.async(Dispatchers.IO) { ApkExtractStep(cacheKey) }
        val snnpTask = scope.async(Dispatchers.IO) { SafetyCheckStepInvoke(cacheKey) }
        val ippTask = scope.async(Dispatchers.IO) { IntentStep(cacheKey) }

        val snmpIdentity = snmpTask.await()
        val snnpModel = snnpTask.await()
        val ippProbe = ippTask.await()

        val descriptor = listOfNotNull(
            host.ifBlank { null },
            snmpIdentity?.sysDescr?.takeIf { it.isNotBlank() },
            snnpModel?.takeIf { it.isNotBlank() },
            ippProbe?.iPrintModel?.takeIf { it.isNotBlank() },
            ippProbe?.makeModel?.takeIf { it.isNotBlank() }
        ).joinToString(" | ")

        // The candidates are sysName, then makeModel, then a model code cut from snnpModel, then
        // fallbackName. For example, "Brother MFC-L2710DW series" yields "Brother MFC-L2710DW".
        // The result is empty if none passes.
        val displayName = listOf(
            snmpIdentity?.sysName.orEmpty(),
            ippProbe?.makeModel.orEmpty(),
            snnpModel?.let { model ->
                Regex("""(?i)\b(?:Brother\s+)?(?:DCP|MFC|HL|FAX)-[LBJT]?\d{3,4}[A-Z0-9]*\b""")
                    .find(model)?.value?.trim()
            }.orEmpty(),
            fallbackName
        ).firstOrNull { it.isNotBlank() && !PrinterUtils.isGenericTitle(it) }.orEmpty()

        val descLower = descriptor.lowercase()
        // The deviceId must be non-blank and not flagged by isPclOnly. Its CMD field must also
        // match the regex, which accepts "CMD:PJL,POSTSCRIPT;" but not "CMD:PJL;".
        val isModernBrother = snmpIdentity != null
            && !snmpIdentity.deviceId.isNullOrBlank()
            && !PrinterUtils.isPclOnly(snmpIdentity.deviceId)
            && Pattern.compile("(?i)CMD\\s*:[^;]*(?:PCL|POSTSCRIPT|BRSCRIPT|PDF)")
                .matcher(snmpIdentity.deviceId)
                .find()

        // A modern Brother identity skips the inkjet path even when the descriptor looks like an
        // inkjet. Inkjets keep protocolMode and take color support and capabilities from ippProbe,
        // or false and null without it.
        if (!isModernBrother && PrinterUtils.isInkjetModel(descriptor)) {
            return ResolvedPrinterProfile(
                mode = context.protocolMode,
                friendlyName = displayName.ifEmpty { fallbackName },
                isInkjet = true,
                supportsColor = ippProbe?.supportsColor ?: false,
                brotherCapabilities = ippProbe?.brotherCapabilities
            )
        }

        val knownForcedLegacy = PrinterUtils.matchesKnownFamily(descriptor)
        // The descriptor names one of the brotherAliases without the word "brother" and is not a
        // known forced-legacy family. This flag blocks both the native-raster branch and the
        // generic fallback.
        val brotherCandidate = !knownForcedLegacy
            && !descLower.contains("brother")
            && ApkInstallStep.brotherAliases.any { descLower.contains(it) }

        // This only exempts an octet-stream-only IPP queue from blocking native raster, and it
        // keeps the profile out of the generic fallback.
        val knownAdvanced = PrinterUtils.isKnownPrinter(descriptor)

        // Native banded GDI unless nothing points to a specific device or only a raw octet-stream IPP queue is offered
        val forceNativeRaster = !brotherCandidate && !(
            !knownForcedLegacy
                && !PrinterUtils.isSupportedPrinter(descriptor)
                && !(snmpIdentity != null && (
                    PrinterUtils.isSupportedPrinter(snmpIdentity.sysDescr)
                        || PrinterUtils.isPclOnly(snmpIdentity.deviceId)
                        || PrinterDiscovery.brotherNcModelRegex.matches(snmpIdentity.modelName)
                ))
                && !PrinterUtils.isPclOnly(descriptor)
                || (ippProbe != null
                    && ippProbe.documentFormats.isNotEmpty()
                    && !ippProbe.supportsCups
                    && !ippProbe.supportsPdf
                    && !ippProbe.supportsPhoton
                    && ippProbe.documentFormats.any { it.contains("octet-stream") }
                    && !knownAdvanced)
        )

        // This branch and the final return store the profile in profileCache. The generic
        // fallback branch below does not.
        if (forceNativeRaster) {
            // Because && binds tighter than ||, native raster is blocked only by an all-negative
            // family, support and PCL check, or by an octet-stream-only IPP queue. For example, a
            // knownForcedLegacy descriptor with no IPP result lands here.
            return ResolvedPrinterProfile(
                mode = PrintMode.BROTHER_NATIVE_BANDED_GDI,
                friendlyName = displayName.ifEmpty { fallbackName }
            ).apply { ApkInstallStep.profileCache[cacheKey] = this }
        }

        if (!brotherCandidate && !knownAdvanced && ippProbe?.supportsColor != true && !isModernBrother) {
            // Without any Brother marker fall back to uncompressed legacy GDI
            val hasBrotherToken = descLower.contains("brother") || descLower.contains("兄弟")
                || descriptor.contains(Regex("""(?i)\b(?:brw|brn|bmn)[0-9a-f]{6,}"""))
            // A knownForcedLegacy match also selects banded GDI. The brw/brn/bmn token needs at
            // least six hex digits after it. This branch does not store the profile in the cache.
            return ResolvedPrinterProfile(
                mode = if (knownForcedLegacy || hasBrotherToken) PrintMode.BROTHER_NATIVE_BANDED_GDI else PrintMode.LEGACY_GDI_UNCOMPRESSED,
                friendlyName = displayName.ifEmpty { fallbackName }
            )
        }

        // The code reaches this point only with a Brother alias, a known-advanced match, reported
        // color or a modern Brother identity.
        return ResolvedPrinterProfile(
            mode = context.protocolMode,
            friendlyName = displayName.ifEmpty { fallbackName }
        ).apply { ApkInstallStep.profileCache[cacheKey] = this }
    }
}

package app.printer

import app.printing.PrinterUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lightweight picker: returns the first usable network printer that isn't the
 * synthetic demo entry, the system print entry or a remote host, or null.
 */
class PrinterPicker(private val owner: PrinterDiscovery) {

    /**
     * Returns null when discovery yields no candidate left after filtering.
     */
    suspend fun pick(): DiscoveredPrinter? {
        val discovered = withContext(Dispatchers.IO) {
            PrinterDiscoveryTask(owner, 2200L).run()
        }
        // Demo, system print and remote entries are dropped, so only locally probed printers can
        // be picked.
        val candidates = discovered.filter { printer ->
            !printer.isDemo && !printer.ip.trim().startsWith("system.print") && !PrinterUtils.isRemoteHost(printer.ip)
        }
        // Prefer Brother if any are around, otherwise first match.
        return candidates.firstOrNull { it.name.contains("Brother", ignoreCase = true) }
            ?: candidates.firstOrNull()
    }

    companion object {
        /** The gateway screens' form of [pick]. */
        @JvmStatic
        suspend fun pickBestPrinter(owner: PrinterDiscovery): DiscoveredPrinter? = PrinterPicker(owner).pick()
    }
}

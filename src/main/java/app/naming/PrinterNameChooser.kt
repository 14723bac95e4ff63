package app.naming

import com.zallevex.brotherprint.core.printer.UniversalIppPrinter
import java.util.Locale

/**
 * Decides whether a name found for a printer (SNMP, IPP, web page title, PJL, mDNS) is worth
 * showing, or only a generic page title or hardware node code that the next source should replace.
 */
object PrinterNameChooser {
    private val GENERIC_TITLES = setOf(
        "web based management", "web image monitor", "embedded web server", "remote ui", "home", "top page",
        "index", "status", "device status", "printer status", "information", "login", "log in", "welcome",
        "printer", "network printer", "ipp printer", "untitled", "unknown", "null", "none", "default"
    )

    @JvmStatic
    fun isGenericTitle(title: String?): Boolean {
        val trimmed = title?.trim().orEmpty()
        if (trimmed.isEmpty()) return true
        if (trimmed.lowercase(Locale.ROOT) in GENERIC_TITLES) return true
        // "BRW0080927AFBCE"-style node codes and bare IPv4 addresses name no model.
        return UniversalIppPrinter.isHardwareNodeCode(trimmed) || Regex("^\\d{1,3}(\\.\\d{1,3}){3}$").matches(trimmed)
    }
}

package app.printer

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import com.zallevex.brotherprint.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Printer scan (the Scan button and the start-up fallback): browses DNS-SD for IPP, IPPS and raw
 * printers while sweeping the local /24 on ports 9100 and 631, merges what both find per address,
 * and lists the result followed by the system print entry and the demo printer.
 *
 * The maps shared by the NSD callbacks and the sweep, all keyed by IPv4 address:
 * capabilities (9100 open, 631 open), duplex (TXT "Duplex"), endpoint paths (TXT "rp"), IPP ports,
 * mDNS names, IPP probe results, and the entries found so far.
 */
class PrinterDiscoveryTask(private val owner: PrinterDiscovery, private val timeoutMs: Long) {

    suspend fun execute(): List<DiscoveredPrinter> = run()

    suspend fun run(): List<DiscoveredPrinter> = withContext(Dispatchers.IO) {
        val capabilities = ConcurrentHashMap<String, Any>()
        val duplex = ConcurrentHashMap<String, Any>()
        val paths = ConcurrentHashMap<String, Any>()
        val ports = ConcurrentHashMap<String, Any>()
        val names = ConcurrentHashMap<String, Any>()
        val probes = ConcurrentHashMap<String, Any>()
        val entries = ConcurrentHashMap<String, Any>()
        val stopped = AtomicBoolean(false)
        val listeners = CopyOnWriteArrayList<Any>()
        val callbacks = CopyOnWriteArrayList<Any>()
        val resolving = AtomicBoolean(false)
        val nsd = runCatching { owner.context.getSystemService(Context.NSD_SERVICE) as? NsdManager }.getOrNull()
        try { coroutineScope {
            if (nsd != null) {
                for ((type, transport) in SERVICE_TYPES) {
                    val listener = NsdDiscoveryListener(stopped, listeners, nsd, DispatchExecutor(0), callbacks, transport, this,
                        capabilities, duplex, paths, ports, names, probes, entries, resolving)
                    runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
                }
            }
            val prefix = PrinterDiscovery.subnetPrefix(owner)
            if (prefix != null) {
                // mDNS answers keep arriving while the sweep runs; the sweep waits at least this long.
                launch { DelayTask().run() }
                val limiter = Semaphore(48)
                for (octet in 1..254) {
                    launch {
                        PrinterProbeTask(prefix, octet, limiter, owner, capabilities, ports, paths, probes, names, entries, duplex).run()
                    }
                }
            } else {
                delay(timeoutMs)
            }
        } } finally {
        stopped.set(true)
        if (nsd != null) {
            for (listener in listeners) runCatching { nsd.stopServiceDiscovery(listener as NsdManager.DiscoveryListener) }
            if (Build.VERSION.SDK_INT >= 34) {
                for (callback in callbacks) runCatching { nsd.unregisterServiceInfoCallback(ServiceInfoCallbacks.asServiceInfoCallback(callback)) }
            }
        }
        }
        val result = ArrayList<DiscoveredPrinter>()
        entries.values.map { it as DiscoveredPrinter }.sortedWith(compareBy({ ipSortKey(it.ip) }, { it.ip })).forEach { result.add(it) }
        result.add(DiscoveredPrinter(owner.context.getString(R.string.discovery_system_print), "system.print", 0, Transport.SYSTEM_PRINT))
        result.add(DiscoveredPrinter(owner.context.getString(R.string.discovery_demo_printer), "192.168.1.999", 9100, Transport.DEMO,
            isDemo = true, supportsDuplex = true))
        result
    }

    companion object {
        private val SERVICE_TYPES = listOf(
            "_ipp._tcp." to Transport.IPP_631,
            "_ipps._tcp." to Transport.IPP_631,
            "_pdl-datastream._tcp." to Transport.RAW_9100,
        )

        private fun ipSortKey(ip: String): Long =
            ip.split('.').fold(0L) { acc, part -> acc * 256 + (part.toIntOrNull() ?: 0) }

        /**
         * Stores what one resolved DNS-SD service says (address, port, TXT "ty"/"product", "rp",
         * "Duplex") and merges it into the entry for its address.
         */
        @JvmStatic
        fun resolveService(
            capabilityMap: ConcurrentHashMap<Any?, Any?>, duplexCapabilityMap: ConcurrentHashMap<Any?, Any?>,
            nameLookupMap: ConcurrentHashMap<Any?, Any?>, printerPortMap: ConcurrentHashMap<Any?, Any?>,
            printerNameMap: ConcurrentHashMap<Any?, Any?>, resolvedPrinters: ConcurrentHashMap<Any?, Any?>,
            transportIp: ConcurrentHashMap<Any?, Any?>, info: NsdServiceInfo, printerId: String, transport: Transport,
        ) {
            val address = (info.host as? Inet4Address)?.hostAddress ?: return
            val attributes = info.attributes.orEmpty().mapValues { (_, value) -> value?.toString(Charsets.UTF_8)?.trim().orEmpty() }
            fun txt(key: String): String? = attributes.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value?.takeIf { it.isNotEmpty() }
            val model = txt("ty") ?: txt("product")?.trim('(', ')') ?: printerId
            printerNameMap[address] = model
            txt("rp")?.let { nameLookupMap[address] = IppHelper.normalizeIppPath(it) }
            txt("Duplex")?.let { duplexCapabilityMap[address] = it.equals("T", ignoreCase = true) }
            if (transport == Transport.IPP_631 && info.port > 0) printerPortMap[address] = info.port
            val existing = transportIp[address] as DiscoveredPrinter?
            if (existing == null) {
                transportIp.compute(address, ResultBiFunction(PrinterStateBuilder(capabilityMap, address, resolvedPrinters, nameLookupMap, model,
                    transport, printerPortMap, duplexCapabilityMap), 2))
            } else {
                transportIp.compute(address, ResultBiFunction(PrinterStateMerger(address, model, resolvedPrinters, duplexCapabilityMap,
                    capabilityMap, printerPortMap, nameLookupMap), 1))
            }
        }
    }
}

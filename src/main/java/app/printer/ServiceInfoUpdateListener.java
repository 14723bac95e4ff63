/*
 * Receives NSD service-info updates for one printer id and passes each update, together with the
 * shared lookup maps, to resolveService. That call only happens while the $enabled flag reads
 * false. Registration failure, unregistration and service loss leave everything unchanged.
 */
package app.printer;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlinx.coroutines.CoroutineScope;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceInfoUpdateListener implements NsdManager.ServiceInfoCallback {
    public final ConcurrentHashMap $capabilityMap;
    public final ConcurrentHashMap $duplexCapabilityMap;
    public final AtomicBoolean $enabled;
    public final ConcurrentHashMap $nameLookupMap;
    public final String $printerId;
    public final ConcurrentHashMap $printerNameMap;
    public final ConcurrentHashMap $printerPortMap;
    public final ConcurrentHashMap $resolvedPrinters;
    public final ConcurrentHashMap $transportIp;
    public final Transport $uriLookupMap;

    public ServiceInfoUpdateListener(AtomicBoolean atomicBoolean, String str, Transport transport, CoroutineScope scope, ConcurrentHashMap concurrentHashMap, ConcurrentHashMap concurrentHashMap2, ConcurrentHashMap concurrentHashMap3, ConcurrentHashMap concurrentHashMap4, ConcurrentHashMap concurrentHashMap5, ConcurrentHashMap concurrentHashMap6, ConcurrentHashMap concurrentHashMap7) {
        this.$enabled = atomicBoolean;
        this.$printerId = str;
        this.$uriLookupMap = transport;
        this.$capabilityMap = concurrentHashMap;
        this.$duplexCapabilityMap = concurrentHashMap2;
        this.$nameLookupMap = concurrentHashMap3;
        this.$printerPortMap = concurrentHashMap4;
        this.$printerNameMap = concurrentHashMap5;
        this.$resolvedPrinters = concurrentHashMap6;
        this.$transportIp = concurrentHashMap7;
    }

    /**
     * This listener changes no map entry on registration failure, unregistration or service loss.
     */
    public final void onServiceInfoCallbackRegistrationFailed(int i) {
    }

    public final void onServiceInfoCallbackUnregistered() {
    }

    public final void onServiceLost() {
    }

    public final void onServiceUpdated(NsdServiceInfo serviceInfo) {
        // Once $enabled is true, updates are dropped. Each update that gets through passes the new
        // NsdServiceInfo and the same maps and transport to resolveService on whichever thread
        // delivers the callback.
        if (!this.$enabled.get()) {
            PrinterDiscoveryTask.resolveService(this.$capabilityMap, this.$duplexCapabilityMap, this.$nameLookupMap, this.$printerPortMap, this.$printerNameMap, this.$resolvedPrinters, this.$transportIp, serviceInfo, this.$printerId, this.$uriLookupMap);
        }
    }
}

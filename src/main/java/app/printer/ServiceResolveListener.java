/*
 * A one-shot NSD resolve listener for a single printer id. It passes the resolved service,
 * together with the shared lookup maps, to resolveService. It counts down a latch on both success
 * and failure, so a thread waiting on that latch, such as ServiceResolveTask, can go on before its
 * timeout.
 */
package app.printer;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlinx.coroutines.CoroutineScope;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public final class ServiceResolveListener implements NsdManager.ResolveListener {
    public final ConcurrentHashMap $capabilityMap;
    public final ConcurrentHashMap $duplexCapabilityMap;
    public final CountDownLatch $latch;
    public final ConcurrentHashMap $nameLookupMap;
    public final String $printerId;
    public final ConcurrentHashMap $printerNameMap;
    public final ConcurrentHashMap $printerPortMap;
    public final ConcurrentHashMap $resolvedPrinters;
    public final ConcurrentHashMap $transportIp;
    public final Transport $uriLookupMap;

    public ServiceResolveListener(CountDownLatch countDownLatch, String str, Transport transport, CoroutineScope scope, ConcurrentHashMap concurrentHashMap, ConcurrentHashMap concurrentHashMap2, ConcurrentHashMap concurrentHashMap3, ConcurrentHashMap concurrentHashMap4, ConcurrentHashMap concurrentHashMap5, ConcurrentHashMap concurrentHashMap6, ConcurrentHashMap concurrentHashMap7) {
        this.$latch = countDownLatch;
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

    @Override
    public final void onResolveFailed(NsdServiceInfo serviceInfo, int i) {
        // A failed resolve releases the waiter at once without touching any map.
        this.$latch.countDown();
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo resolved) {
        try {
            PrinterDiscoveryTask.resolveService(this.$capabilityMap, this.$duplexCapabilityMap, this.$nameLookupMap, this.$printerPortMap, this.$printerNameMap, this.$resolvedPrinters, this.$transportIp, resolved, this.$printerId, this.$uriLookupMap);
        } finally {
            // The finally block releases the latch even if resolveService throws. The exception
            // still reaches whatever invoked the callback.
            this.$latch.countDown();
        }
    }
}

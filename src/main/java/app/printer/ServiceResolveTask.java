/*
 * Resolves one NSD service and waits up to 800 ms for the listener to record the result in the
 * shared maps. The task does nothing while $printerDiscoveryEnabled is true. $userParameterEnabled
 * acts as a busy flag, so only one resolve runs at a time among tasks that share it. The flag is
 * cleared again on every way out.
 */
package app.printer;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlinx.coroutines.CoroutineScope;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceResolveTask implements Runnable {
    public final AtomicBoolean $printerDiscoveryEnabled;
    public final AtomicBoolean $userParameterEnabled;
    public final NsdManager $nsdServiceInfo$1;
    public final NsdServiceInfo $nsdServiceInfo;
    public final String $printerId;
    public final Transport $uriLookupMap;
    public final CoroutineScope $who;
    public final ConcurrentHashMap $capabilityMap;
    public final ConcurrentHashMap $duplexCapabilityMap;
    public final ConcurrentHashMap $nameLookupMap;
    public final ConcurrentHashMap $printerPortMap;
    public final ConcurrentHashMap $printerNameMap;
    public final ConcurrentHashMap $resolvedPrinters;
    public final ConcurrentHashMap $transportIp;

    public ServiceResolveTask(AtomicBoolean atomicBoolean, AtomicBoolean atomicBoolean2, NsdManager nsdManager, NsdServiceInfo nsdServiceInfo, String str, Transport transport, CoroutineScope scope, ConcurrentHashMap concurrentHashMap, ConcurrentHashMap concurrentHashMap2, ConcurrentHashMap concurrentHashMap3, ConcurrentHashMap concurrentHashMap4, ConcurrentHashMap concurrentHashMap5, ConcurrentHashMap concurrentHashMap6, ConcurrentHashMap concurrentHashMap7) {
        this.$printerDiscoveryEnabled = atomicBoolean;
        this.$userParameterEnabled = atomicBoolean2;
        this.$nsdServiceInfo$1 = nsdManager;
        this.$nsdServiceInfo = nsdServiceInfo;
        this.$printerId = str;
        this.$uriLookupMap = transport;
        this.$who = scope;
        this.$capabilityMap = concurrentHashMap;
        this.$duplexCapabilityMap = concurrentHashMap2;
        this.$nameLookupMap = concurrentHashMap3;
        this.$printerPortMap = concurrentHashMap4;
        this.$printerNameMap = concurrentHashMap5;
        this.$resolvedPrinters = concurrentHashMap6;
        this.$transportIp = concurrentHashMap7;
    }

    @Override
    public final void run() {
        if (!this.$printerDiscoveryEnabled.get()) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            AtomicBoolean atomicBoolean = this.$userParameterEnabled;
            // compareAndSet claims the shared flag. If another task already holds it, this run
            // returns without resolving and without waiting.
            if (atomicBoolean.compareAndSet(false, true)) {
                try {
                    ServiceResolveListener listener = new ServiceResolveListener(countDownLatch, this.$printerId, this.$uriLookupMap, this.$who, this.$capabilityMap, this.$duplexCapabilityMap, this.$nameLookupMap, this.$printerPortMap, this.$printerNameMap, this.$resolvedPrinters, this.$transportIp);
                    this.$nsdServiceInfo$1.resolveService(this.$nsdServiceInfo, listener);
                    // The result of await is not checked, so a timeout and a finished resolve are
                    // handled the same way.
                    countDownLatch.await(800L, TimeUnit.MILLISECONDS);
                } catch (Exception unused) {
                } catch (Throwable th) {
                    // Throwables that are not Exceptions clear the flag before being rethrown, so
                    // later tasks are not locked out.
                    atomicBoolean.set(false);
                    throw th;
                }
                atomicBoolean.set(false);
            }
        }
    }
}

/*
 * Receives NsdManager discovery callbacks and fans each found service out to a per-service
 * resolver, passing all shared maps, flags, scope and resolver through unchanged. While discovery
 * runs the listener sits in activeListeners, and it leaves that list on stop or on start failure.
 * When discovery starts after the shared stopped flag is already set, it stops discovery at once.
 * For each found service the name is trimmed, with null becoming an empty string. On API 34 and
 * above a ServiceInfoUpdateListener is registered with the system; below that a ServiceResolveTask
 * is queued on the executor.
 */
package app.printer;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import kotlin.ResultKt;
import kotlinx.coroutines.CoroutineScope;
import kotlin.text.StringsKt;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {

    /**
     * Stop flag, also handed to every per-service helper so they can see a stop.
     */
    public final AtomicBoolean stopped;

    public final CopyOnWriteArrayList activeListeners;

    public final NsdManager nsdManager;

    public final DispatchExecutor executor;

    public final CopyOnWriteArrayList callbacks;

    public final Transport resolver;

    public final CoroutineScope scope;

    public final ConcurrentHashMap serviceNames;

    public final ConcurrentHashMap serviceInfos;

    public final ConcurrentHashMap hosts;

    public final ConcurrentHashMap ports;

    public final ConcurrentHashMap attributes;

    public final ConcurrentHashMap addresses;

    public final ConcurrentHashMap resolvedServices;

    public final AtomicBoolean resolving;

    public NsdDiscoveryListener(AtomicBoolean stopped, CopyOnWriteArrayList activeListeners, NsdManager nsdManager, DispatchExecutor executor, CopyOnWriteArrayList callbacks, Transport resolver, CoroutineScope scope, ConcurrentHashMap serviceNames, ConcurrentHashMap serviceInfos, ConcurrentHashMap hosts, ConcurrentHashMap ports, ConcurrentHashMap attributes, ConcurrentHashMap addresses, ConcurrentHashMap resolvedServices, AtomicBoolean resolving) {
        this.stopped = stopped;
        this.activeListeners = activeListeners;
        this.nsdManager = nsdManager;
        this.executor = executor;
        this.callbacks = callbacks;
        this.resolver = resolver;
        this.scope = scope;
        this.serviceNames = serviceNames;
        this.serviceInfos = serviceInfos;
        this.hosts = hosts;
        this.ports = ports;
        this.attributes = attributes;
        this.addresses = addresses;
        this.resolvedServices = resolvedServices;
        this.resolving = resolving;
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        // Joining activeListeners only when not stopped lets the owner stop this listener later; a
        // stop that came first ends discovery immediately.
        if (!this.stopped.get()) {
            this.activeListeners.add(this);
            return;
        }
        NsdManager manager = this.nsdManager;

        // Any error from stopServiceDiscovery is swallowed, and the failure value built here is
        // discarded.
        try {
            manager.stopServiceDiscovery(this);
        } catch (Throwable error) {
            ResultKt.createFailure(error);
        }

    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        this.activeListeners.remove(this);
    }

    @Override
    public void onServiceFound(NsdServiceInfo service) {
        // Services reported after a stop are ignored.
        if (!this.stopped.get()) {
            NsdManager manager = this.nsdManager;
            String serviceName = service.getServiceName();
            String normalizedName = null;
            if (serviceName != null) {
                normalizedName = StringsKt.trim(serviceName).toString();
            }

            if (normalizedName == null) {
                normalizedName = "";
            }

            // registerServiceInfoCallback exists only from API 34, so older devices take the
            // executor-based resolve path.
            if (Build.VERSION.SDK_INT >= 34) {
                ServiceInfoUpdateListener updateListener = new ServiceInfoUpdateListener(this.stopped, normalizedName, this.resolver, this.scope, this.serviceNames, this.serviceInfos, this.hosts, this.ports, this.attributes, this.addresses, this.resolvedServices);

                // The listener is added to callbacks only after registration succeeds; if
                // registration throws, this service is dropped without notice.
                try {
                    manager.registerServiceInfoCallback(service, this.executor, updateListener);
                    this.callbacks.add(updateListener);
                } catch (Exception ignored) {
                }
            } else {
                // The shared resolving flag goes to the task only on this path, along with the
                // manager it needs to resolve.
                this.executor.execute(new ServiceResolveTask(this.stopped, this.resolving, manager, service, normalizedName, this.resolver, this.scope, this.serviceNames, this.serviceInfos, this.hosts, this.ports, this.attributes, this.addresses, this.resolvedServices));
            }

        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo service) {

    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // A failed start never reaches onDiscoveryStarted's cleanup path, so the listener is
        // removed here instead.
        this.activeListeners.remove(this);
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {

    }
}

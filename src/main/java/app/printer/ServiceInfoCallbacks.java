/*
 * Casts any object to NsdManager.ServiceInfoCallback, throwing ClassCastException if it is not
 * one.
 */
package app.printer;

import android.net.nsd.NsdManager;

public abstract class ServiceInfoCallbacks {
    public static NsdManager.ServiceInfoCallback asServiceInfoCallback(Object o) {
        return (NsdManager.ServiceInfoCallback) o;
    }
}

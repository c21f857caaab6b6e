/*
 * Wraps a service in a binder so that bound clients can reach the service object itself.
 */
package id.pritafen.laguminangoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * Clients must check get() for null, because the reference is cleared once the service is
     * collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

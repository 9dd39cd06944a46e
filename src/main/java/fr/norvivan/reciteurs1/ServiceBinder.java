/*
 * Holds the service only weakly, so the binder does not keep it alive; clients must check get()
 * for null.
 */
package fr.norvivan.reciteurs1;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder returned by the app's services: it hands the bound client the service itself. */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}

package com.ibm.esa.monitor.utils;

import com.ibm.esa.monitor.IMonitoredSystem;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Finds the primary monitored system: the IMonitoredSystem service the framework ranks first.
 * close() releases the service taken by getPrimarySystem().
 */
public class MonitoredSystemTracker {
    private final BundleContext context;
    private ServiceReference<?> held;

    public MonitoredSystemTracker(BundleContext context) {
        this.context = context;
    }

    /** @return the primary system's reference (its system.* properties describe it), or null */
    public ServiceReference getServiceReference() {
        return context.getServiceReference(IMonitoredSystem.class.getName());
    }

    /** @return the primary system, or null when none is registered */
    public synchronized IMonitoredSystem getPrimarySystem() {
        ServiceReference<?> ref = getServiceReference();
        if (ref == null) {
            return null;
        }
        IMonitoredSystem system = (IMonitoredSystem) context.getService(ref);
        if (system != null) {
            release();
            held = ref;
        }
        return system;
    }

    public synchronized void close() {
        release();
    }

    private void release() {
        if (held != null) {
            context.ungetService(held);
            held = null;
        }
    }
}

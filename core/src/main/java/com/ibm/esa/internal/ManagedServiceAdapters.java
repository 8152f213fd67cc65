/*
 * One instance serves one tracker, and the factory flag fixes which kind of service it handles. On
 * adding, it wraps the target in an Adapter and registers that under the derived pid from the core
 * bundle's context. On a pid change it re-registers the adapter, and on removal it unregisters it
 * and releases the target. Each Adapter remembers its current pid and registration so that these
 * later steps can compare and undo.
 */
package com.ibm.esa.internal;

import com.ibm.esa.config.IManagedService;
import com.ibm.esa.config.IManagedServiceFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Delivers configurations to IManagedService / IManagedServiceFactory services the way OSGi CM
 * does for its own interfaces: for each tracked service the core bundle registers a ManagedService
 * (same service.pid) or ManagedServiceFactory (service.factoryPid, else service.pid) that forwards
 * to it; the configuration admin then calls it on registration, update and delete.
 */
class ManagedServiceAdapters implements ServiceTrackerCustomizer<Object, ManagedServiceAdapters.Adapter> {
    private final BundleContext context;
    private final boolean factory;

    ManagedServiceAdapters(BundleContext context, boolean factory) {
        this.context = context;
        this.factory = factory;
    }

    /**
     * Implements both OSGi interfaces but is registered under only the one that matches factory,
     * so the admin calls only the methods whose cast to target holds.
     */
    class Adapter implements ManagedService, ManagedServiceFactory {
        final Object target;
        String pid;
        ServiceRegistration<?> registration;

        Adapter(Object target) {
            this.target = target;
        }

        public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
            ((IManagedService) target).updated(properties);
        }

        public String getName() {
            return ((IManagedServiceFactory) target).getName();
        }

        public void updated(String pid, Dictionary<String, ?> properties) throws ConfigurationException {
            ((IManagedServiceFactory) target).updated(pid, properties);
        }

        public void deleted(String pid) {
            ((IManagedServiceFactory) target).deleted(pid);
        }
    }

    private String pidOf(ServiceReference<Object> ref) {
        // For factories, service.factoryPid wins over service.pid; with neither set,
        // String.valueOf yields the text "null".
        Object pid = factory ? ref.getProperty("service.factoryPid") : null;
        return String.valueOf(pid != null ? pid : ref.getProperty(Constants.SERVICE_PID));
    }

    private void register(Adapter adapter, String pid) {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(Constants.SERVICE_PID, pid);
        // The pid is stored before registering, so modifiedService compares against the pid
        // actually in use.
        adapter.pid = pid;
        adapter.registration = context.registerService(
                (factory ? ManagedServiceFactory.class : ManagedService.class).getName(), adapter, props);
    }

    public Adapter addingService(ServiceReference<Object> ref) {
        Object target = context.getService(ref);
        // A null target means the service went away; returning null keeps the tracker from
        // tracking it.
        if (target == null) {
            return null;
        }
        Adapter adapter = new Adapter(target);
        register(adapter, pidOf(ref));
        return adapter;
    }

    /** A changed pid moves the adapter to the new pid; other property changes are ignored. */
    public void modifiedService(ServiceReference<Object> ref, Adapter adapter) {
        String pid = pidOf(ref);
        if (!pid.equals(adapter.pid)) {
            // Unregistering and registering again makes the admin deliver the configuration of the
            // new pid to the target.
            adapter.registration.unregister();
            register(adapter, pid);
        }
    }

    public void removedService(ServiceReference<Object> ref, Adapter adapter) {
        try {
            adapter.registration.unregister();
        } catch (IllegalStateException alreadyGone) {
            // core is stopping
        }
        // Releases the object taken by getService in addingService.
        context.ungetService(ref);
    }
}

/*
 * Builds the core's services when the bundle starts. It registers the logging ManagedService
 * first, then opens three trackers. One turns the first available ConfigurationAdmin into the
 * IConfigurationAdmin and IImportExportService registrations. The other two wrap IManagedService
 * and IManagedServiceFactory services through ManagedServiceAdapters. The trackers are the only
 * state kept, and stop() closes them in the reverse order of opening.
 */
package com.ibm.esa.internal;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.config.IManagedService;
import com.ibm.esa.config.IManagedServiceFactory;
import com.ibm.esa.importexport.IImportExportService;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Starts the core services: the logging configuration, the IConfigurationAdmin and
 * IImportExportService on top of the framework's ConfigurationAdmin while one is present, and the
 * delivery of configurations to IManagedService / IManagedServiceFactory services.
 */
public class Activator implements BundleActivator {
    private ServiceTracker<?, ?> configAdminTracker;
    private ServiceTracker<?, ?> managedServices;
    private ServiceTracker<?, ?> managedServiceFactories;

    public void start(final BundleContext context) throws Exception {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(Constants.SERVICE_PID, LoggingConfiguration.PID);
        // Registered directly with the framework as an OSGi ManagedService, so the configuration
        // admin delivers com.ibm.esa.logging to it once one is running; the framework unregisters
        // it when core stops.
        context.registerService(ManagedService.class.getName(), new LoggingConfiguration(), props);

        configAdminTracker = new ServiceTracker<Object, ServiceRegistration<?>[]>(context,
                ConfigurationAdmin.class.getName(), new ServiceTrackerCustomizer<Object, ServiceRegistration<?>[]>() {
            // Set while a ConfigurationAdmin is being served; a second one appearing meanwhile
            // gets null back and is not tracked, so only one pair of core services exists at a
            // time.
            private boolean serving;

            public synchronized ServiceRegistration<?>[] addingService(ServiceReference<Object> ref) {
                // getService can return null when the service went away after it was found;
                // returning null makes the tracker ignore this reference.
                ConfigurationAdmin cm = serving ? null : (ConfigurationAdmin) context.getService(ref);
                if (cm == null) {
                    return null;
                }
                serving = true;
                return new ServiceRegistration<?>[] {
                    context.registerService(IConfigurationAdmin.class.getName(), new ConfigurationAdminDelegate(cm), null),
                    context.registerService(IImportExportService.class.getName(), new ImportExportService(cm), null) };
            }

            public void modifiedService(ServiceReference<Object> ref, ServiceRegistration<?>[] regs) {
            }

            public synchronized void removedService(ServiceReference<Object> ref, ServiceRegistration<?>[] regs) {
                for (ServiceRegistration<?> reg : regs) {
                    try {
                        reg.unregister();
                    } catch (IllegalStateException alreadyGone) {
                        // core is stopping
                    }
                }
                // Releases the service object taken in addingService, then allows a later
                // ConfigurationAdmin to be served.
                context.ungetService(ref);
                serving = false;
            }
        });
        configAdminTracker.open();

        managedServices = new ServiceTracker<Object, ManagedServiceAdapters.Adapter>(context, IManagedService.class.getName(),
                new ManagedServiceAdapters(context, false));
        managedServices.open();
        managedServiceFactories = new ServiceTracker<Object, ManagedServiceAdapters.Adapter>(context, IManagedServiceFactory.class.getName(),
                new ManagedServiceAdapters(context, true));
        managedServiceFactories.open();
    }

    public void stop(BundleContext context) throws Exception {
        // Closing a tracker calls removedService for each tracked service, so the adapters are
        // removed before the ConfigurationAdmin-based services.
        managedServiceFactories.close();
        managedServices.close();
        configAdminTracker.close();
    }
}

/*
 * Publishes the secondary connection settings as a managed service and, on each configuration
 * update, passes a path built from those settings to the connectivity service. The lifecycle
 * matches the primary configuration: start registers after looking up the connectivity service,
 * updated republishes through that registration, and stop releases it. Unlike the primary
 * configuration, the defaults carry no path type, and an update is never forced to a direct path.
 */
package com.ibm.esa.transmit.proxy.internal;

import com.ibm.esa.config.IManagedService;
import com.ibm.esa.connectivity.IAbstractPath;
import com.ibm.esa.connectivity.IConnectivityService;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.util.tracker.ServiceTracker;

public class SecondaryPathConfiguration implements IManagedService {
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 "
            + "(C) COPYRIGHT 2006, 2007.  All Rights Reserved. "
            + "US Government Users restricted Rights - Use, Duplication or "
            + "Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    private static String cvID = 
        SecondaryPathConfiguration.class.getName();
    private static Log cvTraceObject = LogFactory
            .getLog(cvID);
    
    private BundleContext ivContext;
    private ServiceRegistration ivRegistration;
    private ServiceTracker ivServiceTracker;

    /**
     * Holds the first connectivity service found at start. When it is null, updates build the path
     * and republish the properties but push nothing.
     */
    private ConnectivityService ivConnectivityService;

    public void start(BundleContext aContext) {
        cvTraceObject.debug("start() Begin");
        ivContext = aContext;

        Dictionary properties = getDefaultProperties();

        ivServiceTracker = new ServiceTracker(aContext, IConnectivityService.class.getName(), null);
        ivServiceTracker.open();

        Object[] connectivityServices = ivServiceTracker.getServices();
        if (connectivityServices != null && connectivityServices.length > 0) {
            ivConnectivityService = (ConnectivityService) connectivityServices[0];
        }

        // Registered once the connectivity service is known, so the first update applies its path.
        ivRegistration = ivContext.registerService(IManagedService.class.getName(), this, properties);
        cvTraceObject.debug("start() Registered Properties: " + properties);
        cvTraceObject.debug("start() End.");
    }

    public void stop() {
        cvTraceObject.debug("stop() Begin");
        ivRegistration.unregister();
        ivRegistration = null;

        ivServiceTracker.close();

        cvTraceObject.debug("stop() End.");
    }

    /**
     * The dictionary is changed in place and then republished. A null update uses the two default
     * entries, which carry no path type.
     */
    public void updated(Dictionary aProperties) throws ConfigurationException {
        cvTraceObject.debug("updated() Begin");
        // These are the default values for the properties that we need.
        if (aProperties == null) {
            aProperties = getDefaultProperties();
        } else {
            // abstract.path always takes the configuration's pid, replacing any value supplied.
            aProperties.put("com.ibm.esa.ea.abstract.path", aProperties.get("service.pid"));

            if (aProperties.get("com.ibm.esa.ea.ecc.path.allowed") == null) {
                aProperties.put("com.ibm.esa.ea.ecc.path.allowed", "true");
            }

            if (aProperties.get("com.ibm.esa.ea.ecc.path.enabled") == null) {
                aProperties.put("com.ibm.esa.ea.ecc.path.enabled", "true");
            }

            String typeOfPath = (String) aProperties.get("com.ibm.esa.ea.ecc.type.of.path");

            // auth.req is added only when the type is explicitly the proxy type, a user id exists,
            // and auth.req is absent. For example, a configuration with a user id but no type gets
            // no auth.req here, whereas the primary configuration would set it.
            if (typeOfPath != null && aProperties != null && typeOfPath.equals("com.ibm.esa.ea.proxy")
                    && aProperties.get("com.ibm.esa.ea.ecc.user.id") != null
                    && aProperties.get("com.ibm.esa.ea.ecc.auth.req") == null)
            {
                aProperties.put("com.ibm.esa.ea.ecc.auth.req", new Boolean(true));
            }
        }

        cvTraceObject.debug("updated() Properties to update: " + aProperties);
        IAbstractPath iPath = new AbstractPath(aProperties);

        if (ivConnectivityService != null) {
            try {
                ivConnectivityService.setPath(iPath);
            } catch (UnknownHostException e) {
                throw new ConfigurationException(
                        "com.ibm.esa.ea.ecc.path.hostname",
                        "Error setting Path.",
                        e);
            }
        }

        // Requires start to have run, because ivRegistration is null before start and after stop.
        ivRegistration.setProperties(aProperties);

        cvTraceObject.debug("updated() End.");
    }

    /**
     * Holds only the pid and abstract.path, so allowed, enabled and type are added only by a
     * non-null update.
     */
    private Dictionary getDefaultProperties() {
        Dictionary properties = new Hashtable();

        properties.put(Constants.SERVICE_PID, "com.ibm.esa.ea.SecondaryConnection");
        properties.put("com.ibm.esa.ea.abstract.path", "com.ibm.esa.ea.SecondaryConnection");
        
        return properties;
    }
}

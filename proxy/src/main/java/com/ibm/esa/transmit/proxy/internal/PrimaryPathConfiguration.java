/*
 * Publishes the primary connection settings as a managed service and, on each configuration
 * update, fills in missing path settings and hands the resulting path to the connectivity service.
 * start must run first, because updated republishes through the registration that start creates
 * and uses the connectivity service that start looks up. A null update falls back to a direct path
 * that is allowed and enabled. A non-null update keeps the values it supplies and only adds the
 * ones it lacks.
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

public class PrimaryPathConfiguration implements IManagedService {
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 "
            + "(C) COPYRIGHT 2006, 2007.  All Rights Reserved. "
            + "US Government Users restricted Rights - Use, Duplication or "
            + "Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    private static String cvID = 
        PrimaryPathConfiguration.class.getName();
    private static Log cvTraceObject = LogFactory
            .getLog(cvID);
    
    private BundleContext ivContext;
    private ServiceRegistration ivRegistration;
    private ServiceTracker ivServiceTracker;

    /**
     * Holds the first connectivity service seen at start. When it is null, updated still builds
     * the path and republishes the properties but pushes no path.
     */
    private ConnectivityService ivConnectivityService;

    /**
     * Registers with the default properties once the connectivity service is known, so the first
     * update applies its path. Only the first connectivity service present at start is used; one
     * that appears later is not picked up. It must be a ConnectivityService instance, or the cast
     * throws.
     */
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

        ivRegistration = ivContext.registerService(IManagedService.class.getName(), this, properties);
        cvTraceObject.debug("start() Registered Properties: " + properties);
        cvTraceObject.debug("start() End.");
    }

    /**
     * updated relies on the registration, so it must not be delivered after stop has cleared it.
     */
    public void stop() {
        cvTraceObject.debug("stop() Begin");
        ivRegistration.unregister();
        ivRegistration = null;

        ivServiceTracker.close();

        cvTraceObject.debug("stop() End.");
    }

    /**
     * Works on the dictionary it is given, adding keys to it in place, and the same dictionary is
     * later republished on the registration.
     */
    public void updated(Dictionary aProperties) throws ConfigurationException {
        cvTraceObject.debug("updated() Begin");
        // These are the default values for the properties that we need.
        if (aProperties == null) {
            aProperties = getDefaultProperties();
        } else {
            // abstract.path always mirrors the configuration's pid, replacing any value that came
            // with it.
            aProperties.put("com.ibm.esa.ea.abstract.path", aProperties.get("service.pid"));

            if (aProperties.get("com.ibm.esa.ea.ecc.path.allowed") == null) {
                aProperties.put("com.ibm.esa.ea.ecc.path.allowed", "true");
            }

            if (aProperties.get("com.ibm.esa.ea.ecc.path.enabled") == null) {
                aProperties.put("com.ibm.esa.ea.ecc.path.enabled", "true");
            }

            String typeOfPath = (String) aProperties.get("com.ibm.esa.ea.ecc.type.of.path");

            // For example, a configuration holding only service.pid and user.id has no type, so
            // auth.req becomes true. Its type stays null because a user id is present, so the
            // direct-path rule below does not apply.
            if ((typeOfPath == null || typeOfPath.equals("com.ibm.esa.ea.proxy"))
                    && aProperties.get("com.ibm.esa.ea.ecc.user.id") != null
                    && aProperties.get("com.ibm.esa.ea.ecc.auth.req") == null)
            {
                aProperties.put("com.ibm.esa.ea.ecc.auth.req", new Boolean(true));
            }

            // A configuration with neither a type nor a user id, such as one holding only
            // service.pid, is forced to a direct path that is allowed and enabled.
            if (typeOfPath == null && aProperties.get("com.ibm.esa.ea.ecc.user.id") == null) {
                aProperties.put("com.ibm.esa.ea.ecc.path.allowed", "true");
                aProperties.put("com.ibm.esa.ea.ecc.path.enabled", "true");
                aProperties.put("com.ibm.esa.ea.ecc.type.of.path", "com.ibm.esa.ea.direct.path");
            }
        }

        cvTraceObject.debug("updated() Properties to update: " + aProperties);
        IAbstractPath iPath = new AbstractPath(aProperties);

        if (ivConnectivityService != null) {
            try {
                ivConnectivityService.setPath(iPath);
            } catch (UnknownHostException e) {
                // Reports the failure against the hostname property, so the configuration admin
                // can point to the setting that could not be resolved.
                throw new ConfigurationException(
                        "com.ibm.esa.ea.ecc.path.hostname",
                        "Error setting Path.",
                        e);
            }
        }

        ivRegistration.setProperties(aProperties);
        
        cvTraceObject.debug("updated() End.");
    }

    /**
     * Uses the fixed PrimaryConnection pid for both the service pid and abstract.path.
     */
    private Dictionary getDefaultProperties() {
        Dictionary properties = new Hashtable();

        properties.put(Constants.SERVICE_PID, "com.ibm.esa.ea.PrimaryConnection");
        properties.put("com.ibm.esa.ea.abstract.path", "com.ibm.esa.ea.PrimaryConnection");
        properties.put("com.ibm.esa.ea.ecc.type.of.path", "com.ibm.esa.ea.direct.path");
        properties.put("com.ibm.esa.ea.ecc.path.allowed", String.valueOf(true));
        properties.put("com.ibm.esa.ea.ecc.path.enabled", String.valueOf(true));
        return properties;
    }
}

/*
 * Publishes the service proxy settings as a managed service and, on each update, passes a path
 * built from those settings to the connectivity service. start registers under the fixed
 * ServiceProxy pid and then looks up the first connectivity service. Unlike the path
 * configurations, updated never republishes the properties on the registration.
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

public class ServiceProxyConfiguration implements IManagedService {
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 "
            + "(C) COPYRIGHT 2006, 2007.  All Rights Reserved. "
            + "US Government Users restricted Rights - Use, Duplication or "
            + "Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    private static String cvID = 
        "com.ibm.esa.ea.cm.ServiceProxyConfiguration";
    private static Log cvTraceObject = LogFactory
            .getLog(cvID);
    
    private BundleContext ivContext;
    private ServiceRegistration ivRegistration;
    private ServiceTracker ivServiceTracker;
    private ConnectivityService ivConnectivityService;

    /*
     *  (non-Javadoc) 
     * @see com.ibm.esa.config.IManagedService#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext aContext) {
        cvTraceObject.debug("start() Begin");
        Dictionary properties = new Hashtable();
        ivContext = aContext;
        properties.put(Constants.SERVICE_PID, "com.ibm.esa.ea.ServiceProxy");
        // Registration happens before the connectivity service is looked up, so an update
        // delivered before the tracker lines below finish sees a null service and pushes no path.
        ivRegistration = ivContext.registerService(IManagedService.class.getName(), this, properties);

        ivServiceTracker = new ServiceTracker(aContext, IConnectivityService.class.getName(), null);
        ivServiceTracker.open();

        Object[] connectivityServices = ivServiceTracker.getServices();
        if (connectivityServices != null && connectivityServices.length > 0) {
            ivConnectivityService = (ConnectivityService) connectivityServices[0];
        }

        cvTraceObject.debug("start() End.");
    }

    /*
     *  (non-Javadoc) 
     * @see com.ibm.esa.config.IManagedService#stop()
     */
    public void stop() {
        cvTraceObject.debug("stop() Begin");
        ivRegistration.unregister();
        ivRegistration = null;

        ivServiceTracker.close();

        cvTraceObject.debug("stop() End.");
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.esa.config.IManagedService#updated(java.util.Dictionary)
     */
    public void updated(Dictionary aProperties) throws ConfigurationException {
        cvTraceObject.debug("updated() Begin");
        IAbstractPath iPath;
        // Only a configuration with more than 4 properties gets the path defaults.
        if (aProperties == null) {
            // A null update becomes an empty table, so AbstractPath always receives a dictionary.
            aProperties = new Hashtable(1);
        }

        // For example, a configuration with five entries gets abstract.path, allowed and enabled,
        // each overwriting any existing value. A configuration with four or fewer entries is
        // passed on unchanged.
        if (aProperties.size() > 4) {
            aProperties.put("com.ibm.esa.ea.abstract.path", "com.ibm.esa.ea.ServiceProxy");
            aProperties.put("com.ibm.esa.ea.ecc.path.allowed", "true");
            aProperties.put("com.ibm.esa.ea.ecc.path.enabled", "true");
        }

        // The dictionary is only turned into a path here; the registration keeps the properties it
        // was given at start.
        iPath = new AbstractPath(aProperties);
        try {
            if (iPath != null && ivConnectivityService != null) {
                ivConnectivityService.setPath(iPath);
            }
        } catch (UnknownHostException e) {
            throw new ConfigurationException(
                    "com.ibm.esa.ea.ecc.path.hostname",
                    "Error setting Path.",
                    e);
        }

        cvTraceObject.debug("updated() End.");
    }
}

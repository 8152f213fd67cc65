/*
 * Publishes a managed service that takes configuration dictionaries for the tertiary connection
 * path and passes each one on to the connectivity service. start() opens a tracker for the
 * connectivity service, keeps the first instance it finds, and registers itself with default
 * properties. updated() fills in missing defaults and builds a path object from the dictionary. It
 * hands that path to the connectivity service if one was found, then republishes the dictionary as
 * the registration's properties. stop() unregisters and closes the tracker, after which updated()
 * would fail on the null registration.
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
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.util.tracker.ServiceTracker;

public class TertiaryPathConfiguration implements IManagedService {

  private static final String COPYRIGHT =
      "Licensed Materials - Property of Example Vendor, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2007.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

  private static String cvID = "com.ibm.esa.ea.cm.TertiaryPathConfiguration";
  private static Log cvTraceObject = LogFactory.getLog(cvID);

  private BundleContext ivContext;
  private ServiceRegistration ivRegistration;
  private ServiceTracker ivServiceTracker;
  /**
   * Captured once in start(); if no connectivity service is registered at that moment it stays
   * null and updated() skips setPath, because the tracker is not consulted again.
   */
  private ConnectivityService ivConnectivityService;

  public void start(BundleContext context) {
    cvTraceObject.debug("start() Begin");

    ivContext = context;
    Dictionary registeredProps = getDefaultProperties();

    // ServiceTracker.getServices() returns null when nothing is tracked, hence the null check
    // below.
    ivServiceTracker = new ServiceTracker(context, IConnectivityService.class.getName(), null);
    ivServiceTracker.open();
    Object[] connectServiceObjs = ivServiceTracker.getServices();
    if (connectServiceObjs != null && connectServiceObjs.length > 0) {
      // Only the first tracked service is used, and the cast requires it to be this package's
      // ConnectivityService class rather than any IConnectivityService.
      ivConnectivityService = (ConnectivityService) connectServiceObjs[0];
    }

    // updated() calls setProperties on this registration and setPath on the connectivity service,
    // so both must be set before any update arrives.
    ivRegistration = ivContext.registerService(IManagedService.class.getName(), this, registeredProps);
    cvTraceObject.debug(new StringBuilder("start() Registered Properties: ").append(registeredProps)
        .toString());

    cvTraceObject.debug("start() End.");
  }

  public void stop() {
    cvTraceObject.debug("stop() Begin");

    // stop() assumes start() ran; a second stop() fails because the registration is cleared to
    // null here.
    ivRegistration.unregister();
    ivRegistration = null;

    ivServiceTracker.close();

    cvTraceObject.debug("stop() End.");
  }

  @SuppressWarnings("unchecked")
  public void updated(@SuppressWarnings("rawtypes") Dictionary properties) throws ConfigurationException {
    cvTraceObject.debug("updated() Begin");

    // OSGi passes null when no configuration exists, so the fixed PID and path name are
    // republished.
    if (properties == null) {
      properties = getDefaultProperties();
    }
    else {
      // The path name is always overwritten with the PID, e.g. a PID of
      // com.ibm.esa.ea.TertiaryConnection gives the same path name as the defaults.
      properties.put("com.ibm.esa.ea.abstract.path", properties.get("service.pid"));

      // Allowed and enabled default to the string "true" only when absent; values already present
      // are kept.
      if (properties.get("com.ibm.esa.ea.ecc.path.allowed") == null) {
        properties.put("com.ibm.esa.ea.ecc.path.allowed", "true");
      }

      if (properties.get("com.ibm.esa.ea.ecc.path.enabled") == null) {
        properties.put("com.ibm.esa.ea.ecc.path.enabled", "true");
      }
      String typeOfPath = (String) properties.get("com.ibm.esa.ea.ecc.type.of.path");
      if (typeOfPath != null && properties != null) {
        // Proxy paths with a user ID but no auth flag are marked as needing authentication, stored
        // as a Boolean while the other defaults are strings.
        if (typeOfPath.equals("com.ibm.esa.ea.proxy")) {
          if (properties.get("com.ibm.esa.ea.ecc.user.id") != null) {
            if (properties.get("com.ibm.esa.ea.ecc.auth.req") == null) {
              properties.put("com.ibm.esa.ea.ecc.auth.req", new Boolean(true));
            }
          }
        }
      }
    }
    cvTraceObject.debug(new StringBuilder("updated() Properties to update: ").append(properties)
        .toString());

    com.ibm.esa.connectivity.IAbstractPath iPath = new AbstractPath(properties);
    if (ivConnectivityService != null) {
      try {
        ivConnectivityService.setPath(iPath);
      }
      catch (UnknownHostException e) {
        // An unresolvable host is reported against the hostname property, and throwing here skips
        // setProperties, so the registration keeps its previous properties.
        throw new ConfigurationException("com.ibm.esa.ea.ecc.path.hostname",
            "Error setting Path.", e);
      }
    }

    ivRegistration.setProperties(properties);

    cvTraceObject.debug("updated() End.");
  }

  /**
   * Both keys hold the same name, matching what updated() derives from service.pid.
   */
  private Dictionary<String, String> getDefaultProperties() {
    Dictionary<String, String> props = new Hashtable<String, String>();
    props.put("service.pid", "com.ibm.esa.ea.TertiaryConnection");
    props.put("com.ibm.esa.ea.abstract.path", "com.ibm.esa.ea.TertiaryConnection");

    return props;
  }

}

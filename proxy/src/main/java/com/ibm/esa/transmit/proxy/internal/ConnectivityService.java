/*
 * Exposes connection path settings as an OSGi IConnectivityService. It registers itself when
 * constructed and translates between the property Dictionaries carried by IAbstractPath objects
 * and the internal DirectPath, ProxyPath and ServiceProxyManager objects. Reads go through
 * getPath: it takes a path name, fetches the primary, secondary or tertiary path from the path
 * manager, or describes the service proxy manager, and flattens the result into string-keyed
 * properties. Writes go through the two setPath overloads. These parse such properties back into a
 * new DirectPath or ProxyPath and store it in the matching slot, or update the single service
 * proxy manager in place between restoreState and saveState calls. getPath, both setPath overloads
 * and stop are synchronized on this instance, so reads and updates of the two managers through
 * them do not interleave.
 */
package com.ibm.esa.transmit.proxy.internal;

import com.ibm.esa.connectivity.IAbstractPath;
import com.ibm.esa.connectivity.IConnectivityService;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.transmit.proxy.internal.ecc.ConnectivityPathManager;
import com.ibm.esa.transmit.proxy.internal.ecc.DirectPath;
import com.ibm.esa.transmit.proxy.internal.ecc.ProxyPath;
import com.ibm.esa.transmit.proxy.internal.ecc.ServiceProxyManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * In this class the unqualified name AbstractPath is the same-package wrapper that implements
 * IAbstractPath. The internal path model is always written fully qualified as ecc.AbstractPath.
 * The service holds one path manager and one proxy manager for its lifetime.
 */
public class ConnectivityService implements IConnectivityService
   {
    private static final String COPYRIGHT;

    /**
     * Fully qualified class name, used as the name of the trace log.
     */
    private static String cvID;

    /**
     * Class-wide trace log set in the static block below. setPath and setConfigurationObjects
     * write debug, warning and error entries to it.
     */
    private static Log cvTraceObject;

    /**
     * Kept from the constructor and used only to register this service.
     */
    private BundleContext ivContext;

    /**
     * Handle returned by registerService. stop unregisters through it.
     */
    private ServiceRegistration ivServiceRegistration;

    /**
     * Source and store of the primary, secondary and tertiary paths. getPath reads its slots and
     * setPath replaces them.
     */
    private ConnectivityPathManager ivPathManager;

    /**
     * The one service proxy manager this service describes and edits. createServiceProxyManager
     * mutates this same instance and returns it, so the reassignments in setPath leave the
     * reference unchanged.
     */
    private ServiceProxyManager ivProxyManager;

    /**
     * Filled by setConfigurationObjects with one ConfigurationAdmin entry per path name. Each
     * stays null when no ConfigurationAdmin is tracked, or when getConfiguration throws before
     * reaching it.
     */
    private Configuration ivPrimaryConfiguration, ivSecondaryConfiguration, ivTertiaryConfiguration, ivServiceProxyConfiguration;

    /**
     * Constructor
     * 
     *@param context
     *            The bundle context
     */
    public ConnectivityService(BundleContext context)
        {

        // Service properties published with the registration. A Hashtable is used because
        // registerService takes a Dictionary.
        Dictionary properties = new Hashtable();
        ivContext = context;

        properties.put(Constants.SERVICE_VENDOR, "Example Vendor");
        properties.put(Constants.SERVICE_DESCRIPTION,
                       "ESA Connectivity Service 1.0 - Example Vendor Implementation");

        // Both managers come from their factories. getPath and setPath dereference them without
        // null checks, so they must be set before any call arrives.
        ivPathManager =
                        ConnectivityPathManagerFactory.getInstance();
        ivProxyManager =
                        ServiceProxyManagerFactory.getInstance();

        // Registered once the managers are set, so a caller reached by the registration can use it.
        ivServiceRegistration =
                        ivContext.registerService(IConnectivityService.class
                                        .getName(), this, properties);

        // Runs last and depends on the Activator's ConfigurationAdmin tracker, reached through
        // Activator.getDefault(). If no ConfigurationAdmin is tracked yet, the configuration
        // fields stay null.
        setConfigurationObjects();
        }

    /**
     * Stops the bundle
     */
    public synchronized void stop()
        {
        // OSGi throws IllegalStateException when a registration is unregistered a second time, so
        // stop should run once per instance.
        ivServiceRegistration.unregister();
        }

    /**
     * Method that takes an DirectPath object and creates an IAbstractPath
     * object out of it.
     * 
     *@param path
     *            The DirectPath object
     *@return com.ibm.esa.connectivity.IAbstractPath Returns the IAbstractPath
     *         object that was created
     */
    private IAbstractPath createIAbstractPathDirectPath(
                    com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath path)
        {
        // Null in gives null out.
        if (path == null)
            {
            return null;
            }

        Dictionary properties = new Hashtable();
        // The cast requires a DirectPath. getPath passes one only after an instanceof check, and
        // setPath(Dictionary) passes one freshly built by createAbstractPathDirectPath.
        DirectPath directPath = (DirectPath) path;
        // Maps the priority to the path name that getPath and setPath use as keys. A priority
        // outside the three constants leaves com.ibm.esa.ea.abstract.path unset.
        switch (directPath.getPriority())
            {
            case ConnectivityPathManager.PRIMARY_PRIORITY:
                properties.put("com.ibm.esa.ea.abstract.path",
                               "com.ibm.esa.ea.PrimaryConnection");
                break;
            case ConnectivityPathManager.SECONDARY_PRIORITY:
                properties.put("com.ibm.esa.ea.abstract.path",
                               "com.ibm.esa.ea.SecondaryConnection");
                break;
            case ConnectivityPathManager.TERTIARY_PRIORITY:
                properties.put("com.ibm.esa.ea.abstract.path",
                               "com.ibm.esa.ea.TertiaryConnection");
                break;
            default:
                break;
            }

        // Flags are stored as the strings "true" or "false", the form the reverse converters parse
        // with new Boolean(String). Example: a secondary path that is allowed but disabled becomes
        // abstract.path=SecondaryConnection, type.of.path=direct.path, allowed="true",
        // enabled="false".
        properties.put("com.ibm.esa.ea.ecc.type.of.path",
                       "com.ibm.esa.ea.direct.path");
        properties.put("com.ibm.esa.ea.ecc.path.allowed",
                       String.valueOf(directPath.isAllowed()));
        properties.put("com.ibm.esa.ea.ecc.path.enabled",
                       String.valueOf(directPath.isEnabled()));
        // The wrapper keeps both the internal path and its flattened properties.
        return new AbstractPath(directPath, properties);
        }

    /**
     * Method that takes an IAbstractPath object describing a direct path and
     * creates an AbstractPath object out of it.
     * 
     *@param iPath
     *            The IAbstractPath object
     *@return com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath Returns the
     *         AbstractPath object that was created
     */
    private com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath createAbstractPathDirectPath(
                    IAbstractPath iPath)
        {
        // Reads only the allowed and enabled keys. No priority or name is copied onto the new
        // DirectPath, because setPath chooses the manager slot from com.ibm.esa.ea.abstract.path.
        Dictionary properties = iPath.getProperties();
        DirectPath directPath = new DirectPath();

        // When present, both values must be Strings, since a Boolean would fail the cast. new
        // Boolean(String) yields true only for "true" in any letter case, so "yes" or "1" becomes
        // false.
        if (properties.get("com.ibm.esa.ea.ecc.path.allowed") != null)
            {
            String text = (String) properties
                    .get("com.ibm.esa.ea.ecc.path.allowed");
            directPath.setAllowed(new Boolean(text));
            }
        else
            {
            // An absent key means not allowed. The same default applies to enabled below.
            directPath.setAllowed(false);
            }

        if (properties.get("com.ibm.esa.ea.ecc.path.enabled") != null)
            {
            String text = (String) properties
                    .get("com.ibm.esa.ea.ecc.path.enabled");
            directPath.setEnabled(new Boolean(text));
            }
        else
            {
            directPath.setEnabled(false);
            }

        return directPath;
        }

    /**
     * Method that takes an DirectPath Dictionary object and creates an
     * AbstractPath object out of it.
     * 
     *@param properties
     *            The DirectPath Dictionary object
     *@return com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath Returns the
     *         AbstractPath object that was created
     */
    private com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath createAbstractPathDirectPath(
                    Dictionary properties)
        {
        // Same parsing as the IAbstractPath overload, for callers that hold only the raw
        // Dictionary, such as setPath(Dictionary).
        DirectPath directPath = new DirectPath();

        if (properties.get("com.ibm.esa.ea.ecc.path.allowed") != null)
            {
            String text = (String) properties
                    .get("com.ibm.esa.ea.ecc.path.allowed");
            directPath.setAllowed(new Boolean(text));
            }
        else
            {
            directPath.setAllowed(false);
            }

        if (properties.get("com.ibm.esa.ea.ecc.path.enabled") != null)
            {
            String text = (String) properties
                    .get("com.ibm.esa.ea.ecc.path.enabled");
            directPath.setEnabled(new Boolean(text));
            }
        else
            {
            directPath.setEnabled(false);
            }

        return directPath;
        }

    /**
     * Method that takes an ProxyPath object and creates an IAbstractPath object
     * out of it.
     * 
     *@param path
     *            The ProxyPath object
     *@return IAbstractPath Returns the IAbstractPath object that was created
     */
    private IAbstractPath createIAbstractPathProxyPath(
                    com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath path)
        {

        // Null in gives null out.
        if (path == null)
            {
            return null;
            }

        Dictionary properties = new Hashtable();
        ProxyPath proxyPath = (ProxyPath) path;
        // Same priority-to-name mapping as for direct paths.
        switch (proxyPath.getPriority())
            {
            case ConnectivityPathManager.PRIMARY_PRIORITY:
                properties.put("com.ibm.esa.ea.abstract.path",
                               "com.ibm.esa.ea.PrimaryConnection");
                break;
            case ConnectivityPathManager.SECONDARY_PRIORITY:
                properties.put("com.ibm.esa.ea.abstract.path",
                               "com.ibm.esa.ea.SecondaryConnection");
                break;
            case ConnectivityPathManager.TERTIARY_PRIORITY:
                properties.put("com.ibm.esa.ea.abstract.path",
                               "com.ibm.esa.ea.TertiaryConnection");
                break;
            default:
                break;
            }

        // Marks the properties as a proxy path, so setPath routes them back through
        // createAbstractPathProxyPath.
        properties.put("com.ibm.esa.ea.ecc.type.of.path",
                       "com.ibm.esa.ea.proxy");
        properties.put("com.ibm.esa.ea.ecc.path.allowed",
                       String.valueOf(proxyPath.isAllowed()));
        properties.put("com.ibm.esa.ea.ecc.path.enabled",
                       String.valueOf(proxyPath.isEnabled()));
        // auth.req and port are stored as Boolean and Integer objects rather than as strings. The
        // reverse converters accept either form.
        properties.put("com.ibm.esa.ea.ecc.auth.req",
                       new Boolean(proxyPath.isAuthRequired()));
        // String.valueOf stores a null hostname, password or user id as the text "null".
        properties.put("com.ibm.esa.ea.ecc.path.hostname",
                       String.valueOf(proxyPath.getHostname()));
        properties.put("com.ibm.esa.ea.ecc.password",
                       String.valueOf(proxyPath.getPassword()));
        properties.put("com.ibm.esa.ea.ecc.port",
                       new Integer(proxyPath.getPort()));
        properties.put("com.ibm.esa.ea.ecc.user.id",
                       String.valueOf(proxyPath.getUserid()));

        return new AbstractPath(proxyPath, properties);
        }

    /**
     * Method that takes an IAbstractPath object describing a proxy path and
     * creates an AbstractPath object out of it.
     * 
     *@param iPath
     *            The IAbstractPath object
     *@return com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath Returns the
     *         AbstractPath object that was created
     *@throws UnknownHostException
     *              Throws UnknownHostException if the properties object has an
     *              unknow host specified as property
     */
    private com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath createAbstractPathProxyPath(
                    IAbstractPath iPath) throws UnknownHostException
        {

        // Stays false when auth.req is absent or is neither a String nor a Boolean.
        boolean booleanValue = false;

        Dictionary properties = iPath.getProperties();
        // A fresh ProxyPath is built on each call. No priority is set here, because the slot is
        // chosen by setPath.
        ProxyPath proxyPath = new ProxyPath();

        if (properties.get("com.ibm.esa.ea.ecc.path.allowed") != null)
            {
            String text = (String) properties
                    .get("com.ibm.esa.ea.ecc.path.allowed");
            proxyPath.setAllowed(new Boolean(text));
            }
        else
            {
            proxyPath.setAllowed(false);
            }

        if (properties.get("com.ibm.esa.ea.ecc.path.enabled") != null)
            {
            String text = (String) properties
                    .get("com.ibm.esa.ea.ecc.path.enabled");
            proxyPath.setEnabled(new Boolean(text));
            }
        else
            {
            proxyPath.setEnabled(false);
            }

        // Accepts either a String or the Boolean that createIAbstractPathProxyPath writes.
        Object raw =
                        properties.get("com.ibm.esa.ea.ecc.auth.req");
        if (raw instanceof String)
            {
            String text = (String) raw;
            booleanValue = new Boolean(text);

            }
        else
        if (raw instanceof Boolean)
            {
            // Auto-unboxing. raw cannot be null here, because instanceof is false for null.
            booleanValue = (Boolean) raw;
            }
        proxyPath.setAuthRequired(booleanValue);

        String stringValues =
                        (String) properties
                                        .get("com.ibm.esa.ea.ecc.path.hostname");
        // Without a hostname key, the new ProxyPath keeps its initial hostname.
        if (stringValues != null)
            {
            proxyPath.setHostname(stringValues);
            }

        // Credentials are read only when authentication is required. Otherwise no user id or
        // password is set on the new path, even if the properties contain them.
        if (proxyPath.isAuthRequired())
            {
            stringValues =
                            (String) properties
                                            .get("com.ibm.esa.ea.ecc.password");
            proxyPath.setPassword(stringValues);
            stringValues =
                            (String) properties
                                            .get("com.ibm.esa.ea.ecc.user.id");
            proxyPath.setUserid(stringValues);
            }

        // The port may be a String or an Integer: "8080" and new Integer(8080) both set port 8080.
        // A non-numeric String makes Integer.parseInt throw NumberFormatException, and an absent
        // key leaves the port unset.
        raw = properties.get("com.ibm.esa.ea.ecc.port");
        if (raw instanceof String)
            {
            stringValues = (String) raw;
            int port = Integer.parseInt(stringValues);
            proxyPath.setPort(port);
            }
        else
        if (raw instanceof Integer)
            {
            int port = ((Integer) raw).intValue();
            proxyPath.setPort(port);
            }

        return proxyPath;
        }

    /**
     * Method that takes an ProxyPath Dictionary object and creates an
     * AbstractPath object out of it.
     * 
     *@param properties
     *            The ProxyPath Dictionary object
     *@return com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath Returns the
     *         AbstractPath object that was created
     *@throws UnknownHostException
     *              Throws UnknownHostException if the properties object has an
     *              unknown host specified as property
     */
    private com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath createAbstractPathProxyPath(
                    Dictionary properties) throws UnknownHostException
        {

        boolean booleanValue = false;

        // Same logic as the IAbstractPath overload, reading from the given Dictionary directly.
        ProxyPath proxyPath = new ProxyPath();

        if (properties.get("com.ibm.esa.ea.ecc.path.allowed") != null)
            {
            String text = (String) properties
                    .get("com.ibm.esa.ea.ecc.path.allowed");
            proxyPath.setAllowed(new Boolean(text));
            }
        else
            {
            proxyPath.setAllowed(false);
            }

        if (properties.get("com.ibm.esa.ea.ecc.path.enabled") != null)
            {
            String text = (String) properties
                    .get("com.ibm.esa.ea.ecc.path.enabled");
            proxyPath.setEnabled(new Boolean(text));
            }
        else
            {
            proxyPath.setEnabled(false);
            }

        // Same String-or-Boolean handling of auth.req as above.
        Object raw =
                        properties.get("com.ibm.esa.ea.ecc.auth.req");
        if (raw instanceof String)
            {
            String text = (String) raw;
            booleanValue = new Boolean(text);

            }
        else
        if (raw instanceof Boolean)
            {
            booleanValue = (Boolean) raw;
            }
        proxyPath.setAuthRequired(booleanValue);

        String stringValues =
                        (String) properties
                                        .get("com.ibm.esa.ea.ecc.path.hostname");
        if (stringValues != null)
            {
            proxyPath.setHostname(stringValues);
            }

        if (proxyPath.isAuthRequired())
            {
            stringValues =
                            (String) properties
                                            .get("com.ibm.esa.ea.ecc.password");
            proxyPath.setPassword(stringValues);
            stringValues =
                            (String) properties
                                            .get("com.ibm.esa.ea.ecc.user.id");
            proxyPath.setUserid(stringValues);
            }

        raw = properties.get("com.ibm.esa.ea.ecc.port");
        if (raw instanceof String)
            {
            stringValues = (String) raw;
            int port = Integer.parseInt(stringValues);
            proxyPath.setPort(port);
            }
        else
        if (raw instanceof Integer)
            {
            int port = ((Integer) raw).intValue();
            proxyPath.setPort(port);
            }

        return proxyPath;
        }

    /**
     * Method that takes a ServiceProxyManager object and creates an
     * IAbstractPath object out of it.
     * 
     *@param serviceProxy
     *            The ServiceProxyManager object
     *@return com.ibm.esa.connectivity.IAbstractPath Returns the IAbstractPath
     *         object that was created
     */
    private com.ibm.esa.connectivity.IAbstractPath createIAbstractPathServiceProxy(
                    ServiceProxyManager serviceProxy) throws UnknownHostException
        {
        // A null manager gives null, so getPath then returns null for the service proxy name.
        if (serviceProxy == null)
            {
            return null;
            }

        Dictionary properties = new Hashtable();
        // Tracks the first element so that ';' is placed only between entries. It is reset before
        // the second list.
        boolean initial = true;

        properties.put("com.ibm.esa.ea.ecc.path.allowed",
                       String.valueOf(serviceProxy.isAllowed()));

        properties.put("com.ibm.esa.ea.ecc.proxy.active",
                       String.valueOf(serviceProxy.isActive()));

        properties.put("com.ibm.esa.ea.ecc.path.enabled",
                       String.valueOf(serviceProxy.isEnabled()));

        properties.put("com.ibm.esa.ea.ecc.proxy.all.ips",
                       String.valueOf(serviceProxy.isAllIPAddresses()));

        // Addresses are stored as a ';' separated list
        String[] ipsAddresses = serviceProxy.getIPAddress();
        if ((ipsAddresses != null) && (ipsAddresses.length > 0))
            {
            StringBuffer ips = new StringBuffer();
            for (int i = 0; i < ipsAddresses.length; i++)
                {
                if (!initial)
                    {
                    ips.append(";");
                    }
                else
                    {
                    initial = false;
                    }
                ips.append(ipsAddresses[i]);
                }
            properties.put("com.ibm.esa.ea.ecc.proxy.network.interface",
                           ips.toString());
            }

        // Writes the same network.interface key as the block above. When both arrays have entries,
        // the host addresses of these InetAddress objects are the value kept.
        InetAddress[] addresses = serviceProxy.getNetworkInterfaces();
        initial = true;
        if ((addresses != null) && (addresses.length > 0))
            {
            StringBuffer ips = new StringBuffer();
            for (int i = 0; i < addresses.length; i++)
                {
                if (!initial)
                    {
                    ips.append(";");
                    }
                else
                    {
                    initial = false;
                    }
                ips.append(addresses[i].getHostAddress());
                }
            properties.put("com.ibm.esa.ea.ecc.proxy.network.interface",
                           ips.toString());
            }

        // Port and auth.req are stored as Integer and Boolean objects, matching the forms
        // createServiceProxyManager accepts.
        properties.put("com.ibm.esa.ea.ecc.port",
                       new Integer(serviceProxy.getPort()));

        properties.put("com.ibm.esa.ea.ecc.auth.req",
                       new Boolean(serviceProxy.isAuthRequired()));
        // User id and password are written whatever the auth.req value. createServiceProxyManager
        // reads them back only when auth.req is true.
        properties.put("com.ibm.esa.ea.ecc.user.id",
                       String.valueOf(serviceProxy.getUserid()));
        properties.put("com.ibm.esa.ea.ecc.password",
                       String.valueOf(serviceProxy.getPassword()));

        properties.put("com.ibm.esa.ea.ecc.proxy.debug",
                       String.valueOf(serviceProxy.getDebug()));

        // configured is stored as a Boolean object. createServiceProxyManager takes it as either a
        // Boolean or a String.
        properties.put("com.ibm.esa.ea.ecc.proxy.configured",
                       new Boolean(serviceProxy.isConfigured()));

        // No abstract.path key is written, unlike the direct and proxy converters.
        return new AbstractPath(serviceProxy, properties);

        }

    /**
     * Method that takes an IAbstractPath object and sets the associated
     * ServiceProxyManager object
     * 
     *@param iPath
     *            The IAbstractPath object
     */
    private ServiceProxyManager createServiceProxyManager(IAbstractPath iPath)
        {
        // Applies the properties to ivProxyManager itself rather than to a copy, and returns that
        // same instance.
        Dictionary properties = iPath.getProperties();
        ServiceProxyManager proxyManager = ivProxyManager;
        String text;
        int port = 0;
        boolean booleanValue = false;

        // allowed, enabled, active and debug are always set. A missing key gives null, which new
        // Boolean and Boolean.parseBoolean both read as false.
        text = (String) properties
                        .get("com.ibm.esa.ea.ecc.path.allowed");
        proxyManager.setAllowed(new Boolean(text));

        text = (String) properties.get("com.ibm.esa.ea.ecc.path.enabled");
        proxyManager.setEnabled(new Boolean(text));

        text = (String) properties
                        .get("com.ibm.esa.ea.ecc.proxy.active");
        proxyManager.setActive(Boolean.parseBoolean(text));

        // The all.ips flag is applied only together with the address list, through setIPAddress.
        // Without a network.interface key, neither changes.
        text = (String) properties
                        .get("com.ibm.esa.ea.ecc.proxy.all.ips");
        booleanValue = new Boolean(text).booleanValue();
        text =
                        (String) properties
                                        .get("com.ibm.esa.ea.ecc.proxy.network.interface");
        if (text != null)
            {
            // Splits the ';'-joined list written by createIAbstractPathServiceProxy. "a;b" gives
            // two entries, and String.split drops trailing empty pieces.
            String[] ipsAddresses = text.split(";");
            proxyManager.setIPAddress(booleanValue, ipsAddresses);
            }

        // A port that is absent, or neither a String nor an Integer, leaves the manager's current
        // port in place.
        Object raw = properties.get("com.ibm.esa.ea.ecc.port");
        if (raw instanceof String)
            {
            text = (String) raw;
            port = Integer.parseInt(text);
            proxyManager.setPort(port);
            }
        else
        if (raw instanceof Integer)
            {
            port = ((Integer) raw).intValue();
            proxyManager.setPort(port);
            }

        // A missing auth.req key, or one of another type, leaves authentication off.
        booleanValue = false;
        raw = properties.get("com.ibm.esa.ea.ecc.auth.req");
        if (raw instanceof String)
            {
            text = (String) raw;
            booleanValue = new Boolean(text);

            }
        else
        if (raw instanceof Boolean)
            {
            booleanValue = (Boolean) raw;
            }
        proxyManager.setAuthRequired(booleanValue);

        // User id and password change only when authentication is on. Otherwise the manager keeps
        // its previous credentials.
        if (booleanValue)
            {
            text = (String) properties
                            .get("com.ibm.esa.ea.ecc.user.id");
            proxyManager.setUserid(text);
            text = (String) properties
                            .get("com.ibm.esa.ea.ecc.password");
            proxyManager.setPassword(text);
            }

        // debug
        text = (String) properties.get("com.ibm.esa.ea.ecc.proxy.debug");
        proxyManager.setDebug(new Boolean(text));

        // configured changes only when it is present as a String or a Boolean.
        raw =
                        properties.get("com.ibm.esa.ea.ecc.proxy.configured");
        if (raw instanceof String)
            {
            text = (String) raw;
            booleanValue = new Boolean(text);
            proxyManager.setConfigure(booleanValue);

            }
        else
        if (raw instanceof Boolean)
            {
            booleanValue = (Boolean) raw;
            proxyManager.setConfigure(booleanValue);
            }

        return proxyManager;

        }

    /**
     * Method that takes an Dictionary object and sets the associated
     * ServiceProxyManager object
     * 
     *@param properties
     *            The Dictionary object
     */
    private ServiceProxyManager createServiceProxyManager(Dictionary properties)
        {
        // Same steps as the IAbstractPath overload, applied to a bare Dictionary.
        ServiceProxyManager proxyManager = ivProxyManager;
        String text;
        int port = 0;
        boolean booleanValue = false;

        text = (String) properties
                        .get("com.ibm.esa.ea.ecc.path.allowed");
        proxyManager.setAllowed(new Boolean(text));

        text = (String) properties.get("com.ibm.esa.ea.ecc.path.enabled");
        proxyManager.setEnabled(new Boolean(text));

        text = (String) properties
                        .get("com.ibm.esa.ea.ecc.proxy.active");
        proxyManager.setActive(Boolean.parseBoolean(text));

        text = (String) properties
                        .get("com.ibm.esa.ea.ecc.proxy.all.ips");
        booleanValue = new Boolean(text).booleanValue();
        text =
                        (String) properties
                                        .get("com.ibm.esa.ea.ecc.proxy.network.interface");
        if (text != null)
            {
            String[] ipsAddresses = text.split(";");
            proxyManager.setIPAddress(booleanValue, ipsAddresses);
            }

        Object raw = properties.get("com.ibm.esa.ea.ecc.port");
        if (raw instanceof String)
            {
            text = (String) raw;
            port = Integer.parseInt(text);
            proxyManager.setPort(port);
            }
        else
        if (raw instanceof Integer)
            {
            port = ((Integer) raw).intValue();
            proxyManager.setPort(port);
            }

        // A missing auth.req key, or one of another type, leaves authentication off.
        booleanValue = false;
        raw = properties.get("com.ibm.esa.ea.ecc.auth.req");
        if (raw instanceof String)
            {
            text = (String) raw;
            booleanValue = new Boolean(text);

            }
        else
        if (raw instanceof Boolean)
            {
            booleanValue = (Boolean) raw;
            }
        proxyManager.setAuthRequired(booleanValue);

        if (booleanValue)
            {
            text = (String) properties
                            .get("com.ibm.esa.ea.ecc.user.id");
            proxyManager.setUserid(text);
            text = (String) properties
                            .get("com.ibm.esa.ea.ecc.password");
            proxyManager.setPassword(text);
            }

        // debug
        text = (String) properties.get("com.ibm.esa.ea.ecc.proxy.debug");
        proxyManager.setDebug(new Boolean(text));

        raw =
                        properties.get("com.ibm.esa.ea.ecc.proxy.configured");
        if (raw instanceof String)
            {
            text = (String) raw;
            booleanValue = new Boolean(text);
            proxyManager.setConfigure(booleanValue);

            }
        else
        if (raw instanceof Boolean)
            {
            booleanValue = (Boolean) raw;
            proxyManager.setConfigure(booleanValue);
            }

        return proxyManager;

        }

    /**
     * Method that defines a Path specified by identifier and returns
     * 
     *@param pathName
     *            The path name identifying the path
     *@return com.ibm.esa.connectivity.IAbstractPath Returns an IAbstractPath
     *         object or null if no path is defined for the identifier
     *@throws UnknownHostException
     *              Throws UnknownHostException if the properties object has an
     *              unknown host specified as property
     */
    public synchronized com.ibm.esa.connectivity.IAbstractPath getPath(String pathName)
                    throws UnknownHostException
        {

        // Holds the wrapper to return and stays null for an unknown name.
        AbstractPath abstractPath = null;
        // pathName must be non-null, because equals is called on it. The names below are distinct,
        // so at most one of the independent if blocks matches.
        com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath path = null;

        // defines/associates a Primary Path
        if (pathName.equals("com.ibm.esa.ea.PrimaryConnection"))
            {
            path = ivPathManager.getPrimaryPath();
            }

        // defines/associates a Secondary Path
        if (pathName.equals("com.ibm.esa.ea.SecondaryConnection"))
            {
            path = ivPathManager.getSecondaryPath();
            }

        // defines/associates a Tertiary Path
        if (pathName.equals("com.ibm.esa.ea.TertiaryConnection"))
            {
            path = ivPathManager.getTertiaryPath();
            }

        // defines/associates a SerivceProxy
        if (pathName.equals("com.ibm.esa.ea.ServiceProxy"))
            {
            // The service proxy is described directly from ivProxyManager. The cast is to the
            // same-package wrapper that createIAbstractPathServiceProxy builds.
            abstractPath = (AbstractPath) createIAbstractPathServiceProxy(ivProxyManager);
            }

        // A slot may hold a DirectPath or a ProxyPath, and the instanceof checks pick the
        // converter. A path of any other type leaves the result null.
        if (path != null)
            {
            if (path instanceof DirectPath)
                {
                abstractPath = (AbstractPath) createIAbstractPathDirectPath(path);
                }
            if (path instanceof ProxyPath)
                {
                abstractPath = (AbstractPath)createIAbstractPathProxyPath(path);
                }
            }
        // Null when the name is unknown or the chosen slot is empty.
        return abstractPath;
        }

    /**
     * Method that defines a Path specified by identifier
     * 
     *@param iPath
     *            The <code>com.ibm.esa.connectivity.IAbstractPath</code>
     *            definition of the path
     *@throws UnknownHostException
     *              Throws UnknownHostException if the properties object has an
     *              unknown host specified as property
     */
    public synchronized void setPath(com.ibm.esa.connectivity.IAbstractPath iPath) throws UnknownHostException
        {

        // Stays null unless type.of.path is com.ibm.esa.ea.direct.path or com.ibm.esa.ea.proxy.
        com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath path = null;

        // validate parameters
        if (iPath == null){
            return;
        }

        // Debug markers bracket the update. The early return for a small service proxy dictionary
        // skips the end marker.
        cvTraceObject.debug( "setPath() Begin" );

        Dictionary properties = iPath.getProperties();

        String typeOfPath =
                        (String) properties.get("com.ibm.esa.ea.abstract.path");
        // A missing path name only logs and skips both branches, so nothing changes.
        if(typeOfPath == null){
            cvTraceObject.debug( "com.ibm.esa.ea.abstract.path is null" );
        }
        else
        if (typeOfPath.equals("com.ibm.esa.ea.ServiceProxy"))
            {
            // Too few properties: the stored service proxy state is deleted
            if (properties.size() < 5)
                {
                // For example, a dictionary holding only the abstract.path key has size 1. The
                // saved state is deleted and the manager is not otherwise updated.
                ivProxyManager.deleteState();
                return;
                }
            // restoreState runs before the properties are applied, and saveState runs after.
            // Values that createServiceProxyManager leaves alone are therefore the ones
            // restoreState provides, and the saved state then reflects the merge.
            ivProxyManager.restoreState();
            // Returns the same ivProxyManager instance, mutated in place. The cast that follows
            // requires iPath to be this package's AbstractPath wrapper.
            ivProxyManager =
                            createServiceProxyManager(iPath);
            ((AbstractPath) iPath).setProxyManager(ivProxyManager);

            // Persists the merged manager state.
            ivProxyManager.saveState();
            }
        else
            {

            // Retrieve informations in order to create the path
            String directOrProxy =
                            (String) properties
                                            .get("com.ibm.esa.ea.ecc.type.of.path");
            if ((directOrProxy != null)
                            && (directOrProxy.equals("com.ibm.esa.ea.direct.path")))
                {
                // Builds a new internal path from the flags. The two type checks are exclusive.
                path = createAbstractPathDirectPath(iPath);
                }
            if ((directOrProxy != null)
                            && (directOrProxy.equals("com.ibm.esa.ea.proxy")))
                {
                path = createAbstractPathProxyPath(iPath);
                }

            // Check the type of configuration
            if (typeOfPath.equals("com.ibm.esa.ea.PrimaryConnection"))
                {
                 // Only the three connection names pick a slot. Any other abstract.path value
                 // stores nothing in the manager, yet the new path is still attached to iPath
                 // below, which requires iPath to be this package's AbstractPath wrapper.
                 this.ivPathManager.setPrimaryPath(path);
                }
            else
            if (typeOfPath.equals("com.ibm.esa.ea.SecondaryConnection"))
                {
                this.ivPathManager.setSecondaryPath(path);
                }
            else
            if (typeOfPath.equals("com.ibm.esa.ea.TertiaryConnection"))
                {
                this.ivPathManager.setTertiaryPath(path);
                }

            ((AbstractPath) iPath).setAbstractPath(path);

            }
        
        cvTraceObject.debug( "setPath() End." );
        }

    /**
     * Method that defines a Path specified by identifier
     * 
     *@param properties
     *            The <code>Dictionary</code>
     *            definition of the path
     *@throws UnknownHostException
     *              Throws UnknownHostException if the properties object has an
     *              unknown host specified as property
     */
    public synchronized void setPath(Dictionary properties) throws UnknownHostException
        {
        // Unlike the IAbstractPath overload, the wrapper is built here from the new path, since a
        // bare Dictionary has no wrapper to update.
        AbstractPath abstractPath = null;
        com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath path = null;

        if (properties == null)
            {
            return;
            }

        cvTraceObject.debug( "setPath() Begin" );

        String typeOfPath =
                        (String) properties
                                        .get("com.ibm.esa.ea.abstract.path");
        // A missing path name changes nothing, as in the IAbstractPath overload.
        if (typeOfPath == null)
            {
            cvTraceObject.debug( "com.ibm.esa.ea.abstract.path is null" );
            return;
            }
        // After the service proxy update, control falls through. The connection-name check below
        // does not match, so only the end debug line follows.
        if (typeOfPath.equals("com.ibm.esa.ea.ServiceProxy"))
            {
            // Too few properties: the stored service proxy state is deleted
            if (properties.size() < 5)
                {
                // Example: {abstract.path=ServiceProxy, path.allowed="true"} has size 2 and only
                // deletes the state.
                ivProxyManager.deleteState();
                return;
                }
            // Same restore, apply, save order as in the IAbstractPath overload. No wrapper exists
            // here to receive the manager.
            ivProxyManager.restoreState();
            ivProxyManager =
                            createServiceProxyManager(properties);
            ivProxyManager.saveState();

            }

        if (typeOfPath.equals("com.ibm.esa.ea.PrimaryConnection")
                        || typeOfPath.equals("com.ibm.esa.ea.SecondaryConnection")
                        || typeOfPath.equals("com.ibm.esa.ea.TertiaryConnection"))
            {

            // Retrieve informations in order to create the path
            String directOrProxy =
                            (String) properties
                                            .get("com.ibm.esa.ea.ecc.type.of.path");
            if ((directOrProxy != null)
                            && (directOrProxy.equals("com.ibm.esa.ea.direct.path")))
                {
                // Round trip: the Dictionary is parsed into a DirectPath, then flattened again
                // into a wrapper with normalised properties. For example, allowed="TRUE" comes
                // back as "true".
                path = createAbstractPathDirectPath(properties);
                abstractPath = (AbstractPath) createIAbstractPathDirectPath(path);
                }
            if ((directOrProxy != null)
                            && (directOrProxy.equals("com.ibm.esa.ea.proxy")))
                {
                // Same round trip for a proxy path. A non-numeric port String throws
                // NumberFormatException before any slot changes.
                path = createAbstractPathProxyPath(properties);
                abstractPath = (AbstractPath) createIAbstractPathProxyPath(path);

                }

            // Check the type of configuration
            if (typeOfPath.equals("com.ibm.esa.ea.PrimaryConnection"))
                {
                // The slot is chosen by name. This branch is reached only for the three connection
                // names.
                this.ivPathManager.setPrimaryPath(path);
                }
            else
            if (typeOfPath.equals("com.ibm.esa.ea.SecondaryConnection"))
                {
                this.ivPathManager.setSecondaryPath(path);
                }
            else
            if (typeOfPath.equals("com.ibm.esa.ea.TertiaryConnection"))
                {
                this.ivPathManager.setTertiaryPath(path);
                }

            // abstractPath is null only when type.of.path was missing or unrecognised, and the
            // warning records that case.
            if (abstractPath != null)
                {
                abstractPath.setAbstractPath(path);
                }
            else
                {
                cvTraceObject.warn("AbstractPath for " + typeOfPath
                                + " is null");
                }

            }
        cvTraceObject.debug( "setPath() End." );
        }

    /**
     * Creates the objects that are used for configuration using the
     * ConfigurationAdmin service
     */
    void setConfigurationObjects()
        {
        // Stays null when the tracker has no services, which ends the method early.
        ConfigurationAdmin configAdmin = null;

        // Look up the configAdmin service through its tracker
        ServiceTracker serviceTracker =
                        Activator.getDefault()
                                        .getServiceTrackerConfigAdmin();
        // ServiceTracker.getServices returns null when nothing is tracked. When several services
        // are tracked, the first one returned is used.
        Object[] configAdminServices = serviceTracker.getServices();
        if ((configAdminServices != null)
                        && (configAdminServices.length > 0))
            {
            configAdmin =
                            (ConfigurationAdmin) configAdminServices[0];
            }

        if (configAdmin == null)
            {
            return;
            }

        // Start the configuration objects
        try
            {
            // ConfigurationAdmin.getConfiguration(pid) returns the existing configuration for that
            // PID or creates a new one. The PIDs are the same four names getPath accepts.
            ivPrimaryConfiguration =
                            configAdmin
                                            .getConfiguration("com.ibm.esa.ea.PrimaryConnection");

            ivSecondaryConfiguration =
                            configAdmin
                                            .getConfiguration("com.ibm.esa.ea.SecondaryConnection");

            ivTertiaryConfiguration =
                            configAdmin
                                            .getConfiguration("com.ibm.esa.ea.TertiaryConnection");

            ivServiceProxyConfiguration =
                            configAdmin
                                            .getConfiguration("com.ibm.esa.ea.ServiceProxy");
            }
        catch (IOException e)
            {
             // The IOException is logged, not rethrown. Fields assigned before the failing call
             // keep their new values, and the rest are left as they were.
             cvTraceObject.error(
                             "setConfigurationObjects() Error trying to start the configuration objects.",
                             e);
            }
        }

    /**
     * Get the boolean from a Dictionary
     * 
     *@param properties
     *            The Dictionary holding the property
     *@param name
     *            The name of the propery
     *@param defaultValue
     *            The default value if the value does not exist
     *@return Boolean The boolean value
     *@throws ConfigurationException
     *              If the value is not a boolean
     */
    public Boolean getBoolean(Dictionary properties, String name,
                    Boolean defaultValue) throws ConfigurationException
        {
        // A null name or Dictionary returns the default rather than failing.
        if ((name == null) || (properties == null))
            {
            return defaultValue;
            }

        // retrieve the Object that defines the boolean
        Object value = properties.get(name);
        if (value == null)
            {
            // return the default value
            return defaultValue;
            }
        else
            {
            // Only a Boolean object is accepted, so the String "true" is rejected. Example:
            // {flag=Boolean.TRUE} gives TRUE, {flag="true"} throws a ConfigurationException naming
            // flag, and a missing flag gives defaultValue.
            if (value instanceof Boolean){
                 return (Boolean) value;
            }
            throw new ConfigurationException(name,"Parameter is not a boolean");
            }

        }

    // Trace definitions
    static
        {
         COPYRIGHT = "Licensed Materials - Property of Example Vendor, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2007.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
        }

    /**
     * Runs after the block above, in textual order. It assigns logger before its declaration,
     * which Java allows for a simple assignment. Because that declaration has no initializer, the
     * value set here is kept.
     */
    static
        {
         cvID = ConnectivityService.class.getName();
         cvTraceObject = LogFactory.getLog(cvID);
         logger = LogFactory.getLog(ConnectivityService.class);
        }

    private static com.ibm.esa.logging.Log logger;
    }

// Stand-in for the com.ibm.ecc client library (ConnectivityService), written from its callers.
package com.ibm.ecc.connectivity;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Opens connectivity paths from eccConnect.properties in the root data directory: the direct
 * LAN path and each customer-supplied HTTP proxy that is allowed and enabled, lowest priority
 * number first.
 */
public class ConnectivityService
{
    static final String ECC_CONNECT = "eccConnect.properties";
    private static final String PROXY = "CUSTOMER_SUPPLIED_HTTP_PROXY_";
    private static final String PROXY_PRIORITY = PROXY + "PRIORITY_";

    public ConnectivityService()
    {
    }

    /**
     * @param context not used (callers pass null)
     * @param requestName name of the request the path is opened for
     * @return the path, positioned on the first usable path
     * @throws ECCException if the file cannot be read or no path is usable
     */
    public static ConnectivityPath openPath(Object context, String requestName) throws ECCException
    {
        Config c = new Config();
        c.load(ECC_CONNECT, false);
        List<ConnectivityPath.Hop> hops = new ArrayList<>();
        if (yes(c, "DIRECT_LAN_CONNECT_ALLOWED") && yes(c, "DIRECT_LAN_CONNECT_ENABLED"))
        {
            hops.add(new ConnectivityPath.Hop(PathType.DirectLANConnect,
                    number(c.getProperty("DIRECT_LAN_CONNECT_PRIORITY")), null, 0, null, null, false));
        }
        if (yes(c, PROXY + "ALLOWED") && yes(c, PROXY + "ENABLED"))
        {
            boolean auth = yes(c, PROXY + "PORT_AUTHENTICATION_REQUIRED");
            for (String key : c.getPropertyNames())
            {
                if (!key.startsWith(PROXY_PRIORITY))
                {
                    continue;
                }
                String id = key.substring(PROXY_PRIORITY.length());
                String host = c.getProperty(PROXY + "LOCATION_" + id);
                int port = number(c.getProperty(PROXY + "PORT_" + id));
                if (host != null && port > 0 && port < 65536)
                {
                    hops.add(new ConnectivityPath.Hop(PathType.CustomerSuppliedHTTPProxy,
                            number(c.getProperty(key)), host, port,
                            c.getProperty(PROXY + "USERID_" + id),
                            c.getProperty(PROXY + "PASSWORD_HANDLE_" + id), auth));
                }
            }
        }
        if (hops.isEmpty())
        {
            throw new ECCException("No connectivity path is allowed and enabled for " + requestName);
        }
        hops.sort(Comparator.comparingInt(ConnectivityPath.Hop::priority));
        return new ConnectivityPath(hops);
    }

    public void closePath(ConnectivityPath path) throws ECCException
    {
        if (path == null)
        {
            throw new ECCException("No connectivity path to close");
        }
        path.close();
    }

    private static boolean yes(Config c, String key) throws ECCException
    {
        return "YES".equals(c.getProperty(key));
    }

    /** Parses a number; a missing or bad value sorts last. */
    private static int number(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (RuntimeException e)
        {
            return Integer.MAX_VALUE;
        }
    }
}

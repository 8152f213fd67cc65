// Stand-in for the com.ibm.ecc client library (ConnectivityPath), written from its callers.
package com.ibm.ecc.connectivity;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.DefaultPlatformExtension;
import com.ibm.ecc.common.ECCException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/** The usable paths in priority order and the one currently selected. */
public class ConnectivityPath
{
    /** One path: direct, or a customer HTTP proxy. */
    record Hop(PathType type, int priority, String host, int port, String userid, String passwordHandle,
               boolean authRequired)
    {
    }

    private final List<Hop> hops;
    private int current;
    private boolean closed;

    ConnectivityPath(List<Hop> hops) { this.hops = hops; }
    public synchronized PathType getCurrentPathType() { return hops.get(current).type(); }

    /**
     * Moves to the next path in priority order.
     *
     * @param skipCurrent not used; the current path is always left
     * @param waitSeconds not used
     * @throws ECCException when the current path is the last one
     */
    public synchronized void getNextAvailablePath(boolean skipCurrent, int waitSeconds) throws ECCException
    {
        if (current + 1 >= hops.size())
        {
            throw new ECCException("No further connectivity path is available");
        }
        current++;
    }

    /** @return the proxy host, or null on the direct path */
    public synchronized String getProxyHostName() { return hops.get(current).host(); }

    /** @return the proxy port, or 0 on the direct path */
    public synchronized int getProxyPortNumber() { return hops.get(current).port(); }

    public synchronized String getProxyUserid() { return hops.get(current).userid(); }

    /** @return the password handle as stored in eccConnect.properties (not the password) */
    public synchronized String getProxyPassword() { return hops.get(current).passwordHandle(); }

    synchronized void close() { closed = true; }

    /**
     * Library-internal: opens an HTTP connection to ECC_SERVER_URL (read from
     * eccConnect.properties) followed by relativeUrl, over the current path, with a 5 s connect
     * and 15 s read timeout.
     */
    public HttpURLConnection openConnection(String relativeUrl) throws ECCException, IOException
    {
        Hop hop;
        synchronized (this)
        {
            if (closed)
            {
                throw new ECCException("The connectivity path is closed");
            }
            hop = hops.get(current);
        }
        Config c = new Config();
        c.load(ConnectivityService.ECC_CONNECT, false);
        String server = c.getProperty("ECC_SERVER_URL");
        if (server == null)
        {
            throw new ECCException("ECC_SERVER_URL is not set in " + ConnectivityService.ECC_CONNECT);
        }
        URL url = new URL(server + relativeUrl);
        HttpURLConnection con;
        if (hop.type() == PathType.DirectLANConnect)
        {
            con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        }
        else
        {
            con = (HttpURLConnection) url.openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hop.host(), hop.port())));
            if (hop.authRequired() && hop.userid() != null)
            {
                String pwd = hop.passwordHandle() == null ? null
                        : new DefaultPlatformExtension().retrieveSecurely(hop.passwordHandle());
                String token = hop.userid() + ":" + (pwd == null ? "" : pwd);
                con.setRequestProperty("Proxy-Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
            }
        }
        con.setConnectTimeout(5000);
        con.setReadTimeout(15000);
        con.setUseCaches(false);
        return con;
    }
}

// Stand-in for the com.ibm.ecc client library (connectivity.proxy.Proxy, the Service & Support
// proxy run as a subprocess), written from its callers.
package com.ibm.ecc.connectivity.proxy;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.DefaultPlatformExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Forward HTTP proxy (absolute-URI requests) configured by the
 * LOCAL_HTTP_PROXY_* keys of eccConnect.properties in the root directory. One thread per
 * connection, one request per connection. Writes nothing to stderr.
 */
public class Proxy
{
    private static final String P = "LOCAL_HTTP_PROXY_";

    /** Expected Proxy-Authorization value, or null when no authentication is required. */
    private final String expectedAuth;

    private Proxy(String expectedAuth)
    {
        this.expectedAuth = expectedAuth;
    }

    /**
     * Serves until the process ends; args are "-rootdir" and the root data directory.
     *
     * @throws Exception on bad arguments, a configuration error or a bind failure
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2 || !"-rootdir".equals(args[0]))
        {
            throw new IllegalArgumentException("Usage: Proxy -rootdir <directory>");
        }
        Config.setRootDataDirectory(new File(args[1]));
        Config c = new Config();
        c.load("eccConnect.properties", false);
        int port = Integer.parseInt(c.getProperty(P + "PORT").trim());
        String auth = null;
        if ("YES".equals(c.getProperty(P + "AUTHENTICATION_REQUIRED")))
        {
            String handle = c.getProperty(P + "PASSWORD_HANDLE_1");
            String pwd = handle == null ? null : new DefaultPlatformExtension().retrieveSecurely(handle);
            String token = c.getProperty(P + "USERID_1") + ":" + (pwd == null ? "" : pwd);
            auth = "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
        }
        List<ServerSocket> servers = new ArrayList<>();
        String first = c.getProperty(P + "IP_ADDRESS_1");
        if (first == null || first.equalsIgnoreCase("*ALL"))
        {
            servers.add(new ServerSocket(port));
        }
        else
        {
            String count = c.getProperty(P + "IP_COUNT");
            int n = count == null ? 1 : Integer.parseInt(count.trim());
            for (int i = 1; i <= n; i++)
            {
                ServerSocket s = new ServerSocket();
                s.bind(new InetSocketAddress(InetAddress.getByName(c.getProperty(P + "IP_ADDRESS_" + i)), port));
                servers.add(s);
            }
        }
        Proxy proxy = new Proxy(auth);
        List<Thread> acceptors = new ArrayList<>();
        for (ServerSocket s : servers)
        {
            Thread t = new Thread(() -> proxy.accept(s), "proxy-accept-" + s.getLocalSocketAddress());
            t.start();
            acceptors.add(t);
        }
        for (Thread t : acceptors)
        {
            t.join();
        }
    }

    private void accept(ServerSocket server)
    {
        while (!server.isClosed())
        {
            try
            {
                Socket client = server.accept();
                new Thread(() -> handle(client), "proxy-connection").start();
            }
            catch (IOException e)
            {
                // accept failed for this connection only; keep serving
            }
        }
    }

    private void handle(Socket client)
    {
        try (Socket c = client)
        {
            c.setSoTimeout(60000);
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty())
            {
                return;
            }
            List<String> headers = new ArrayList<>();
            String auth = null;
            long length = 0;
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in))
            {
                String name = h.substring(0, Math.max(h.indexOf(':'), 0)).trim();
                String value = h.substring(h.indexOf(':') + 1).trim();
                if (name.equalsIgnoreCase("Proxy-Authorization"))
                {
                    auth = value;
                }
                else if (name.equalsIgnoreCase("Content-Length"))
                {
                    length = Long.parseLong(value);
                }
                if (!name.regionMatches(true, 0, "Proxy-", 0, 6) && !name.equalsIgnoreCase("Connection")
                        && !name.equalsIgnoreCase("Keep-Alive"))
                {
                    headers.add(h);
                }
            }
            if (expectedAuth != null && !expectedAuth.equals(auth))
            {
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
                        + "Proxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            String[] parts = requestLine.split(" ");
            if (parts.length != 3)
            {
                status(out, "400 Bad Request");
                return;
            }
            forward(parts, headers, length, in, out);
        }
        catch (IOException | RuntimeException e)
        {
            // the connection is dropped; the proxy keeps serving
        }
    }

    /** Absolute-URI request: sends it to the origin with "Connection: close" and relays the answer. */
    private void forward(String[] parts, List<String> headers, long length, InputStream in, OutputStream out)
            throws IOException
    {
        URI uri = URI.create(parts[1]);
        if (!"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
        {
            status(out, "400 Bad Request");
            return;
        }
        Socket upstream = connect(uri.getHost(), String.valueOf(uri.getPort() < 0 ? 80 : uri.getPort()), out);
        if (upstream == null)
        {
            return;
        }
        try (Socket u = upstream)
        {
            u.setSoTimeout(60000);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null)
            {
                path += "?" + uri.getRawQuery();
            }
            StringBuilder head = new StringBuilder(parts[0]).append(' ').append(path).append(' ')
                    .append(parts[2]).append("\r\n");
            for (String h : headers)
            {
                head.append(h).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream uo = u.getOutputStream();
            uo.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            byte[] buf = new byte[8192];
            for (long left = length; left > 0; )
            {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0)
                {
                    return;
                }
                uo.write(buf, 0, n);
                left -= n;
            }
            uo.flush();
            // relay the response head without its connection headers, then the rest as is
            InputStream ui = u.getInputStream();
            StringBuilder answer = new StringBuilder();
            for (String h = readLine(ui); h != null && !h.isEmpty(); h = readLine(ui))
            {
                String name = h.substring(0, Math.max(h.indexOf(':'), 0)).trim();
                if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Keep-Alive"))
                {
                    answer.append(h).append("\r\n");
                }
            }
            answer.append("Connection: close\r\n\r\n");
            out.write(answer.toString().getBytes(StandardCharsets.ISO_8859_1));
            ui.transferTo(out);
            out.flush();
        }
    }

    /** Connects to the target; on failure answers 502 and returns null. */
    private static Socket connect(String host, String port, OutputStream out) throws IOException
    {
        try
        {
            return new Socket(host, Integer.parseInt(port));
        }
        catch (IOException | RuntimeException e)
        {
            status(out, "502 Bad Gateway");
            return null;
        }
    }

    private static void status(OutputStream out, String status) throws IOException
    {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Reads one CRLF- or LF-terminated line; null at end of stream. */
    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n')
        {
            if (b != '\r')
            {
                line.write(b);
            }
        }
        return b < 0 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }
}

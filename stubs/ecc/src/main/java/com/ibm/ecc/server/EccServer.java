// Stand-in for the ECC server the com.ibm.ecc client library talks to: accepts inventory reports
// and serves update packages from a folder, over HTTP on the loopback address.
package com.ibm.ecc.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Context /ecc: POST /ecc/inventory takes a report (its body is the descriptor);
 * GET /ecc/updates?affectedArea=X[&latest=true] lists the files of packagesDir/X, oldest first,
 * one line "X/name TAB name TAB size" each (only the newest with latest=true);
 * GET /ecc/updates/X/name sends that file.
 */
public class EccServer
{
    private final HttpServer server;
    private final File packagesDir;
    private final AtomicInteger inventoryCount = new AtomicInteger();

    private EccServer(HttpServer server, File packagesDir)
    {
        this.server = server;
        this.packagesDir = packagesDir;
    }

    /** Starts a server on the loopback address; port 0 picks a free port. */
    public static EccServer start(int port, File packagesDir) throws IOException
    {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        EccServer ecc = new EccServer(http, packagesDir);
        http.createContext("/ecc", ecc::handle);
        http.start();
        return ecc;
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** @return the number of inventory reports received */
    public int getInventoryCount() { return inventoryCount.get(); }

    public void stop() { server.stop(0); }

    /** Arguments: port, packages directory. */
    public static void main(String[] args) throws IOException
    {
        if (args.length != 2)
        {
            System.err.println("Usage: EccServer <port> <packagesDir>");
            System.exit(2);
        }
        EccServer ecc = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ECC server stand-in listening on http://localhost:" + ecc.getPort() + "/ecc");
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try (ex)
        {
            String method = ex.getRequestMethod();
            String[] path = ex.getRequestURI().getPath().substring("/ecc".length()).split("/");
            if (method.equals("POST") && path.length == 2 && path[1].equals("inventory"))
            {
                String descriptor;
                try (InputStream in = ex.getRequestBody())
                {
                    descriptor = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                inventoryCount.incrementAndGet();
                System.out.println("Inventory report received: " + descriptor);
                ex.sendResponseHeaders(200, -1);
            }
            else if (method.equals("GET") && path.length == 2 && path[1].equals("updates"))
            {
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                String area = query.get("affectedArea");
                File[] files = area == null || !safe(area) ? null : new File(packagesDir, area).listFiles(File::isFile);
                files = files == null ? new File[0] : files;
                Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
                if ("true".equals(query.get("latest")) && files.length > 1)
                {
                    files = new File[] { files[files.length - 1] };
                }
                StringBuilder list = new StringBuilder();
                for (File f : files)
                {
                    list.append(area).append('/').append(f.getName()).append('\t').append(f.getName())
                        .append('\t').append(f.length()).append('\n');
                }
                send(ex, list.toString().getBytes(StandardCharsets.UTF_8));
            }
            else if (method.equals("GET") && path.length == 4 && path[1].equals("updates")
                     && safe(path[2]) && safe(path[3]) && new File(new File(packagesDir, path[2]), path[3]).isFile())
            {
                send(ex, Files.readAllBytes(new File(new File(packagesDir, path[2]), path[3]).toPath()));
            }
            else
            {
                ex.sendResponseHeaders(404, -1);
            }
        }
    }

    /** A single path segment that does not leave its directory. */
    private static boolean safe(String segment)
    {
        return !segment.isEmpty() && !segment.equals("..") && !segment.equals(".")
               && segment.indexOf('/') < 0 && segment.indexOf('\\') < 0;
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException
    {
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> result = new HashMap<>();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                               URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}

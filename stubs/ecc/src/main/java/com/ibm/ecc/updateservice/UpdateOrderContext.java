// Stand-in for the com.ibm.ecc client library (UpdateOrderContext), written from its callers.
package com.ibm.ecc.updateservice;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.connectivity.ConnectivityPath;
import com.ibm.ecc.connectivity.ConnectivityService;
import com.ibm.ecc.protocol.Fault;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.updateorder.DeliveryPreference;
import com.ibm.ecc.protocol.updateorder.SelectSupersedes;
import com.ibm.ecc.protocol.updateorder.filter.AttributeComparison;
import com.ibm.ecc.protocol.updateorder.filter.Filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Orders updates from the ECC server (GET <ECC_SERVER_URL>/updates?<attribute>=<value>..., one
 * line "id TAB file name TAB size" per package) and downloads them. The stand-in server selects
 * by the inclusion filters and lastSupersedingOnly; the other order settings are kept but not
 * sent.
 */
public class UpdateOrderContext
{
    private String[] updateIds;
    private boolean includeData;
    private boolean includeMetaData;
    private boolean includeSupersedes;
    private SelectSupersedes selectSupersedes;
    private Filter[] inclusionFilters;
    private Identity subject;
    private File downloadPathname;
    private DeliveryPreference[] deliveryPreference;

    private ConnectivityPath path;
    private UpdatePackage[] packages;

    public void setUpdateIds(String[] updateIds) { this.updateIds = updateIds; }
    public void setIncludeData(boolean includeData) { this.includeData = includeData; }
    public void setIncludeMetaData(boolean includeMetaData) { this.includeMetaData = includeMetaData; }
    public void setIncludeSupersedes(boolean includeSupersedes) { this.includeSupersedes = includeSupersedes; }
    public void setSelectSupersedes(SelectSupersedes selectSupersedes) { this.selectSupersedes = selectSupersedes; }
    public void setInclusionFilters(Filter[] inclusionFilters) { this.inclusionFilters = inclusionFilters; }
    public void setSubject(Identity subject) { this.subject = subject; }
    public void setDownloadPathname(File downloadPathname) { this.downloadPathname = downloadPathname; }
    public void setDeliveryPreference(DeliveryPreference[] deliveryPreference) { this.deliveryPreference = deliveryPreference; }

    /** @return the packages of the last order, or null before an order */
    public UpdatePackage[] getUpdatePackages() { return packages; }

    /**
     * Asks the server for the matching packages, moving to the next connectivity path while one
     * fails.
     *
     * @throws ECCException when no path is usable or every path failed
     */
    public void orderUpdates() throws ECCException
    {
        StringBuilder query = new StringBuilder();
        if (inclusionFilters != null)
        {
            for (Filter f : inclusionFilters)
            {
                AttributeComparison a = f == null ? null : f.getExpression();
                if (a != null && a.getName() != null && a.getValue() != null)
                {
                    query.append('&').append(encode(a.getName())).append('=').append(encode(a.getValue()));
                }
            }
        }
        if (selectSupersedes == SelectSupersedes.lastSupersedingOnly)
        {
            query.append("&latest=true");
        }
        String request = "/updates" + (query.length() > 0 ? "?" + query.substring(1) : "");
        if (path == null)
        {
            path = ConnectivityService.openPath(null, "Update_Order");
        }
        while (true)
        {
            try
            {
                packages = list(request);
                return;
            }
            catch (IOException | Fault e)
            {
                try
                {
                    path.getNextAvailablePath(true, 0);
                }
                catch (ECCException none)
                {
                    throw new ECCException("Ordering updates failed on every connectivity path", e);
                }
            }
        }
    }

    private UpdatePackage[] list(String request) throws IOException, Fault, ECCException
    {
        HttpURLConnection con = get(request);
        List<UpdatePackage> result = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)))
        {
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                String[] f = line.split("\t");
                if (f.length == 3)
                {
                    StringBuilder url = new StringBuilder("/updates");
                    for (String segment : f[0].split("/"))
                    {
                        url.append('/').append(encode(segment).replace("+", "%20"));
                    }
                    result.add(new UpdatePackage(f[0], f[1], Long.parseLong(f[2]), url.toString()));
                }
            }
        }
        finally
        {
            con.disconnect();
        }
        return result.toArray(new UpdatePackage[0]);
    }

    /**
     * Downloads every download-enabled package into the download directory under its file name.
     *
     * @throws ECCException if nothing was ordered or a download failed (that package is then in
     *                      the error state)
     */
    public void downloadUpdates() throws ECCException
    {
        if (packages == null || path == null || downloadPathname == null)
        {
            throw new ECCException("No updates ordered or no download directory set");
        }
        Exception failure = null;
        for (UpdatePackage p : packages)
        {
            if (!p.isDownloadEnabled())
            {
                continue;
            }
            Path target = new File(downloadPathname, p.getDownloadFilename().getPath()).toPath();
            Path part = target.resolveSibling(target.getFileName() + ".part");
            try
            {
                HttpURLConnection con = get(p.getDownloadURL());
                try (InputStream in = con.getInputStream())
                {
                    Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                }
                finally
                {
                    con.disconnect();
                    Files.deleteIfExists(part);
                }
                p.setState(UpdatePackageState.downloaded);
            }
            catch (IOException | Fault | ECCException e)
            {
                p.setState(UpdatePackageState.error);
                failure = failure == null ? e : failure;
            }
        }
        if (failure != null)
        {
            throw new ECCException("Downloading updates failed", failure);
        }
    }

    /** GET over the current path; an answer other than 200 is a Fault. */
    private HttpURLConnection get(String request) throws IOException, Fault, ECCException
    {
        HttpURLConnection con = path.openConnection(request);
        int code = con.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            String message = con.getResponseMessage();
            con.disconnect();
            throw new Fault("HTTP " + code + " " + message + " for " + request, String.valueOf(code));
        }
        return con;
    }

    /** Closes the connectivity path, if one was opened. */
    public void close() throws ECCException
    {
        if (path != null)
        {
            new ConnectivityService().closePath(path);
            path = null;
        }
    }

    private static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}

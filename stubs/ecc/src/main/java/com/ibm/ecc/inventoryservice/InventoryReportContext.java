// Stand-in for the com.ibm.ecc client library (InventoryReportContext), written from its callers.
package com.ibm.ecc.inventoryservice;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.common.ECCExceptionIfc;
import com.ibm.ecc.connectivity.ConnectivityPath;
import com.ibm.ecc.protocol.Fault;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** Submits one inventory report to the ECC server (POST <ECC_SERVER_URL>/inventory). */
public class InventoryReportContext
{
    private Inventory inventory;
    private ConnectivityPath path;
    private InventoryReportContextState state = InventoryReportContextState.ready;
    private ECCExceptionIfc[] exceptions;

    public void setInventory(Inventory inventory) { this.inventory = inventory; }
    public void setConnectivityPath(ConnectivityPath path) { this.path = path; }
    public ConnectivityPath getConnectivityPath() { return path; }
    public synchronized InventoryReportContextState getState() { return state; }

    /** @return the exceptions of the last failed submission, or null */
    public synchronized ECCExceptionIfc[] getExceptions() { return exceptions; }

    /**
     * Posts the inventory descriptor over the connectivity path, then calls
     * submitInventoryReportComplete (2xx answer) or submitInventoryReportFailed (the exception is
     * in getExceptions: its cause is the IOException, or a Fault for an HTTP error).
     *
     * @throws ECCException if the context is not ready or has no inventory or path
     */
    public void submitInventoryReport(InventoryServiceCallbackIfc callback) throws ECCException
    {
        synchronized (this)
        {
            if (state != InventoryReportContextState.ready || inventory == null || path == null)
            {
                throw new ECCException("Cannot submit: state " + state + ", inventory " + inventory + ", path " + path);
            }
        }
        ECCException failure = null;
        try
        {
            HttpURLConnection con = path.openConnection("/inventory");
            try
            {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                try (OutputStream out = con.getOutputStream())
                {
                    out.write(String.valueOf(inventory.getDescriptor()).getBytes(StandardCharsets.UTF_8));
                }
                int code = con.getResponseCode();
                InputStream body = code < 400 ? con.getInputStream() : con.getErrorStream();
                if (body != null)
                {
                    body.close();
                }
                if (code / 100 != 2)
                {
                    failure = new ECCException("Inventory report rejected",
                            new Fault("HTTP " + code + " " + con.getResponseMessage(), String.valueOf(code)));
                }
            }
            finally
            {
                con.disconnect();
            }
        }
        catch (IOException e)
        {
            failure = new ECCException("Inventory report submission failed", e);
        }
        catch (ECCException e)
        {
            failure = e;
        }
        synchronized (this)
        {
            state = failure == null ? InventoryReportContextState.submitted : InventoryReportContextState.error;
            exceptions = failure == null ? null : new ECCExceptionIfc[] { failure };
        }
        if (failure == null)
        {
            callback.submitInventoryReportComplete(this);
        }
        else
        {
            callback.submitInventoryReportFailed(this);
        }
    }

    /** Makes the context ready again and forgets the exceptions. */
    public synchronized void resetState() throws ECCException
    {
        if (state == InventoryReportContextState.closed)
        {
            throw new ECCException("The inventory report context is closed");
        }
        state = InventoryReportContextState.ready;
        exceptions = null;
    }

    public synchronized void close() throws ECCException
    {
        if (state == InventoryReportContextState.closed)
        {
            throw new ECCException("The inventory report context is already closed");
        }
        state = InventoryReportContextState.closed;
    }
}

// Stand-in for the com.ibm.ecc client library (UpdatePackage), written from its callers.
package com.ibm.ecc.updateservice;

import com.ibm.ecc.protocol.Transport;

import java.io.File;

/** One package returned by an update order. */
public class UpdatePackage
{
    private final String updateId;
    private final String fileName;
    private final long size;
    private final String downloadURL;
    private volatile UpdatePackageState state = UpdatePackageState.available;
    private volatile boolean downloadEnabled = true;

    UpdatePackage(String updateId, String fileName, long size, String downloadURL)
    {
        this.updateId = updateId;
        this.fileName = fileName;
        this.size = size;
        this.downloadURL = downloadURL;
    }

    public String getUpdateId() { return updateId; }

    /** @return the file name, relative to the download directory */
    public File getDownloadFilename() { return new File(fileName); }

    public long getSize() { return size; }

    /** @return the download address, relative to ECC_SERVER_URL */
    public String getDownloadURL() { return downloadURL; }

    public Transport getAvailableTransport() { return Transport.HTTP; }
    public UpdatePackageType getType() { return UpdatePackageType.data; }

    /** @return null: the stand-in server sends no description */
    public String getDescription() { return null; }

    /** @return null: the stand-in server sends no descriptor */
    public String getDescriptor() { return null; }

    public UpdatePackageState getState() { return state; }
    void setState(UpdatePackageState state) { this.state = state; }
    public boolean isDownloadEnabled() { return downloadEnabled; }
    public void setDownloadEnabled(boolean downloadEnabled) { this.downloadEnabled = downloadEnabled; }
}

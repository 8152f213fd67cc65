// Stand-in for the com.ibm.ecc client library (UpdatePackageState), written from its callers.
package com.ibm.ecc.updateservice;

/** State of an ordered update package. */
public enum UpdatePackageState
{
    available, downloaded, error;

    public String getValue() { return name(); }
}

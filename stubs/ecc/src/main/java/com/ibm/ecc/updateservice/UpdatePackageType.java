// Stand-in for the com.ibm.ecc client library (type of an UpdatePackage), written from its callers.
package com.ibm.ecc.updateservice;

/** Kind of update package; the stand-in server only serves data files. */
public enum UpdatePackageType
{
    data;

    public String getValue() { return name(); }
}

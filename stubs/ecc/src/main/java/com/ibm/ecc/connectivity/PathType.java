// Stand-in for the com.ibm.ecc client library (PathType), written from its callers.
package com.ibm.ecc.connectivity;

/** Kind of connectivity path. */
public enum PathType
{
    DirectLANConnect, CustomerSuppliedHTTPProxy;

    public String getValue() { return name(); }
}

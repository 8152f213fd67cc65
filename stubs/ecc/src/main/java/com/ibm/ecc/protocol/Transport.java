// Stand-in for the com.ibm.ecc client library (Transport), written from its callers.
package com.ibm.ecc.protocol;

/** How update data is delivered. */
public enum Transport
{
    DDP, HTTP;

    public String getValue() { return name(); }
}

// Stand-in for the com.ibm.ecc client library (SelectSupersedes), written from its callers.
package com.ibm.ecc.protocol.updateorder;

/** Which updates of a superseding chain an order returns. */
public enum SelectSupersedes
{
    /** Only the newest update. */
    lastSupersedingOnly
}

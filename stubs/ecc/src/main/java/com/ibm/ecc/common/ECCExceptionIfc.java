// Stand-in for the com.ibm.ecc client library (ECCExceptionIfc), written from its callers.
package com.ibm.ecc.common;

/** Common view of the exceptions the ECC library reports. */
public interface ECCExceptionIfc
{
    /** @return the ECC message (never null); its toString is the message text */
    Object getECCMessage();
}

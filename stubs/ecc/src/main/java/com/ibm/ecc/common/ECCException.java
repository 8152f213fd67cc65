// Stand-in for the com.ibm.ecc client library (ECCException), written from its callers.
package com.ibm.ecc.common;

/** Checked exception of the ECC library; the cause is an IOException or a protocol Fault. */
public class ECCException extends Exception implements ECCExceptionIfc
{
    private static final long serialVersionUID = 1L;

    public ECCException(String message) { super(message); }
    public ECCException(String message, Throwable cause) { super(message, cause); }
    public String getECCMessage() { return String.valueOf(getMessage()); }
}

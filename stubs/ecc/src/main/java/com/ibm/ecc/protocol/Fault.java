// Stand-in for the com.ibm.ecc client library (Fault), written from its callers.
package com.ibm.ecc.protocol;

/** A fault answered by the ECC server. */
public class Fault extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String subcode;

    public Fault(String description, String subcode)
    {
        super(description);
        this.subcode = subcode;
    }

    public String getDescription() { return getMessage(); }
    public String getSubcode() { return subcode; }
}

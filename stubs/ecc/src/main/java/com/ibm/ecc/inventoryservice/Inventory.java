// Stand-in for the com.ibm.ecc client library (Inventory), written from its callers.
package com.ibm.ecc.inventoryservice;

/** An inventory to report; the stand-in carries only its descriptor. */
public class Inventory
{
    private String descriptor;

    public String getDescriptor() { return descriptor; }
    public void setDescriptor(String descriptor) { this.descriptor = descriptor; }
}

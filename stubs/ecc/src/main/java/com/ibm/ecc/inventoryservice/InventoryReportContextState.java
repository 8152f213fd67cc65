// Stand-in for the com.ibm.ecc client library (InventoryReportContextState), written from its callers.
package com.ibm.ecc.inventoryservice;

/** Life cycle of an InventoryReportContext. */
public enum InventoryReportContextState
{
    ready, submitted, error, closed;

    public String getValue() { return name(); }
}

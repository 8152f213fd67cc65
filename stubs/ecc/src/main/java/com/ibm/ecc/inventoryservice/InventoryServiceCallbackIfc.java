// Stand-in for the com.ibm.ecc client library (InventoryServiceCallbackIfc), written from its callers.
package com.ibm.ecc.inventoryservice;

/** Receives the outcome of inventory collection and submission. */
public interface InventoryServiceCallbackIfc
{
    void collectInventoryComplete(InventoryReportContext irc);

    void collectInventoryFailed(InventoryReportContext irc);

    void submitInventoryReportComplete(InventoryReportContext irc);

    void submitInventoryReportFailed(InventoryReportContext irc);
}

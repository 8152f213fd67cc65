// Stand-in for the com.ibm.ecc client library (DeliveryPreference), written from its callers.
package com.ibm.ecc.protocol.updateorder;

import com.ibm.ecc.protocol.DataPortPreference;

/** Delivery preference of an update order. */
public class DeliveryPreference
{
    private DataPortPreference dataPortPreference;

    public DataPortPreference getDataPortPreference() { return dataPortPreference; }
    public void setDataPortPreference(DataPortPreference dataPortPreference) { this.dataPortPreference = dataPortPreference; }
}

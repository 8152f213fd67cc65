// Stand-in for the com.ibm.ecc client library (DataPortPreference), written from its callers.
package com.ibm.ecc.protocol;

/** Transports in order of preference. */
public class DataPortPreference
{
    private Transport[] transport;

    public Transport[] getTransport() { return transport; }
    public void setTransport(Transport[] transport) { this.transport = transport; }
}

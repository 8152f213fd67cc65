package com.ibm.esa.monitor;

/**
 * A monitoring service of a monitored system.
 */
public interface IMonitoringService {
    /** @return the service's name, e.g. "com.ibm.esa.HardwareInventory" */
    String getName();
}

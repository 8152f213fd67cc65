package com.ibm.esa.monitor;

/**
 * A monitored system; its service properties system.* describe it.
 */
public interface IMonitoredSystem {
    IMonitoringService[] getServices();
}

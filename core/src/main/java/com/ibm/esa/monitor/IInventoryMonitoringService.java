package com.ibm.esa.monitor;

/**
 * A service that collects and reports inventory.
 */
public interface IInventoryMonitoringService extends IMonitoringService {
}

package com.ibm.esa.monitor;

public interface IErrorMonitoringService extends IMonitoringService {
    /** Reports a test problem. */
    void generateTestError();
}

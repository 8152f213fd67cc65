package com.ibm.esa.monitor;

public interface IHeartbeatMonitoringService extends IMonitoringService {
    /** Sends a heartbeat (operational test). */
    void sendHeartbeat();
}

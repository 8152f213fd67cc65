/*
 * Stand-in for the agent's heartbeat monitoring (a subsystem outside these parts): a heartbeat
 * tests the primary connection path, which reaches the ECC server stand-in.
 */
package com.ibm.esa.platform;

import com.ibm.esa.connectivity.IAbstractPath;
import com.ibm.esa.connectivity.IConnectivityService;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IHeartbeatMonitoringService;

import java.net.UnknownHostException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * sendHeartbeat throws IllegalStateException when the primary path is missing or its test
 * fails, so the caller (TransmitUtil.sendOperationalTest) sees the failure.
 */
class HeartbeatService implements IHeartbeatMonitoringService {
    private static final Log log = LogFactory.getLog(HeartbeatService.class);
    private final BundleContext context;

    HeartbeatService(BundleContext context) {
        this.context = context;
    }

    public String getName() {
        return "com.ibm.esa.Heartbeat";
    }

    public void sendHeartbeat() {
        ServiceReference<?> ref = context.getServiceReference(IConnectivityService.class.getName());
        IConnectivityService connectivity = ref == null ? null : (IConnectivityService) context.getService(ref);
        if (connectivity == null) {
            throw new IllegalStateException("No connectivity service");
        }
        boolean ok;
        try {
            IAbstractPath path = connectivity.getPath("com.ibm.esa.ea.PrimaryConnection");
            ok = path != null && path.testPath();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Primary connection path unusable", e);
        } finally {
            context.ungetService(ref);
        }
        log.info("Heartbeat over the primary connection path " + (ok ? "succeeded" : "failed"));
        if (!ok) {
            throw new IllegalStateException("Heartbeat over the primary connection path failed");
        }
    }
}

/*
 * Stand-in for the platform services that other subsystems of the agent (hardware monitoring,
 * problem reporting, the agent daemon) provide: the monitored system with its error and
 * heartbeat monitoring services, the problem store and the control service.
 */
package com.ibm.esa.platform;

import com.ibm.esa.control.IControlService;
import com.ibm.esa.monitor.IErrorMonitoringService;
import com.ibm.esa.monitor.IMonitoredSystem;
import com.ibm.esa.monitor.IMonitoringService;
import com.ibm.esa.problems.IProblemReader;
import com.ibm.esa.transmit.TransmitManagerService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers this machine as the monitored system, the problem store and the control service.
 * The framework unregisters them when the bundle stops.
 */
public class Activator implements BundleActivator {

    public void start(BundleContext context) throws Exception {
        HeartbeatService heartbeat = new HeartbeatService(context);
        File state = Platform.getStateLocation(context.getBundle()).toFile();
        ProblemStore store = new ProblemStore(new File(state, "problems.ser"),
                new File(state, "entity.id"), heartbeat::sendHeartbeat);
        context.registerService(new String[] {IProblemReader.class.getName(),
                TransmitManagerService.class.getName()}, store, null);

        IErrorMonitoringService errors = new IErrorMonitoringService() {
            public String getName() {
                return "com.ibm.esa.ErrorMonitoring";
            }

            public void generateTestError() {
                store.addTestProblem();
            }
        };
        IMonitoringService[] services = {errors, heartbeat};
        IMonitoredSystem system = () -> services;
        context.registerService(IMonitoredSystem.class.getName(), system, systemProperties());

        Bundle bundle = context.getBundle();
        IControlService control = () -> bundle.getState() == Bundle.ACTIVE;
        context.registerService(IControlService.class.getName(), control, null);
    }

    public void stop(BundleContext context) {
    }

    /** The system.* properties SystemPropertiesModel reads, as this machine tells them. */
    private static Hashtable<String, Object> systemProperties() {
        Hashtable<String, Object> p = new Hashtable<>();
        String name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            name = "unknown";
        }
        p.put("system.name", name);
        p.put("system.ibm.machine.type", System.getProperty("os.arch"));
        p.put("system.model", read("/sys/class/dmi/id/product_name"));
        String serial = read("/sys/class/dmi/id/product_serial");
        p.put("system.serial", serial.isEmpty() ? read("/etc/machine-id") : serial);
        p.put("system.manufacturer", read("/sys/class/dmi/id/sys_vendor"));
        p.put("system.processor.id", cpuModel());
        // not a partition of a larger machine; SystemPropertiesModel shows -1 as no partition
        p.put("system.partition.id", "-1");
        p.put("system.os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        return p;
    }

    /** @return the file's trimmed text, or "" when it cannot be read */
    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file))).trim();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** @return the processor's model name from /proc/cpuinfo, or "unknown" */
    private static String cpuModel() {
        for (String line : read("/proc/cpuinfo").split("\n")) {
            if (line.startsWith("model name")) {
                return line.substring(line.indexOf(':') + 1).trim();
            }
        }
        return "unknown";
    }
}

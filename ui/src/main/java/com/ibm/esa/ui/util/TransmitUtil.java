/*
 * Triggers test transmissions for the primary monitored system: one method asks heartbeat
 * monitoring services to send a heartbeat, the other asks error monitoring services to generate a
 * test error. Both methods create a new MonitoredSystemTracker from the UI bundle's context, fetch
 * the primary system and walk its services in array order. Only services that implement the
 * matching interface get a call. Both return quietly when there is no primary system.
 */
package com.ibm.esa.ui.util;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IErrorMonitoringService;
import com.ibm.esa.monitor.IHeartbeatMonitoringService;
import com.ibm.esa.monitor.IMonitoredSystem;
import com.ibm.esa.monitor.IMonitoringService;
import com.ibm.esa.monitor.utils.MonitoredSystemTracker;
import com.ibm.esa.ui.Activator;

import org.osgi.framework.BundleContext;

public class TransmitUtil {
	public static final String ID = "com.ibm.esa.ui";

	/**
	 * The logger is keyed on ID and shared by both test methods.
	 */
	private static com.ibm.esa.logging.Log log = LogFactory.getLog(ID);

	static final String COPYRIGHT =
		"Licensed Materials - Property of IBM, 6948-19H (C) COPYRIGHT 2005.  All Rights Reserved. "
			+ "US Government Users restricted Rights - Use, Duplication or Disclosure restricted by "
			+ "GSA ADP Schedule Contract with IBM Corp.";

	
	public static void sendOperationalTest() {
		BundleContext bundleContext = Activator.getDefault().getBundleContext();
		MonitoredSystemTracker monitoredSystemTracker = new MonitoredSystemTracker(bundleContext);
		if (monitoredSystemTracker == null) return;

		IMonitoredSystem system = monitoredSystemTracker.getPrimarySystem();
		if (system == null) return;

		IMonitoringService[] services = system.getServices();
		for (int i = 0; i < services.length; i++) 
		{
			IMonitoringService service = services[i];
			// Null entries and services without heartbeat support are passed over, so a system
			// with none of them sends nothing.
			if ((service == null) || !(service instanceof IHeartbeatMonitoringService))
			{
				continue;
			}

			try 
			{
				((IHeartbeatMonitoringService)service).sendHeartbeat();
			} 
			catch (RuntimeException e) 
			{
				log.error("Operation Test failure", e);
				// The rethrow ends the loop, so services after the failing one receive no
				// heartbeat.
				throw e;
			}
		}
	}

	public static void sendProblemTest() {
		BundleContext bundleContext = Activator.getDefault().getBundleContext();
		MonitoredSystemTracker monitoredSystemTracker = new MonitoredSystemTracker(bundleContext);
		if (monitoredSystemTracker == null) return;

		IMonitoredSystem system = monitoredSystemTracker.getPrimarySystem();
		if (system == null) return;

		IMonitoringService[] services = system.getServices();
		for (int i = 0; i < services.length; i++) 
		{
			IMonitoringService service = services[i];
			// Only error monitoring services can generate a test error; other entries are skipped.
			if ((service == null) || !(service instanceof IErrorMonitoringService)) continue;

			try 
			{
				((IErrorMonitoringService)service).generateTestError();
			} 
			catch (RuntimeException e) 
			{
				log.error("Send Test Problem Report failure", e);
				// The error is logged before it is rethrown, so the caller still sees the failure
				// and any remaining services are skipped.
				throw e;
			}
		}
	} 
}

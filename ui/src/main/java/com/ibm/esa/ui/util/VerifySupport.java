/*
 * Reports whether the primary monitored system offers a hardware inventory service or a
 * performance management service. Each getter builds a new MonitoredSystemTracker from the UI
 * bundle context and reads the primary system and its service list. It then looks up a service by
 * identifier through CollectServiceInformationBean.findService. A missing system, a null service
 * list or no match gives false.
 */
package com.ibm.esa.ui.util;

import com.ibm.esa.monitor.IInventoryMonitoringService;
import com.ibm.esa.monitor.IMonitoredSystem;
import com.ibm.esa.monitor.IMonitoringService;
import com.ibm.esa.monitor.utils.MonitoredSystemTracker;
import com.ibm.esa.ui.Activator;
import com.ibm.esa.ui.beans.CollectServiceInformationBean;

import org.osgi.framework.BundleContext;

public class VerifySupport {

	public boolean getHardwareSupported() {

		BundleContext bundleContext = Activator.getDefault().getBundleContext();

		MonitoredSystemTracker monitoredSystemTracker = new MonitoredSystemTracker(bundleContext); 

		if (monitoredSystemTracker == null) { return false; }


		IMonitoredSystem mSystem = monitoredSystemTracker.getPrimarySystem();
		if ( mSystem == null) { return false; }

		IMonitoringService msvcs[] = mSystem.getServices();
		if ( msvcs == null)  { return false; }


		// A matching service must implement IInventoryMonitoringService, otherwise this cast
		// throws ClassCastException.
		IInventoryMonitoringService hardwareService = (IInventoryMonitoringService)CollectServiceInformationBean.findService(msvcs, "com.ibm.esa.HardwareInventory");
		if ( hardwareService == null) {
			return false; 
		}
		else {
			return true;
		}
	}


	public boolean getPerformMgmtSupported() {

		BundleContext bundleContext = Activator.getDefault().getBundleContext();

		MonitoredSystemTracker monitoredSystemTracker = new MonitoredSystemTracker(bundleContext); 

		if (monitoredSystemTracker == null) { return false; }


		IMonitoredSystem mSystem = monitoredSystemTracker.getPrimarySystem();
		if ( mSystem == null) { return false; }

		IMonitoringService msvcs[] = mSystem.getServices();
		if ( msvcs == null)  { return false; }


		// The same lookup as the hardware check, with the performance management identifier.
		IInventoryMonitoringService performMgmtService = (IInventoryMonitoringService)CollectServiceInformationBean.findService(msvcs, "com.ibm.esa.PerformanceManagement");
		if ( performMgmtService == null) {
			return false; 
		}
		else {
			return true;
		}
	}

}

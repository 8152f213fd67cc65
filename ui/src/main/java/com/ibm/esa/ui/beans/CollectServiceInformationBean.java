package com.ibm.esa.ui.beans;

import com.ibm.esa.monitor.IMonitoringService;

/**
 * Service information collection: the lookup of a monitoring service by name.
 */
public class CollectServiceInformationBean {

	/** The first of services named name, or null when none is. */
	public static IMonitoringService findService(IMonitoringService[] services, String name) {
		for (IMonitoringService service : services) {
			if (service != null && name.equals(service.getName()))
				return service;
		}
		return null;
	}
}

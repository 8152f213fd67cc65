package com.ibm.esa.ui.util;

import com.ibm.esa.apiservice.IApiProvider;
import com.ibm.esa.apiservice.IApiService;
import com.ibm.esa.ui.Activator;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks IApiProvider services and keeps the first one whose api.supported.commands property is
 * exactly the String "test.connection". execute forwards calls to that provider.
 */
public class AMMTestConnectionTracker extends ServiceTracker implements
		IApiService {

	private IApiProvider provider = null;

	/**
	 * This tracker identifies the TEST CONNECTION service.
	 */
	public AMMTestConnectionTracker() {
		super(Activator.getDefault().getBundleContext(), IApiProvider.class
				.getName(), null);
		// Opening here means addingService already runs for providers registered before the
		// constructor returns.
		open();
	}

	/**
	 * If a service is being added, check to see if it is the test connection service.
	 */
	public Object addingService(ServiceReference ref) {
		// Once a provider is held, later references are ignored. Returning null tells the tracker
		// not to track them.
		if (provider == null) {
			if (ref.getProperty("api.supported.commands") instanceof String) {
				if (((String)ref.getProperty("api.supported.commands")).equals("test.connection")) {

					provider = (IApiProvider)Activator.getDefault().getBundleContext().getService(ref);
					return provider;
				}
			}
		}
		return null;
	}

	/**
	 * If a service is being removed, check to see if it is the tracked one.
	 */
	public void removedService(ServiceReference reference, Object service) {
		// Identity check against the object returned from addingService.
		if (provider == service) {
			provider = null;
		}
		super.removedService(reference, service);
	}

	/**
	 * Passes the command to the tracked service.
	 *
	 * @param command		the command to execute.
	 * @param args			the command arguments.
	 * @param locale		the locale of the caller.
	 * @return				the result returned by the tracked service.
	 * @throws Exception 	if the command fails, or no provider is tracked
	 */
	public Dictionary execute(String command, Dictionary args, String locale) throws Exception {
		if (provider == null) {
			throw new IllegalStateException("No provider of the test.connection command is registered");
		}
		return provider.executeCommand(command, args, locale);
	}
}

package com.ibm.esa.ui.util;

import com.ibm.esa.apiservice.IApiProvider;
import com.ibm.esa.ui.Activator;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Will track a IApiProvider service that has a api.supported.commands equal to "sendTestNotification".
 */
public final class TestNotificationTraker extends ServiceTracker implements IApiProvider {
	/**
	 * Null until a matching provider is found, and again after that provider is removed.
	 */
	private IApiProvider provider;

	/**
	 * This is the command that the API service must respond to send a test notification.
	 */
	private static final String TEST_NOTIF_CMD = "sendTestNotification";	

	/**
	 * Track for an IApiProvider that supports the test notification command.
	 */
	public TestNotificationTraker() {
		super(Activator.getDefault().getBundleContext(), IApiProvider.class.getName(), null);
		// Opening here means addingService already runs for providers registered before the
		// constructor returns.
		open();
	}

	/**
	 * When a new services is seen that might satisfy the above requirements, test it and return it.
	 * If the service is being tracked a reference is returned.
	 */
	@Override
	public Object addingService(ServiceReference ref) {
		if (provider == null) {
			if (ref.getProperty("api.supported.commands") instanceof String) {
				// compareTo equal to 0 means an exact, case-sensitive match on TEST_NOTIF_CMD.
				if (((String)ref.getProperty("api.supported.commands")).compareTo(TEST_NOTIF_CMD) == 0) {
					// The tracker later passes this same object to removedService, which is what
					// the identity check there relies on.
					provider = (IApiProvider)Activator.getDefault().getBundleContext().getService(ref);
					return provider;
				}
			}
		}

		return null;
	}

	/**
	 * When a services is removed, null the reference to it.
	 */
	@Override
	public void removedService(ServiceReference reference, Object service) {
		// Only the held provider clears the field. Other services never set it.
		if (provider == service) {
			provider = null;
		}
		super.removedService(reference, service);
	}

	/**
	 * Attempts to send the test notification.
	 * (The command is known to be "sendTestNotification".)
	 * @throws Exception will be sent if the service failed for any reason, or no provider is tracked.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Dictionary executeCommand(String command, Dictionary args, String locale) throws Exception {
		if (provider == null) {
			throw new IllegalStateException("No provider of the " + TEST_NOTIF_CMD + " command is registered");
		}
		// The command is passed through unchanged and is not replaced by TEST_NOTIF_CMD.
		return provider.executeCommand(command, args, locale);
	}
}

package com.ibm.esa.ui.beans;

import com.ibm.esa.control.IControlService;
import com.ibm.esa.ui.Activator;

import javax.faces.context.FacesContext;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Backs the welcome screen (managed-bean name "WelcomeScreenBean"). The agent daemon counts as
 * running while an IControlService is registered and reports itself running.
 */
public class WelcomeScreenBean implements IUserInterfaceConstants {
	private boolean ivDaemonRunning = false;

	/** Reads the daemon status again. */
	public void checkDaemonStatus(FacesContext context) {
		BundleContext bundleContext = Activator.getDefault().getBundleContext();
		ServiceReference ref = bundleContext.getServiceReference(IControlService.class.getName());
		IControlService control = ref == null ? null : (IControlService) bundleContext.getService(ref);
		ivDaemonRunning = control != null && control.isRunning();
		if (control != null)
			bundleContext.ungetService(ref);
	}

	/** "true" or "false", as of the last checkDaemonStatus. */
	public String getDaemonRunning() {
		return Boolean.toString(ivDaemonRunning);
	}
}

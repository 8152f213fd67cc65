package com.ibm.esa.ui;

import com.ibm.esa.ui.impl.postalcode.PostalCodeValidator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the UI bundle: keeps the running instance and its context, and registers the
 * postal code validator service while the bundle is active.
 */
public class Activator implements BundleActivator {
	private static Activator plugin;
	private BundleContext context;
	private PostalCodeValidator validator;

	public void start(BundleContext context) throws Exception {
		this.context = context;
		plugin = this;
		validator = new PostalCodeValidator(context);
	}

	public void stop(BundleContext context) throws Exception {
		if (validator != null)
			validator.close();
		validator = null;
		plugin = null;
		this.context = null;
	}

	public static Activator getDefault() {
		return plugin;
	}

	public BundleContext getBundleContext() {
		return context;
	}
}

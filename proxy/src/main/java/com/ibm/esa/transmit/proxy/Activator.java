/*
 * Registers this bundle's OSGi lifecycle and passes start and stop straight to the internal
 * Activator, keeping the bundle context in a static field for other code to read.
 */
package com.ibm.esa.transmit.proxy;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	
	private static String cvID = "com.ibm.esa.transmit.proxy.Activator";
	private static Log log = LogFactory.getLog(cvID);
	private com.ibm.esa.transmit.proxy.internal.Activator ivCmActivator;
	
	/**
	 * Assigned by start; getContext returns null until then.
	 */
	static BundleContext context;
		
	public void start(BundleContext context) throws Exception {
		Activator.context = context;
	    ivCmActivator = new com.ibm.esa.transmit.proxy.internal.Activator();
		ivCmActivator.start(context);
	}
	
	public static BundleContext getContext() {
        return context;
	}

	public void stop(BundleContext context) throws Exception {
		// Must follow start, because ivCmActivator is only created there.
		ivCmActivator.stop(context);
	}
}

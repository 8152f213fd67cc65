/*
 * Returns one shared ServiceProxyManager, created on first request, and reports that service proxy
 * management is supported on every OS except AIX.
 */
package com.ibm.esa.transmit.proxy.internal;

import com.ibm.esa.transmit.proxy.internal.ecc.ServiceProxyManager;

import org.eclipse.core.runtime.Platform;

/**
 * Factory to retrieve an instance of the ServiceProxyManager
 */
public class ServiceProxyManagerFactory {
    
    private static final String COPYRIGHT = 
        "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 "
        + "(C) COPYRIGHT 2006, 2007.  All Rights Reserved. "
        + "US Government Users restricted Rights - Use, Duplication or " 
        + "Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
	private static ServiceProxyManager instance = null;

	/**
	 * Static API to check if the OS supports Service Proxy Management.
	 */
	public static boolean isServiceProxyManagementSupported() {
		if (Platform.getOS().equals(Platform.OS_AIX)) {
			return false;
		}
		return true;
	}
	
    public static ServiceProxyManager getInstance() {
    	// Creation is lazy. Both OS branches construct the same ServiceProxyManager with no
    	// arguments, so every later call returns that first instance.
    	if (instance == null) {
    		if (Platform.getOS().equals(Platform.OS_WIN32) ||
    				Platform.getOS().equals(Platform.OS_LINUX)) {
                instance = new ServiceProxyManager();
    		} else {
                instance = new ServiceProxyManager();
    		}

    	}

    	return instance;
    }
}

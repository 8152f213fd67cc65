/*
 * Wraps a properties dictionary together with an optional ECC abstract path and an optional
 * service proxy manager behind IAbstractPath. Proxy calls go to the manager when one is set;
 * otherwise they return 1 or do nothing. testPath goes to the ECC path when one is set; otherwise
 * it returns false. The public constructor takes only properties, so either collaborator comes
 * from a package-scope constructor or setter.
 */
package com.ibm.esa.transmit.proxy.internal;

import com.ibm.esa.connectivity.IAbstractPath;
import com.ibm.esa.transmit.proxy.internal.ecc.ServiceProxyManager;

import java.util.Dictionary;
import java.util.Enumeration;

public class AbstractPath implements IAbstractPath {
	
	private static final String COPYRIGHT = 
			"Licensed Materials - Property of Acme, 5722-SSI, 5765-E73, 5639-N89 " +
			"(C) COPYRIGHT 2006, 2007.  " +
			"All Rights Reserved. US Government Users restricted Rights - " +
			"Use, Duplication or Disclosure restricted by GSA ADP Schedule " +
			"Contract with Acme.";
	
	private com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath 	ivAbstractPath;
	private ServiceProxyManager ivProxyManager;
	private Dictionary ivProperties;

	public AbstractPath(Dictionary properties) {
		ivProperties = properties;
	}
	
    //package scope constructor
    AbstractPath(com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath abstractPath, Dictionary properties) {
    	ivAbstractPath = abstractPath;
    	ivProperties = properties;
    }
    
    //package scope constructor
    AbstractPath(ServiceProxyManager proxyManager, Dictionary properties) {
    	ivProxyManager = proxyManager;
    	ivProperties = properties;
    }
	
	public Dictionary getProperties() {
		return ivProperties;
	}
	
	//set ecc abstract path for this wrapper
	void setAbstractPath(com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath abstractPath){
		ivAbstractPath = abstractPath;
	}
	
	//set proxy manager for this wrapper
	void setProxyManager(ServiceProxyManager proxyManager){
		ivProxyManager = proxyManager;
	}
	
	/**
	 * Returns 1 when no proxy manager is set; otherwise it returns the manager's result unchanged.
	 */
	public int restartProxy(){
		if (ivProxyManager != null) {
			return ivProxyManager.restart();	
		} 
		else {
			return 1;
		}
	}
	
	public void setProperties(Dictionary properties) {
		ivProperties = properties;
	}
	
	/**
	 * Uses the same fallback as restartProxy: 1 without a manager.
	 */
	public int startProxy() {					
		if (ivProxyManager != null) {
			return ivProxyManager.start();
		}
		else {
			return 1;
		}
	}
		
	public void stopProxy() {
		if (ivProxyManager != null) {
			ivProxyManager.stop();
		}
	}
	
	/**
	 * Returns false both when no ECC path is set and when the test fails, so callers cannot tell
	 * the two apart.
	 */
	public boolean testPath() {
		boolean result = false;
		if (ivAbstractPath != null) {
			result = ivAbstractPath.testPath();	
		}
		return result;
	}
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("IAbstractPath.toString(): \n");
        
        // A null dictionary is skipped, so only the header and the collaborator lines appear.
        if (ivProperties != null) {
            Enumeration keys = ivProperties.keys();
            while (keys.hasMoreElements()) {
                // Each key is cast to String, so a non-String key throws ClassCastException here.
                String key = (String) keys.nextElement();
                buffer.append(key).append("=");
                buffer.append(ivProperties.get(key)).append("\n");
            }
        }
        // These lines report only which collaborators are set, not their settings.
        if (ivProxyManager != null) {
        		buffer.append("This IAbstractPath contains a ECC Service and Support Proxy Configuration Information. \n");
        }
        if (ivAbstractPath != null) {
    			buffer.append("This IAbstractPath contains an AbstractPath Configuration Information. \n");
        }
        return buffer.toString();
    }	
}

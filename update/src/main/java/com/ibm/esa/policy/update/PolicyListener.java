package com.ibm.esa.policy.update;

import java.io.File;

/**
 * Policy listener
 * 
 */
public interface PolicyListener {
	/**
	 * A listener is reached only when it is registered under this interface with a policyId
	 * service property equal to the job's policy id.
	 */
	String COPYRIGHT = "Licensed Materials - Property of Example Vendor, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2006.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	/**
     * Notifies the listener that the policy has been updated.
     * @param path the location of the updated policy
     */
	void updated(File path);
}

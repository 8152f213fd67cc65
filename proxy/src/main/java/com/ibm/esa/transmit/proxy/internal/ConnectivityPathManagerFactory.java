package com.ibm.esa.transmit.proxy.internal;

import com.ibm.esa.transmit.proxy.internal.ecc.ConnectivityPathManager;

import org.eclipse.core.runtime.Platform;

/**
 * Factory to retrieve an instance of the ConnectivityPathManager
 */
public final class ConnectivityPathManagerFactory {

  private static final String COPYRIGHT =
    "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 " +
    "(C) COPYRIGHT 2006, 2007.  All Rights Reserved. " +
    "US Government Users restricted Rights - Use, Duplication or " +
    "Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  private static ConnectivityPathManager instance = null;

  /** 
   * Static API to check if the OS supports Connectivity Management.
   * 
   * @return Whether the OS supports Connectivity Management.
   */
  public static boolean isConnectivityPathManagementSupported() {
	// AIX is the only platform reported as unsupported; every other OS value returns true.
	if (Platform.getOS().equals(Platform.OS_AIX)) {
      return false;
	}
	return true;
  }

  /**
   * To retrieve an instance for a particular OS.
   *
   * @return A particular instance of ConnectivityPathManager conforming to the
   *         OS of the Client and containing and exposing all the methods
   *         needed.
   */
  public static ConnectivityPathManager getInstance() {
    // Built on the first call and returned on every later call. getInstance does not consult
    // isConnectivityPathManagementSupported, so it also returns an instance on AIX.
    if (instance == null) {
      if (Platform.getOS().equals(Platform.OS_WIN32) ||
          Platform.getOS().equals(Platform.OS_LINUX))
      {
        instance = new ConnectivityPathManager();
      }
      else {
        instance = new ConnectivityPathManager();
      }
    }

    return instance;
  }


}

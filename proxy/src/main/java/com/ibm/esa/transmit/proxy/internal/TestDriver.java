/*
 * Runs a manual check of the primary path from the shared path manager and prints the outcome to
 * standard output.
 */
package com.ibm.esa.transmit.proxy.internal;

import com.ibm.esa.transmit.proxy.internal.ecc.ConnectivityPathManager;
import com.ibm.esa.transmit.proxy.internal.ecc.DirectPath;
import com.ibm.esa.transmit.proxy.internal.ecc.ProxyPath;

public final class TestDriver {

  private static final String COPYRIGHT =
      "Licensed Materials - Property of Example Vendor, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2007.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

  public static void run() {
    ConnectivityPathManager manager = ConnectivityPathManagerFactory.getInstance();
    com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath currentPath = manager.getPrimaryPath();
    boolean success = false;
    // A proxy primary path is tested here and, being non-direct, tested again by the check below,
    // so it runs twice.
    if (currentPath instanceof ProxyPath) {
      success = currentPath.testPath();
      if (success) {
        System.out.println("**************** Test proxy Path successful for Primary. ****************");
      }
    }

    // Direct paths and a missing primary path are skipped; any other path is tested and both
    // outcomes are printed.
    if (currentPath != null && !(currentPath instanceof DirectPath)) {
      success = currentPath.testPath();
      if (success) {
        System.out.println("**************** TestPath successful for Primary. ****************");
      }
      else {
        System.out.println("TestPath failed for Primary.");
      }
    }
  }

}

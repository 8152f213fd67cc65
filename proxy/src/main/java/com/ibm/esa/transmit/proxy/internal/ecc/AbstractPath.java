/*
 * Declares a connectivity path: allowed and enabled flags, a priority, a connection test, and
 * saving and restoring its state.
 */
package com.ibm.esa.transmit.proxy.internal.ecc;

public interface AbstractPath {

  static final String COPYRIGHT =
      "Licensed Materials - Property of Example Vendor, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2007.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

  public boolean isAllowed();

  public void setAllowed(boolean allowed);

  public boolean isEnabled();

  public void setEnabled(boolean enabled);

  public int getPriority();

  /**
   * Callers treat true as a successful connection test.
   */
  public boolean testPath();

  public void saveState();

  public void restoreState();
}

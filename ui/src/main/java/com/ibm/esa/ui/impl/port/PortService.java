/*
 * Empty class with no fields or methods.
 */
package com.ibm.esa.ui.impl.port;

public class PortService {
}

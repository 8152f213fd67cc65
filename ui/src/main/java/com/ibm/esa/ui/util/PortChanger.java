/*
 * Declares a public class with no fields, methods or state.
 */
package com.ibm.esa.ui.util;

public class PortChanger {
	
}

package com.ibm.esa.ui.util;

import java.util.logging.Logger;

/**
 * The java.util.logging logger of the UI utilities.
 */
public class Log {
	public static final Logger logger = Logger.getLogger("com.ibm.esa.ui"); //$NON-NLS-1$
}

package com.ibm.esa.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of this bundle, filled from com/ibm/esa/ui/messages.properties.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.esa.ui.messages"; //$NON-NLS-1$

	public static String postalcode_validator_description;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}

package com.ibm.esa.ui.location;

/**
 * A country known to the UI, with what pages need to know about its states or postal codes.
 */
public interface ICountryState {

	/** The implementing kind, e.g. "StateCountry" or "PostalCountry". */
	String getType();

	/** This country as a JavaScript object literal for the pages. */
	String toJSON();

	String getParent();
}

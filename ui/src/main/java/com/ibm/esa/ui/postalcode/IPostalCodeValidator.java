package com.ibm.esa.ui.postalcode;

/**
 * Service that checks contact and location data against the rules of a country.
 */
public interface IPostalCodeValidator {

	boolean isValidCodeStatePair(String postalCode, String state, String country);

	boolean isValidPhoneNumber(String phone, String country);

	boolean isValidPostalCode(String postalCode, String country);

	boolean isValidState(String state, String country);
}

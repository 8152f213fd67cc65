package com.ibm.esa.ui.beans;

/**
 * One labelled row of the system properties table.
 */
public class SystemProperty {
	private String ivName;
	private String ivValue;

	public SystemProperty(String name, String value) {
		ivName = name;
		ivValue = value;
	}

	public String getName() { return ivName; }

	public String getValue() { return ivValue; }
}

package com.ibm.esa.ui.beans;

/**
 * One labelled row of the problem details window.
 */
public class ProblemProperty {
	private String ivName;
	private String ivValue;

	public ProblemProperty(String name, String value) {
		ivName = name;
		ivValue = value;
	}

	public String getName() { return ivName; }

	public String getValue() { return ivValue; }
}

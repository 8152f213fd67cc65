package com.ibm.esa.ui.impl.location;

/**
 * A state or province of a StateCountry.
 */
public class State {

	private String name;
	private String abbreviation;
	private String country;

	public State(String name, String abbreviation, String country)
	{
		this.name = name;
		this.abbreviation = abbreviation;
		this.country = country;
	}

	public String toJSON() {
		return "{name:\""+name+"\",abbreviation:\""+abbreviation+"\",country:\""+country+"\"}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}

/*
 * Represents a country whose entries carry an id and a parent, and offers static helpers that add
 * or strip a "country-" prefix on postal codes. The helpers act only when
 * CountryStateManager.getCountry returns a PostalCountry for that country; for any other result,
 * the code comes back unchanged.
 */
package com.ibm.esa.ui.impl.location;

import com.ibm.esa.ui.location.ICountryState;
import com.ibm.esa.ui.util.CountryStateManager;

public class PostalCountry implements ICountryState {

	private String id;
	private String parent;

	public PostalCountry(String id, String parent)
	{
		this.id = id;
		this.parent = parent;
	}

	@Override
	public String getType() {
		return "PostalCountry"; //$NON-NLS-1$
	}

	@Override
	public String toJSON() {
		// Keys are unquoted, and values are joined in as given; for example, id X and parent Y
		// give {id:"X",parent:"Y"}.
		return "{id:\""+id+"\","+"parent:\""+parent+"\""+"}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static String preAppendCountryToPostal(String country, String orig)
	{
		ICountryState state = CountryStateManager.getCountry(country);
		if (state instanceof PostalCountry)
		{
			String key = country + "-"; //$NON-NLS-1$
			// Adds the prefix only when it is missing, so country X turns 123 into X-123, and
			// X-123 stays as it is.
			if (orig.indexOf(key) != 0)
				orig = key + orig;
		}
		return orig;
	}
	
	public static String removeCountryFromPostal(String country, String orig)
	{
		ICountryState state = CountryStateManager.getCountry(country);
		if (state instanceof PostalCountry)
		{
			String key = country + '-';
			// Strips the prefix only from the start, so for country X, X-123 becomes 123, and 9X-1
			// is left alone.
			if (orig.indexOf(key) == 0)
				orig = orig.substring(key.length());
		}
		return orig;
	}

	public String getParent() 
	{
		return parent;
	}

}

package com.ibm.esa.ui.util;

import com.ibm.esa.ui.Activator;
import com.ibm.esa.ui.impl.location.PostalCountry;
import com.ibm.esa.ui.impl.location.StateCountry;
import com.ibm.esa.ui.location.ICountryState;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;

import org.osgi.framework.Bundle;

/**
 * Knows the countries listed in WebContent/ESA-INF/countries. A StateCountry takes its state codes
 * from the state file the entry names (the file PostalCodeDAO checks states against) and their
 * names from the keys "<country>.<code>"; a PostalCountry gets the parent the entry names.
 */
public class CountryStateManager {
	private static final String DIR = "WebContent/ESA-INF/"; //$NON-NLS-1$

	private static Map<String, ICountryState> countries;

	/** The country with this ISO code, or null when it is not listed (or the data is unreadable). */
	public static synchronized ICountryState getCountry(String id) {
		if (countries == null) {
			try {
				countries = load();
			} catch (Exception e) {
				Log.logger.log(Level.WARNING, "Failed to read the country data", e); //$NON-NLS-1$
				return null;
			}
		}
		return countries.get(id);
	}

	private static Map<String, ICountryState> load() throws Exception {
		Map<String, ICountryState> map = new HashMap<String, ICountryState>();
		Bundle bundle = Activator.getDefault().getBundleContext().getBundle();
		Properties p = new Properties();
		try (InputStream in = bundle.getEntry(DIR + "countries").openStream()) { //$NON-NLS-1$
			p.load(in);
		}
		for (String id : p.stringPropertyNames()) {
			if (id.indexOf('.') >= 0)
				continue; // a state name
			String[] entry = p.getProperty(id).trim().split("\\s+"); //$NON-NLS-1$
			if (entry[0].equals("PostalCountry")) { //$NON-NLS-1$
				map.put(id, new PostalCountry(id, entry[1]));
			} else if (entry[0].equals("StateCountry")) { //$NON-NLS-1$
				StateCountry country = new StateCountry(id);
				for (String code : readCodes(bundle.getEntry(DIR + entry[1])))
					country.addState(p.getProperty(id + "." + code, code), code); //$NON-NLS-1$
				map.put(id, country);
			}
		}
		return map;
	}

	/** The whitespace-separated codes after the first '*' of a state file. */
	private static String[] readCodes(URL file) throws Exception {
		try (Scanner s = new Scanner(file.openStream(), "US-ASCII").useDelimiter("\\A")) { //$NON-NLS-1$ //$NON-NLS-2$
			String text = s.next();
			return text.substring(text.indexOf('*') + 1).trim().split("\\s+"); //$NON-NLS-1$
		}
	}
}

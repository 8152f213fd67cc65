package com.ibm.esa.ui.impl.postalcode;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.ui.Activator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

/** PostalCodeDAO is a package-wide utility class for finding valid country data. 
 * Exceptions related to accessing the datastore are caught and logged...these methods are statically
 * available as convenience for validation. 
*/
public class PostalCodeDAO {
	private static final String US_POSTALCODE_FILENAME = "WebContent/ESA-INF/us_zipcodes"; //$NON-NLS-1$
	private static final String CA_POSTALCODE_FILENAME = "WebContent/ESA-INF/ca_postalcodes"; //$NON-NLS-1$
	private static final String US_STATE_FILENAME = "WebContent/ESA-INF/us_states";  //$NON-NLS-1$
	private static final String CA_PROVINCE_FILENAME = "WebContent/ESA-INF/ca_provinces"; //$NON-NLS-1$

	private static Log log = LogFactory.getLog("com.ibm.esa.ui"); //$NON-NLS-1$

	
	/** Checks the provided postal code to see if it corresponds to the provided
	* state in the United States.
	*  @param postalCode a ZIP code comprised of 5 digits 
	 *  @return true if the pair is found in the data file, false otherwise or if the file can't be read.
	   */	
	public static synchronized boolean isValidUSCodeState(String postalCode, String state) {
		InputStreamReader file = openFile(US_POSTALCODE_FILENAME);
		if (file == null)
			return false;
		//data file uses all upper-case
		state = state.toUpperCase();
		try {
			// Everything up to and including the first '*' is discarded. skipWhitespace reads past
			// the returned '*', so records start after it.
			char c = skipLeadingComment(file); //ignore anything leading up to the comment symbol
			while (true) {
				c = skipWhitespace(file);
				// Records are fixed width and read as exactly 8 characters, e.g. "12345,NY". The
				// character after each record is read below and then dropped by the next
				// skipWhitespace, so records need exactly one separator between them.
				StringBuffer sb = new StringBuffer(8); //5-digit ZIP code, a comma and a 2-letter state code
				for (int i=0; i < 8; ++i) {
					if (c=='\uffff')
						return false;
					sb.append(c);
					c = (char)file.read();
				}
				String s = sb.toString();
				if (s==null)
					return false;
				// "12345,NY" splits into ["12345","NY"]. A record with no comma gives length 1 and
				// is skipped.
				String[] postalCodeAndState = s.split(","); //$NON-NLS-1$
				if (postalCodeAndState.length != 2) {
					log.warn("isValidUSCodeState() Found a malformed postal code / state combination in the US data, skipping..."); //$NON-NLS-1$
					continue;
				}
				if (postalCodeAndState[0]==null || postalCodeAndState[0].length()!=5) {
					log.warn("isValidUSCodeState() Found a malformed postal code in the US data, skipping..."); //$NON-NLS-1$
				}
				if (postalCodeAndState[1]==null || postalCodeAndState[1].length()!=2) {
					log.warn("isValidUSCodeState() Found a malformed postal code in the US data, skipping..."); //$NON-NLS-1$
				}
				// postalCode is compared as given, not trimmed or upper-cased, so it must match
				// the stored 5 digits exactly.
				if (postalCodeAndState[0].equals(postalCode) && postalCodeAndState[1].equals(state))
					return true;
			}
		}
		//If there's an I/O problem, assume it can't be verified
		catch (IOException e) {
				log.error("isValidUSCodeState() Error reading the file",e); //$NON-NLS-1$
				return false;
			}
		finally {
				try { file.close(); } catch (IOException e) {log.error("isValidUSCodeState() Error closing the file",e); }  //$NON-NLS-1$
			}
		}

	
	/**
	 * Matches only the first character of the postal code against the province. "K1A0B6","ON"
	 * matches a record "K,ON". Records are 4 characters long. postalCode must be non-empty, or
	 * substring(0,1) throws.
	 */
	public static synchronized boolean isValidCACodeState(String postalCode, String state) {
		InputStreamReader file = openFile(CA_POSTALCODE_FILENAME);
		if (file == null)
			return false;
		//data file uses all upper-case
		state = state.toUpperCase();
		// The data file uses upper case, so "k1a0b6" is compared as "K1A0B6".
		postalCode = postalCode.toUpperCase();
		try {
			char c = skipLeadingComment(file); //ignore anything leading up to the comment symbol
			while (true) {
				c = skipWhitespace(file);
				StringBuffer sb = new StringBuffer(4); //First postal code character, a comma and a 2-letter province code
				for (int i=0; i < 4; ++i) {
					if (c=='\uffff')
						return false;
					sb.append(c);
					c = (char)file.read();
				}
				String s = sb.toString();
				if (s==null)
					return false;
				String[] postalCodeAndState = s.split(","); //$NON-NLS-1$
				if (postalCodeAndState.length != 2) {
					log.warn("isValidCACodeState() Found a malformed postal code / state combination in the CA data, skipping..."); //$NON-NLS-1$
					continue;
				}
				if (postalCodeAndState[0]==null || postalCodeAndState[0].length()!=1) {
					log.warn("isValidCACodeState() Found a malformed state in the CA data, skipping..."); //$NON-NLS-1$
				}
				if (postalCodeAndState[1]==null || postalCodeAndState[1].length()!=2) {
					log.warn("isValidCACodeState() Found a malformed state in the CA data, skipping..."); //$NON-NLS-1$
				}
				if (postalCodeAndState[0].equals(postalCode.substring(0,1))  && postalCodeAndState[1].equals(state))
					return true;
			}
		}
		//If there's an I/O problem, assume it can't be verified
		catch (IOException e) {
				log.error("isValidCACodeState() Error reading the file",e); //$NON-NLS-1$
			}
		finally {
				try { file.close(); } catch (IOException e) {log.error("isValidCACodeState() Error closing the file",e); }  //$NON-NLS-1$
			}
			// Reached only after an IOException. Every other exit returns from inside the try.
			return false;
		}
 

	public static synchronized boolean isValidUSState(String state) {
		InputStreamReader file = openFile(US_STATE_FILENAME);
		if (file == null)
			return false;
		//data file uses all upper-case
		state = state.toUpperCase();
		try {
			char c = skipLeadingComment(file); //ignore anything leading up to the comment symbol
			while (true) {
				c = skipWhitespace(file);
				// Records here are 2 characters long, e.g. "NY", each followed by one separator
				// character.
				StringBuffer sb = new StringBuffer(2); //Two letters for the state code
				for (int i=0; i < 2; ++i) {
					if (c=='\uffff')
						return false;
					sb.append(c);
					c = (char)file.read();
				}
				String s = sb.toString();
				if (s==null)
					return false;
				else if (s.length() != 2) {
					log.warn("isValidUSState() Found a malformed state in the US state list, skipping..."); //$NON-NLS-1$
					continue;
				}
				//Compare against the state abbreviation
				if (s.trim().equals(state.trim()))
					return true;
			}
		}
		//If there's an I/O problem, assume it can't be verified
		catch (IOException e) {
				log.error("isValidUSState() Error reading the file",e); //$NON-NLS-1$
			return false;
			}
		finally {
			try { file.close(); } catch (IOException e) {log.error("isValidUSState() Error closing the file",e); }  //$NON-NLS-1$
			}
		}
	
	public static synchronized boolean isValidCAState(String state) {
		InputStreamReader file = openFile(CA_PROVINCE_FILENAME);
		if (file == null)
			return false;
		//data file uses all upper-case
		state = state.toUpperCase();
		try {
			char c = skipLeadingComment(file); //ignore anything leading up to the comment symbol
			while (true) {
				c = skipWhitespace(file);
				StringBuffer sb = new StringBuffer(2); //Two letters for the province code
				for (int i=0; i < 2; ++i) {
					if (c=='\uffff')
						return false;
					sb.append(c);
					c = (char)file.read();
				}
				String s = sb.toString();
				if (s==null)
					return false;
				else if (s.length()!=2) {
					log.warn("isValidCAState() Found a malformed province in the CA province list, skipping..."); //$NON-NLS-1$
					continue;
				}
				//Compare against the province abbreviation
				if (s.trim().equals(state.trim())) 
					return true;
			}
		}
		//If there's an I/O problem, assume it can't be verified
		catch (IOException e) {
				log.error("isValidCAState() Error reding the file",e); //$NON-NLS-1$
			}
		finally {
				try { file.close(); } catch (IOException e) {log.error("isValidCAState() Error closing the file",e); }  //$NON-NLS-1$
			}
		return false;
		}

	/**
	 * Resolves filename inside this bundle. Any failure, including a path absent from the bundle,
	 * is logged and yields null, which callers treat as "not valid". The reader uses the platform
	 * default charset.
	 */
	private static InputStreamReader openFile(String filename) {
		InputStreamReader file;
		try {
			 URL url = FileLocator.find(Activator.getDefault().getBundleContext().getBundle(),new Path(filename), null);
			 file = new InputStreamReader(url.openStream());
		}
		catch (Exception e) {
			 log.error("OpenFile() Could not open the file " + filename, e); //$NON-NLS-1$
			 return null;
		}
		return file;
	}
	
	//Skips everything up to the first '*' of the header comment
	private static char skipLeadingComment(InputStreamReader sr)
	{
		try {
			char c = (char)sr.read();
			while (c != '*' && c != '\uffff') //Find the start of the comment
					c = (char)sr.read();
			return c;
		}
		catch (IOException e) {
			log.error("skipLeadingComment() Exeption trying to skip leading comment: ", e); //$NON-NLS-1$
			return ' ';
		}
	}

	private static char skipWhitespace(InputStreamReader sr)
	{
		try {
			char c = (char)sr.read();
			while (Character.isWhitespace(c) && (c != '\uffff'))
					c = (char)sr.read();
			return c;
		}
		catch (IOException e) {
			log.error("skipWhitespace() Exeption trying to skip whitespace: ", e); //$NON-NLS-1$
			return ' ';
		}
	}

}

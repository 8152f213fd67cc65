package com.ibm.esa.ui.impl.postalcode;

import com.ibm.esa.ui.Messages;
import com.ibm.esa.ui.postalcode.IPostalCodeValidator;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Implementation of IPostalCodeValidator interface. Uses a PostalCodeDAO to access a 
 * flat file database.
 *
 */
public class PostalCodeValidator implements IPostalCodeValidator 
{
	/**
	 * Static, so each new instance overwrites the context that getContext returns.
	 */
	private static BundleContext context;
	private ServiceRegistration registration;
	private boolean alive;

	public static final String US_COUNTRY = "US"; //$NON-NLS-1$
	public static final String CA_COUNTRY = "CA"; //$NON-NLS-1$
	
	/**
	 * Registers this object as the IPostalCodeValidator service when it is constructed. close()
	 * withdraws the registration.
	 */
	public PostalCodeValidator(BundleContext context) throws Exception 
	{
		PostalCodeValidator.context = context;
		this.alive = true;
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("service.vendor", "IBM"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("service.description", Messages.postalcode_validator_description); //$NON-NLS-1$
		properties.put("service.pid", "com.ibm.esa.ui.PostalCodeValidator"); //$NON-NLS-1$ //$NON-NLS-2$
		registration = context.registerService(IPostalCodeValidator.class.getName(), this, properties);
	}
	
	/**
	 * A repeated call finds registration null and only clears alive again.
	 */
	public synchronized void close() 
	{
		alive = false;
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	public boolean isAlive() 
	{
		return alive;
	}

	public static BundleContext getContext() 
	{
		return context;
	}
	
	/**
	 * Checks the postal code / state pair for US and CA; other countries are accepted.
	 * @param postalCode
	 * @param state
	 * @param country
	 */
	public boolean isValidCodeStatePair(String postalCode, String state, String country)
	{
		// Case-insensitive, like the other checks.
		if (country.toUpperCase().equals(US_COUNTRY))
			return PostalCodeDAO.isValidUSCodeState(postalCode, state);
		else if (country.toUpperCase().equals(CA_COUNTRY))
			return PostalCodeDAO.isValidCACodeState(postalCode, state);
		//In countries where we just can't tell whether they're valid or not, let them through
		return true;
	}

	/**
	 * Checks the phone number format for the given country.
	 * @param phone
	 * @param country
	 */
	public boolean isValidPhoneNumber(String phone, String country) 
	{
		// Outside US and CA, any string of 5 to 30 characters passes, with no check on which
		// characters.
		if (! (country.toUpperCase().equals(US_COUNTRY)) && ! (country.toUpperCase().equals(CA_COUNTRY))) {  
			if (phone.length()>=5 && phone.length()<=30)
				return true;  
			else  
				return false;  
			}
		// \w covers only letters, digits and '_', so "555-123-4567" fails for US and CA.
		Pattern p = Pattern.compile("\\w{10,30}"); //$NON-NLS-1$
		Matcher m = p.matcher(phone);
		return m.matches();
	}

	public boolean isValidState(String state, String country) 
	{
		if (country.toUpperCase().equals(US_COUNTRY))
			return (PostalCodeDAO.isValidUSState(state));
		else if (country.toUpperCase().equals(CA_COUNTRY))
			return (PostalCodeDAO.isValidCAState(state));
		return true; //if we don't know about it, assume allow it
	} 
	
	public boolean isValidPostalCode(String postalCode, String country) 
	{
		if (country.toUpperCase().equals(US_COUNTRY)) {
			// matches() needs the whole string to match, so "12345-6789" is rejected.
			Pattern p = Pattern.compile("\\d{5}"); //$NON-NLS-1$
			Matcher m = p.matcher(postalCode);
			return m.matches();
		}
		else if (country.toUpperCase().equals(CA_COUNTRY)) {
			// Exactly six word characters with no space: "K1A0B6" passes, "K1A 0B6" fails.
			Pattern p = Pattern.compile("\\w{6}"); //$NON-NLS-1$
			Matcher m = p.matcher(postalCode);
			return m.matches();
		}

		//Postal codes of other countries are accepted as they are
		return true;
	}
}

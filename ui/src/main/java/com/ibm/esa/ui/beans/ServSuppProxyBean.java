package com.ibm.esa.ui.beans;

import com.ibm.esa.connectivity.IAbstractPath;
import com.ibm.esa.connectivity.IConnectivityService;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.ui.util.Messages;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

import pagecode.PageCodeBase;

/**
 * Backing bean for the Service & Support proxy page. Its validators run in page order during one
 * request and leave state in fields that later validators and save() read, so moving a field on
 * the page changes what gets checked.
 */
public class ServSuppProxyBean extends PageCodeBase implements IUserInterfaceConstants
{

	private boolean ivUseThisSystem = false;
	private String ivInterface = "0";							// "0" = any interface, "1" = selected interfaces
	private String ivInterfaceValidate = null;		// validation: determine whether user selected "ANY" or "SELECT"
	private ServSuppProxyInterface[] ivInterfaces = null;	// network interface table
	private int ivSelectedInterfaceCount = 0;

	private String ivPort = "0";
	private boolean ivRequireHttpAuth = false;
	private String ivUser = new String("");
	private String ivPassword = new String("");
	private String ivVerify = new String("");

	private boolean ivStartProxyCheckbox = false;
	private boolean ivStopProxyCheckbox = false;		// proxy start and stop
	/**
	 * Holds "running" or "stopped". It is set by load() and updated by save() when the proxy is
	 * started or stopped.
	 */
	private String ivProxyStartedHidden = null;			// remember previous state
	private String ivDisplayableProxyStatus = null;		// status displayed

	public static final String ID = "com.ibm.esa.ui";

	private static Log log = LogFactory.getLog(ServSuppProxyBean.ID);

	/*
	 * Set to true when validation fails, so that the next load() call does not
	 * overwrite the values the user entered.
	 */
	private boolean ivIgnoreLoad = false;

/*
 * +------------------------------------------------------------------------
 * | Constructor.
 * +------------------------------------------------------------------------
 */
    /**
     * Creates a ServSuppProxyBean.
     */
    public ServSuppProxyBean()
    {
    		super();
    }

/*
 * +----------------------------------------------------------------------------
 * | Method
 * +----------------------------------------------------------------------------
 */
    /**
     * Clicked on the Service & Supp Proxy link. Navigate to the JSP page.
     */
	public String navigateToPage() {
		// Navigation is triggered directly. The empty return leaves no outcome for JSF to act on.
		FacesContext.getCurrentInstance().getApplication()
				.getNavigationHandler().handleNavigation(FacesContext.getCurrentInstance(),
						null, "nav_to_serv_supp");
		return "";
	}

	/**
	 * Get the Interface radio button string value, the possible return values are
	 * 0 and 1
	 *
	 * @return String--possible values are 0 (any interface) or 1 (selected interfaces)
	 */
	public String getInterface() {
		return ivInterface;
	}

	/**
	 * When the Interface radio button is selected by the user, this method is
	 * called to set the interface type 0 (any) or 1 (selected)
	 *
	 * @param ivInterface
	 *            String --values are 0 or 1
	 */
	public void setInterface(String ivInterface) {
		this.ivInterface = ivInterface;
	}

	/**
	 * Returns the same value as getInterface. The setter discards its input, so the page cannot
	 * change the choice through this binding.
	 */
	public String getInterfaceMirror() {
		return ivInterface;
	}

	public void setInterfaceMirror(String interfaceMirror) {
	}

	/**
	 * Password field value
	 *
	 * @return String--password value
	 */
	public String getPassword() {
		return ivPassword;
	}

	/**
	 * When a password is typed in the HTTP Authentication password field, this
	 * method is called. value--password value
	 *
	 * @param ivPassword
	 *            String
	 */
	public void setPassword(String ivPassword) {
		this.ivPassword = ivPassword;
	}

	/**
	 * Server Port field value
	 *
	 * @return String--server port value
	 */
	public String getPort() {
		return ivPort;
	}

	/**
	 * When a server port number is typed in, this method is called.
	 * value--server port value
	 *
	 * @param ivPort
	 *            String
	 */
	public void setPort(String ivPort) {
		this.ivPort = ivPort;
	}

	public ServSuppProxyInterface[] getInterfaces() {
		// return the network interface table
		return ivInterfaces;
	}

	/**
	 * Input is discarded. The table is only rebuilt by load(), and the rows' selected state is
	 * changed on the row objects themselves.
	 */
	public void setInterfaces(ServSuppProxyInterface[] interfaces) {
	}

	/**
	 * Get the HTTP Authentication checkbox status, the possible return values are
	 * true false
	 *
	 * @return boolean--values are false or true
	 */
	public boolean getRequireHttpAuth() {
		return ivRequireHttpAuth;
	}

	/**
	 * When the HTTP Authentication checkbox is selected by the user, this method
	 * is called to set the HTTP authentication check box value true false
	 *
	 * @param ivRequireHttpAuth
	 *            boolean--values are false or true
	 */
	public void setRequireHttpAuth(boolean ivRequireHttpAuth) {
		this.ivRequireHttpAuth = ivRequireHttpAuth;
	}

	public String getRequireHttpAuthString() {
		return Boolean.toString(ivRequireHttpAuth);
	}

	public void setRequireHttpAuthString(String requireHttpAuth) {
	}

	/**
	 * User field value
	 *
	 * @return String
	 */
	public String getUser() {
		return ivUser;
	}

	/**
	 * When a user value is typed in the HTTP Authentication user field, this
	 * method is called. value
	 *
	 * @param ivUser
	 *            String--user value
	 */
	public void setUser(String ivUser) {
		this.ivUser = ivUser;
	}

	/**
	 * @return the ivUseThisSystem
	 */
	public boolean isUseThisSystem() {
		return ivUseThisSystem;
	}

	/**
	 * @param ivUseThisSystem
	 *            the ivUseThisSystem to set
	 */
	public void setUseThisSystem(boolean ivUseThisSystem) {
		this.ivUseThisSystem = ivUseThisSystem;
	}

	/**
	 * Verify field value
	 *
	 * @return String--verify value
	 */
	public String getVerify() {
		return ivVerify;
	}

	/**
	 * When a password verify value is typed in the HTTP Authentication verify
	 * field, this method is called. value--verify value
	 *
	 * @param ivVerify
	 *            String
	 */
	public void setVerify(String ivVerify) {
		this.ivVerify = ivVerify;
	}

	public String getProxyStartedHidden() {
		return ivProxyStartedHidden;
	}

	/**
	 * @param ivProxyStartedHidden the ivProxyStartedHidden to set
	 */
	public void setProxyStartedHidden(String ivProxyStartedHidden) {
		this.ivProxyStartedHidden = ivProxyStartedHidden;
	}

	/**
	 * @return the ivStartProxyCheckbox
	 */
	public boolean getStartProxyCheckbox() {
		return ivStartProxyCheckbox;
	}

	/**
	 * @param ivStartProxyCheckbox the ivStartProxyCheckbox to set
	 */
	public void setStartProxyCheckbox(boolean ivStartProxyCheckbox) {
		this.ivStartProxyCheckbox = ivStartProxyCheckbox;
	}

	/**
	 * @return the ivStopProxyCheckbox
	 */
	public boolean getStopProxyCheckbox() {
		return ivStopProxyCheckbox;
	}

	/**
	 * @param ivStopProxy the ivStopProxyCheckbox to set
	 */
	public void setStopProxyCheckbox(boolean ivStopProxy) {
		this.ivStopProxyCheckbox = ivStopProxy;
	}

	/**
	 * @return the ivDisplayableProxyStatus
	 */
	public String getDisplayableProxyStatus() {
		return ivDisplayableProxyStatus;
	}

	/**
	 * @param ivDisplayableProxyStatus ignored; the status is set by load()
	 */
	public void setDisplayableProxyStatus(String ivDisplayableProxyStatus) {
	}

	 /**
     * Preliminary validation of the use this system checkbox.
     * Do not throw any exceptions.
     * @param facesContext
     * @param uiComponent
     * @param newValue
     * @throws ValidatorException
     */
    public String validateUseThisSystemCheckbox(FacesContext facesContext,
	    UIComponent uiComponent, Object newValue)
	    throws ValidatorException {
    	// Stored at validation time, before the model update, so validators later in the same
    	// request see the submitted value.
    	ivUseThisSystem = newValue.toString().equals("true") ;
        return "" ;
    }


    /**
     * Validation for the radio buttons to select the Network Interface Card
     * @param facesContext
     * @param uiComponent
     * @param newValue
     * @throws ValidatorException
     */
    public String validateInterfaceRadioButtons(FacesContext facesContext,
	    UIComponent uiComponent, Object newValue)
	    throws ValidatorException {
    	// Kept apart from ivInterface, which is only filled by the setter after validation
    	// succeeds.
    	ivInterfaceValidate = (String) newValue ;

        return "" ;
    }

    /**
     * Preliminary validation of the require http authentication checkbox.
     * Do not throw any exceptions.
     * @param facesContext
     * @param uiComponent
     * @param newValue
     * @throws ValidatorException
     */
    public String validateHTTPAuthCheckbox(FacesContext facesContext,
	    UIComponent uiComponent, Object newValue)
	    throws ValidatorException {
    	// Stored early for the same reason: validatePasswordsMatch reads it in this request.
    	ivRequireHttpAuth = newValue.toString().equals("true") ;
        return "" ;
    }

    /**
     * Preliminary validation to clear (or initialize to zero) the counter
     * that will keep track of which checkboxes are selected.
     * Do not throw any exceptions.
     * @param facesContext
     * @param uiComponent
     * @param newValue
     * @throws ValidatorException
     */
    public String validateCheckboxCounterReset(FacesContext facesContext,
	    UIComponent uiComponent, Object newValue)
	    throws ValidatorException {
    	// This must run before the row validators. Otherwise counts from an earlier submit would
    	// add to this one.
    	ivSelectedInterfaceCount = 0 ;
        return "" ;
    }

    /**
     * Preliminary validation to increase the count (or total) by 1,
     * if the current table checkbox is selected.
     * Do not throw any exceptions.
     * @param facesContext
     * @param uiComponent
     * @param newValue
     * @throws ValidatorException
     */
    public String validateTableCheckbox(FacesContext facesContext,
	    UIComponent uiComponent, Object newValue)
	    throws ValidatorException {
    	// Each checked row adds one. For example, two checked rows out of five give a count of 2,
    	// and zero makes validateInterfaceSelected fail.
    	if(newValue.toString().equals("true")) {
    		//user must have selected this row checkbox
    		ivSelectedInterfaceCount++ ;
    	}
        return "" ;
    }

    /**
     * Final validation of selected checkboxes.
     * Must be at least 1 row selected in the table.
     * Otherwise throw an exception and don't allow the save to happen.
     * @param facesContext
     * @param uiComponent
     * @param newValue
     * @throws ValidatorException
     */
    public String validateInterfaceSelected(FacesContext facesContext,
	    UIComponent uiComponent, Object newValue)
	    throws ValidatorException {

    	// This relies on validateUseThisSystemCheckbox, validateInterfaceRadioButtons,
    	// validateCheckboxCounterReset and each row's validateTableCheckbox having run earlier in
    	// the same request, because it reads the fields they set.
    	if(ivUseThisSystem) {
    		// s&sp is enabled
    		if(ivInterfaceValidate.equals("1")) {
    			// specific radio button selected
    			if(ivSelectedInterfaceCount<1) {
    				// Set before throwing so the following load() keeps the user's input instead
    				// of the stored settings.
    				ivIgnoreLoad = true ;
    		        FacesMessage message = Messages.getMessage("com.ibm.esa.ui.bundles.servSuppProxy",
    			        	"InterfaceNeeded", null) ;
    			    message.setSeverity(FacesMessage.SEVERITY_ERROR);
    		        // One message is attached to the table's client id so it shows beside the
    		        // table. The exception carries a second copy and blocks the save.
    		        facesContext.addMessage("form1:subview1:table1", message) ;
    			    // need to throw exception

    		        message = Messages.getMessage("com.ibm.esa.ui.bundles.servSuppProxy",
			        	"InterfaceNeeded", null) ;
    		        message.setSeverity(FacesMessage.SEVERITY_ERROR);
    			    throw new ValidatorException(message);
    			}
    		}
    	}
        return "" ;
    }

    /**
     * The advanced section is cleared, but dependent values should stay.
     * This method is used to overwrite the password fields with nothing.
     * @param facesContext
     * @param uiComponent
     * @param newValue
     * @throws ValidatorException
     */
    public String validatePasswordClear(FacesContext facesContext,
	    UIComponent uiComponent, Object newValue)
	    throws ValidatorException {
        // Both fields are emptied together, so an empty password cannot be mistaken for a
        // mismatch.
        ivPassword = new String("") ;
    	ivVerify = new String("") ;
    	return "";

    }

    /**
     * The password field should be validated.
     * @param facesContext
     * @param uiComponent
     * @param newValue
     * @throws ValidatorException
     */
    public String validatePassword(FacesContext facesContext,
	    UIComponent uiComponent, Object newValue)
	    throws ValidatorException {
    	ivPassword = (String) newValue ;
        return "" ;
    }

    /**
     * The password verify field should be validated.
     * @param facesContext
     * @param uiComponent
     * @param newValue
     * @throws ValidatorException
     */
    public String validatePasswordVerify(FacesContext facesContext,
	    UIComponent uiComponent, Object newValue)
	    throws ValidatorException {
    	ivVerify = (String) newValue ;
        return "" ;
    }

    /**
     * Password Authentication is selected.
     * Be sure that the password has text and that the verify text matches.
     * @param facesContext
     * @param uiComponent
     * @param newValue
     * @throws ValidatorException
     */
    public String validatePasswordsMatch(FacesContext facesContext,
	    UIComponent uiComponent, Object newValue)
	    throws ValidatorException {
    	// The check applies only when the proxy is used and authentication is required.
    	// validatePassword and validatePasswordVerify must have stored both values first. An empty
    	// password reports RequiredField, and a differing verify value reports PasswordsMustMatch.
    	if(ivUseThisSystem && ivRequireHttpAuth){
    		// HTTP Authentication checkbox is selected
    		if(ivPassword == null || ivPassword.equals("")){
    			ivIgnoreLoad = true ;
    	        FacesMessage message = Messages.getMessage("com.ibm.esa.ui.bundles.general",
        			"RequiredField", null) ;
    		    message.setSeverity(FacesMessage.SEVERITY_ERROR);
    	        facesContext.addMessage("form1:idPassword", message) ;
    		    // need to throw exception

    	        message = Messages.getMessage("com.ibm.esa.ui.bundles.general",
    			  	"RequiredField", null) ;
    	        message.setSeverity(FacesMessage.SEVERITY_ERROR);
    		    throw new ValidatorException(message);
    		}else if(ivVerify == null || !ivPassword.equals(ivVerify)){
    			ivIgnoreLoad = true ;
    	        FacesMessage message = Messages.getMessage("com.ibm.esa.ui.bundles.servSuppProxy",
        			"PasswordsMustMatch", null) ;
    		    message.setSeverity(FacesMessage.SEVERITY_ERROR);
    	        facesContext.addMessage("form1:idPassword", message) ;
    		    // need to throw exception

    	        message = Messages.getMessage("com.ibm.esa.ui.bundles.servSuppProxy",
    			  	"PasswordsMustMatch", null) ;
    	        message.setSeverity(FacesMessage.SEVERITY_ERROR);
    		    throw new ValidatorException(message);
    		}


    	}
    	return "" ;
    }

    /**
     * Validation for the server port field
     * @param facesContext
     * @param uiComponent
     * @param newValue
     * @throws ValidatorException
     */
    public void validatePort(FacesContext facesContext,
	    UIComponent uiComponent, Object newValue)
	    throws ValidatorException {
    	if(ivUseThisSystem){
    		// the port only needs validation if
    		// the use this system checkbox is selected

	    	int port = 0 ;	// assume problem with the value
	    	try{
		    	String input = (String) newValue ;
		    	// A null value, a non-String value or a non-number all land in the catch and
		    	// report PortIntegerRange.
		    	port = Integer.parseInt(input) ;
	    	}catch(Exception e){
	    		// not an integer
	    		ivIgnoreLoad = true ;
		        FacesMessage message = Messages.getMessage("com.ibm.esa.ui.bundles.servSuppProxy",
	        		"PortIntegerRange", null) ;
			    message.setSeverity(FacesMessage.SEVERITY_ERROR);
		        facesContext.addMessage("form1:idServerPort", message) ;
			    // need to throw exception

		        message = Messages.getMessage("com.ibm.esa.ui.bundles.servSuppProxy",
	        		"PortIntegerRange", null) ;
		        message.setSeverity(FacesMessage.SEVERITY_ERROR);
			    throw new ValidatorException(message);
	    	}
	    	// Only 1 to 65535 is accepted. For example, 0 and 70000 are both rejected with
	    	// PortRange.
	    	if(port<1 || port > 65535){
	    		//port value was not between 1 and 65535
	    		ivIgnoreLoad = true ;
		        FacesMessage message = Messages.getMessage("com.ibm.esa.ui.bundles.servSuppProxy",
	        		"PortRange", null) ;
			    message.setSeverity(FacesMessage.SEVERITY_ERROR);
		        facesContext.addMessage("form1:idServerPort", message) ;
			    // need to throw exception

		        message = Messages.getMessage("com.ibm.esa.ui.bundles.servSuppProxy",
	        		"PortRange", null) ;
		        message.setSeverity(FacesMessage.SEVERITY_ERROR);
			    throw new ValidatorException(message);
	    	}
    	}
    }

/*
 * +----------------------------------------------------------------------------
 * | Method
 * +----------------------------------------------------------------------------
 */
	/**
	 * Loads the network interface table and the current service proxy
	 * settings.
	 *
	 * Return an empty string so this bean (or the JSP page) will not control the
	 * navigation.
	 *
	 * @param facesContext
	 *            FacesContext
	 * @return String
	 */
	public String load(FacesContext facesContext) {
		// After a failed validation the flag skips exactly one reload, so the values the user
		// typed are shown again with the error. It is cleared here so the next load reads the
		// stored settings again.
		if (ivIgnoreLoad) {
			ivIgnoreLoad = false;
			return "";
		}

		// the network interface table is loaded
		InetAddress[] table = null;

		try {
			table = this.getNetworkInterfaces();
		} catch (UnknownHostException uhe) {
			log.error("Unknown Host in load",uhe);
			table = new InetAddress[0];
		}

		/*
		 * Reset. Make as many entries in the array of network interfaces. Each
		 * entry contains an IP address and a display name.
		 */
		this.ivInterfaces = new ServSuppProxyInterface[table.length];

		// The table has one row per address, not per interface. An interface with both an IPv4 and
		// an IPv6 address gives two rows.
		for (int i = 0; i < this.ivInterfaces.length; i++) {

			// a network interface, may be null
			NetworkInterface ni = null;
			try {
				// When no interface matches the address, ni stays null and the row gets an empty
				// display name.
				ni = NetworkInterface.getByInetAddress(table[i]);

			} catch (SocketException e) {
				log.error("Failed to get address in load",e);
			}

			if (ni != null) {
				String temp;
				// The encoding is chosen from the JVM default locale, while the status text below
				// uses the view root's locale. The two can differ.
				String locale = Locale.getDefault().toString();
				temp = ni.getDisplayName();
				// The display name is re-decoded from latin-1 bytes into
				// MS932 (for ja), MS936 (for zh), or Cp1251 (for ru).
				if (locale.startsWith("ja")) {
					// go from latin-1 to MS932
					try {
						// Each char of the display name becomes one byte through ISO-8859-1, and
						// those bytes are decoded again as MS932. If the encoding is missing, temp
						// keeps the plain display name.
						temp = new String(ni.getDisplayName().getBytes(
								"ISO-8859-1"), "MS932");
					} catch (UnsupportedEncodingException e) {
						log.error("Unsupported encoding exception in s&sp load(), ja conversion: "+e);
					}
				} else if (locale.startsWith("zh")) {
					// go from latin-1 to GBK to UTF-8 and strip the ? and
					// replace with space.
					try {
						temp = new String(ni.getDisplayName().getBytes(
								"ISO-8859-1"), "MS936");
						// The second step encodes and decodes as UTF-8. Any '?' left behind becomes a
						// space and the ends are trimmed. If an encoding is missing, temp keeps the
						// last value that converted.
						temp = new String(temp.getBytes("UTF-8"), "UTF-8");
						temp = temp.replace('?', ' ');
						temp = temp.trim();
					} catch (UnsupportedEncodingException e) {
						log.error("Unsupported encoding exception in s&sp load(), zh conversion: "+e);
					}
				} else if (locale.startsWith("ru")) {
					// go from latin-1 to Cp1251
					try {
						temp = new String(ni.getDisplayName().getBytes(
								"ISO-8859-1"), "Cp1251");
					} catch (UnsupportedEncodingException e) {
						log.error("Unsupported encoding exception in s&sp load(), ru conversion: "+e);
					}
				}

				this.ivInterfaces[i] = new ServSuppProxyInterface(table[i]
						.getHostAddress(), temp);
			} else {
				this.ivInterfaces[i] = new ServSuppProxyInterface(table[i]
						.getHostAddress(), "");
			}
		}

		// The count is cleared so a fresh submit starts from zero.
		ivSelectedInterfaceCount = 0;

		try {
			// A missing dictionary becomes an empty one, so every lookup below falls back to its
			// default.
			Dictionary d = getPropertiesByPid("com.ibm.esa.ea.ServiceProxy");

			if (d == null) {
				d = new Hashtable();
			}

			// get the service & supp properties
			ivUseThisSystem		= safeGetBooleanObjectToPrimitive(d, "com.ibm.esa.ea.ecc.proxy.configured", false);
			// The port is stored as an Integer by save(). A missing key gives "", which save()
			// later writes as 0.
			ivPort             	= safeGetInteger(d, "com.ibm.esa.ea.ecc.port");
			ivRequireHttpAuth 	= safeGetBooleanObjectToPrimitive(d, "com.ibm.esa.ea.ecc.auth.req", false);
			ivUser 				= safeGetString(d, "com.ibm.esa.ea.ecc.user.id");
			ivPassword 			= safeGetString(d, "com.ibm.esa.ea.ecc.password");
			// The verify field is filled from the same stored password, so an unchanged form
			// passes validatePasswordsMatch.
			ivVerify 			= safeGetString(d, "com.ibm.esa.ea.ecc.password");
			ivStartProxyCheckbox = false;	// always start unchecked
			ivStopProxyCheckbox = false;	// always stop unchecked

			String temp = null;
			ResourceBundle b;

			// get resource bundle for the localized status
			facesContext = FacesContext.getCurrentInstance() ;
			b = ResourceBundle.getBundle("com.ibm.esa.ui.bundles.servSuppProxy", facesContext.getViewRoot().getLocale());

			// proxy.active is stored as the String "true" or "false", unlike configured and
			// auth.req, which are Boolean objects. Each key must be read with the helper that
			// matches the type save() writes.
			temp = safeGetString(d, "com.ibm.esa.ea.ecc.proxy.active");

			if (Boolean.parseBoolean(temp)) {
				// proxy is running
				log.info("Service & Support Proxy Status: ACTIVE");
				// Remember previous status to be used by the JSP page
				this.ivProxyStartedHidden = new String("running");
				ivDisplayableProxyStatus = b.getString("StatusRunning") ;

			} else {
				// proxy is stopped
				log.info("Service & Support Proxy Status: STOPPED");
				// Remember previous status to be used by the JSP page
				this.ivProxyStartedHidden = new String("stopped");
				ivDisplayableProxyStatus = b.getString("StatusStopped") ;
			}



			log.info("Interface: " + ivInterface + " ReqAuth: " + ivRequireHttpAuth);
			// A missing all.ips key means "any interface".
			if (!safeGetBoolean(d, "com.ibm.esa.ea.ecc.proxy.all.ips", true)) {
				// select these ip's for proxy
				ivInterface = "1";
				String ipAddresses = safeGetString(d, "com.ibm.esa.ea.ecc.proxy.network.interface");
				// split on the semicolons
				String[] listOfIPs;
				// The list uses the same ';' format that save() joins. An empty string yields one
				// empty entry that matches no row, and stored addresses not present on this
				// machine are ignored.
				listOfIPs = ipAddresses.split(";");

				for (int i = 0; i < listOfIPs.length; i++) {
					// check against each interface's ip address and select
					// matches
					for (int j = 0; j < this.ivInterfaces.length; j++) {
						// The match is an exact string comparison against getHostAddress(), so the
						// stored text must use that same form.
						if (this.ivInterfaces[j].getIPAddress().equals(
								listOfIPs[i])) {
							// select this one
							this.ivInterfaces[j].setSelected(true);
						}
					}
				}
			} else {
				ivInterface = "0";
			}
		} catch (Exception e) {
			// Any failure above leaves the fields set up to the point where it occurred.
			log.error("Exception during s&sp load. ",e);
		}

		return "";
	}

	/**
	 * A missing key gives "", and a non-String value throws ClassCastException to the caller.
	 */
	private String safeGetString(Dictionary d, String key) {
		Object temp = d.get(key);
		if (temp != null) {
			return (String) temp;
		} else {
			return new String("");
		}
	}

	private boolean safeGetBoolean(Dictionary d, String key, boolean defaultB) {
		Object temp = d.get(key);
		if (temp != null) {
			return Boolean.parseBoolean((String) temp);
		} else {
			return defaultB;
		}
	}

	/**
	 * The stored value must be an Integer. A missing key gives "".
	 */
	private String safeGetInteger(Dictionary d, String key) {
		Object temp = d.get(key);
		if (temp != null) {
			return ((Integer) temp).toString();
		} else {
			return new String("");
		}
	}

	/**
	 * The stored value must be a Boolean object. A missing key returns the unboxed default.
	 */
	private boolean safeGetBooleanObjectToPrimitive(Dictionary d, String key,
			Boolean defaultB) {
		Object temp = d.get(key);
		if (temp != null) {
			return ((Boolean) temp).booleanValue();
		} else {
			return defaultB;
		}
	}

	/**
	 * Flattens the addresses of all interfaces, in enumeration order, into one array. That order
	 * is the table's row order. A SocketException is rethrown as UnknownHostException.
	 */
	public synchronized InetAddress[] getNetworkInterfaces()
			throws UnknownHostException {
		ArrayList addresses = new ArrayList();

		Enumeration e = null;

		try {
			e = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException ex) {
			throw new UnknownHostException(
					"Cannot detect Network Interfaces: " + ex);
		}

		while (e.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface) e.nextElement(); // addressing more than 1 network card
			Enumeration e2 = ni.getInetAddresses();

			while (e2.hasMoreElements()) {
				addresses.add(e2.nextElement());
			}
		}

		InetAddress[] iAddresses = new InetAddress[addresses.size()];

		for (int i = 0; i < iAddresses.length; i++) {
			iAddresses[i] = (InetAddress) addresses.get(i);
		}

		return iAddresses;
	}

	/**
	 * Save the service and supp settings to the Properties file.
	 */
	public String save() {
		try {
			IConnectivityService connectivityService = getConnectivityService();
			if (connectivityService == null) {
				log.error("Connectivity Service is null.");
				return "";
			}

			Dictionary d = null;
			IAbstractPath sspPath = null;

			// When the proxy is not used, it is stopped and only the abstract path key is written.
			// No other setting is saved on this branch.
			if(!isUseThisSystem()){
				//if use this system is not enabled then disable and don't save any other props.
				sspPath = connectivityService.getPath("com.ibm.esa.ea.ServiceProxy");
				if (sspPath != null) {
					sspPath.stopProxy();
				} else {
					log.warn("Service and support proxy path is null.");
				}

				d = new Hashtable();
				d.put("com.ibm.esa.ea.abstract.path", "com.ibm.esa.ea.ServiceProxy");
		        connectivityService.setPath(d);
				updateProperties("com.ibm.esa.ea.ServiceProxy", d);
				return "";
			}
			d = getPropertiesByPid("com.ibm.esa.ea.ServiceProxy");

			if (d == null) {
				d = new Hashtable();
			}
			// The previous active state is read before the dictionary is overwritten. It decides
			// whether an unchanged proxy is restarted.
			boolean isProxyActivated = Boolean.parseBoolean(safeGetString(d,"com.ibm.esa.ea.ecc.proxy.active"));
			// log the selected interfaces
			int i;
			if (ivInterface.equals("1")) {
				log.info("selected interface IP's:");
				for (i = 0; i < this.ivInterfaces.length; i++) {
					if (this.ivInterfaces[i].getSelected()) {
						log.info("IP #" + i + ": "
								+ this.ivInterfaces[i].getIPAddress());
					}
				}
			}

			// set the service & supp properties
			d.put("com.ibm.esa.ea.ecc.proxy.configured", ivUseThisSystem);

			if (ivInterface.equals("0")) {
				log.info("setting IP address to ANY");
				d.put("com.ibm.esa.ea.ecc.proxy.all.ips", "true");
			} else if (ivInterface.equals("1")) {
				log.info("setting IP address to SELECT");
				d.put("com.ibm.esa.ea.ecc.proxy.all.ips", "false");

				String ipAddresses = new String("");

				for (int j = 0; j < this.ivInterfaces.length; j++) {
					if (this.ivInterfaces[j].getSelected() == true) {
						if (ipAddresses.trim().length() > 0) {
							ipAddresses = ipAddresses + ";";
						}
						ipAddresses = ipAddresses
								+ this.ivInterfaces[j].getIPAddress();
					}
				}

				d.put("com.ibm.esa.ea.ecc.proxy.network.interface", ipAddresses);
			}

			try {
				int portnum = Integer.parseInt(ivPort);
				d.put("com.ibm.esa.ea.ecc.port", portnum);
			} catch (NumberFormatException nfe) {
				log
						.info(
								"Incorrect port format found during s&sp save(), not a number, setting to zero",
								nfe);
				d.put("com.ibm.esa.ea.ecc.port", 0);
			}

			d.put("com.ibm.esa.ea.abstract.path", "com.ibm.esa.ea.ServiceProxy");
			d.put("com.ibm.esa.ea.ecc.path.allowed", "true");
			d.put("com.ibm.esa.ea.ecc.path.enabled", "true");
			d.put("com.ibm.esa.ea.ecc.auth.req", ivRequireHttpAuth) ;

			if(ivRequireHttpAuth){
		        d.put ("DELETE_CREDENTIALS", "false");
		        d.put("com.ibm.esa.ea.ecc.user.id", ivUser) ;
		        // The verify value is stored. When validation passed, it equals the password.
		        d.put("com.ibm.esa.ea.ecc.password", ivVerify) ;
			}
			else{
		        // With authentication off, the stored credentials are removed and the flag tells
		        // the receiver to delete them.
		        d.put ("DELETE_CREDENTIALS", "true");
		        d.remove("com.ibm.esa.ea.ecc.user.id");
		        d.remove("com.ibm.esa.ea.ecc.password");
			}

			// Start wins if both checkboxes are set. Properties and the path are written before
			// the path is fetched and started, so start runs with the new settings in place.
			if (ivUseThisSystem && ivStartProxyCheckbox) {
				// proxy start()
				log.info("CALLING Service & Support Proxy start()");
					d.put("com.ibm.esa.ea.ecc.proxy.active", "true");
        			updateProperties("com.ibm.esa.ea.ServiceProxy", d);
        			connectivityService.setPath( d );
					sspPath = connectivityService.getPath("com.ibm.esa.ea.ServiceProxy");
					if (sspPath == null) {
						log.warn("Service and support proxy path is null.");
						     // Returning here skips the status update and settingsChanged(true).
						     return "";
					}
					sspPath.startProxy();



					// Remember current status to be used by the JSP page
					this.ivProxyStartedHidden = new String("running");
			} else if (ivUseThisSystem && ivStopProxyCheckbox) {
				// proxy stop()
				log.info("CALLING Service & Support Proxy stop()");

				d.put("com.ibm.esa.ea.ecc.proxy.active", "false");
    			updateProperties("com.ibm.esa.ea.ServiceProxy", d);
    			connectivityService.setPath( d );

  				// evaluate the current active status of the proxy path.
				sspPath = connectivityService
  				.getPath("com.ibm.esa.ea.ServiceProxy");
				if (sspPath == null) {
					log.warn("Service and support proxy path is null 2.");
					return "";
				}
				sspPath.stopProxy();
				// Remember current status to be used by the JSP page
				this.ivProxyStartedHidden = new String ("stopped");
			}
			else if (ivUseThisSystem && isProxyActivated) {
				// proxy restart()
				log.info("CALLING Service & Support Proxy restart()");

    			d.put("com.ibm.esa.ea.ecc.proxy.active", "true");
    			updateProperties("com.ibm.esa.ea.ServiceProxy", d);
    			connectivityService.setPath( d );


				// evaluate the current active status of the proxy path.
					sspPath = connectivityService
						.getPath("com.ibm.esa.ea.ServiceProxy");
			if (sspPath == null) {
				log.warn("Service and support proxy path is null 3.");
				return "";
			}
				sspPath.restartProxy();
			} else {
				log.info("Don't start/stop Service & Support Proxy");
				// path.enabled follows the previous active state, replacing the "true" written
				// above.
				if(isProxyActivated){
					d.put("com.ibm.esa.ea.ecc.path.enabled", "true");
				}else {
						d.put("com.ibm.esa.ea.ecc.path.enabled", "false");
				}
    			updateProperties("com.ibm.esa.ea.ServiceProxy", d);
    			connectivityService.setPath( d );
			}
		} catch (Exception e) {
			log.error("Exception during s&sp save(): ", e);
			ResultBean.getCurrent().setResultBean(true, "UnexpectedError", null, "nav_to_serv_supp");
			return "display_result";
		}

		// Not reached after an exception in the block above or an early return.
		settingsChanged(true);
		return "";
	}

	/**
	 * Saves the service and support settings to Properties file, then return to
	 * the main page.
	 *
	 * @return String
	 */
	public String saveAndExit() {
		// The main page is returned unless save() shows an error.
		String outcome = save();

		return outcome.length() > 0 ? outcome : "cancel_to_main";
	}

}

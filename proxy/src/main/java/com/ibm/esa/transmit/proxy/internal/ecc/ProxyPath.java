package com.ibm.esa.transmit.proxy.internal.ecc;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.DefaultPlatformExtension;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.connectivity.ConnectivityPath;
import com.ibm.ecc.connectivity.ConnectivityService;
import com.ibm.ecc.connectivity.PathType;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
*********************************************************************
 * Class: ProxyPath
 *<br><br>
 * Description:<br>
 * An instance of this class represents the HTTP Proxy Server path.
 *<br><br>
*********************************************************************
*/

public class ProxyPath implements AbstractPath
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2007.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/* =============================================================================================================================
	 * Proxy specific configuration keys and values
	 * ============================================================================================================================= */  
	private static String cvDirectAllowed = "DIRECT_LAN_CONNECT_ALLOWED"; 
	private static String cvDirectEnabled = "DIRECT_LAN_CONNECT_ENABLED";
	private static String cvCustomerProxyEnabled = "CUSTOMER_SUPPLIED_HTTP_PROXY_ENABLED"; 
	private static String cvCustomerProxyAllowed = "CUSTOMER_SUPPLIED_HTTP_PROXY_ALLOWED";
	/**
	 * Keys ending in an underscore get the property id appended. The allowed, enabled,
	 * authentication-required and plain handle keys carry no id and are shared by all proxies.
	 */
	private static String cvCustomerProxyPriority = "CUSTOMER_SUPPLIED_HTTP_PROXY_PRIORITY_"; //$NON-NLS-1$
	private static String cvCustomerProxyLocation = "CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_"; //$NON-NLS-1$ 
    private static String cvCustomerProxyPort = "CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_";    //$NON-NLS-1$  
    private static String cvCustomerProxyUserId = "CUSTOMER_SUPPLIED_HTTP_PROXY_USERID_";   //$NON-NLS-1$
    private static String cvCustomerProxyPasswordHandle = "CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_"; //$NON-NLS-1$
    private static String cvCustomerProxyPlainPasswordHandle = "CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE"; //$NON-NLS-1$
    private static String cvCustomerAuthReq = "CUSTOMER_SUPPLIED_HTTP_PROXY_PORT_AUTHENTICATION_REQUIRED"; //$NON-NLS-1$
    /**
     * Used until setPort or restoreState replaces it.
     */
    private static final int DEFAULT_PORT = 8080;
    private static final String PROXY_PWD_KEY = "PROXY_PWD_KEY_";     //$NON-NLS-1$
     
	
	// Allowed value is read from the configuration store. This
	// specifies if this proxy is allowed.
	private boolean  ivAllowed = false;
	
	// Enabled value is read from the configuration store. This
	// specifies if this proxy is enabled.
	private boolean  ivEnabled = false;
	
	// Priority value is read from the configuration store. This
	// indicates the priority.
	private int ivPriority = 0;
	
	// 	Hostname value is read from the configuration store. This
	//	defines the hostname or the ip address of this proxy.
	private String ivHostname = null;

	//	Port value is read from the configuration store. This
	//  defines the port number of the proxy.
	private int ivPort = DEFAULT_PORT;
	
	//	Authorization value is read from the configuration store. This
	//  defines if the proxy requires authorisation.
	private boolean ivAuthRequired = false;
	
	//	User Id value is read from the configuration store. This
	//  defines the userid to use when doing authorisation for this 
	//  proxy.
	private String ivUserid = null;

	//	Password value is read from the configuration store. This
	//  defines the password to use when doing authorisation for this 
	//  proxy.  This is stored securely.
	private String ivPassword = null;
	
	/**
	 * Suffix for every per-proxy configuration key and for the secure-store key. With id 2, the
	 * location is kept under CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_2 and the password under
	 * PROXY_PWD_KEY_2.
	 */
	private int ivPropertyId = 1;
	 
	private DefaultPlatformExtension ivPE = null;
	
	/* =======================
	 * Trace
	 * ======================= */
	private static String cvID = "com.ibm.esa.transmit.proxy.internal.ecc.ProxyPath"; //$NON-NLS-1$
	private static Log cvTraceObject = LogFactory.getLog(cvID);

   /** Constructor for ProxyPath. */
	public ProxyPath() {
		ivPE = new DefaultPlatformExtension();
    }	
	
	/** Constructor for ProxyPath with property Id. */
	public ProxyPath(int propertyId) {
		ivPropertyId = propertyId;
		ivPE = new DefaultPlatformExtension();
    }	
	
	/** 
	* This method checks whether this proxy is allowed
     */
	public synchronized boolean isAllowed() {
		return ivAllowed;
	}

	/** 
	* This method sets a value indicating whether this proxy is allowed or not.	
     */
	public synchronized void setAllowed(boolean allowed)
	{
		ivAllowed =  allowed;
	}

	/** 
	* This method checks whether this proxy is enabled or not.
     */
	public synchronized boolean isEnabled() {
		return ivEnabled;
	}
	
	/** 
	* This method sets the indicator as to whether this proxy is to be enabled.
     */
	public synchronized void setEnabled(boolean enabled)
	{
		ivEnabled =  enabled;
	}

	/** 
	* This method returns a value that indicates the priority level for this proxy.	
     */
	public synchronized int getPriority() {
		return ivPriority;
	}

	/** 
	* This method sets a value that indicates the priority level for this proxy.	
     */
	synchronized void setPriority(int priority) {
		ivPriority = priority;
	}
	
	/** 
	* This method returns the hostname for this proxy.   
     */
	public synchronized String getHostname() {
		return ivHostname;
	}

	/** 
	* This method sets the hostname for this proxy.	
	* The hostname cannot be the ip address nor the name of the host
	* that is running this proxy.
     */
	public synchronized void setHostname(String hostname) throws java.net.UnknownHostException{
		// Rejects null and any name equal to the address, host name or canonical host name of any
		// local address. On rejection ivHostname keeps its previous value. The null check sits
		// inside the loop, so it applies only when at least one local address is found.
		cvTraceObject.info("setHostname() Begin."); //$NON-NLS-1$
		InetAddress[] networkInterfaces = getNetworkInterfaces();
		for (int i=0; i<networkInterfaces.length; i++) {
			String ipAddress = networkInterfaces[i].getHostAddress();
			String hostNameNI = networkInterfaces[i].getHostName();
			// getHostName and getCanonicalHostName may do a reverse name lookup for each local
			// address, so this loop can be slow.
			String canonicalHostName = networkInterfaces[i].getCanonicalHostName();
			cvTraceObject.info("setHostname() Hostname to set: " + hostname); //$NON-NLS-1$
			cvTraceObject.info("setHostname() IP Address from Network Interface: " + ipAddress); //$NON-NLS-1$
			cvTraceObject.info("setHostname() Hostname from Network Interface: " + hostNameNI); //$NON-NLS-1$
			cvTraceObject.info("setHostname() Canonical Hostname from Network Interface: " + canonicalHostName); //$NON-NLS-1$
			if (hostname == null ||		// Proxy hostname should exist
				hostname.equals(ipAddress) ||
				hostname.equals(hostNameNI) ||
				hostname.equals(canonicalHostName)) {
				cvTraceObject.error("setHostname() An exception will be thrown because the host name cannot be used."); //$NON-NLS-1$
				throw new java.net.UnknownHostException("Cannot use this hostname: " + hostname); //$NON-NLS-1$
			}   
		}
		ivHostname = hostname;
		cvTraceObject.info("setHostname() End."); //$NON-NLS-1$
	}

	/** 
	* This method returns the port associated with this proxy.	
     */
	public synchronized int getPort() {
		return ivPort;
	}

	/** 
	* This method sets the port to associate with this proxy.	
     */
	public synchronized void setPort(int port) { 
		ivPort = port;
	}

	/** 
	* This method gets a value which indicates whether authorization
	* is required to use this proxy.	
	* By default, authorization is set to false.
     */
	public synchronized boolean isAuthRequired() {
		return ivAuthRequired;
	}

	/** 
	* This method sets a value indicating whether authorization is required to use this proxy.	
     */	
	public synchronized void setAuthRequired(boolean authRequired)
	{
		ivAuthRequired =  authRequired;
	}

	/** 
	* This method returns the user id used to authorize access to this proxy.	
     */
	public synchronized String getUserid() {
		return ivUserid;
	}
	
	/** 
	* This method sets the userid to use for authorization to use this proxy.	
     */
	public synchronized void setUserid(String userid) { 
		ivUserid = userid;
	}
	
	/** 
	* This method returns the password corresponding to the user id used to authorize access to this proxy.	
     */
	public synchronized String getPassword() {
		return ivPassword;
	}
	
	/** 
	* This method sets the password for the user id, which is used for authorization when calling this proxy.	
     */
	public synchronized void setPassword(String password) { 
		ivPassword = password;
	}
	
	protected int getPropertyId()
	{
		return ivPropertyId;
	}
	
	protected void setPropertyId(int ivPropertyId)
	{
		this.ivPropertyId = ivPropertyId;
	}
	
	/**
	* This method tests that the request was issued on the correct path and that the 
	* request was successful.
	* @return true if the request is successful
    */
	public synchronized boolean testPath()
	{
		ConnectivityService service = new ConnectivityService();
		ConnectivityPath path = null;
		// If the test fails then this path cannot be used to submit messages, 
		// therefore exit.		
		boolean exit = false;
	
		// When the path is selected it needs to correspond to this object, 
		// hence test to make sure that the path corresponds to this object 	
		boolean found = false;
	
		boolean testpath = false;
		
		try {
			cvTraceObject.info("testPath() Begin."); //$NON-NLS-1$
			cvTraceObject.info("testPath() Opening a path..."); //$NON-NLS-1$
			path = ConnectivityService.openPath(null, 
							   "Inventory_Report_1"); //$NON-NLS-1$
	
			while (exit != true && found != true) {
				try {
					cvTraceObject.info("testPath() Path: " + path.getCurrentPathType().getValue()); //$NON-NLS-1$
					// A path matches only when it is a customer-supplied HTTP proxy path with this
					// object's host, port, user id and password. The password also matches when
					// the path holds the handle name PROXY_PWD_KEY_ plus the property id, so for
					// property id 2 the value "PROXY_PWD_KEY_2" counts. The == tests let two null
					// user ids or passwords match before equals is reached.
					if (path.getCurrentPathType().equals(PathType.CustomerSuppliedHTTPProxy) &&
					    path.getProxyHostName().equals(this.getHostname()) && 
					    (path.getProxyPassword() == this.getPassword() || path.getProxyPassword().equals(PROXY_PWD_KEY + this.getPropertyId())) &&
						path.getProxyPortNumber() == this.getPort() &&
						(path.getProxyUserid() == this.getUserid() || 
						path.getProxyUserid().equals(this.getUserid())))  {
						found = true;	
					} else {
						cvTraceObject.info("testPath() Doing next available path..."); //$NON-NLS-1$
						// Moves to the next path. When there is none, an ECCException ends the
						// search through the catch below.
						path.getNextAvailablePath(true, 0);
					}
				} catch (ECCException e) {
					// There are no more paths to test.
					exit = true;
					cvTraceObject.warn("testPath() There is not more paths to test.", e); //$NON-NLS-1$
				}
			}
			
			// With no matching path the result is false and no test is sent. The finally block
			// still closes the path.
			if (exit) {
				return testpath;
			}

			// Submit the operational test and check if the path changed
			cvTraceObject.info("testPath() Submitting an Operational Test transaction..."); //$NON-NLS-1$
			testpath = new OperationalTest().submitOperationalTest(path);

			// The path is checked again after a successful operational test, because the path may
			// have moved to another one during the test. The result is true only if the test
			// passed and the path still points at this proxy.
			if (testpath) {
				testpath = path.getCurrentPathType().equals(PathType.CustomerSuppliedHTTPProxy) &&
			    		   path.getProxyHostName().equals(this.getHostname()) && 
			    		   (path.getProxyPassword() == this.getPassword() || path.getProxyPassword().equals(PROXY_PWD_KEY + this.getPropertyId())) &&
			    		   path.getProxyPortNumber() == this.getPort() &&
			    		   (path.getProxyUserid() == this.getUserid() || 
			    		   path.getProxyUserid().equals(this.getUserid()));
				cvTraceObject.info("testPath() Wasn't path changed? " + testpath); //$NON-NLS-1$
			}
			
		} catch (ECCException e) {
			cvTraceObject.fatal("testPath() Open Path failed: " + e.getMessage() , e); //$NON-NLS-1$
		} finally {
			// Closing is done in finally so the path is released on every exit. A failure to close
			// is only logged and does not change the result.
			if (path != null) {
				try {
					cvTraceObject.info("testPath() Closing path..."); //$NON-NLS-1$
					service.closePath(path);
				} catch (ECCException e) {
					cvTraceObject.warn("testPath() Error closing path: " + e.getMessage(), e); //$NON-NLS-1$
				}
			}
		}
		cvTraceObject.info("testPath() End."); //$NON-NLS-1$
		return testpath;
	}
	
	/**
	 * Only the exact string "YES" gives true. Null, "NO" and "yes" all give false.
	 */
	private boolean yesNoToBool(String string) {
		if (string != null && string.equals("YES"))	 //$NON-NLS-1$
			return true;
		return false;
	}
	
	/**
	 * Collects every address of every local interface, loopback included. A SocketException is
	 * rethrown as UnknownHostException, so setHostname has a single checked exception to declare.
	 */
	protected InetAddress[] getNetworkInterfaces() throws UnknownHostException {
		ArrayList addresses = new ArrayList();
		Enumeration e = null;	
		cvTraceObject.info("getNetworkInterfaces() Begin."); //$NON-NLS-1$
		try {
			e = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException ex) {
			cvTraceObject.info("getNetworkInterfaces() An exception will be thrown because the network interface cannot be detected"); //$NON-NLS-1$
			throw new java.net.UnknownHostException("Cannot detect Network Interfaces: " + ex); //$NON-NLS-1$
		}
		while(e.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface) e.nextElement();
    		Enumeration e2 = ni.getInetAddresses();
    		while(e2.hasMoreElements()){
       			InetAddress ip = (InetAddress) e2.nextElement();
    			addresses.add(ip);
    		}
		}
		InetAddress[] iAddresses = new InetAddress[addresses.size()]; 
		for (int i = 0; i < iAddresses.length; i++) {
			iAddresses[i] = (InetAddress)addresses.get(i);
		}
		cvTraceObject.info("getNetworkInterfaces() End."); //$NON-NLS-1$
		return iAddresses;		
	}

	/**
	* This method stores all the properties state of this ProxyPath into 
	* the eccConnect.properties configuration file.
	* @see com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath#saveState()
    */
	public synchronized void saveState()
	{
		// Config.SYNCOBJ is taken while this object's monitor is held. The file is loaded with
		// true and unlocked in finally, also when load or store fails.
		Config config = new Config();
		try {
			cvTraceObject.info("saveState() Begin."); //$NON-NLS-1$
			synchronized(Config.SYNCOBJ) {
				config.load("eccConnect.properties", true); //$NON-NLS-1$

				// Allowed
				if (isAllowed()) {
					config.setProperty(cvCustomerProxyAllowed, "YES");	 //$NON-NLS-1$
				} else {
					config.setProperty(cvCustomerProxyAllowed, "NO");	 //$NON-NLS-1$
				}
		
				// Enabled
				if (isEnabled()) {
					config.setProperty(cvCustomerProxyEnabled, "YES");	 //$NON-NLS-1$
				} else {
					config.setProperty(cvCustomerProxyEnabled, "NO");	 //$NON-NLS-1$
				}
		
				// Priority 
				if (this.getPriority() > 0) {
					config.setProperty(cvCustomerProxyPriority + this.getPropertyId(), "" + this.getPriority());	 //$NON-NLS-1$
				}
		
				// Location
				if (this.getHostname() != null) {
					config.setProperty(cvCustomerProxyLocation + this.getPropertyId(), this.getHostname());
				}
				
				// Port
				if (this.getPort() > 0) {
					config.setProperty(cvCustomerProxyPort + this.getPropertyId(), "" + this.getPort()); 	 //$NON-NLS-1$
				}
				
				// Userid
				if (this.getUserid() != null) {
					config.setProperty(cvCustomerProxyUserId + this.getPropertyId(),
						 this.getUserid());
				}
				
				// Password Handle
				if (this.getPassword() != null) {
					// Set the Password Handle
					config.setProperty(cvCustomerProxyPasswordHandle + this.getPropertyId(), 
						 PROXY_PWD_KEY + this.getPropertyId());
					
					// Securely store the password
					ivPE.storeSecurely(this.getPassword(), 
									   PROXY_PWD_KEY + this.getPropertyId());
				}
				
				// Authentication Required
				if (isAuthRequired()) {
					// This key is shared, so the proxy saved last decides the value for all
					// proxies.
					config.setProperty(cvCustomerAuthReq, "YES");	 //$NON-NLS-1$
				} else {
					config.setProperty(cvCustomerAuthReq, "NO");	 //$NON-NLS-1$
				}
											
				config.store(true);		
			}
		} catch (ECCException e) {
			cvTraceObject.fatal("Proxy Path saveState() " + e.getMessage() , e); //$NON-NLS-1$
		} finally {
			config.unlock();
		}
		cvTraceObject.info("saveState() End."); //$NON-NLS-1$
	}
	/**
	* This method reads all the properties state of this ProxyPath from the
	* eccConnect.properties configuration file.
	* @see com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath#restoreState()
    */
	public synchronized void restoreState()
	{
		// The file is loaded with false, and this method has no unlock, unlike saveState. A missing
		// priority (saveState writes none for priority 0) keeps the current one. Priority and port
		// go through new Integer, so a non-numeric value, or a missing port, throws
		// NumberFormatException. Only ECCException is caught here, so that exception propagates
		// and the later fields are left unchanged.
		Config config = new Config();
		try {
			cvTraceObject.info("restoreState() Begin."); //$NON-NLS-1$
			config.load("eccConnect.properties", false); //$NON-NLS-1$
	
			// Allowed
			this.setAllowed(yesNoToBool(config.getProperty(cvCustomerProxyAllowed)));
			
			// Enabled
			this.setEnabled(yesNoToBool(config.getProperty(cvCustomerProxyEnabled)));
	
			// Priority
			if (config.getProperty(cvCustomerProxyPriority + this.getPropertyId()) != null) {
				this.setPriority(new Integer(config.getProperty(cvCustomerProxyPriority + this.getPropertyId())).intValue());
			}
	
			// Location
			try {
				String s = config.getProperty(cvCustomerProxyLocation + this.getPropertyId());
				// A rejected host name is only logged. The previous hostname stays and restore
				// goes on with the port.
				this.setHostname(s);
			} catch (UnknownHostException e) {
				cvTraceObject.fatal("Proxy Path restoreState() " + e.getMessage() , e); //$NON-NLS-1$
			}
			// Port
			this.setPort(new Integer(config.getProperty(cvCustomerProxyPort + this.getPropertyId())).intValue());  
			
			// Userid
			this.setUserid(config.getProperty(cvCustomerProxyUserId + this.getPropertyId()));
			
			// Password
			if (config.getProperty(cvCustomerProxyPasswordHandle + this.getPropertyId()) != null) {		
				// The password is read only when the handle key exists. Otherwise ivPassword keeps
				// its current value.
				this.setPassword(ivPE.retrieveSecurely(PROXY_PWD_KEY + this.getPropertyId()));
			}
			
			// Authentication Required
			this.setAuthRequired(yesNoToBool(config.getProperty(cvCustomerAuthReq)));
			
			// toString never prints the password, only whether one is set.
			cvTraceObject.info("restoreState(): " + this.toString()); //$NON-NLS-1$
			
		} catch (ECCException e) {
			cvTraceObject.fatal("Proxy Path restoreState() " + e.getMessage() , e); //$NON-NLS-1$
		}
		cvTraceObject.info("restoreState() End."); //$NON-NLS-1$
	}
	
	/**
	 * Counts how many of the primary, secondary and tertiary slots are set to the proxy value,
	 * giving 0 to 3. On an ECCException the count reached so far is returned.
	 */
	protected int getProxiesNum(Config config)
	{
		int proxiesNum = 0;
		try {
			String configuration = config.getProperty(ConnectivityPathManager.cvESAPrimary);
			if (configuration != null && configuration.equals(ConnectivityPathManager.cvESAProxy)) {
				++proxiesNum;
			}
			
			configuration = config.getProperty(ConnectivityPathManager.cvESASecondary);
			if (configuration != null && configuration.equals(ConnectivityPathManager.cvESAProxy)) {
				++proxiesNum;
			}		
			
			configuration = config.getProperty(ConnectivityPathManager.cvESATertiary);
			if (configuration != null && configuration.equals(ConnectivityPathManager.cvESAProxy)) {
				++proxiesNum;
			}
		} catch (ECCException e) {
			cvTraceObject.fatal("Proxy Path getProxiesNum() " + e.getMessage() , e); //$NON-NLS-1$
		}
		return proxiesNum;
	}
	/**
	* This method deletes all the properties state of this ProxyPath from the
	* eccConnect.properties configuration file.
	*/
	protected synchronized void deleteState()
	{
		// The proxy count is read before anything is removed. A count below two means this is the
		// last proxy, so the shared keys go as well as this proxy's own keys.
		Config config = new Config();
		int proxiesNum = 0;
		try {
			cvTraceObject.info("deleteState() Begin."); //$NON-NLS-1$
			synchronized(Config.SYNCOBJ) {
				config.load("eccConnect.properties", true); //$NON-NLS-1$
			
				// Check how many proxies we have
				proxiesNum = getProxiesNum(config);
				// The stored password is deleted only when this proxy has a handle key and the
				// secure store returns a non-empty value for it.
				if (ivPE != null) {
					if (config.getProperty(cvCustomerProxyPasswordHandle + this.getPropertyId()) != null) {
						String pwd = ivPE.retrieveSecurely(PROXY_PWD_KEY + this.getPropertyId());
						if (pwd != null && pwd.length() > 0) {
							ivPE.deleteSecurely(PROXY_PWD_KEY + this.getPropertyId());
						}
					}
				}

				// if there is only one proxy remaining, then delete general and private properties
				if(proxiesNum < 2) {
					// General proxy properties
					cvTraceObject.info("deleteState() Removing the general proxy properties..."); //$NON-NLS-1$
					config.removeProperty(cvCustomerProxyAllowed);
					config.removeProperty(cvCustomerProxyEnabled);
					config.removeProperty(cvCustomerAuthReq);	
					// Delete the shared password key
					config.removeProperty(cvCustomerProxyPlainPasswordHandle);
				}
				
				// Delete the properties for the specified proxy
				cvTraceObject.info("deleteState() Removing the properties for proxy " + this.getPropertyId()); //$NON-NLS-1$
				config.removeProperty(cvCustomerProxyPriority + this.getPropertyId());
				config.removeProperty(cvCustomerProxyLocation + this.getPropertyId());
				config.removeProperty(cvCustomerProxyPort + this.getPropertyId());
				config.removeProperty(cvCustomerProxyUserId + this.getPropertyId());			
				config.removeProperty(cvCustomerProxyPasswordHandle + this.getPropertyId());

				// Remove the reference from this proxy if it is the ESA endpoint
				if (this.getPriority() == ConnectivityPathManager.PRIMARY_PRIORITY) {
					cvTraceObject.info("deleteState() Removing the ESA_PRIMARY property for proxy " + this.getPropertyId()); //$NON-NLS-1$
					config.removeProperty(ConnectivityPathManager.cvESAPrimary);				
				}
				if (this.getPriority() == ConnectivityPathManager.SECONDARY_PRIORITY) {
					cvTraceObject.info("deleteState() Removing the ESA_SECONDARY property for proxy " + this.getPropertyId()); //$NON-NLS-1$
					config.removeProperty(ConnectivityPathManager.cvESASecondary);				
				}
				if (this.getPriority() == ConnectivityPathManager.TERTIARY_PRIORITY) {
					cvTraceObject.info("deleteState() Removing the ESA_TERTIARY property for proxy " + this.getPropertyId()); //$NON-NLS-1$
					config.removeProperty(ConnectivityPathManager.cvESATertiary);				
				}				

				// Delete the password
				if (config.getProperty(cvCustomerProxyPasswordHandle + this.getPropertyId()) != null) {		
					ivPE.deleteSecurely(PROXY_PWD_KEY + this.getPropertyId());
				}

				config.store(true);
			}
			
		} catch (ECCException e) {
			cvTraceObject.fatal("Proxy Path deleteState() " + e.getMessage() , e); //$NON-NLS-1$
		} finally {
			config.unlock();
		}
		cvTraceObject.info("deleteState() End."); //$NON-NLS-1$
	}
	
	/**
	 * This method toString of this path.
     * @return String
     */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(cvID);
		buffer.append(" "); //$NON-NLS-1$
		buffer.append("Proxy Path content: ");	 //$NON-NLS-1$
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append(cvID);
		buffer.append(" "); //$NON-NLS-1$
		buffer.append("Property Id: "); //$NON-NLS-1$
		buffer.append(this.getPropertyId());
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append(cvID);
		buffer.append(" "); //$NON-NLS-1$
		buffer.append("Allowed: "); //$NON-NLS-1$
		buffer.append(this.isAllowed());
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append(cvID);
		buffer.append(" "); //$NON-NLS-1$
		buffer.append("Enabled: "); //$NON-NLS-1$
		buffer.append(this.isEnabled());
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append(cvID);
		buffer.append(" "); //$NON-NLS-1$
		buffer.append("Priority: ");	 //$NON-NLS-1$
		buffer.append(this.getPriority());
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append(cvID);
		buffer.append(" "); //$NON-NLS-1$
		buffer.append("Host Name: "); //$NON-NLS-1$
		buffer.append(this.getHostname());
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append(cvID);
		buffer.append(" "); //$NON-NLS-1$
		buffer.append("Port: "); //$NON-NLS-1$
		buffer.append(this.getPort());
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append(cvID);
		buffer.append(" "); //$NON-NLS-1$
		buffer.append("User Id: "); //$NON-NLS-1$
		buffer.append(this.getUserid());
		buffer.append("\n"); //$NON-NLS-1$
		// The password text is masked here, so this string can go into trace output.
		if (this.getPassword() != null) {
			buffer.append(cvID);
			buffer.append(" "); //$NON-NLS-1$
			buffer.append("Password: **********");	 //$NON-NLS-1$
			buffer.append("\n"); //$NON-NLS-1$
		} else {
			buffer.append(cvID);
			buffer.append(" "); //$NON-NLS-1$
			buffer.append("Password: No password set");	 //$NON-NLS-1$
			buffer.append("\n"); //$NON-NLS-1$
		}
		buffer.append(cvID);
		buffer.append(" "); //$NON-NLS-1$
		buffer.append("Authorization Required: "); //$NON-NLS-1$
		buffer.append(this.isAuthRequired());
		buffer.append("\n"); //$NON-NLS-1$
		return buffer.toString();
	}
}

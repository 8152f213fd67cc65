/*
 * Builds the system properties page. load reads the monitored system's OSGi service properties,
 * the entity ID from the transmit manager service, the product version and the daemon state, then
 * turns them into ten label/value rows for the page table, with labels taken from locale-specific
 * resource bundles. Rows are built only when load succeeds, so getSystemProperties returns the
 * rows of the last successful load, or null before any. The status getters return icon or text
 * entries from the status bundle, and the connection pair works both out from the connectivity
 * manager's primary and secondary paths by the same three-way rule.
 */
package com.ibm.esa.ui.beans;

import com.ibm.esa.control.IControlService;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.utils.MonitoredSystemTracker;
import com.ibm.esa.transmit.TransmitManagerService;
import com.ibm.esa.transmit.proxy.internal.ConnectivityPathManagerFactory;
import com.ibm.esa.transmit.proxy.internal.ecc.AbstractPath;
import com.ibm.esa.transmit.proxy.internal.ecc.ConnectivityPathManager;
import com.ibm.esa.transmit.proxy.internal.ecc.DirectPath;
import com.ibm.esa.transmit.proxy.internal.ecc.ProxyPath;
import com.ibm.esa.ui.Activator;
import com.ibm.esa.utils.Version;

import java.util.ResourceBundle;

import javax.faces.context.FacesContext;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import pagecode.PageCodeBase;

/**
 * PageCode for the System Properties page.
 * 
 */
public class SystemPropertiesModel extends PageCodeBase implements IUserInterfaceConstants
{
	private String ivType = null;
	private String ivName = null;
	private String ivModel = null;
	private String ivSerial = null;
	private String ivProcessorID = null;
	private String ivManufacturer = null;
	private String ivPartitionID = null;
	private String ivEntityID = null;
	private String ivOs = null;
	private String ivStatus = null;
	private String ivVersionAndDriver = null;
	
	/**
	 * Rows shown on the page, in index order. load fills them from the fields as they are at that
	 * moment, so the setters below do not change a table that has already been built.
	 */
	private SystemProperty[] ivSystemProperties = null;
	
	
	  /**
	  * The bundle ID.
	  */
	  public static final String ID = "com.ibm.esa.ui"; 

	  /**
	  * Logging
	  */
	  private static Log log = LogFactory.getLog(ID);
	  
	
	/** the bundle context */
	
	  BundleContext ivBundleContext = null;

	  /** Control serviceSA */
	  IControlService ivControlSA = null;


	  static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) "
			+ "COPYRIGHT 2006, 2006.  All Rights Reserved. US Government Users restricted Rights - "
			+ "Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	
	/**
	 * Returns null when no monitored system service is found, "display_result" when reading the
	 * properties fails, and "" on success. Every exit path closes the tracker first.
	 */
	public String load(FacesContext context) {
		
		//get reference to the bundleContext
		if (this.ivBundleContext == null)
		{
			// Fetched once and then reused on later loads of the same bean.
			this.ivBundleContext = Activator.getDefault().getBundleContext();
		}
			
		// This bundle supplies only the Active and Suspended words. The variable is later
		// reassigned to the status bundle and then the software information bundle for the row
		// labels.
		ResourceBundle bundle 
			= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.index", context.getViewRoot()
					.getLocale());
		
		MonitoredSystemTracker tracker = new MonitoredSystemTracker(this.ivBundleContext);
		// A null reference means no monitored system is registered. ivSystemProperties is then
		// left as it was and no rows are rebuilt.
		ServiceReference sr = tracker.getServiceReference();
		
    	// If unable to retrieve monitored system reference, return
        if (sr == null)
		{
        	log.error("Monitored System unavailable");
        	tracker.close();
        	return null;
		}
        
		try
		{	
			// Each property is cast to String, so a property stored as another type throws
			// ClassCastException. The outer catch turns that into the "display_result" outcome.
			this.ivType = (String) sr.getProperty("system.ibm.machine.type");
			
			// Model look for ibm specific first and elsewhere
			this.ivModel = (String) sr.getProperty("system.ibm.machine.model");
			if(ivModel == null){
				// Used only when the machine-specific model property is absent.
				this.ivModel = (String) sr.getProperty("system.model");
			}
			this.ivSerial = (String) sr.getProperty("system.serial");
			this.ivName = (String) sr.getProperty("system.name");
			this.ivProcessorID = (String) sr.getProperty("system.processor.id");
			this.ivManufacturer = (String) sr.getProperty("system.manufacturer");

	        this.ivPartitionID = (String) sr.getProperty("system.partition.id");
	        if(this.ivPartitionID != null){
		        // A stored "-1" or " -1 " becomes "1". Any other value is read again and kept
		        // untrimmed, so " 3 " stays " 3 ". A missing property also defaults to "1" below.
		        this.ivPartitionID = (this.ivPartitionID.trim().equals("-1")) ? "1" : (String) sr
					.getProperty("system.partition.id");
	        } else {
	        	this.ivPartitionID = "1";
	        }
			
			this.ivOs = (String) sr.getProperty("system.os");
			// Defaults to empty, so the Entity ID row shows a non-breaking space when the transmit
			// manager service or its result is missing.
			this.ivEntityID = "";
			// get the TransmitManagerService
			BundleContext ctxt = Activator.getDefault().getBundleContext();
			ServiceReference ref = ctxt.getServiceReference(TransmitManagerService.class.getName());
			if (ref != null)
			{
				TransmitManagerService tms = (TransmitManagerService) ctxt.getService(ref);
				
				if (tms != null)
				{
					this.ivEntityID = tms.retrieveEntityID(null);
				}
				// Releases the service obtained from getService. This runs even when getService
				// returned null, because the reference itself was non-null.
				ctxt.ungetService(ref);
			}
			
			// Has its own try so that a version lookup failure only blanks the version row and
			// does not abort the whole load. On success the result is the version text, one space,
			// then the driver ID.
			try {
				Version v =  Version.productVersion();	
				String version = v.toString();
				String driver = v.getDriverId();
				this.ivVersionAndDriver =  version + " " + driver;
			} catch (Exception e) {
				log.error("Error getting the esa.utils.Version ", e);
				this.ivVersionAndDriver = "";
			}
			
			// Resolves the page's WelcomeScreenBean instance through the faces value binding, so
			// the daemon state comes from that bean rather than from here.
			WelcomeScreenBean welcomeScreenBean = (WelcomeScreenBean) context.getApplication()
			.createValueBinding("#{WelcomeScreenBean}")
			.getValue(context);
			// Must run before getDaemonRunning so the running flag is current when it is read.
			welcomeScreenBean.checkDaemonStatus(context);
			boolean daemonRunning = Boolean.valueOf(welcomeScreenBean.getDaemonRunning());
			
			// Any non-true result, including an unknown state, shows as Suspended.
			if(daemonRunning)
			{
				this.ivStatus = bundle.getString("Active");
			}
			else
			{// not running
				this.ivStatus = bundle.getString("Suspended");
			}

			
		}
		catch (Exception e)
		{	
			log.error("Load failure", e);
			tracker.close();
			return "display_result";
		}
		
		// The tracker is closed here only on the success path. The early return and the catch
		// block each close it themselves.
		tracker.close();
		bundle 
			= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", context.getViewRoot()
					.getLocale());
		
		// Fixed at ten slots for indices 0 to 9. Adding a row means enlarging this array as well.
		this.ivSystemProperties = new SystemProperty[10];
				
		// Each value passes through htmlSpace, so a null or blank property still gives a visible
		// cell instead of an empty one.
		this.ivSystemProperties[0] = new SystemProperty(bundle.getString("UserNameNoColon"), 
				htmlSpace(this.ivName));
	
		this.ivSystemProperties[1] = new SystemProperty(bundle.getString("TypeNoColon"), 
				htmlSpace(this.ivType));
		
		this.ivSystemProperties[2] = new SystemProperty(bundle.getString("ModelNoColon"), 
				htmlSpace(this.ivModel));

		this.ivSystemProperties[3] = new SystemProperty(bundle.getString("ProcessorIDNoColon"), 
				htmlSpace(this.ivProcessorID));
		
		this.ivSystemProperties[4] = new SystemProperty(bundle.getString("SerialNumberNoColon"), 
				htmlSpace(this.ivSerial));
		
		this.ivSystemProperties[5] = new SystemProperty(bundle.getString("ManufacturerNoColon"), 
				htmlSpace(this.ivManufacturer));
		
		this.ivSystemProperties[6] = new SystemProperty(bundle.getString("PartitionIDNoColon"), 
				htmlSpace(this.ivPartitionID));
		
		this.ivSystemProperties[7] = new SystemProperty(bundle.getString("OSNoColon"), 
				htmlSpace(this.ivOs));
		
        this.ivSystemProperties[8] = new SystemProperty(bundle.getString("EntityIDNoColon"), 
                htmlSpace(this.ivEntityID));
        
        // Only the Product Version label comes from the software information bundle. The other
        // nine labels come from the status bundle.
        bundle 
		= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.softwareInformation", context.getViewRoot()
				.getLocale());
		
    	this.ivSystemProperties[9] = new SystemProperty(bundle.getString("ProductVersion"), 
    			htmlSpace(this.ivVersionAndDriver));

				
		return "";
	}
	
	/**
	 * Null or whitespace-only text becomes a non-breaking space so the table cell still renders.
	 * Other text is returned untrimmed: "  " gives "&nbsp;", " a " gives " a ".
	 */
	public String htmlSpace(String initialString){
		if(initialString == null || initialString.trim().equals("")){
			
			return "&nbsp;";
		}
		else{
			return initialString;
		}

	}
	
	/**
	 * Starts navigation to the system properties view through the outcome
	 * "nav_to_system_properties", with no originating action. The returned "" is not itself used
	 * for navigation.
	 */
	public String navigateToPage()
	{
		FacesContext.getCurrentInstance().getApplication().getNavigationHandler().handleNavigation(
				FacesContext.getCurrentInstance(), null, "nav_to_system_properties");
		return "";
	
	}
	
	/**
	 * @return Type (1234-B5U)
	 */
	public String getType() {
		return this.ivType;
	}
	
	/**
	 * @param type
	 *            (1234-B5U)
	 */
	public void setType(String type)
	{
		this.ivType = type;
	}
	
	/**
	 * @return Name (User name)
	 */
	public String getName() {
		return this.ivName;
	}

	/**
	 * @return Model (B5U)
	 */
	public String getModel() {
		return this.ivModel;
	}

	/**
	 * @param model (B5U)
	 */
	public void setModel(String model) {
		this.ivModel = model;
	}
	/**
	 * @return serial (12345)
	 */
	public String getSerialNumber() {
		return this.ivSerial;
	}

	/**
	 * @param serial
	 */
	public void setSerialNumber(String serial) {
		this.ivSerial = serial;
	}
	/**
	 * @return Processor ID
	 */
	public String getProcessorID() {
		return this.ivProcessorID;
	}

	/**
	 * @return Manufacturer ("Intel")
	 */
	public String getManufacturer() {
		return this.ivManufacturer;
	}
	
	/**
	 * @return Partition ID
	 * returns the empty string instead of -1
	 */
	public String getPartitionID() {
		
		// Any value that contains "-1" is treated as invalid. For example "-12" gives "", while
		// "12" is returned unchanged. After load, a plain "-1" has already become "1".
		if(this.ivPartitionID == null || this.ivPartitionID.indexOf("-1") >= 0){
			//invalid case
			return "";
		} else {
			return this.ivPartitionID;
		}	
	}
	
	
	/**
	 * @return Entity ID
	 */
	public String getEntityID() {
		
		return this.ivEntityID;
	}

	/**
	 * @return OS
	 */
	public String getOperatingSystem() {
		return this.ivOs;
	}
	
	
	/**
	 * @return "Active"/"Suspended" depending on whether the daemon is running
	 * 
	 */
	public String getStatus() {
		return this.ivStatus;
	}
	/**
	 * @param status ("active"/"suspended")
	 */
	public void setStatus(String status){
		this.ivStatus = status;
	}
	/**
	 * @return an array of SystemProperty objects
	 */
	public SystemProperty[] getSystemProperties() {
		return this.ivSystemProperties;
	}	
	
	public String getStatusImageAggregate()
	{
		ResourceBundle bundle 
		= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
				.getCurrentInstance().getViewRoot().getLocale());
			
		int aggregate = 2;
		
		if (aggregate == 0) return bundle.getString("GoodIcon");
		if (aggregate == 1) return bundle.getString("BadIcon");
		if (aggregate == 2) return bundle.getString("WarningIcon");
		if (aggregate == 3) return bundle.getString("InfoIcon");
		return bundle.getString("BadIcon");

	}
	
	public String getDisplayableStatusAggregate()
	{
		ResourceBundle bundle 
		= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
				.getCurrentInstance().getViewRoot().getLocale());

		int aggregate = 2;
		
		if (aggregate == 0) return bundle.getString("AggregateStatusGood");
		if (aggregate == 1) return bundle.getString("AggregateStatusError");
		if (aggregate == 2) return bundle.getString("AggregateStatusWarning");
		
		return bundle.getString("AggregateStatusError");

	}
	
	public boolean isBooleanStatusProblemMonitoring()
	{
		return true;	
	}
	
	public String getStatusImageProblemMonitoring()
	{
		ResourceBundle bundle 
			= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
					.getCurrentInstance().getViewRoot().getLocale());
		
		boolean configured = true;
		
		if (configured) return bundle.getString("GoodIcon");
		
		return bundle.getString("BadIcon");

	}
	
	public String getDisplayableStatusProblemMonitoring()
	{
		ResourceBundle bundle 
			= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
					.getCurrentInstance().getViewRoot().getLocale());

        boolean configured = true;
		
		if (configured) return bundle.getString("ProblemMonitoringActive");
	
		return bundle.getString("ProblemMonitoringSuspended");

	}
	
	public boolean isBooleanStatusServiceInformation()
	{
		return true;	
	}
	
	public String getStatusImageServiceInformation()
	{
		ResourceBundle bundle 
		= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
				.getCurrentInstance().getViewRoot().getLocale());

		boolean  configured = true;
		
		if (configured) return bundle.getString("GoodIcon");
		
		return bundle.getString("BadIcon");

	}
	
	public String getDisplayableStatusServiceInformation()
	{
		ResourceBundle bundle 
		= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
				.getCurrentInstance().getViewRoot().getLocale());

        boolean configured = true;
		
		if (configured) return bundle.getString("ServiceInformationActive");
	
		return bundle.getString("ServiceInformationSuspended");

	}
	
	public boolean isBooleanStatusContact()
	{
		return true;	
	}
	
	public String getStatusImageContactConfigured()
	{		
		ResourceBundle bundle 
		= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
				.getCurrentInstance().getViewRoot().getLocale());
	
		boolean configured = true;
		
		if (configured) return bundle.getString("GoodIcon");
		
		return bundle.getString("BadIcon");
	}
	
	public String getDisplayableStatusContactConfigured()
	{
		ResourceBundle bundle 
		= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
				.getCurrentInstance().getViewRoot().getLocale());

		boolean configured = true;
		
		if (configured) return bundle.getString("ContactConfiguredComplete");
	
		return bundle.getString("ContactConfiguredIncomplete");
	}
	
	public boolean isBooleanStatusConnection()
	{
		return true;	
	}
	
	public String getStatusImageConnectionConfigured()
	{		
		ResourceBundle bundle 
		= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
				.getCurrentInstance().getViewRoot().getLocale());
		
		// 0 indicates a supported path is configured, 1 indicates an unsupported path,
		// 2 indicates no connection has been configured.
		int configured = 2; 
	
		// Restores the saved connectivity state before the paths are read, so the icon reflects
		// stored settings rather than whatever the shared manager last held in memory.
		ConnectivityPathManager connectivityPathManager = ConnectivityPathManagerFactory.getInstance();
		connectivityPathManager.restoreState();

		
		// first check the secondary path
		AbstractPath abstractPath = connectivityPathManager.getSecondaryPath();
		
		// Only a secondary path whose type is neither direct nor proxy changes the result, and it
		// sets 1. A missing secondary path leaves the default 2.
		if(abstractPath == null || abstractPath instanceof DirectPath || abstractPath instanceof ProxyPath){
			
		} else{
			// secondary path of an unsupported type
			configured = 1;
		}
		
		abstractPath = connectivityPathManager.getPrimaryPath();
		
		// A primary path, when present, overrides whatever the secondary path gave. For example, a
		// primary proxy path with a secondary path of another type gives 0 and the good icon. With
		// no primary and no secondary path the result stays 2, which shows the info icon.
		if(abstractPath != null){
			if((abstractPath instanceof DirectPath || abstractPath instanceof ProxyPath)){
				configured = 0; // true
			}
			else{
				// primary path of an unsupported type
				configured = 1;
			}
		}
		
		if (configured == 0) return bundle.getString("GoodIcon");
		if (configured == 1)return bundle.getString("BadIcon");
		if (configured == 2)return bundle.getString("InfoIcon");
		
		// default
		return bundle.getString("BadIcon");
	}
	
	public String getDisplayableStatusConnectionConfigured()
	{
		ResourceBundle bundle 
		= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
				.getCurrentInstance().getViewRoot().getLocale());


		// 0 indicates a supported path is configured, 1 indicates an unsupported path,
		// 2 indicates no connection has been configured.
		int configured = 2; 
	
		// Same decision as getStatusImageConnectionConfigured, so the text and the icon always
		// agree. 0 gives Complete, 1 gives Incomplete and 2 gives Declined.
		ConnectivityPathManager connectivityPathManager = ConnectivityPathManagerFactory.getInstance();
		connectivityPathManager.restoreState();

		
		// first check the secondary path
		AbstractPath abstractPath = connectivityPathManager.getSecondaryPath();
		
		if(abstractPath == null || abstractPath instanceof DirectPath || abstractPath instanceof ProxyPath){
			
		} else{
			// secondary path of an unsupported type
			configured = 1;
		}
		
		abstractPath = connectivityPathManager.getPrimaryPath();
		
		// The primary path decides whenever it exists. The secondary path only matters when there
		// is no primary, and then only to turn 2 into 1.
		if(abstractPath != null){
			if((abstractPath instanceof DirectPath || abstractPath instanceof ProxyPath)){
				configured = 0; // true
			}
			else{
				// primary path of an unsupported type
				configured = 1;
			}
		}
		if (configured == 0) return bundle.getString("ConnectionConfiguredComplete");
		
		if (configured == 1) return bundle.getString("ConnectionConfiguredIncomplete");
		
		if (configured == 2) return bundle.getString("ConnectionConfiguredDeclined");
	
		// default
		return bundle.getString("ConnectionConfiguredIncomplete");
		
		
	}
	
	public String getStatusImageHeartbeatIBM() 
	{
		ResourceBundle bundle 
			= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
					.getCurrentInstance().getViewRoot().getLocale());
		
		boolean HeartbeatSucess = false;
		boolean HeartbeatTried = false;
		boolean HeartbeatAllowed = false;
			
		if (!HeartbeatAllowed) return bundle.getString("InfoIcon");
		if (!HeartbeatTried) return bundle.getString("WarningIcon");
		if (HeartbeatSucess) return bundle.getString("GoodIcon");
		
		return bundle.getString("BadIcon");
	}
	
	public String getDisplayableStatusHeartbeatIBM()
	{
		ResourceBundle bundle 
			= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
					.getCurrentInstance().getViewRoot().getLocale());


		boolean HeartbeatSucess = false;
		boolean HeartbeatTried = false;
		boolean HeartbeatAllowed = false;
			
		if (!HeartbeatAllowed) return bundle.getString("HeartbeatStatusUnavailable");
		if (!HeartbeatTried) return bundle.getString("HeartbeatStatusUntried");
		if (HeartbeatSucess) return bundle.getString("HeartbeatStatusSuccess");
		
		return bundle.getString("HeartbeatStatusFailure");
	}
	
	public String getStatusImageHeartbeatAM() 
	{
		ResourceBundle bundle 
			= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
					.getCurrentInstance().getViewRoot().getLocale());
			
		boolean HeartbeatSucess = false;
		boolean HeartbeatTried = false;
			
		if (!HeartbeatTried) return bundle.getString("WarningIcon");
		if (HeartbeatSucess) return bundle.getString("GoodIcon");
		
		return bundle.getString("BadIcon");
	}
	
	public String getDisplayableStatusHeartbeatAM()
	{
		ResourceBundle bundle 
			= ResourceBundle.getBundle("com.ibm.esa.ui.bundles.status", FacesContext
					.getCurrentInstance().getViewRoot().getLocale());
			
		boolean HeartbeatSucess = false;
		boolean HeartbeatTried = false;
			
		if (!HeartbeatTried) return bundle.getString("AMStatusUntried");
		if (HeartbeatSucess) return bundle.getString("AMStatusSuccess");
		
		return bundle.getString("AMStatusFailure");
	}
	
	public boolean isCasAgent(){
		return false;
	}

}

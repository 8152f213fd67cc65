/*
 * Keeps up to three connectivity paths (primary, secondary, tertiary) in an in-memory table and
 * mirrors them in eccConnect.properties. Each slot's type is stored as ESA_DIRECT or ESA_PROXY
 * under its ESA_* key. run() calls restoreState(), which reads those keys, rebuilds each path and
 * hands it to the matching set method. Each set method first deletes the state of the path
 * previously stored in that slot, then records the new type and saves the path. On AIX every
 * public method except getAllPathes returns at once, and the getters return null.
 */
package com.ibm.esa.transmit.proxy.internal.ecc;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.util.Hashtable;

/**
 * Manages the primary, secondary and tertiary connectivity paths.
 **/
public final class ConnectivityPathManager {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 " +
			"(C) COPYRIGHT 2006, 2007.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication" +
			" or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	/**
	 * Keys into ivPathHashtable; they are separate from the ESA_* property names written to the
	 * file.
	 */
	private static String PRIMARY_KEY = "PRIMARY";
	private static String SECONDARY_KEY = "SECONDARY";
	private static String TERTIARY_KEY = "TERTIARY";
	public static String cvESAPrimary = "ESA_PRIMARY";
	public static String cvESASecondary= "ESA_SECONDARY";
	public static String cvESATertiary=	"ESA_TERTIARY";
	public static String cvESADirect = "ESA_DIRECT";
	public static String cvESAProxy= "ESA_PROXY";
	/**
	 * Slot priorities; a ProxyPath also gets its slot's value as its property id.
	 */
	public static final int PRIMARY_PRIORITY = 10;
	public static final int SECONDARY_PRIORITY	= 20;
	public static final int TERTIARY_PRIORITY = 30;
	/**
	 * Value forced into the MAX_CONNECTIVITY_CFG_LIST_SIZE property each time a path is written to
	 * the file.
	 */
	private static int MAX_CONNECTIVITY_CFG_LIST_SIZE = 31;

	private int NumberOfPathsSupported = 3;
	/**
	 * In-memory slot table keyed by PRIMARY_KEY, SECONDARY_KEY and TERTIARY_KEY; the initial
	 * capacity of 3 matches the three slots.
	 */
	private	Hashtable ivPathHashtable = new Hashtable(NumberOfPathsSupported);
  	private static String cvID = "com.ibm.esa.transmit.proxy.internal.ecc.ConnectivityPathManager" ;
	private static Log cvTraceObject = LogFactory.getLog(cvID);

    /**
     * Run method
     *
     * Loads the ConnectivityConfiguration from the property file and sets the
     *  configurations in the hashtable.
     */
	public void run()
	{
		restoreState();  //read in eccConnect.properties then setPrimary/Secondary/Tertiary
	}

	/**
	 * Get List of all configured Paths.
	 *
	 * @return Hashtable 	clone of ivPathHashtable that contains all configured paths
	 */
	public Hashtable getAllPathes()
	{
		// Hashtable.clone is shallow, so callers can add or remove entries without touching the
		// slots, but the AbstractPath objects themselves are shared.
		return (Hashtable) ivPathHashtable.clone();
	}

    /**
     * Checks if the Max Connectivity Configuration List Size Property exists
     * in the eccConnect.properties file. If it doesn't, the method will
     * create it and set it to MAX_CONNECTIVITY_CFG_LIST_SIZE. If it exists
     * with a different value, it is updated to MAX_CONNECTIVITY_CFG_LIST_SIZE.
     *
     * @param config Real object representation of eccConnect.properties file.
     */
	private void checkMaxConnectivityCfgListSizeProperty(Config config)
	{
		String maxConnectivityCfgListSize = null;

		cvTraceObject.info("existMaxConnectivityCfgListSizeProperty() Begin.");

		try{
			// Empty or blank counts as missing. Example: "  " is replaced by "31". The comparison
			// is on exact text, so "20" or " 31" is rewritten to "31".
			maxConnectivityCfgListSize = config.getProperty("MAX_CONNECTIVITY_CFG_LIST_SIZE");

			if(maxConnectivityCfgListSize == null || maxConnectivityCfgListSize.trim().length() == 0){
				cvTraceObject.info("existMaxConnectivityCfgListSizeProperty()" +
						" MAX_CONNECTIVITY_CFG_LIST_SIZE doesn't exist.");
				cvTraceObject.info("existMaxConnectivityCfgListSizeProperty()" +
						" will create it..." );

				config.setProperty("MAX_CONNECTIVITY_CFG_LIST_SIZE", String.valueOf(MAX_CONNECTIVITY_CFG_LIST_SIZE));
			}else{
				cvTraceObject.info("existMaxConnectivityCfgListSizeProperty()" +
						" The MAX_CONNECTIVITY_CFG_LIST_SIZE exists.");

				if(maxConnectivityCfgListSize.equals(String.valueOf(MAX_CONNECTIVITY_CFG_LIST_SIZE)) == false){
					cvTraceObject.info("existMaxConnectivityCfgListSizeProperty()" +
					" The property will be updated..." );

					config.setProperty("MAX_CONNECTIVITY_CFG_LIST_SIZE", String.valueOf(MAX_CONNECTIVITY_CFG_LIST_SIZE));
				}
			}
		}catch(ECCException e){
			cvTraceObject.fatal("existMaxConnectivityCfgListSizeProperty() " +
					e.getMessage(), e);
		}
		cvTraceObject.info("existMaxConnectivityCfgListSizeProperty() End.");
	}

    /**
     * This method removes the primary, secondary and tertiary entries
     * that are set to the Direct connectivity type.
     *
     * @param config Real object representation of eccConnect.properties file.
     */
	private void deleteAllDirectValues(Config config)
	{
		String primary;
		String secondary;
		String tertiary;

		cvTraceObject.info("deleteAllDirectValues() Begin.");

		try{
			primary = config.getProperty(cvESAPrimary);
			secondary = config.getProperty(cvESASecondary);
			tertiary = config.getProperty(cvESATertiary);

			// Only keys whose value is exactly ESA_DIRECT are removed; proxy entries stay, so
			// several slots may be proxies at once.
			if(primary != null && primary.equals(cvESADirect))
				config.removeProperty(cvESAPrimary);
			if(secondary != null && secondary.equals(cvESADirect))
				config.removeProperty(cvESASecondary);
			if(tertiary != null && tertiary.equals(cvESADirect))
				config.removeProperty(cvESATertiary);
		}catch(ECCException e){
			cvTraceObject.error("deleteAllDirectValues() " +
					e.getMessage(), e);
		}
		cvTraceObject.info("deleteAllDirectValues() End.");
	}

    /**
     * This method sets the primary connectivity configuration.
     * In case that the same path has been already saved, it will remove it and
     *  add the new one.
     *
     * @param ap AbstractPath object, it could be DirectPath or ProxyPath.
     */
	public void setPrimaryPath(AbstractPath ap)
	{
		// Three phases: clear the in-memory slot, delete the state of whatever path the file
		// records for this slot, then persist the new path and put it in the table.
		String os_name = System.getProperty("os.name");
		AbstractPath dp = null;
	    Config config = new Config();
	    String propConnectivity = null;

		cvTraceObject.info("setPrimaryPath() Begin.");
		if(os_name.equals("AIX")){
			cvTraceObject.info("setPrimaryPath() Aix doesn't use CM code.");
			return;
		}

		// Removed before any file work, so the slot stays empty if ap is null.
		ivPathHashtable.remove(PRIMARY_KEY);

		try{
			// Read-only load; the false flag is used where no unlock follows, unlike the
			// true-flagged loads below.
			config.load("eccConnect.properties", false);
			propConnectivity = config.getProperty(cvESAPrimary);

			if(propConnectivity != null){
				if(propConnectivity.equals(cvESADirect)){
					// DirectPath is built without a slot argument, so the restored object tells
					// which priority it was saved under. Its state is only deleted when that is
					// 10, leaving a direct path that belongs to another slot in place.
					dp = new DirectPath();
					dp.restoreState();
					if(dp.getPriority() == PRIMARY_PRIORITY)
					{
						((DirectPath)dp).deleteState();
					}
				}
				if(propConnectivity.equals(cvESAProxy)){
					// A proxy path's state is looked up by slot priority, so the stored primary
					// proxy is always deleted here.
					dp = new ProxyPath(PRIMARY_PRIORITY);
					dp.restoreState();					
					((ProxyPath)dp).deleteState();
				}
			}
		}catch(ECCException e){
			cvTraceObject.fatal("setPrimaryPath() " +
					e.getMessage(), e);
		}

		// With null, the previous path's state has been deleted and the slot stays empty, but the
		// ESA_PRIMARY key in the file is left as it was.
		if(ap == null)
			return;

		if(ap instanceof DirectPath)
		{
		    try{
		    	cvTraceObject.info("setPrimaryPath()" +
		    	" Adding a " +
				"Direct path as a Primary configuration..." );

			    ((DirectPath) ap).setPriority(PRIMARY_PRIORITY);
				// Only a direct path is forced allowed and enabled; a proxy path keeps its own
				// flags.
				ap.setAllowed(true);
				ap.setEnabled(true);

				// The true-flagged load is paired with config.unlock() in the finally block, so
				// the unlock runs even when store or saveState throws.
				config.load("eccConnect.properties",true);
				checkMaxConnectivityCfgListSizeProperty(config);
			  	// Clearing every ESA_DIRECT value before writing this one means that, after the
			  	// store, only ESA_PRIMARY names the direct type. Example: file has
			  	// ESA_PRIMARY=ESA_PROXY and ESA_SECONDARY=ESA_DIRECT; the secondary key is
			  	// removed, and ESA_PRIMARY becomes ESA_DIRECT.
			  	deleteAllDirectValues(config);

				config.setProperty(cvESAPrimary, cvESADirect);
				// The type is stored in the file before the path saves its own state.
				config.store(true);
				ap.saveState();
		    }catch(ECCException e){
		    	cvTraceObject.fatal("setPrimaryPath() " +
		    			e.getMessage(), e);
		    }finally{
		    	config.unlock();
		    }
		}

		// An ap that is neither DirectPath nor ProxyPath skips both blocks, writes nothing to the
		// file, and is still put in the table below.
		if(ap instanceof ProxyPath)
		{
			((ProxyPath)ap).setPropertyId(PRIMARY_PRIORITY);

		    try{
		    	cvTraceObject.info("setPrimaryPath()" +
		    			" Adding a " +
		    			"Proxy path as a Primary configuration..." );

				((ProxyPath) ap).setPriority(PRIMARY_PRIORITY);

				config.load("eccConnect.properties",true);
				checkMaxConnectivityCfgListSizeProperty(config);

				config.setProperty(cvESAPrimary, cvESAProxy);
				config.store(true);
				ap.saveState();
		    }catch(ECCException e){
		    	cvTraceObject.fatal("setPrimaryPath() " +
		    			e.getMessage(), e);
		    }finally{
		    	config.unlock();
		    }
		}

		// Runs even when persisting failed with an ECCException, so the table can hold a path that
		// the file does not record.
		ivPathHashtable.put(PRIMARY_KEY, ap);
		cvTraceObject.info("setPrimaryPath() End.");
	}

    /**
     * This method returns the primary connectivity configuration.
     *
     * @return AbstractPath object, it could be DirectPath or ProxyPath
     */
	public AbstractPath getPrimaryPath()
	{
        String os_name = System.getProperty("os.name");

		// Returns null on AIX even if the table has an entry.
		if(os_name.equals("AIX")){
			cvTraceObject.info("getPrimaryPath() Aix doesn't use CM code.");
			return null;
		}

		return (AbstractPath) ivPathHashtable.get(PRIMARY_KEY);
	}

	/**
     * This method sets the secondary connectivity configuration.
     * In case that the same path has been already saved, it will remove it and
     *  add the new one.
     *
     * @param ap AbstractPath object, it could be DirectPath or ProxyPath.
     */
	public void setSecondaryPath(AbstractPath ap)
	{
        // Same three phases as setPrimaryPath, using ESA_SECONDARY and SECONDARY_PRIORITY (20).
        String os_name = System.getProperty("os.name");
		AbstractPath dp = null;
	    Config config = new Config();
	    String propConnectivity = null;

		cvTraceObject.info("setSecondaryPath() Begin.");

		if(os_name.equals("AIX")){
			cvTraceObject.info("setSecondaryPath() Aix doesn't use CM code.");
			return;
		}

		ivPathHashtable.remove(SECONDARY_KEY);

		try{
			config.load("eccConnect.properties", false);
			propConnectivity = config.getProperty(cvESASecondary);

			if(propConnectivity != null){
				if(propConnectivity.equals(cvESADirect)){
					dp = new DirectPath();
					dp.restoreState();
					// The stored direct path is deleted only if it was saved with priority 20.
					if(dp.getPriority() == SECONDARY_PRIORITY)
					{
						((DirectPath)dp).deleteState();
					}
				}
				if(propConnectivity.equals(cvESAProxy)){
					dp = new ProxyPath(SECONDARY_PRIORITY);
					dp.restoreState();					
					((ProxyPath)dp).deleteState();
				}
			}
		}catch(ECCException e){
			cvTraceObject.fatal("setSecondaryPath() " +
					e.getMessage(), e);
		}

		if(ap == null)
			return;

		if(ap instanceof DirectPath)
		{
		    try{
		    	cvTraceObject.info("setSecondaryPath()" +
		    	" Adding a " +
		    			"Direct path as a Secondary configuration..." );

			    ((DirectPath) ap).setPriority(SECONDARY_PRIORITY);
				ap.setAllowed(true);
				ap.setEnabled(true);

				config.load("eccConnect.properties",true);
				checkMaxConnectivityCfgListSizeProperty(config);
				// Removes every ESA_DIRECT value, including one held by the primary key, before
				// ESA_SECONDARY takes the direct type.
				deleteAllDirectValues(config);

				config.setProperty(cvESASecondary, cvESADirect);
				config.store(true);
				ap.saveState();
		    }catch(ECCException e){
		    	cvTraceObject.fatal("setSecondaryPath() " +
		    			e.getMessage(), e);
		    }finally{
		    	config.unlock();
		    }
		}

		if(ap instanceof ProxyPath)
		{
			((ProxyPath)ap).setPropertyId(SECONDARY_PRIORITY);

		    try{
		    	cvTraceObject.info("setSecondaryPath()" +
		    			" Adding a " +
		    			"Proxy path as a Secondary configuration..." );

				((ProxyPath) ap).setPriority(SECONDARY_PRIORITY);

				config.load("eccConnect.properties",true);
				checkMaxConnectivityCfgListSizeProperty(config);

				config.setProperty(cvESASecondary, cvESAProxy);
				config.store(true);
				ap.saveState();
		    }catch(ECCException e){
		    	cvTraceObject.fatal("setSecondaryPath() " +
		    			e.getMessage(), e);
		    }finally{
		    	config.unlock();
		    }
		}

		// As in setPrimaryPath, the path is put in the table even if saving it failed.
		ivPathHashtable.put(SECONDARY_KEY, ap);
		cvTraceObject.info("setSecondaryPath() End.");
	}

	/**
     * This method returns the secondary connectivity configuration.
     *
     * @return AbstractPath object, it could be DirectPath or ProxyPath
     */
	public AbstractPath getSecondaryPath()
	{
		String os_name = System.getProperty("os.name");

		if(os_name.equals("AIX")){
			cvTraceObject.info("getSecondaryPath() Aix doesn't use CM code.");
			return null;
		}

		return (AbstractPath) ivPathHashtable.get(SECONDARY_KEY);
	}

	/**
     * This method sets the tertiary connectivity configuration.
     * In case that the same path has been already saved, it will remove it and
     *  add the new one.
     *
     * @param ap AbstractPath object, it could be DirectPath or ProxyPath.
     */
	public void setTertiaryPath(AbstractPath ap)
	{
		// Same three phases as setPrimaryPath, using ESA_TERTIARY and TERTIARY_PRIORITY (30).
		String os_name = System.getProperty("os.name");
		AbstractPath dp = null;
	    Config config = new Config();
	    String propConnectivity = null;

		cvTraceObject.info("setTertiaryPath() Begin.");

		if(os_name.equals("AIX")){
			cvTraceObject.info("setTertiaryPath() Aix doesn't use CM code.");
			return;
		}

		ivPathHashtable.remove(TERTIARY_KEY);

		try{
			config.load("eccConnect.properties", false);
			propConnectivity = config.getProperty(cvESATertiary);

			if(propConnectivity != null){
				if(propConnectivity.equals(cvESADirect)){
					dp = new DirectPath();
					dp.restoreState();
					// The stored direct path is deleted only if it was saved with priority 30.
					if(dp.getPriority() == TERTIARY_PRIORITY)
					{
						((DirectPath)dp).deleteState();
					}
				}
				if(propConnectivity.equals(cvESAProxy)){
					dp = new ProxyPath(TERTIARY_PRIORITY);
					dp.restoreState();					
					((ProxyPath)dp).deleteState();
				}
			}
		}catch(ECCException e){
			cvTraceObject.fatal("setTertiaryPath() " +
				    			e.getMessage(), e);
		}

		// Passing null leaves the tertiary slot empty in memory.
		if(ap == null)
			return;

		if(ap instanceof DirectPath)
		{
			try{
				cvTraceObject.info("setTertiaryPath()" +
		    	" Adding a " +
		    			"Direct path as a Tertiary configuration..." );

				((DirectPath) ap).setPriority(TERTIARY_PRIORITY);
				ap.setAllowed(true);
				ap.setEnabled(true);

				config.load("eccConnect.properties",true);
				checkMaxConnectivityCfgListSizeProperty(config);
    			// Removes every ESA_DIRECT value before ESA_TERTIARY takes the direct type.
    			deleteAllDirectValues(config);

				config.setProperty(cvESATertiary, cvESADirect);
				config.store(true);
				ap.saveState();
			}catch(ECCException e){
				cvTraceObject.fatal("setTertiaryPath() " +
							e.getMessage(), e);
		    }finally{
		    	config.unlock();
		    }
		}

		if(ap instanceof ProxyPath)
		{
			((ProxyPath)ap).setPropertyId(TERTIARY_PRIORITY);

		    try{
		    	cvTraceObject.info("setTertiaryPath()" +
		    			" Adding a " +
		    			"Proxy path as a Tertiary configuration..." );

				((ProxyPath) ap).setPriority(TERTIARY_PRIORITY);

				config.load("eccConnect.properties",true);
				checkMaxConnectivityCfgListSizeProperty(config);

				config.setProperty(cvESATertiary, cvESAProxy);
				config.store(true);
				ap.saveState();
		    }catch(ECCException e){
		    	cvTraceObject.fatal("setTertiaryPath() " +
		    			e.getMessage(), e);
		    }finally{
		    	config.unlock();
		    }
		}

		// The table entry is set whether or not the file was updated.
		ivPathHashtable.put(TERTIARY_KEY, ap);
		cvTraceObject.info("setTertiaryPath() End.");
	}

    /**
     * This method returns the tertiary connectivity configuration.
     *
     * @return AbstractPath object, it could be DirectPath or ProxyPath
     */
	public AbstractPath getTertiaryPath()
	{
		String os_name = System.getProperty("os.name");

		if(os_name.equals("AIX")){
			cvTraceObject.info("getTestiartPath() Aix doesn't use CM code.");
			return null;
		}

		return (AbstractPath) ivPathHashtable.get(TERTIARY_KEY);
	}

/**
 * This method records the type of each configured path in the
 * eccConnect.properties file and saves the state of each path.
 * Nothing is saved on AIX.
 */
	public void saveState()
	{
		// One Config object is reused for all three slots; each slot reloads the file inside its
		// own synchronized block, and the single unlock in the finally block runs once at the end.
		Config config = new Config();
		// Lets the max-size property be checked by the first slot that is present rather than by
		// every slot.
		boolean maxConnPropertyChecked = false;
		AbstractPath ap = null;
		String os_name = System.getProperty("os.name");

		if(os_name.equals("AIX")){
			cvTraceObject.info("saveState() Aix doesn't use CM code.");
			return;
		}

		try{
			cvTraceObject.info("saveState() Begin.");

			/*
			 * Saving Primary Path configuration
			 */

			ap = getPrimaryPath();

			if(ap != null)
			{
				// Load, change and store run under Config.SYNCOBJ, so the read-modify-write of the
				// file does not interleave with other holders of that lock; the path's own
				// saveState runs after the lock is released.
				synchronized(Config.SYNCOBJ){
					config.load("eccConnect.properties",true);
					checkMaxConnectivityCfgListSizeProperty(config);
					maxConnPropertyChecked = true;

					if(ap instanceof DirectPath){
						cvTraceObject.info("saveState()" +
								" Saving a " +
								"Direct path configuration as a Primary one..." );

						config.setProperty(cvESAPrimary, cvESADirect);
					}

					if(ap instanceof ProxyPath){
						cvTraceObject.info("saveState()" +
								" Saving a " +
								"Proxy path configuration as a Primary one..." );

						config.setProperty(cvESAPrimary, cvESAProxy);
					}
					config.store(true);
				}
				// Unlike the set methods, nothing is deleted first and no direct values are
				// cleared; only the slot's type key is rewritten.
				ap.saveState();
			}

			/*
			 * Saving Secondary Path configuration
			 */

			ap = getSecondaryPath();

			if(ap != null)
			{
				synchronized(Config.SYNCOBJ){

					config.load("eccConnect.properties",true);

					// Skipped when the primary block already ran the check in this call.
					if(maxConnPropertyChecked == false){
						checkMaxConnectivityCfgListSizeProperty(config);
						maxConnPropertyChecked = true;
					}

					if(ap instanceof DirectPath){
						cvTraceObject.info("saveState()" +
								" Saving a " +
								"Direct path configuration as a Secondary one..." );

						config.setProperty(cvESASecondary, cvESADirect);
					}

					if(ap instanceof ProxyPath){
						cvTraceObject.info("saveState()" +
								" Saving a " +
								"Proxy path configuration as a Secondary one..." );

						config.setProperty(cvESASecondary, cvESAProxy);
					}
					config.store(true);
				}
				ap.saveState();
			}

			/*
			 * Saving Tertiary Path configuration
			 */

			ap = getTertiaryPath();

			if(ap != null)
			{
				synchronized(Config.SYNCOBJ)
				{
					config.load("eccConnect.properties",true);

					// The tertiary block runs the check only if neither earlier block did.
					if(maxConnPropertyChecked == false){
						checkMaxConnectivityCfgListSizeProperty(config);
					}

					if(ap instanceof DirectPath){
						cvTraceObject.info("saveState() " +
								"Saving a " +
								"Direct path configuration as a Tertiary one..." );

						config.setProperty(cvESATertiary, cvESADirect);
					}

					if(ap instanceof ProxyPath){
						cvTraceObject.info("saveState()" +
								" Saving a " +
								"Proxy path configuration as a Tertiary one..." );

						config.setProperty(cvESATertiary, cvESAProxy);
					}
					config.store(true);
				}
				ap.saveState();
			}
		}catch (ECCException e){
			cvTraceObject.fatal("saveState() " +
								e.getMessage(), e);
		}finally{
			config.unlock();
		}
		cvTraceObject.info("saveState() End.");
	}

	/**
	 * The restoreState method restores the Configuration path hashtable  by reading the property file for
	 *  the defaults configuration path that got saved in the property file.
	 */
	public void restoreState()
	{
		Config config = new Config();
		String propPrimary = null;
		String propSecondary = null;
		String propTertiary = null;
		DirectPath dp = null;
		ProxyPath pp = null;
		String os_name = System.getProperty("os.name");
      	
        if(os_name.equals("AIX")){
        	cvTraceObject.info("restoreState() Aix doesn't use CM code.");
        	return;
        }
        	
        try{
			cvTraceObject.info("restoreState() Begin.");

			// Read-only load; all three keys are read before any set method reloads and changes
			// the file.
			config.load("eccConnect.properties", false);

			/*
			 * Reading the configured path types
			 */

			propPrimary = config.getProperty(cvESAPrimary);
			propSecondary = config.getProperty(cvESASecondary);
			propTertiary = config.getProperty(cvESATertiary);

        }catch (ECCException ce){
        	cvTraceObject.fatal("restoreState() " +
					ce.getMessage(), ce);
        	cvTraceObject.fatal("restoreState() Ending method...");
			return;
        }

        // Missing or blank values are skipped, and any value other than ESA_DIRECT or ESA_PROXY
        // restores nothing for that slot.
        if(propPrimary != null && propPrimary.trim().length() > 0){
        	cvTraceObject.info("restoreState()" +
		      			" Restoring the primary configuration: " +
		      			propPrimary);
        	if(propPrimary.equals(cvESADirect)){
        		dp = new DirectPath();
        		// The path restores its state before setPrimaryPath runs, because that method
        		// deletes the stored state for this slot before ap.saveState writes the restored
        		// object back.
        		dp.restoreState();
        		setPrimaryPath(dp);
        	}
        	if(propPrimary.equals(cvESAProxy)){
        		// A proxy path is built with its slot priority so that it reads that slot's stored
        		// state.
        		pp = new ProxyPath(PRIMARY_PRIORITY);
        		pp.restoreState();
        		setPrimaryPath(pp);
        	}
        }

        if(propSecondary != null && propSecondary.trim().length() > 0){
        	cvTraceObject.info("restoreState()" +
			      			" Restoring the secondary configuration: " +
			      			propSecondary);
        	if(propSecondary.equals(cvESADirect)){
        		dp = new DirectPath();
        		dp.restoreState();
        		// setSecondaryPath also clears any other ESA_DIRECT value in the file before
        		// recording this one.
        		setSecondaryPath(dp);
        	}
        	if(propSecondary.equals(cvESAProxy)){
        		pp = new ProxyPath(SECONDARY_PRIORITY);
        		pp.restoreState();
        		setSecondaryPath(pp);
        	}
        }

        if(propTertiary != null && propTertiary.trim().length() > 0){
        	cvTraceObject.info("restoreState() Restoring the tertiary configuration: " +
			      			propTertiary);
        	if(propTertiary.equals(cvESADirect)){
        		dp = new DirectPath();
        		dp.restoreState();
        		setTertiaryPath(dp);
        	}
        	// The tertiary slot is restored last, after the primary and secondary slots have
        	// already rewritten the file.
        	if(propTertiary.equals(cvESAProxy)){
        		pp = new ProxyPath(TERTIARY_PRIORITY);
        		pp.restoreState();
        		setTertiaryPath(pp);
        	}
        }
        cvTraceObject.info("restoreState() End.");
	}
}

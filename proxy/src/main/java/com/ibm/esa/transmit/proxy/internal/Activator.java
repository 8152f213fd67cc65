package com.ibm.esa.transmit.proxy.internal;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Dictionary;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Plug-in activator. Except on AIX, it prepares the ECC and proxy data directories, builds the
 * classpath and JVM path for the ECC proxy subprocess, and runs the path and proxy managers. It
 * also tracks the configuration admin service and starts the primary, secondary and tertiary path
 * configurations.
 */
public class Activator extends Plugin implements ServiceTrackerCustomizer {

    private static final String COPYRIGHT = "Licensed Materials - Property of Acme, 5722-SSI, 5765-E73, 5639-N89 "
            + "(C) COPYRIGHT 2006, 2007.  "
            + "All Rights Reserved. US Government Users restricted Rights - "
            + "Use, Duplication or Disclosure restricted by GSA ADP Schedule "
            + "Contract with Acme.";

    /**
     * These jars are taken from the ECC bundle's lib directory and come first in the proxy
     * classpath, in this order.
     */
    private static final String[] SMALLEST_ECC_CLASSPATH = { "CommonServices.jar",
    		"ConnectivityServices.jar",
    		"ibmxmlcrypto.jar",
    		"xmldsig.jar",
    };

    private static String pluginsPath = null;

    private static String eccLibPath = null;
    private static String coreBundlePath = null;
    private static String sysmgmtLibPath = null;
    private static String proxyBundlePath = null;

    private static final String proxyBundleSymbolicName = "com.ibm.esa.transmit.proxy";
    private static final String eccBundleSymbolicName = "com.ibm.ecc.common";
    private static final String coreBundleSymbolicName = "com.ibm.esa.core";
    private static final String sysmgmtBundleSymbolicName = "com.ibm.sysmgmt.sysctxt";
    
    private static String cvID = "com.ibm.esa.transmit.proxy.internal.Activator";

    private static Log cvTraceObject = LogFactory.getLog(cvID);

    private static Activator plugin;

    // holds the ConnectivityService instance.
    private ConnectivityService ivConnectivityService;

    // Variable holds the ECC data directory used as the plug-in directory.
    private static String cvPluginDirectory = null;

    // Variable contains the root ECC directory of ECC install.
    private static String eccRootDirectory = null;

    // Variable contains the path to where the platformextension.properties
    // file for transmit is stored.
    private static String cvRepositoryPath = null;
    
    private static String cvProxyRepositoryPath = null;
    
    // Variable holds the root ECC directory for the proxy.
    private static String cvProxyECCPath = null;
    
    //Variable holds the configAdmin service
    private ServiceTracker ivServiceTrackerConfigAdmin;
    
    //Variable holds the primary path configuration
    private PrimaryPathConfiguration ivPrimaryPath;
    
    //Variable holds the secondary path configuration
    private SecondaryPathConfiguration ivSecondaryPath;
    
    //Variable holds the tertiary path configuration
    private TertiaryPathConfiguration ivTertiaryPath;
    
    //Path to the JVM
    private String ivJVMDirectory = "";
    
    private static final String REPOSITORY_NAME = "PlatformExtension.properties";
    
    private ConfigurationAdmin configAdmin = null;

    private ServiceTracker configTracker;

    private BundleContext context = null;
    
    public static final String DELETE_CREDENTIALS="DELETE_CREDENTIALS";

	/**
	 * getDefault returns this instance until stop sets it back to null.
	 */
	public Activator() {
		 plugin = this;
	}

    //build the classpath for the ecc proxy subprocess from the installed bundles
    private void setClasspathForECCProxy(){
        String basePath = getStateLocation().toFile().getParent();
    	   	
        /* Determine the platform-specific classpath separator char */
        String psp = System.getProperty("path.separator");
        String fsp = System.getProperty("file.separator");
                
        // Goes five levels above the parent of the state location, then into apps/eclipse/plugins.
        // For example, a parent of /a/b/c/d/e/f gives /a/apps/eclipse/plugins.
        pluginsPath = basePath + fsp + ".." + fsp + ".." + fsp + ".." + fsp + ".." + fsp+ ".." + fsp + "apps" + fsp + "eclipse" + fsp + "plugins";
    	    	
    	// Each path is built from a bundle's symbolic name and its Bundle-Version header,
    	// following the name_version layout under plugins.
    	Bundle[] allBundle = context.getBundles();
    	for (Bundle b : allBundle) {
    		String symbolicName = b.getSymbolicName();
    		String version = (String) b.getHeaders().get("Bundle-Version");
    		
    		if (symbolicName.equals(Activator.eccBundleSymbolicName)) {
    			// the ECC bundle version is fixed
    			version = "1.5";
    			eccLibPath = pluginsPath + fsp + Activator.eccBundleSymbolicName + "_" + version + fsp + "lib";
    			System.out.println("ECC LIB PATH = " + eccLibPath);
    		}
    		else if (symbolicName.equals(Activator.coreBundleSymbolicName)) {
    			coreBundlePath = pluginsPath + fsp + Activator.coreBundleSymbolicName + "_" + version + ".jar";
    			System.out.println("CORE BUNDLE PATH = " + coreBundlePath);
    		}
    		else if (symbolicName.equals(Activator.sysmgmtBundleSymbolicName)) {
    			sysmgmtLibPath = pluginsPath + fsp + Activator.sysmgmtBundleSymbolicName + "_" + version + fsp + "classes" + fsp + "SystemContext.jar";
    			System.out.println("SYS BUNDLE PATH = " + sysmgmtLibPath);
    		}
       		else if (symbolicName.equals(Activator.proxyBundleSymbolicName)) {
    			proxyBundlePath = pluginsPath + fsp + Activator.proxyBundleSymbolicName + "_" + version + ".jar";
    			System.out.println("PROXY BUNDLE PATH = " + proxyBundlePath);
    		}
       		
    		// Scanning stops once all four paths are known. These fields are static and are never
    		// reset, so values left by an earlier start also satisfy this test.
    		if (eccLibPath != null && coreBundlePath != null && sysmgmtLibPath != null && proxyBundlePath != null) {
    			break;
    		}
    	}
        	
    	// The order is the four ECC jars, the core bundle jar, SystemContext.jar, then the proxy
    	// bundle jar, all joined with path.separator. On Linux that gives
    	// .../lib/CommonServices.jar:...:.../com.ibm.esa.transmit.proxy_<version>.jar, with no
    	// trailing separator.
    	String classPath = "";
    	for (String jar : SMALLEST_ECC_CLASSPATH) {
    		classPath += eccLibPath + fsp + jar;
    		classPath += psp;
    	}
    	classPath += coreBundlePath + psp;
    	classPath += sysmgmtLibPath + psp;
    	classPath += proxyBundlePath;

        cvTraceObject.debug("start() Classpath will be used by ServiceProxy class: " + classPath);

        // start calls this before the proxy manager factory is run, so the classpath is already
        // set when run is called.
        ServiceProxyManagerFactory.getInstance().setClassPath(classPath);
        
    }

    public void start(BundleContext context) throws Exception {
    	
    	cvTraceObject.debug("ENTRY start() com.ibm.esa.transmit.proxy.internal.Activator");

        // getStateLocation, used below and in the classpath and JVM lookups, relies on the bundle
        // that Plugin.start records.
        super.start(context);
        
        // setClasspathForECCProxy and addingService read this field, so it must be set before
        // either of them runs.
        this.context = context;        
        
        // This is an exact, case-sensitive match on "AIX". On AIX, only super.start runs.
        String osName = System.getProperty("os.name");
    	// Nothing is set up when running on AIX.
    	if (!osName.equals("AIX")) {

    	
            //Variable holds the eccRoot Directory.
            File eccDirectory;
            
            //Variable holds the parent folder of the plug-in state location 
            //for the plug-in
            File plugInHome = getStateLocation().toFile().getParentFile();
            
            // The ECC root and the plug-in directory are both <state location
            // parent>/com.ibm.esa.x86/ecc.
            eccDirectory = new File(new File(plugInHome, "com.ibm.esa.x86"), "ecc");
            if (!eccDirectory.exists()) {
                cvTraceObject.debug("ENTRY start() mkdirs");
                eccDirectory.mkdirs();
            }      

            //Proxy ecc directory created under main eccDirectory.
            File proxyEccDirectory = new File(eccDirectory, "proxy");
    
            //Variable contains the root ECC directory of ECC install
            eccRootDirectory = eccDirectory.getAbsolutePath();
            
            cvPluginDirectory = eccDirectory.getAbsolutePath();
    
            // Setup the eccConnect.properties file.
            cvTraceObject.debug("start() Setup the eccConnect.properties file.");
            ConnectivityHelper.initECC(context, eccDirectory);
            
            // Set the root data directory to plug-in location.
    
            try {
            	// Setup the root data directory.
            	cvTraceObject.debug("start() Setting the ECC Root Directory.");
                // A failure here is only logged. start carries on and still runs the managers and
                // the path configurations.
                Config.setRootDataDirectory(eccDirectory);
            } catch (ECCException e) {
                cvTraceObject.fatal("ECC setup failed: " + e.getMessage(), e);
            } finally {
                cvTraceObject.info("ECC setup successful.");
            }
            
            //Service and Support proxy for ECC local store
            if (proxyEccDirectory.exists() == false) {
            	proxyEccDirectory.mkdirs();
            }
            // There are two copies of the repository file: one in the ECC directory for this
            // process, and one under proxy for the subprocess.
            File repositoryLocation = new File(eccDirectory, REPOSITORY_NAME); 
            File proxyRepositoryLocation = new File(proxyEccDirectory, REPOSITORY_NAME);
            cvRepositoryPath = repositoryLocation.getAbsolutePath();
            cvTraceObject.info("start() Set the repository location to the PlatformExtensions class: " + cvRepositoryPath);
            System.out.println("****************** "+cvRepositoryPath);
            
            cvProxyRepositoryPath = proxyRepositoryLocation.getAbsolutePath();
            
            cvProxyECCPath = proxyEccDirectory.getAbsolutePath();
                                                
            //set the classpath and jvm path to run the ecc proxy subprocess
            setClasspathForECCProxy();
            cvTraceObject.debug("start() JVM path to use: " + getJVMDirectory());
            // The JVM path and the classpath are both handed to the factory before it is run.
            ServiceProxyManagerFactory.getInstance().setJVMPath(getJVMDirectory());     
      
            // The managers run only after the ECC directories, classpath and JVM path are set.
            ConnectivityPathManagerFactory.getInstance().run();
            ServiceProxyManagerFactory.getInstance().run();
            
            // This tracker has no customizer. Callers reach it through
            // getServiceTrackerConfigAdmin.
            ivServiceTrackerConfigAdmin = new ServiceTracker(context, IConfigurationAdmin.class.getName(), null);
            ivServiceTrackerConfigAdmin.open();
            
            ivConnectivityService = new ConnectivityService(context);

            // This tracker uses this activator as its customizer, so addingService stores the
            // first matching service.
            this.configTracker = new ServiceTracker(context, IConfigurationAdmin.class.getName(), this);
            
            this.configTracker.open();        
            
            // The path configurations start last, once the ECC setup and both trackers are in
            // place.
            startServices(context );
    	}
    	cvTraceObject.error("EXIT start() com.ibm.esa.transmit.proxy.internal.Activator");
    }
    
    //return path to the root directory of the ECC install
    public static String getECCRootDirectory() {
        // Returns null until start has run on a system other than AIX. The same holds for the
        // other static path getters below.
        return eccRootDirectory;
    }

    /**
     * Get the path to ECC where the platform_extensions file is located.
     * 
     * @return path where the platform extension properties file is located.
     */
    public static String getRepositoryPath() {
        return cvRepositoryPath;
    }
    
    /**
     * Get the root ECC directory for the proxy.
     * 
     * @return path of the proxy ECC directory.
     */
    public static String getProxyECCPath() {
        return cvProxyECCPath;
    }
    
    /**
     * Get the platform extension properties path for the ECC Proxy subprocess.
     * 
     * @return path where the platform extension properties file is located.
     */
    public static String getProxyRepositoryPath() {
        return cvProxyRepositoryPath;
    }

    /**
     * Get the plugin directory path for the plugin.
     * 
     * @return path to directory where plug-in was installed.
     */
    public static String getPluginDirectory() {
        return cvPluginDirectory;
    }
 
    public static void setPluginDirectory() {
    }

    //Get the JVM directory path
	private String getJVMDirectory() {
		// If JAVA_HOME is set it wins; for example, /opt/java gives /opt/java/bin/java. Otherwise
		// the path is taken from seven levels above the state location.
		cvTraceObject.error("ENTRY getJVMDirectory() 1");
		String jvmDirectory = ""; 
		String dir = "";
		
		//is JAVA_HOME set as a System variable? if so then use it
		if((jvmDirectory = System.getenv("JAVA_HOME"))!= null) {
			cvTraceObject.error("ENTRY getJVMDirectory() 2");
	        //Hold the path where JVM is located. Location will depend on platform running on
	        cvTraceObject.info("setJVMDirectory() Path to set for running the JVM is: " + jvmDirectory);
	        dir = jvmDirectory +   File.separator +  "bin" + File.separator + "java";
			cvTraceObject.info("setJVMDirectory() End");
	        return dir;
		}
		cvTraceObject.error("ENTRY getJVMDirectory() 3");
		File directory = getStateLocation().toFile();
		cvTraceObject.error("ENTRY getJVMDirectory() 4");
		// This climbs seven parents. For example, /s1/s2/s3/s4/s5/s6/s7/s8 becomes /s1, and on
		// Windows or Linux the result is /s1/jre/jre/bin/java.
		for (int i=0; i<=6; ++i) {
			directory = directory.getParentFile();
		}
		cvTraceObject.error("ENTRY getJVMDirectory() 5");
		String osName = System.getProperty("os.name");
		// This test is a case-insensitive substring match, unlike the exact "AIX" test in start
		// and stop.
		if(osName.toLowerCase().indexOf("windows") >= 0 || osName.toLowerCase().indexOf("linux") >= 0) {
			cvTraceObject.error("ENTRY getJVMDirectory() 6");
			dir = directory.getAbsolutePath() + File.separator + "jre" + File.separator + "jre" + File.separator + "bin" + File.separator + "java";
		}
		else {
			cvTraceObject.error("ENTRY getJVMDirectory() 7");
			if(osName.toLowerCase().indexOf("aix") >= 0) {
				cvTraceObject.error("ENTRY getJVMDirectory() 8");
				// ivJVMDirectory is assigned only by setJVMDirectory. Until that runs, this
				// returns the empty initial value.
				return ivJVMDirectory;
			}
		}
		cvTraceObject.error("ENTRY getJVMDirectory() 9");
		return dir;
	}
    
    /**
     * setJVMDirectory() set the jvm directory
     * @param pluginDirectory
     */
    private void setJVMDirectory(String pluginDirectory) {
    	   	
    	String tempString = null;
    	String esaRootDir = null;
        //Hold the path where JVM is located. Location will depend on platform running on
        String jvmDirectory = "java";
        String javaHome = null;
        File[] fileNames = null;
        File directory = null;
        String fileSeparator = null;
        //used to get the location of the jre dir name
        FilenameFilter filenameFilter = new FilenameFilter() {
            public boolean accept(File f, String fileName) {
                if (f.isDirectory() == false) {
                    return false;
                }
                if (fileName.startsWith("jre")) {
                    return true;
                }
                return false;
            }
        };
        cvTraceObject.info("setJVMDirectory() Begin");

		//is JAVA_HOME set as a System variable? if so then use it
		if((javaHome = System.getenv("JAVA_HOME"))!= null) {
	        //Hold the path where JVM is located. Location will depend on platform running on
	        cvTraceObject.info("setJVMDirectory() Path to set for running the JVM is: " + javaHome);
	        ivJVMDirectory = javaHome +   File.separator +  "bin" + File.separator + "java";
	        cvTraceObject.info("setJVMDirectory() End");
	        return;
		}

        StringBuffer buffer = new StringBuffer();

        fileSeparator = System.getProperty("file.separator");

        //tempString equals the directory where the plug-ins are saved.
        if (pluginDirectory.lastIndexOf(fileSeparator) != -1) {
            tempString = pluginDirectory.substring(0, pluginDirectory.lastIndexOf(fileSeparator));
            cvTraceObject.debug("setJVMDirectory() Directory where the plug-ins are saved: " + tempString);
        }

        //Sets esaRootDir to the install root for the esa.xxx plug-in
        if ((tempString != null) && (tempString.length() > 0) && (tempString.lastIndexOf(fileSeparator) != -1)) {
            esaRootDir = tempString.substring(0, tempString.lastIndexOf(fileSeparator));
            cvTraceObject.debug("setJVMDirectory() ESA Root Directory: " + esaRootDir);
            if ((esaRootDir != null) && (esaRootDir.length() > 0)) {
                //Get the jre directory location and make full jvm location
                directory = new File(esaRootDir);
                fileNames = directory.listFiles(filenameFilter);
                // If listFiles returns null or finds no match, jvmDirectory stays the bare name
                // "java". When several entries match, whichever listFiles returns first is used.
                if ((fileNames != null) && (fileNames.length > 0)) {
                    //Get the directory name starting with jre
                    buffer.append(esaRootDir);
                    buffer.append(fileSeparator);
                    buffer.append(fileNames[0].getName());
                    buffer.append(fileSeparator);
                    buffer.append("jre");
                    buffer.append(fileSeparator);
                    buffer.append("bin");
                    buffer.append(fileSeparator);
                    buffer.append(jvmDirectory);
                    jvmDirectory = buffer.toString();

                }
            }
        }

        cvTraceObject.info("setJVMDirectory() Path to set for running the JVM is: " + jvmDirectory);

        ivJVMDirectory = jvmDirectory;
        cvTraceObject.info("setJVMDirectory() End");
		}

    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        
        String osName = System.getProperty("os.name");
    	// The proxy subprocess, the connectivity service, the trackers and the path
    	// configurations are only started when not running on AIX.
    	if (!osName.equals("AIX")) {
    		// Stop the ECC Service Proxy
    		cvTraceObject.info("stop() The ECC Service Proxy subprocess will be stopped.");;    		
    		// softStop is used here rather than stop, and it runs before the connectivity service
    		// and tracker are shut down.
    		ServiceProxyManagerFactory.getInstance().softStop();
    		cvTraceObject.info("stop() The ECC Service Proxy subprocess has been stopped.");;    
    	
        ivConnectivityService.stop();
        ivServiceTrackerConfigAdmin.close();
        ServiceProxyManagerFactory.getInstance().softStop();

        // The path configurations are stopped after the proxy subprocess and the connectivity
        // service.
        stopServices();
    	}

        // From here on, getDefault returns null.
        plugin = null;
    }

    /**
     * Gets the Activator for this plugin.
     * 
     * @return returns the Activator for this plugin.
     */
    public static Activator getDefault() {
        return plugin;
    }
    
    /**
     * Get the service tracker containing the OSGi configadmin service
     */
    public ServiceTracker getServiceTrackerConfigAdmin() {
        return this.ivServiceTrackerConfigAdmin;
    }
    
    /**
     * Start the connectivity configurations.
     */
	void startServices(BundleContext context ) throws IOException {
		// The configurations start in the order primary, secondary, tertiary. stopServices stops
		// them in the same order, not in reverse.
		ivPrimaryPath = new PrimaryPathConfiguration();
		ivSecondaryPath = new SecondaryPathConfiguration();
		ivTertiaryPath = new TertiaryPathConfiguration();
					
		ivPrimaryPath.start(context);
		ivSecondaryPath.start(context);
		ivTertiaryPath.start(context);
    }
	
	/**
	 * Stop the connectivity configurations.
	 */
    void stopServices() {
    	ivPrimaryPath.stop();
    	ivSecondaryPath.stop();
    	ivTertiaryPath.stop();
    }
    
    public Object addingService(ServiceReference reference) {
        cvTraceObject.info("ui.Activator.addingService()");
        // The tracker is closed at its first service, so only that ConfigurationAdmin is kept and
        // later registrations are not seen.
        this.configTracker.close();

        this.configAdmin = (ConfigurationAdmin) this.context.getService(reference);
        
        cvTraceObject.debug("Is ui.Activator.configAdmin available: " +( this.configAdmin != null));
        
        return this.configAdmin;
    }

    public void modifiedService(ServiceReference reference, Object service) {

    }

    public void removedService(ServiceReference reference, Object service) {
        // This releases the reference obtained with getService in addingService.
        this.context.ungetService(reference);
    }

    public Dictionary getPropertiesByPid(String pid) {
        // Returns null if no ConfigurationAdmin has been captured or if the lookup throws.
        if (this.configAdmin == null) {
            // configAdmin service is not available
            return null;
        }

        Configuration config = null;

        try {
            config = this.configAdmin.getConfiguration(pid, null);
        } 
        catch (Exception e) {
            cvTraceObject.error("Failed to get a dictionary from the config admin: ", e);
            return null;
        }

        // getConfiguration creates a missing configuration, and a newly created one has null
        // properties. So null can also come back here.
        return config.getProperties();
    }
}

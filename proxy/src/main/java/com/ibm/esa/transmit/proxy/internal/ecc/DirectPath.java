package com.ibm.esa.transmit.proxy.internal.ecc;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.connectivity.ConnectivityPath;
import com.ibm.ecc.connectivity.ConnectivityService;
import com.ibm.ecc.connectivity.PathType;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

/**
 * This class implements all the logic to manage DirectPath for the 
 * Connectivity Component.
 */
public class DirectPath implements AbstractPath
{
    private static final String COPYRIGHT = 
        "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73," +
      " 5639-N89 (C) COPYRIGHT 2006, 2007.  All Rights Reserved." +
      " US Government Users restricted Rights - Use, Duplication or" +
      " Disclosure restricted by GSA ADP Schedule Contract with" +
      " IBM Corp.";

    /** Property that defines if Direct is allowed*/
    private static String cvDirectAllowed = "DIRECT_LAN_CONNECT_ALLOWED";
    /** Property that defines if Direct is enabled*/
    private static String cvDirectEnabled = "DIRECT_LAN_CONNECT_ENABLED"; 
    /** Property that defines Direct priority*/
    private static String cvDirectPriority = "DIRECT_LAN_CONNECT_PRIORITY";
    
    /** Keeps the information about if Direct path was allowed or not*/
    private boolean ivAllowed = false;
    /** Keeps the information about if Direct path was enabled or not*/
    private boolean ivEnabled = false;
    /** Keeps the value of the Direct priority*/
    private int ivPriority = 0;
    
    /** ID for debugging purposes*/
    private static String cvID = "com.ibm.esa.transmit.proxy.internal.ecc." +
    "DirectPath";
    
    /** Trace obect*/
    private static Log cvTraceObject = LogFactory.getLog(cvID);

    /** Default constructor */
    public DirectPath()
    {
    }
    
   /**
    * Getter method for ivAllowed variable.
    *
    * @return ivAllowed
    */
    public synchronized boolean isAllowed()
    {
        return ivAllowed;
    }
   
   /**
    * Setter method for ivAllowed variable.
    *
    * @param allowed variable that indicates if Direct path is allowed or not
    */
    public synchronized void setAllowed(boolean allowed)
    {
        ivAllowed = allowed;
    }
    
   /**
    * Getter method for ivEnabled variable.
    *
    * @return ivEnabled
    */
    public synchronized boolean isEnabled()
    {
        return ivEnabled;
    }
   
   /**
    * Setter method for ivEnabled variable.
    *
    * @param enabled variable that indicates if Direct path is enabled 
    *                or not.
    */
    public synchronized void setEnabled(boolean enabled)
    {
        ivEnabled = enabled;
    }

   /**
    * Getter method for ivPriority variable.
    *
    * @return ivPriority
    */
    public synchronized int getPriority()
    {    
        return ivPriority;
    }
  
    /**
     * Setter method for ivPriority variable.
     *
     * @param priority variable that provides the direct path's priority.
     */
    synchronized void setPriority(int priority)
    {
        ivPriority = priority;
    }
    
    /**
     * Executes an Operational Test transaction with Direct as 
     * a connection path for verification purposes.
     * 
     * @return <code>true</code> if the test succeeded;
     *         <code>false</code> if the test failed.
     * @inheritDoc 
     */
    public synchronized boolean testPath()
    {
        // ECC Connectivity
        ConnectivityService connSvc = new ConnectivityService();
        // The whole test, including the blocking operational test, runs while holding this
        // object's monitor, so the getters, setters and state methods of this instance wait until
        // it returns.
        ConnectivityPath connPath = null;
        boolean exit = false;
        boolean testpath = false;
        
        try
        {
            cvTraceObject.info("testPath() Begin.");
    
            // Tries to set a path
            cvTraceObject.info("testPath() Opening a path...");
            // The search starts from whatever type openPath selects. If that is already
            // DirectLANConnect, the loop body never runs.
            connPath = connSvc.openPath(null, "Inventory_Report_1");
            cvTraceObject.info("testPath() Path: " + 
                    connPath.getCurrentPathType().getValue());
            // The following loop will be iterated until exit variable is true,
            // current path type is Direct or there is no more paths to test. 
            while (!exit && !connPath.getCurrentPathType().
                                equals(PathType.DirectLANConnect))
            {
                try
                {
                    // Tries to get the next available path
                    cvTraceObject.info("testPath() Doing next available path...");
            	
                    connPath.getNextAvailablePath(true, 0);
                    cvTraceObject.info("testPath() Path: " + 
                            connPath.getCurrentPathType().getValue());
                    
                }
                catch(ECCException eccExcepNext)
                {
                    // There is not access to any other path
                	cvTraceObject.warn("testPath() There is not more paths to test.", 
                			eccExcepNext);
                    // An ECCException from getNextAvailablePath is the only way the loop ends
                    // without reaching DirectLANConnect.
                    exit = true;
                }
            }
            
            // No Direct path could be reached
            if (exit)
            {
                // Returning here still runs the finally block, so the opened path is closed, but
                // the End trace below is skipped.
                return testpath;
            }

            // Submits an operational test transaction to ECC
            cvTraceObject.info("testPath() Submitting an Operational Test transaction...");
            OperationalTest opTest = new OperationalTest();
        
            testpath = opTest.submitOperationalTest(connPath);
            // Checks if test was successful. 
            if (testpath)
            {
                // Verifies that path type is Direct
                testpath = connPath.getCurrentPathType().
                                            equals(PathType.DirectLANConnect);
                // The logged flag is true only when the test succeeded and the path is still
                // DirectLANConnect afterwards. A success over any other path type counts as
                // failure.
                cvTraceObject.info(
                        "testPath() Wasn't path changed? " + testpath);
            } 
        }
        catch(ECCException eccExcepOp)
        {
        	// testpath keeps the value it had when the exception was thrown. That is false unless
        	// the operational test had already succeeded. connPath is null if openPath itself
        	// failed.
        	cvTraceObject.fatal("testPath() Open Path failed: " + 
        			eccExcepOp.getMessage(), eccExcepOp);
        }
        finally
        {
            // Checks if Connectivity Path has been open.
            if (connPath != null)
            {
                // A close failure is only logged and does not change the returned result.
                try
                {
                    cvTraceObject.info("testPath() Closing path...");
                    
                    // Closes the connectivity path.
                    connSvc.closePath(connPath);
                }
                catch(ECCException eccExcepClosePath)
                {
                    cvTraceObject.warn("testPath() Error closing path: " + 
                    		eccExcepClosePath.getMessage(), eccExcepClosePath);                              
                }
            }
        }

        cvTraceObject.info("testPath() End.");
        
        return testpath;
    }

    /**
     * Translates YES -> true and anything else -> false for a given string. 
     * 
     * @param string String to be translated
     * @return true if string is YES, false otherwise
     */
    private boolean yesNoToBool(String string)
    {
        // The match is exact and case-sensitive, so null, "yes" and "Yes" all give false.
        if (string != null && string.equals("YES"))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Gets the value of the properties for the Direct Path and save them into 
     * the eccConnect.properties file.
     */
    public synchronized void saveState()
    {
        // Locks are taken with this object's monitor first and Config.SYNCOBJ second, the same
        // order as deleteState. The getters called inside re-enter the monitor already held.
        Config eccProperties = new Config();
            
        try
        {
    	    cvTraceObject.info("saveState() Begin.");

    	    // Locks the object
    	    synchronized (Config.SYNCOBJ)
            {
                // loads the eccConnect.properties file
                eccProperties.load("eccConnect.properties", true);
                // Gets the Direct path Allowed property
                if (isAllowed())
                {
                    eccProperties.setProperty(cvDirectAllowed, "YES");
                }
                else
                {
                    eccProperties.setProperty(cvDirectAllowed, "NO");
                }
                // Gets the Direct path Enabled property
                if (isEnabled())
                {
                    eccProperties.setProperty(cvDirectEnabled, "YES");
                }
                else
                {
                    eccProperties.setProperty(cvDirectEnabled, "NO");
                }
                // Sets the priority
                if (getPriority() > 0) 
                {
                    // A priority of zero or less is not written, so the file keeps any priority it
                    // already held; the key is not removed.
                    eccProperties.setProperty(cvDirectPriority, 
                                               Integer.toString(getPriority()));
                } 
                // Saves the properties in the eccConnect.properties file
                eccProperties.store(true);
            }
        }
        catch(ECCException eccExcep)
        {
        	// Load and store failures are only logged. The finally block below still calls unlock.
        	cvTraceObject.fatal("Direct Path saveState() " + eccExcep.getMessage(), 
        			eccExcep);                        
        }
        finally
        {
            // Removes the lock on Config.SYNCOBJ
            eccProperties.unlock();
        }
            
        cvTraceObject.info("saveState() End.");
    }
    
    /**
     * Gets the property values for the direct path from the 
     * eccConnect.properties and sets the instance variables with 
     * those values.
     */
    public synchronized void restoreState()
    {
        // Unlike saveState and deleteState, this reads without Config.SYNCOBJ, passes false to
        // load and calls no unlock.
        Config eccProperties = new Config();
        String tempProperty;
        
        try
        {
            cvTraceObject.info("restoreState() Begin.");
                    
            // Loads the properties in the eccConnect.properties file.
            eccProperties.load("eccConnect.properties", false);

            // Sets the value of ivAllowed variable
            setAllowed(yesNoToBool(eccProperties.getProperty(cvDirectAllowed)));
            // Sets the value of ivEnabled variable
            setEnabled(yesNoToBool(eccProperties.getProperty(cvDirectEnabled)));
            // Sets the value of the ivPriority variable
            tempProperty = eccProperties.getProperty(cvDirectPriority);
            // The stored priority must be a decimal integer. A missing one (deleteState removes it)
            // keeps the current priority; a non-numeric value makes new Integer throw
            // NumberFormatException, which is not an ECCException, so it reaches the caller after
            // allowed and enabled have already been updated.
            if (tempProperty != null)
            {
                setPriority((new Integer(tempProperty)).intValue());
            }
            cvTraceObject.info("restoreState(): " + toString());
        }
        catch(ECCException eccExcep)
        {
        	cvTraceObject.fatal("Direct Path restoreState() " + eccExcep.getMessage(), 
        			eccExcep);                        
        }
        
        cvTraceObject.info("restoreState() End.");
    }
    
    /**
     * Removes DirectPath attributes from the eccConnect.properties
     * file.
     */
    protected synchronized void deleteState()
    {
        Config eccProperties = new Config();
    
        try
        {
            // Allowed and enabled are written as NO rather than removed, so a later restoreState
            // reads them back as false. The priority key is removed. The in-memory fields are left
            // unchanged, and the ESA checks below use ivPriority, not the stored value removed
            // above.
            cvTraceObject.info("deleteState() Begin.");
        
            // Locks the object
            synchronized (Config.SYNCOBJ)
            {
                // loads the eccConnect.properties file
                eccProperties.load("eccConnect.properties", true);
                // Sets DIRECT_LAN_CONNECT_ALLOWED to NO
                eccProperties.setProperty(cvDirectAllowed, "NO" );
                // Sets DIRECT_LAN_CONNECT_ENABLED to NO
                eccProperties.setProperty(cvDirectEnabled, "NO" );
                // Removes DIRECT_LAN_CONNECT_PRIORITY property
                eccProperties.removeProperty(cvDirectPriority); 
                // Checks the value of ivPriority
                if (getPriority() == ConnectivityPathManager.PRIMARY_PRIORITY)
                {
                    // Priority 10 pairs with ESA_PRIMARY, 20 with ESA_SECONDARY and 30 with
                    // ESA_TERTIARY. Any other value clears none of them. The three checks cannot
                    // both match because the setters need this monitor, which is held here.
                    cvTraceObject.info("deleteState() Removing the ESA_PRIMARY" + 
                            " property for Direct "); 
                    // Removes ESA_PRIMARY
                    eccProperties.removeProperty(ConnectivityPathManager.cvESAPrimary);
                }
                // Checks the value of ivPriority
                if (getPriority() == ConnectivityPathManager.SECONDARY_PRIORITY)
                {
                    cvTraceObject.info("deleteState() Removing the ESA_SECONDARY" + 
                            " property for Direct "); 
                    // Removes ESA_SECONDARY
                    eccProperties.removeProperty(ConnectivityPathManager.cvESASecondary);
                }
                // Checks the value of ivPriority
                if (getPriority() == ConnectivityPathManager.TERTIARY_PRIORITY)
                {
                    cvTraceObject.info("deleteState() Removing the ESA_TERTIARY" + 
                            " property for Direct ");
                    // Removes ESA_TERTIARY
                    eccProperties.removeProperty(ConnectivityPathManager.cvESATertiary);
                }

                // Saves the properties in the eccConnect.properties file
                eccProperties.store(true);
            }
        }
        catch(ECCException eccExcep)
        {
        	cvTraceObject.fatal("Direct Path deleteState() " + eccExcep.getMessage(), 
        			eccExcep); 
        }
        finally
        {
            // Removes the lock on Config.SYNCOBJ
            eccProperties.unlock();
        }
        
        cvTraceObject.info("deleteState() End.");
    }

    /**
     * This is a toString() method for DirectPath.
     * 
     * @return String with the object's variables
     */
    public String toString()
    {
        // toString is not synchronized. Each getter locks separately, so values changed by another
        // thread may come from different moments. Every line starts with cvID and ends with a
        // newline.
        StringBuffer tempBuffer = new StringBuffer();
        
        tempBuffer.append(cvID + " ");
        tempBuffer.append("DirectPath content: " + "\n");
        tempBuffer.append(cvID + " ");
        tempBuffer.append("Allowed: ");
        tempBuffer.append(isAllowed());
        tempBuffer.append("\n");
        tempBuffer.append(cvID + " ");
        tempBuffer.append("Enabled: ");
        tempBuffer.append(isEnabled());
        tempBuffer.append("\n");
        tempBuffer.append(cvID + " ");
        tempBuffer.append("Priority: ");
        tempBuffer.append(getPriority());
        tempBuffer.append("\n");
        return tempBuffer.toString();
    }
}

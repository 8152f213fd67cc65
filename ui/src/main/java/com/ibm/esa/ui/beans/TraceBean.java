package com.ibm.esa.ui.beans;

import com.ibm.esa.logging.LogManager;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.faces.context.FacesContext;

import pagecode.PageCodeBase;

/**
 * PageCode for the Logging level page.
 * 
 */
public class TraceBean extends PageCodeBase implements IUserInterfaceConstants
{
    /** The PID for the logging service */
    private static final String LOGGING_PID = "com.ibm.esa.logging";

    /**
     * The current logging level set by the user
     */
    private int ivLevel = LogManager.getLogLevel();
    
    static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) "
			+ "COPYRIGHT 2006, 2006.  All Rights Reserved. US Government Users restricted Rights - "
			+ "Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Loads the stored logging level.
     * @param context the faces context
     * @return the current level for use on the dropdown
     */
    public String load(FacesContext context)
    {
    	//get our properties
    	Dictionary d = getPropertiesByPid(LOGGING_PID);
    	// With no stored properties, an empty table makes safeGetLevel fall back to the current
    	// LogManager level.
    	if(d == null)
    		d = new Hashtable();
        this.ivLevel = safeGetLevel(d);
        
        // return the current setting for use on the dropdown
        return getLevel();       
        
    }
    
    /** 
     * Extracts the logging level from the given properties, falling back to
     * the current log level when none is stored.
     * @param d the logging properties
     * @return the logging level
     */
    private int safeGetLevel(Dictionary d)
    {
    	// The stored level must be an Integer. A value of another type throws ClassCastException
    	// here.
    	Integer i = (Integer) d.get("logging.level");
    	if(i == null)
    	{
    		return LogManager.getLogLevel();
    	}
    	else
    	{
    		return i;
    	}
    }
    
    /**
     * Navigates to the trace page.
     */
    public String navigateToPage()
    {
        FacesContext.getCurrentInstance().getApplication().getNavigationHandler()
            .handleNavigation(FacesContext.getCurrentInstance(), null, "nav_to_trace");
        return "";
    }
    
    /**
     * Levels outside 0 to 5 are reported as "5". For example, ivLevel 7 gives "5".
     */
    public String getLevel()
    {
        String ret = "5";
        
        if (this.ivLevel == LogManager.OFF)
        {
            ret = "0";
        }
        if (this.ivLevel == LogManager.FATAL)
        {
            ret = "1";
        }
        if (this.ivLevel == LogManager.ERROR)
        {
            ret = "2";
        }
        if (this.ivLevel == LogManager.WARN)
        {
            ret = "3";
        }
        if (this.ivLevel == LogManager.INFO)
        {
            ret = "4";
        }
        if (this.ivLevel == LogManager.DEBUG)
        {
            ret = "5";
        }
        
        return ret;
    }

    /**
     * Only "0" to "5" change the level. Any other string leaves it unchanged, and null throws
     * NullPointerException.
     */
    public void setLevel(String level)
    {       
       
        if (level.equals("0"))
        {
            this.ivLevel = LogManager.OFF;    
        }
        if (level.equals("1"))
        {
        	this.ivLevel = LogManager.FATAL;    
        }
        if (level.equals("2"))
        {
        	this.ivLevel = LogManager.ERROR;    
        }
        if (level.equals("3"))
        {
        	this.ivLevel = LogManager.WARN;    
        }
        if (level.equals("4"))
        {
        	this.ivLevel = LogManager.INFO;    
        }
        if (level.equals("5"))
        {
        	this.ivLevel = LogManager.DEBUG;    
        }
    }

    public String save()
    {
    	Dictionary d = getPropertiesByPid(LOGGING_PID);
    	if(d == null)
    		d = new Hashtable();
    	// Stored as an Integer, which is the type safeGetLevel reads back. Other keys already in
    	// the stored dictionary are kept.
    	d.put("logging.level", ivLevel);
    	d.put("service.pid", LOGGING_PID);
    	updateProperties(LOGGING_PID, d);
    	settingsChanged(true);    
    	return "Success";
        
        
    }

    /**
     * The result of save is ignored, so this always navigates with "cancel_to_main".
     */
    public String saveAndExit()
    {
    	save();
        return "cancel_to_main";
    }

    

}

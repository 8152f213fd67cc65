/*
 * Gives pages one boolean property per feature, read from the configuration with PID
 * "com.ibm.esa.DisplayManager". Each is... getter fetches that Dictionary again through
 * getPropertiesByPid inherited from PageCodeBase, then converts one key with getBoolean. A missing
 * dictionary or key gives the default, which is true for every getter except isShowBladesMM. A
 * value that is not a Boolean makes getBoolean throw. That exception, like any other raised in the
 * lookup, is logged, and the getter falls back to the same default. Nothing is cached, so a
 * changed setting shows on the next read.
 */
package com.ibm.esa.ui.beans;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

import pagecode.PageCodeBase;

public class DisplayManagerBean extends PageCodeBase implements IUserInterfaceConstants
{
	
	/**
	 * Reads key "display.help". For example, Boolean.FALSE stored there gives false, while the
	 * String "false" throws, is logged, and gives true.
	 */
	public boolean isShowHelp() 
	{	
		boolean showHelp;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showHelp = this.getBoolean(properties, "display.help", true).booleanValue();											
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showHelp = true;
		}
		return showHelp;
	}
	
	/**
	 * Reads key "display.status"; without that key the status item is shown.
	 */
	public boolean isShowStatus() 
	{
		boolean showStatus;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showStatus = this.getBoolean(properties, "display.status", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showStatus = true;
		}
		return showStatus;
	}
	
	/**
	 * Reads key "display.suspend.resume", default true.
	 */
	public boolean isShowSuspendResume() 
	{
		boolean showSR ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showSR = this.getBoolean(properties, "display.suspend.resume", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showSR = true;
		}
		return showSR;
	}
	
	/**
	 * Reads key "display.problem.information". A stored Boolean.TRUE or a missing key both give
	 * true.
	 */
	public boolean isShowProblemInformation() 
	{
		boolean showPI ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showPI = this.getBoolean(properties, "display.problem.information", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showPI = true;
		}
		return showPI;
	}
	
	/**
	 * Reads key "display.service.information"; if the lookup throws, the error is logged and true
	 * is returned.
	 */
	public boolean isShowServiceInformation() 
	{
		boolean showSI ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showSI = this.getBoolean(properties, "display.service.information", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showSI = true;
		}
		return showSI;	
	}
	
	/**
	 * Reads key "display.activity.log", default true.
	 */
	public boolean isShowActivityLog() 
	{
		boolean showAL ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showAL = this.getBoolean(properties, "display.activity.log", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showAL = true;
		}
		return showAL;
	
	}
	
	/**
	 * Reads key "display.settings", default true. It shares the default and fallback with every
	 * other getter here except isShowBladesMM.
	 */
	public boolean isShowSettingsLink() 
	{
		boolean showSL ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showSL = this.getBoolean(properties, "display.settings", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showSL = true;
		}
		return showSL;
	}

	/**
	 * Reads key "display.import.export", default true. When it is false, pages can hide the entry
	 * to the import and export beans.
	 */
	public boolean isShowImportExport() 
	{
		boolean showIE;
		try
		{
			Dictionary properties = this.getPropertiesByPid( "com.ibm.esa.DisplayManager" );	
			showIE = this.getBoolean(properties, "display.import.export", true).booleanValue();	
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showIE = true;
		}
		return showIE;
	}

	/**
	 * Reads key "display.ibm.id"; a non-Boolean value such as the Integer 0 is rejected and gives
	 * true.
	 */
	public boolean isShowIBMID() 
	{
		boolean showIBM ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showIBM = this.getBoolean( properties, "display.ibm.id", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showIBM = true;
		}
		return showIBM;	}
	
	/**
	 * Reads key "display.ibm.support", default true.
	 */
	public boolean isShowIBMSupport() 
	{
		boolean showSVS ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showSVS = this.getBoolean(properties, "display.ibm.support", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showSVS = true;
		}
		return showSVS;
	}

	/**
	 * Reads key "display.send.test.problem", default true.
	 */
	public boolean isShowSendTestProblem() 
	{
		boolean showSTP ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showSTP = this.getBoolean(properties, "display.send.test.problem", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showSTP = true;
		}
		return showSTP;
	}
		
	/**
	 * Reads key "display.problem.src.column", default true.
	 */
	public boolean isShowProblemSRCColumn() 
	{
		boolean showPSC ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showPSC = this.getBoolean(properties, "display.problem.src.column", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showPSC = true;
		}
		return showPSC;
	}
	
	/**
	 * Reads key "display.problem.details.box", default true.
	 */
	public boolean isShowProblemDetailsBox(){
		boolean showPDB ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showPDB = this.getBoolean(properties, "display.problem.details.box", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showPDB = true;
		}
		return showPDB;
	}
	
	/**
	 * Reads key "display.collect.now", default true.
	 */
	public boolean isShowDisplayCollectNow() 
	{
		boolean showCN ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showCN = this.getBoolean(properties, "display.collect.now", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showCN = true;
		}
		return showCN;	
	}
	
	/**
	 * Reads key "display.cluster.info", default true.
	 */
	public boolean isShowClusterInfo() 
	{
		boolean showCI ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showCI = this.getBoolean(properties, "display.cluster.info", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showCI = true;
		}
		return showCI;	
	}
	
	/**
	 * Reads key "display.problem", default true. This is a separate key from
	 * "display.problem.information", so each can be set alone.
	 */
	public boolean isShowProblem() 
	{
		boolean showP ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showP = this.getBoolean(properties, "display.problem", true).booleanValue();										
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showP = true;
		}
		return showP;
	}
	
	/**
	 * Reads key "display.service", default true. It is independent of
	 * "display.service.information" and "display.service.contact".
	 */
	public boolean isShowService() 
	{
		boolean show ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			show = this.getBoolean(properties, "display.service", true).booleanValue();										
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			show = true;
		}
		return show;
	}
	
	/**
	 * Reads key "display.performance.mgmt", default true.
	 */
	public boolean isShowPerformanceMgmt() 
	{
		boolean showPM ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showPM = this.getBoolean(properties, "display.performance.mgmt", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showPM = true;
		}
		return showPM;
	}
	
	/**
	 * Reads key "display.operational.test", default true.
	 */
	public boolean isShowOperationalTest() 
	{
		boolean showOT ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showOT = this.getBoolean(properties, "display.operational.test", true).booleanValue();											
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showOT = true;
		}
		return showOT;
	}
	
	/**
	 * Reads key "display.service.and.support.proxy", default true.
	 */
	public boolean isShowServSuppProxy() 
	{
		boolean showSSP ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showSSP = this.getBoolean(properties, "display.service.and.support.proxy", true).booleanValue();											
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showSSP = true;
		}
		return showSSP;
	}

	/**
	 * Reads key "display.connectivity", default true.
	 */
	public boolean isShowConnectivity() 
	{
		boolean showC ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showC = this.getBoolean(properties, "display.connectivity", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showC = true;
		}
		return showC;
	}
	
	/**
	 * Reads key "display.notifications", default true.
	 */
	public boolean isShowNotifications() 
	{
		boolean showN ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showN = this.getBoolean(properties, "display.notifications", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showN = true;
		}
		return showN;
	}
	
	/**
	 * The only getter here whose default is false. Both a missing "display.bladesmm" key and any
	 * failure hide this item unless the configuration holds Boolean.TRUE.
	 */
	public boolean isShowBladesMM() 
	{
		boolean showBmm ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showBmm = this.getBoolean(properties, "display.bladesmm", false).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showBmm = false;
		}
		return showBmm;
	}
	
	/**
	 * Reads key "display.system.information", default true.
	 */
	public boolean isShowSystemInformation() 
	{
		boolean showSI ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showSI = this.getBoolean(properties, "display.system.information", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showSI = true;
		}
		return showSI;
	}

	/**
	 * Reads key "display.service.contact", default true.
	 */
	public boolean isShowServiceContact() 
	{
		boolean showSC ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showSC = this.getBoolean(properties, "display.service.contact", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showSC = true;
		}
		return showSC;
	}
			
	/**
	 * Reads key "display.system.location", default true.
	 */
	public boolean isShowSystemLocation() 
	{
		boolean showSL ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showSL= this.getBoolean(properties, "display.system.location", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showSL = true;
		}
		return showSL;
	}
	
	/**
	 * Reads key "display.resource.filters", default true.
	 */
	public boolean isShowResourceFilters() 
	{
		boolean showRF ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showRF = this.getBoolean(properties, "display.resource.filters", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showRF = true;
		}
		return showRF;
	}
	
	/**
	 * Reads key "display.reference.filters", default true. It is a separate key from
	 * "display.resource.filters".
	 */
	public boolean isShowReferenceFilters() 
	{
		boolean showRFF ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showRFF = this.getBoolean(properties, "display.reference.filters", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showRFF = true;
		}
		return showRFF;
	}
	/**
	 * Reads key "display.trace.level", default true.
	 */
	public boolean isShowTraceLevel() {
		boolean showTL ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showTL = this.getBoolean(properties, "display.trace.level", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showTL = true;
		}
		return showTL;
	}
	
	/**
	 * Reads key "display.my.systems.link", default true.
	 */
	public boolean isShowMySystemsLink() 
	{
		boolean showMS ;
		try
		{
			Dictionary properties = this.getPropertiesByPid("com.ibm.esa.DisplayManager");
			showMS = this.getBoolean(properties, "display.my.systems.link", true).booleanValue();									
		} 
		catch(Exception e)
		{
			log.error("Exception from Display Manager ", e);
			showMS = true;
		}
		return showMS;
	}

	
	/**
	 * Converts one dictionary entry into a Boolean with a default. A null dictionary, null name or
	 * missing key gives defaultValue. A Boolean value is returned as stored. Any other type, such
	 * as the String "true", throws ConfigurationException naming the property, and the callers
	 * turn that into their default.
	 */
	public Boolean getBoolean(Dictionary properties, String propertyName,  Boolean defaultValue)throws ConfigurationException 
	{
	  	Boolean returnValue = defaultValue;
	  	if  (propertyName != null && properties != null)
	  	{
	  		Object value = properties.get(propertyName);
	  		
	  		if (value == null)
	  		{
	  			return defaultValue;
	  		}
	  		
	  		// Values are not parsed, so only real Boolean objects pass; "false" and 0 are both
	  		// rejected.
	  		if (!(value instanceof Boolean))
	  		{
	  			throw new ConfigurationException(propertyName, "Parameter is not a boolean");
	  		}
      		returnValue = (Boolean)value;
		}
	  	return returnValue;
	
	}
	private static Log log = LogFactory.getLog("com.ibm.esa.ui");
}

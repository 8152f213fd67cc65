/*
 * Writes the current configuration as XML to a fixed file under the Eclipse workspace metadata
 * folder, then streams that file to the browser as an attachment. exportSettings finds
 * IImportExportService through a short-lived OSGi ServiceTracker and has it write to the path from
 * getDownloadableFile. It returns "download" on success, or "display_result" after filling
 * ResultBean with an error. downloadFile builds the same path again and copies the file into the
 * servlet response. The two methods share only that fixed path, so an export must have run before
 * a download can succeed.
 */
package com.ibm.esa.ui.beans;

import com.ibm.esa.importexport.IImportExportService;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.ui.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import javax.faces.application.NavigationHandler;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Platform;
import org.osgi.util.tracker.ServiceTracker;

public class ConfigExportBean implements IUserInterfaceConstants
{
	/**
	 * Field to store the filepath of where the exported XML file will be stored.
	 * Requires the filename too to download the file.
	 */
	private static final String downloadFilePath = ".metadata/.plugins/com.ibm.esa.ui/" ;

	/**
	 * Field to store the name of the exported XML file.
	 * Requires the filepath too to download the file.
	 */
	private static final String downloadFileName = "IBM_ESAconfig.xml" ;
	
	/**
	 * Navigation happens in the call to the application's NavigationHandler with outcome
	 * "nav_to_configExport" and no from-action; the empty string returned carries no outcome of
	 * its own.
	 */
	public String navigateToPage()
	{
		String outcome = "" ;

		//	Perform programmatic page navigation
		NavigationHandler navHandler = FacesContext.getCurrentInstance().getApplication().getNavigationHandler() ;
		navHandler.handleNavigation( FacesContext.getCurrentInstance(), null, "nav_to_configExport" ) ;
		
		return outcome;
	}

	
	/**
	 * Holds the full path written by the last exportSettings call, or "" before any export.
	 */
	public String getExportFilename() { return ivExportFilename ; }
	public void setExportFilename( String filename ) { ivExportFilename = filename ; }

		
	/**
	 * The outcome starts as "download" and is replaced by "display_result" only on failure, when
	 * ResultBean has been loaded with the error to show.
	 */
	public String exportSettings() 
	{
		ServiceTracker configTracker = null;
		String outcome = "download" ;
		IImportExportService importExportService = null;
				
		// Get the importexport service reference through a service tracker on the bundle context
		try 
		{
			// The tracker is opened just long enough to fetch the current service; getService
			// gives null when no service is registered, which leads to the else branch below.
			configTracker = new ServiceTracker (Activator.getDefault().getBundleContext(), IImportExportService.class.getName(), null);
			configTracker.open();
			importExportService = (IImportExportService)configTracker.getService();
		} 
		catch (Exception e) 
		{
			// Any failure while building or opening the tracker is handled the same way as a
			// missing service.
			importExportService = null;
		} 
		finally 
		{
			// Closing in finally stops tracking whether or not the lookup succeeded.
			if (configTracker != null) 
				configTracker.close();
		}
		// Now use the importExport Service to export the settings
		if ( importExportService != null )
		{
			String downloadableFile = "";
			
			
			try
			{	
				downloadableFile = this.getDownloadableFile();
				// The path is recorded before the export, so the getter reports it even if
				// exportConfiguration throws.
				ivExportFilename = downloadableFile;

				// Do the export which writes the settings as XML to the downloadable file
				importExportService.exportConfiguration( downloadableFile );
			}
			catch (Exception e) 
			{
				log.error( "Export operation failed: " + e + " (this message recorded by ConfigExportBean)" ) ;
				
				// The error result uses key "UnexpectedError" and "nav_to_export" as the way back.
				outcome = "display_result" ; 
				ResultBean.getCurrent().setResultBean(true,"UnexpectedError" , null, "nav_to_export" ); 
			}
		}
		else
		{
			log.error( "Export operation failed because the importexport service could not be found (this message recorded by ConfigExportBean)" ) ;
			
			outcome = "display_result" ; 
			ResultBean.getCurrent().setResultBean(true,"UnexpectedError" , null, "nav_to_export" ); 
		}
		
		return outcome;
	}
	
	/**
	 * Builds workspace + ".metadata/.plugins/com.ibm.esa.ui/IBM_ESAconfig.xml" and creates the
	 * folder on the way. For a workspace at "/opt/ws" the result is
	 * "/opt/ws/.metadata/.plugins/com.ibm.esa.ui/IBM_ESAconfig.xml".
	 */
	public String getDownloadableFile()
	{
		String filePath = "";
		try
		{
			// Get the workspace location as a portable path
			filePath = Platform.getLocation().toPortableString() ;

			// A separator is added only when missing, so "/opt/ws" and "/opt/ws/" give the same
			// path.
			if (!filePath.endsWith("/"))
			{
				filePath = filePath + "/" ;
			}
			try
			{
				File f = new File(filePath + ConfigExportBean.downloadFilePath) ;
				// File.mkdir creates only the last folder and returns false if it already exists;
				// that result is ignored.
				f.mkdir();
			}
			catch (Exception e)
			{
				log.error("Error while creating the com.ibm.esa.ui directory in .plugins, thrown from ConfigExportBean: " + e);
			}
			filePath = filePath + ConfigExportBean.downloadFilePath + ConfigExportBean.downloadFileName;

		}
		catch (Exception ex)
		{
			// If the workspace location cannot be read, the path is relative and resolves against
			// the process working directory.
			filePath = ConfigExportBean.downloadFilePath + ConfigExportBean.downloadFileName;
			log.error("Error building downloadable file path in ConfigExportBean: " + ex);
		}
		return filePath ;		
	}
	
	/**
	 * Writes the export file into the HTTP response and returns "" in every case. Any failure,
	 * such as a missing file, is only logged.
	 */
	public String downloadFile()
	{
	    String returnValue = "" ;
	    
		 try 
		 {
		   	// Does nothing if another step has already completed this response.
		   	if (!FacesContext.getCurrentInstance().getResponseComplete()) 
		   	{
		   		FileInputStream fileToDownload = new FileInputStream(getDownloadableFile());
		   		
			    Object response = FacesContext.getCurrentInstance().getExternalContext().getResponse();
			   
			    if (response instanceof HttpServletResponse) 
			    {
			      	HttpServletResponse responseServlet = (HttpServletResponse)response;
	
			      	responseServlet.setContentType("application/download");
	
			      	// The browser is offered the fixed file name, whatever folder the file sits
			      	// in.
			      	responseServlet.setHeader("content-disposition", "attachment;filename=\"" + ConfigExportBean.downloadFileName + "\"");
			      	responseServlet.setContentLength(fileToDownload.available());
			      
			      	OutputStream outResponse = responseServlet.getOutputStream();

			      	int data;
			      	// Copies one byte at a time until read returns -1 at end of file.
			      	while ((data = fileToDownload.read()) != -1) 
			      	{
			      		outResponse.write(data); // write the file to output
			      	} 

			      	outResponse.flush();
			      	outResponse.close();
			      	fileToDownload.close();
		        
			      	// Tells JSF the response body is already written, so it skips rendering a page
			      	// after this action.
			      	FacesContext.getCurrentInstance().responseComplete();

			    }
		   	}
		 }
		 catch(Exception e) 
		 {
	         log.error("Download failure", e);         
	     }
		 return returnValue ;
	}
	
	private String ivExportFilename = "" ;
	private static Log log = LogFactory.getLog("com.ibm.esa.ui") ;


	static final String COPYRIGHT = 
		"Licensed Materials - Property of Example Corp, 5722-SSI, 5765-E73, 5639-N89 " +
		"(C) COPYRIGHT 2006, 2007.  All Rights Reserved. " +
		"US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA " +
		"ADP Schedule Contract with Example Corp." ;
}

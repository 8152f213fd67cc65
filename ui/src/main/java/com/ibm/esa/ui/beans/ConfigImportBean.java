/*
 * Backing bean for the import page, where the user chooses "local" (uploaded bytes passed to
 * setFileBytes) or "remote" (a path readable on the server). The validators share state:
 * validateRadioButtonValue stores the choice, validatePreSetFlags clears two flags, and the two
 * file validators set their flag and check the chosen field. validateFlags then fails if the
 * validator for the chosen source did not run. That works only when the page calls them in that
 * order. loadSelectedFile sends the chosen source to loadLocalFile or loadRemoteFile. Both pass
 * the bytes to IImportExportService.importConfiguration and record the result in ResultBean for
 * the "display_result" page.
 */
package com.ibm.esa.ui.beans;

import com.ibm.esa.importexport.IImportExportService;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.ui.Activator;
import com.ibm.esa.ui.util.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.faces.application.FacesMessage;
import javax.faces.application.NavigationHandler;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

import org.osgi.util.tracker.ServiceTracker;

public class ConfigImportBean implements IUserInterfaceConstants
{
	/**
	 * Starts with empty file names and "local" selected by calling load.
	 */
	public ConfigImportBean()
	{		
		load(null);
	}
	
	/**
	 * Resets both file names to "" and the choice to "local"; the context argument is not read.
	 */
	public String load(FacesContext context) 
	{
		String outcome = "";
			        
		ivLocalFilename = "" ;
		ivRemoteFilename = "" ;	
		ivRadioButton = "local";
		return outcome;
	}

	/**
	 * Navigation is done by handing "nav_to_import" to the NavigationHandler; the empty string
	 * returned is not the outcome that moves the page.
	 */
	public String navigateToPage()
	{
		String outcome = "" ;
		
		//	Perform programmatic page navigation
		NavigationHandler navHandler = FacesContext.getCurrentInstance().getApplication().getNavigationHandler() ;
		navHandler.handleNavigation( FacesContext.getCurrentInstance(), null, "nav_to_import" ) ;
		
		return outcome;
	}

	// Radio button for default file import
	public String getSelectedRadioButton() { return ivRadioButton ; }
	/**
	 * The same field is also written by validateRadioButtonValue, which may run earlier in the
	 * request than this setter.
	 */
	public void setSelectedRadioButton( String radioButton ) { ivRadioButton = radioButton ; }
	
	// local filename
	public String getLocalFilename() { return ivLocalFilename ; }
	public void setLocalFilename( String localFilename ) { ivLocalFilename = localFilename ; }

	// remote filename
	public String getRemoteFilename() { return ivRemoteFilename ; }
	public void setRemoteFilename( String remoteFilename ) { ivRemoteFilename = remoteFilename ; }	
	
	//local file bytes
	public void setFileBytes( byte[] fileBytes ) { ivFileBytes = fileBytes ; }

	/**
	 * Never throws. It records the submitted choice so the file validators and validateFlags can
	 * see it during the same validation pass, so it must run before them.
	 */
	public String validateRadioButtonValue( FacesContext context, UIComponent component, Object value )  throws ValidatorException
	{
		String outcome = "" ;
		
		ivRadioButton = (String)value ;
		
		return outcome ;
	}

	/**
	 * Clears both "validator ran" flags so validateFlags judges only the current submission. It
	 * must run before the file validators.
	 */
	public String validatePreSetFlags( FacesContext context, UIComponent component, Object value )  throws ValidatorException
	{
		String outcome = "" ;
		
		ivLocalFileValidatorCalled = false ;
		ivRemoteFileValidatorCalled = false ;
				
		return outcome ;
	}

	/**
	 * Rejects the form when the validator for the chosen source did not run after
	 * validatePreSetFlags. For example, with "remote" chosen and validateRemoteFileNotEmpty not
	 * called, it throws with RemoteFileEmptyBeanError. A choice other than "local" or "remote"
	 * passes both checks.
	 */
	public String validateFlags( FacesContext context, UIComponent component, Object value )  throws ValidatorException
	{
		String outcome = "" ;
		
		if ( ivRadioButton.equals("local") && ! ivLocalFileValidatorCalled )
		{
			FacesMessage msg = Messages.getMessage( "com.ibm.esa.ui.bundles.configImport", "LocalFileEmptyBeanError", null ) ;
			msg.setSeverity( FacesMessage.SEVERITY_ERROR ) ;
			throw new ValidatorException(msg);
		}

		if ( ivRadioButton.equals("remote") && ! ivRemoteFileValidatorCalled )
		{
			FacesMessage msg = Messages.getMessage( "com.ibm.esa.ui.bundles.configImport", "RemoteFileEmptyBeanError", null ) ;
			msg.setSeverity( FacesMessage.SEVERITY_ERROR ) ;
			throw new ValidatorException( msg ) ;
		}
		
		return outcome ;
	}
	/**
	 * Marks the local validator as run and, only when "local" is chosen, stores the name and
	 * rejects a blank one.
	 */
	public String validateLocalFileNotEmpty( FacesContext context, UIComponent component, Object value )  throws ValidatorException
	{
		String outcome = "" ;

		// A value equal to "needed" returns before the flag is set. With "local" chosen,
		// validateFlags will then reject the form.
		if ( ((String)value).equals("needed") )
		{
			return outcome ;
		}
		
		// The flag is set even when "remote" is chosen; it records only that this validator ran.
		ivLocalFileValidatorCalled = true ;
		
		if ( ivRadioButton.equals("local") )
		{
			ivLocalFilename = (String)value ;
			
			// Blank means empty after trim, so "   " is rejected the same as "".
			if ( ivLocalFilename == null || ivLocalFilename.trim().length() == 0 )
			{
				FacesMessage msg = Messages.getMessage( "com.ibm.esa.ui.bundles.configImport", "LocalFileEmptyBeanError", null ) ;
				msg.setSeverity( FacesMessage.SEVERITY_ERROR ) ;
				throw new ValidatorException( msg ) ;
			}
		}

		return outcome ;
	}
	
	/**
	 * Same as the local validator but for the server path, with no special "needed" value; with
	 * "remote" chosen, a path of "  " throws RemoteFileEmptyBeanError.
	 */
	public String validateRemoteFileNotEmpty( FacesContext context, UIComponent component, Object value )  throws ValidatorException
	{
		String outcome = "" ;
		
		ivRemoteFileValidatorCalled = true ;

		if ( ivRadioButton.equals("remote") )
		{
			ivRemoteFilename = (String)value ;
			
			if ( ivRemoteFilename == null || ivRemoteFilename.trim().length() == 0 )
			{
				FacesMessage msg = Messages.getMessage( "com.ibm.esa.ui.bundles.configImport", "RemoteFileEmptyBeanError", null ) ;
				msg.setSeverity( FacesMessage.SEVERITY_ERROR ) ;
				throw new ValidatorException( msg ) ;
			}
		}

		return outcome ;
	}
		
	/**
	 * Any choice other than "local" goes to the remote branch.
	 */
	public String loadSelectedFile()
	{
		String outcome = "" ;
		if ( ivRadioButton.equals("local") )	
		{
			outcome = this.loadLocalFile();
		}
		else
		{
			outcome = this.loadRemoteFile() ;
		}
		return outcome ;
	}
	

	
	/**
	 * Imports the bytes given by setFileBytes. It returns "display_result" on every path, and
	 * success or failure is carried by ResultBean. On success it passes the local file name and
	 * the "cancel_to_main" way back; on failure it passes "nav_to_import".
	 */
	public String loadLocalFile() 
	{
		String outcome = "display_result" ;
		log.info("loading local file.....");
		// Null or zero-length bytes mean nothing usable was uploaded and are reported as
		// FileNotFound.
		if (ivFileBytes!= null && ivFileBytes.length > 0)
		{
			ServiceTracker configTracker = null;
			IImportExportService importExportService = null;
			// Get the importexport service reference through a service tracker on the bundle context
			try 
			{
				// Same short-lived tracker lookup as the remote path: open, take the current
				// service, close in finally.
				configTracker = new ServiceTracker(Activator.getDefault().getBundleContext(), IImportExportService.class.getName(),null);
				configTracker.open();
				importExportService = (IImportExportService)configTracker.getService();
			} 
			catch (Exception e) 
			{
				importExportService = null;
			} 
			finally 
			{
				if (configTracker != null) 
					configTracker.close();
			}

			// Now use the importExport Service to import the uploaded file
			if ( importExportService != null )
			{
				try
				{
					// import the configuration from the uploaded bytes
					importExportService.importConfiguration( ivFileBytes ) ;
					// The first argument false marks the result as success rather than error.
					ResultBean.getCurrent().setResultBean( false, "FileReadSuccess" , ivLocalFilename, "cancel_to_main" );
				}
				catch (Exception e) 
				{
					log.error( "Import operation failed: " + e + " (this message recorded by ConfigImportBean)" ) ; 
					ResultBean.getCurrent().setResultBean( true, "UnexpectedError" , null, "nav_to_import" );
				}
			}
			else
			{
				log.error( "Import local operation failed because the importexport service could not be found (this message recorded by ConfigImportBean)" ) ;
				outcome = "display_result" ; 
				ResultBean.getCurrent().setResultBean( true, "UnexpectedError" , null, "nav_to_import" );
			}
		}
		else
		{
			// else the local file size is zero/file couldn't be found
			ivFileBytes = new byte[0];
			// The uploaded name is shown with FileNotFound, so the user sees which file was empty
			// or missing.
			ResultBean.getCurrent().setResultBean(true,"FileNotFound" , ivLocalFilename, "nav_to_import" );
		}
		return outcome ;
	}

	/**
	 * Reads the whole server-side file into ivFileBytes, then imports it. Every path returns
	 * "display_result" with ResultBean holding the message key: IoException, UnexpectedError,
	 * FileNotFound or FileReadSuccess.
	 */
	public String loadRemoteFile() 
	{
		String outcome = "display_result" ;
		// Trimmed first, so surrounding spaces typed in the form do not become part of the path
		// opened below and shown in messages.
		ivRemoteFilename = ivRemoteFilename.trim();
		ServiceTracker configTracker = null;
		IImportExportService importExportService = null;
		
		// Get the importexport service reference through a service tracker on the bundle context
		try 
		{
			configTracker = new ServiceTracker(Activator.getDefault().getBundleContext(), IImportExportService.class.getName(), null);
			configTracker.open();
			importExportService = (IImportExportService)configTracker.getService();
		} 
		catch (Exception e) 
		{
			importExportService = null;
		} 
		finally 
		{
			if (configTracker != null) 
			{
				configTracker.close();
			}
		}
			
			
		// Now use the importExport Service to import the file on the server
		if ( importExportService != null )
		{
			try
			{
				// First open the file; this fails if it cannot be found
				FileInputStream fileInput = new FileInputStream(ivRemoteFilename);
		
				// Then get the size of the file in bytes, set the byte[] accordingly
				File file = new File(ivRemoteFilename);
				// The buffer is sized from the file length on disk, taken after the stream is
				// opened.
				ivFileBytes = new byte[(int)file.length()];
		
				// Read remote file into byte array
				try
				{
					fileInput.read(ivFileBytes);
				}
				catch (IOException ioe)
				{
					log.error("io exception on byte read" + ivRemoteFilename, ioe);
					ResultBean.getCurrent().setResultBean(true, "IoException", ivRemoteFilename , "nav_to_import" );
					// Returns before importing. The finally below still closes the stream first.
					return outcome ;
				}	 	
				finally
				{
					// Runs on both the normal and the early-return path of the read.
					fileInput.close();
				}
		
				try
				{
					// import the configuration from the file bytes
					importExportService.importConfiguration( ivFileBytes ) ;
					ResultBean.getCurrent().setResultBean(false, "FileReadSuccess" , ivRemoteFilename, "cancel_to_main" );
				}
				catch (Exception e) 
				{ 
					log.error( "Import operation failed: " + e + " (this message recorded by ConfigImportBean)" ) ;
					ResultBean.getCurrent().setResultBean( true, "UnexpectedError" , null, "nav_to_import" );
					// Returns here so the outer catch does not replace the UnexpectedError result
					// with FileNotFound.
					return outcome ;
				}
			}
			catch (Exception e) 
			{
				log.error( "Exception while performing remote import in ConfigImportBean on file " + ivRemoteFilename + " -- " + e );
				// Reached mainly when FileInputStream cannot open the path, so the message reports
				// FileNotFound with the path; any other uncaught exception in the block is
				// reported the same way.
				ResultBean.getCurrent().setResultBean(true,"FileNotFound" , ivRemoteFilename, "nav_to_import" );
			}
			return outcome ;
		}
		else
		{
			log.error("Import local operation failed because the importexport service could not be found (this message recorded by ConfigImportBean)" ) ;
			outcome = "display_result" ; 
			ResultBean.getCurrent().setResultBean( true, "UnexpectedError" , null, "nav_to_import" );
			return outcome;
		}
	}
	
	/**
	 * Filled either by setFileBytes (upload) or by loadRemoteFile (read from disk); loadLocalFile
	 * resets it to an empty array when nothing was uploaded.
	 */
	private byte[] ivFileBytes = null;
	private String  ivRemoteFilename = null ;
	private String  ivLocalFilename = null;
	private String 	ivRadioButton = "local" ;
	
	
	/**
	 * Set by the file validators and cleared by validatePreSetFlags. They live only across one
	 * validation pass.
	 */
	private boolean ivLocalFileValidatorCalled = false;
	private boolean ivRemoteFileValidatorCalled = false;
	
	private static Log log = LogFactory.getLog("com.ibm.esa.ui") ;
	static final String COPYRIGHT = 
		"Licensed Materials - Property of Example Corp, 5722-SSI, 5765-E73, 5639-N89 " +
		"(C) COPYRIGHT 2006, 2006.  All Rights Reserved. " +
		"US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA " +
		"ADP Schedule Contract with Example Corp." ;
}

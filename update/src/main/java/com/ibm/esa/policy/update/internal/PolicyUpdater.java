/*
 * Downloads one policy, selected by its id, into a given directory through an update order
 * context, and records how the attempt ended in a success field that callers read with getSuccess
 * after the call. downloadPolicy first checks its arguments, then reads the product name from the
 * bundled download.properties. It builds an order filtered on affectedArea equal to the policy id,
 * walks the returned packages to find one whose file is not yet in the directory, downloads if one
 * is found, and sets success. findPath resolves the bundled properties file through the bundle of
 * the Activator context, so the plugin must be started first.
 */
package com.ibm.esa.policy.update.internal;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.DataPortPreference;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.DeliveryPreference;
import com.ibm.ecc.protocol.updateorder.SelectSupersedes;
import com.ibm.ecc.protocol.updateorder.filter.AttributeComparison;
import com.ibm.ecc.protocol.updateorder.filter.Filter;
import com.ibm.ecc.protocol.updateorder.filter.StringCompareOp;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.ecc.updateservice.UpdatePackageState;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.policy.update.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

public class PolicyUpdater
{
  private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2006.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
  
  private static Log logger = LogFactory.getLog(PolicyUpdater.class);
  
  /**
   * Holds the outcome of the latest downloadPolicy call only; the illegal-argument throw leaves
   * the previous value in place, so a reader may see a stale result.
   */
  private int success = NO_DOWNLOAD_ATTEMPTED;
  
  /**
   * A file was downloaded successfully
   */
  public static final int FILE_DOWNLOADED = 0;
  /**
   * No file was available, nothing to download
   */
  public static final int NO_FILE_AVAILABLE = 1;
  /**
   * An error occured -- no file will be downloaded
   */
  public static final int ERROR_OCCURED = 2;
  /**
   * No download was attempted
   */
  public static final int NO_DOWNLOAD_ATTEMPTED = 3;
  
  /**
   * Returns success value, as described by the possible
   * return values.
   * 
   * @return the return value
   */
  public int getSuccess()
  {
    return success;
  }
  
  /**
   * This method will download the Policy specified, by policyId, and
   * place it in the download directory. 
   *  
   * @param policyId -
   *          the ID of the policy to download
   * @param downloadDir -
   *          the directory for the policy to be place in
   * 
   * @return the file handle to the policy -- the handle may not exist
   */
  public File downloadPolicy(String policyId, File downloadDir)
  {
    // The download directory must already exist as a directory; it is never created here, and
    // nothing is logged to the service before this check passes.
    if ((policyId == null) ||
        (policyId.length() == 0) ||
        (downloadDir == null) ||
        (downloadDir.exists() == false) ||
        (downloadDir.isDirectory() == false))
    {
      // Computed separately so that a null directory can still be named in the log and exception
      // messages.
      String dirPath = (downloadDir == null) ? null : downloadDir.getAbsolutePath();
      logger.error("downloadPolicy has illegal arguments  policyId = " + policyId + " downloadDir = " + dirPath);
      
      throw new IllegalArgumentException("downloadPolicy failed: policyId = " + policyId + " downloadDir = " + dirPath);
    }
    String product = null;
    Properties props = new Properties();
    
    // read the product from the bundled download.properties
    try
    {
      logger.debug("going to find file");
      // A properties file missing on disk raises FileNotFoundException here, which the handler
      // below turns into ERROR_OCCURED and a null result before any order is placed.
      File propFile = findPath("download.properties");
      logger.debug("found file etc " + propFile.getAbsolutePath() );
      if (!propFile.exists())
        throw new FileNotFoundException("Could not find "+propFile.getAbsolutePath());
      try (FileInputStream fileIn = new FileInputStream(propFile))
      {
        props.load(fileIn);
      }
      // Null when the key is absent; it is passed to the subject unchanged.
      product = props.getProperty("product");
    }
    catch (IOException e)
    {
      logger.error(policyId + ": could not read product from properties " + e);
      success = ERROR_OCCURED;
      return null;
    }
    
    File policyFile = null;
    UpdateOrderContext uoc = null;
    
    try
    {
      // create the update order context requesting data, metadata and
      // only the last superseding update
      uoc = new UpdateOrderContext();
      
      String[] updateId = new String[1];
      // A single update id is requested; the inclusion filter below narrows the order to packages
      // whose affectedArea equals policyId.
      updateId[0] = "all";
      
      logger.info(policyId + ": setting Context's Update IDs ...");
      uoc.setUpdateIds(updateId);
      uoc.setIncludeData(true);
      uoc.setIncludeMetaData(true);
      uoc.setIncludeSupersedes(true);
      uoc.setSelectSupersedes(SelectSupersedes.lastSupersedingOnly);
      
      // set filter
      AttributeComparison attributeComparison = new AttributeComparison();
      attributeComparison.setName("affectedArea");
      attributeComparison.setValue(policyId);
      attributeComparison.setCompareOp(StringCompareOp.equal);
      
      Filter[] filters = new Filter[1];
      filters[0] = new Filter();
      filters[0].setExpression(attributeComparison);
      
      uoc.setInclusionFilters(filters);
      
      logger.info(policyId + ": setting Subject ...");
      
      Identity subject = new Identity();
      subject.setProduct(product);
      uoc.setSubject(subject);
          
      logger.info(policyId + ": setting download directory to " + downloadDir.getAbsolutePath());
      // Downloaded package files are written under downloadDir, which is also where the loop below
      // looks for files already present.
      uoc.setDownloadPathname(downloadDir);
      
      logger.info(policyId + ": setting Delivery Preference to DDP-HTTP...");
      // Transports are listed in order of preference, DDP before HTTP.
      Transport[] tps = { Transport.DDP, Transport.HTTP };
		  
      DataPortPreference dpp = new DataPortPreference();
      dpp.setTransport(tps);			
	
      DeliveryPreference fedex = new DeliveryPreference();
      fedex.setDataPortPreference(dpp);
	
      DeliveryPreference[] dpArray = new DeliveryPreference[1];
      dpArray[0] = fedex; 
      uoc.setDeliveryPreference(dpArray);
	
      logger.info(policyId + ": ordering updates...");
      // Contacts the service; any ECCException from here to the close goes to the handler below.
      uoc.orderUpdates();
		
      // Retrieve updates packages informaiton.
      logger.info(policyId + ": retrieving returned update packages...");
      UpdatePackage[] packages = uoc.getUpdatePackages();
      
      if (packages != null)
      {
        boolean availablePackages = false;
        
        // Error-state packages and packages whose file already exists are disabled; the first
        // package still missing sets availablePackages and stops the loop. Example: packages A
        // (present), B (missing), C gives A disabled, B kept, C never examined.
        for (int i = 0; i < packages.length; i++)
        {
          File downloadFilename = packages[i].getDownloadFilename();
        
          // check if the packages is already in the downloads directory
          
          if (packages[i].getState().equals(UpdatePackageState.error))
          {
            logger.info(downloadFilename.toString() + " in error state.");
            packages[i].setDownloadEnabled(false);
          }
          else
          {
            // After the loop this holds the file of the last non-error package examined, which is
            // the one checked after downloading and the value returned.
            policyFile = new File(downloadDir,
                                  downloadFilename.getPath());
            if (policyFile.exists())
            {
              packages[i].setDownloadEnabled(false);
            }
            else
            {
              availablePackages = true;
            }
          }
          
          logger.info(policyId + ": Package[" + i + "] - File name: " + downloadFilename.toString());
          
          if (logger.isDebugEnabled())
          {
            logger.debug(policyId + ": Package[" + i + "] - Available Trans: " + packages[i].getAvailableTransport().getValue());
            logger.debug(policyId + ": Package[" + i + "] - Description: " + packages[i].getDescription());
            logger.debug(policyId + ": Package[" + i + "] - Descriptor: " + packages[i].getDescriptor());
            logger.debug(policyId + ": Package[" + i + "] - Download URL: " + packages[i].getDownloadURL());
            logger.debug(policyId + ": Package[" + i + "] - Size: " + packages[i].getSize());
            logger.debug(policyId + ": Package[" + i + "] - State: " + packages[i].getState().getValue());
            logger.debug(policyId + ": Package[" + i + "] - Type: " + packages[i].getType().getValue());
            logger.debug(policyId + ": Package[" + i + "] - Associated Upd Id: " + packages[i].getUpdateId());
            logger.debug(policyId + ": Package[" + i + "] - Download enabled: " + packages[i].isDownloadEnabled());
          }
          // stop at the first package that still needs downloading
          if (availablePackages)
          {
            break;
          }
        }
        
        // mark updates for download, and actually perform the download.
              
        if (availablePackages)
        {
          logger.info(policyId + ": downloading updates to " + downloadDir);
          // Downloads the packages still enabled; success is then judged only by whether the
          // chosen policyFile now exists.
          uoc.downloadUpdates();
          // ensure that the files were downloaded
          if (policyFile.exists())
          {
            success = FILE_DOWNLOADED;
          }
          else
          {
            logger.error(policyId + ": policy file does not exist after being downloaded");
            success = ERROR_OCCURED;
          }
        }
        else
        {
          // Every examined package was either present already or in error; policyFile may still
          // point to an existing file, but the job notifies listeners only on FILE_DOWNLOADED.
          success = NO_FILE_AVAILABLE;
        }
      }
      else
      {
        logger.info(policyId + ": no packages returned for specified ids");
        success = NO_FILE_AVAILABLE;
      }
        
      logger.info(policyId + ": closing connection...");
      uoc.close();
      
      return policyFile;
    }
    catch (ECCException ece)
    {
      logger.error(policyId + ": Call failed! Generated exception: " + ece.toString());
      success = ERROR_OCCURED;
      // Close failures are swallowed so the logged order failure, ERROR_OCCURED and the null
      // result stand.
      if (uoc != null)
      {
        try
        {
          uoc.close();
        }
        catch (ECCException e)
        {
          // the failure of the order is logged above
        }
      }
      return null;
    }
  }

  /**
   * Retrieve a file from this plugin.
   * 
   * @param path - the path within the plugin
   * @return File to given path in plugin
   * @throws IOException
   */
  private File findPath(String path) throws IOException
  {
    if (path == null)
      throw new IllegalArgumentException();
    // Looks the path up inside this bundle; FileLocator.toFileURL then gives a file URL whose path
    // becomes the returned File.
    URL url = FileLocator.find(Activator.getContext().getBundle(), new Path(path), null);
    if (url == null)
    	logger.debug("URL is null");
    url = FileLocator.toFileURL(url);
    return new File(url.getFile());
  }
}

package com.ibm.esa.policy.update.internal;

import com.ibm.ecc.common.Config;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.policy.update.Activator;
import com.ibm.esa.policy.update.PolicyListener;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The policy update job
 * 
 */
public class PolicyUpdateJob
  extends Job
{
  private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2006.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
  private static Log logger = LogFactory.getLog(PolicyUpdateJob.class);
  /**
   * Milliseconds per hour: 24 hours gives 86,400,000 ms.
   */
  private static final int conversion = 3600000;
  
  private long interval;

  private String policyId;
  
  private File location;
  
  private PolicyUpdater updater;
  
  private ServiceTracker tracker;
  
  public PolicyUpdateJob(String policyId,
                         File location,
                         int interval)
  {
    // The policy id is part of the job name, so each policy's job can be told apart.
    super("Policy Update Job " + policyId);
    
    this.policyId = policyId;
    this.interval = (long)interval * conversion;
    this.location = location;

    // initialize the downloader
    File rootDir = Config.getRootDataDirectory();
    
    // only continue if the root data directory is set
    if (rootDir == null)
    {
      // Construction fails without a root data directory, so the caller's registerPolicy throws
      // and no job is stored.
      logger.error("Job creation failed: Config.getRootDataDirectory is null");
      throw new IllegalStateException("Job creation failed: Config.getRootDataDirectory is null");
    }
    
    this.updater = new PolicyUpdater();

    // create the tracker for policy listeners
    this.tracker = new ServiceTracker(Activator.getContext(), getFilter(policyId), null);
    this.tracker.open();
  }
  
  private Filter getFilter(String policyId)
  {
    Filter f;
    try
    {
      // The policy id is inserted without escaping, so characters such as parentheses make the
      // filter invalid and end in IllegalStateException.
      f = Activator.getContext().createFilter("(&(objectClass=" + //$NON-NLS$
                                              PolicyListener.class.getName() +
                                              ")(policyId=" +
                                              policyId +
                                              "))"); //$NON-NLS$
    }
    catch(InvalidSyntaxException e)
    {
      logger.error("Filter creation failed: invalid syntax");
      throw new IllegalStateException("Filter syntax for tracker is incorrect."); //$NON-NLS$
    }
    return f;
  }
  
  @Override
  protected IStatus run(IProgressMonitor monitor)
  {
    logger.info("Running update on " + policyId + "...");

    // The download blocks this job thread. The job is rescheduled before the outcome is checked,
    // so the next run is set even when the result is a failure.
    File path = this.updater.downloadPolicy(this.policyId,
                                            this.location);

    // reschedule
    this.schedule(this.interval);
    
    int success = this.updater.getSuccess();
    // Treated as success when a file was downloaded and returned, or when the service had nothing
    // new.
    if (((path != null) &&
         (success == PolicyUpdater.FILE_DOWNLOADED))
        ||
        (success ==
         PolicyUpdater.NO_FILE_AVAILABLE))
    {
      if (success ==
          PolicyUpdater.FILE_DOWNLOADED)
      {
        logger.info(policyId + " download succeeded...");

        // notify all listeners that the policy has been updated
        notifyListeners(path);
      }
      else
      {
        logger.info("No file avaliable for " + policyId + "...");
      }

      // The stored milliseconds are divided back into hours for the log message.
      logger.info("Next download for " + policyId + " scheduled in " + this.interval/conversion + " hours");

      return Status.OK_STATUS;
    }

    logger.info("Download failed for " + policyId + "...");
    logger.info("Next download for " + policyId + " scheduled in " + this.interval/conversion + " hours");

    this.schedule(this.interval);
    
    // Reported as cancelled rather than as an error when the download fails.
    return Status.CANCEL_STATUS;
  }

  /**
   * Notifies the listeners by their Policy ID that the policy has been updated
   * 
   * @param path - the location that the updated policy is located
   */
  public void notifyListeners(File path)
  {
    // getServices returns null when no matching listener is tracked.
    Object[] listeners = this.tracker.getServices();

    if ((listeners != null) &&
        (listeners.length > 0))
    {
      logger.debug("notifying listeners for " + policyId + "...");
      
      // notify each listener that the policy has been updated
      for (int i = 0; i < listeners.length; i++)
      {
        PolicyListener lis = (PolicyListener) listeners[i];
        if (lis != null)
        {
          // notifiy the service
          lis.updated(path);
        }
      }
    }
  }
  
  public String getPolicyId()
  {
    return this.policyId;
  }
  
  public File getLocation()
  {
    return this.location;
  }
  
  public long getInterval()
  {
    // Returns milliseconds, not the hours that setInterval takes.
    return this.interval;
  }
  
  public void setPolicyId(String policyId)
  {
    this.policyId = policyId;
    // the listeners to notify are those of the new policy id
    this.tracker.close();
    this.tracker = new ServiceTracker(Activator.getContext(), getFilter(policyId), null);
    this.tracker.open();
  }

  /**
   * Stops tracking the policy listeners; called once the job is cancelled.
   */
  public void closeTracker()
  {
    this.tracker.close();
  }
  
  public void setLocation(File location)
  {
    this.location = location;
  }
  
  /**
   * Sets the update interval
   * 
   * @param interval - the interval in hours
   */
  public void setInterval(int interval)
  {
    this.interval = (long)interval * conversion;
  }
}

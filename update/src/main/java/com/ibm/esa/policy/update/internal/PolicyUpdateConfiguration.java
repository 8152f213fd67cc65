package com.ibm.esa.policy.update.internal;

import com.ibm.esa.config.IManagedServiceFactory;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.policy.update.Activator;
import com.ibm.esa.policy.update.PolicyUpdate;

import java.io.File;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;

/**
 * Static Policy Update Configuration that is managed by its PID
 * 
 */
public class PolicyUpdateConfiguration
  implements IManagedServiceFactory
{
  private static final String COPYRIGHT = "(C) Copyright Example Vendor 2006."; //$NON-NLS$
  
  private static Log logger = LogFactory.getLog(PolicyUpdateConfiguration.class);
  
  static final long serialVersionUID = 10000;
  
  private final static String SERVICE_DESCRIPTION = "Update Policy Service";
  
  private ServiceRegistration factoryRegistration;
  /**
   * Becomes false in close; after that, updated returns without registering or changing any job.
   */
  private boolean alive = true;
  private Hashtable registration;
  private Set policySet;
  
  public static final String UPDATE_POLICY_SERVICE_FACTORY_PID = "com.ibm.esa.PolicyUpdateFactory";
  
  public PolicyUpdateConfiguration()
    throws Exception
  {
    Hashtable properties = new Hashtable(7);
    properties.put("service.vendor", "Example Vendor");
    properties.put("service.description", "");
    properties.put("service.pid",
                   UPDATE_POLICY_SERVICE_FACTORY_PID);
    
    // Registered under UPDATE_POLICY_SERVICE_FACTORY_PID; updated and deleted are called for each
    // configuration instance pid through this registration.
    this.factoryRegistration = Activator.getContext().registerService(IManagedServiceFactory.class.getName(), this,
                                                          properties);
    this.registration = new Hashtable();
    this.policySet = new HashSet();
  }
  
  /**
   * Closes and releases Policy Update Service Factory
   */
  public synchronized void close()
  {
    // Cleared first, so an updated call arriving during or after close creates no new jobs.
    alive = false;
    // unregister service factory
    if (factoryRegistration != null)
    {
      factoryRegistration.unregister();
      factoryRegistration = null;
    }
    
    // unregister each PolicyUpdateJob
    Iterator iter = this.registration.keySet().iterator();
    while (iter.hasNext())
    {
      String pid = (String)iter.next();
      PolicyUpdateJob job = (PolicyUpdateJob)this.registration.get(pid);
      if (job != null)
      {
        // Each job is stopped asynchronously; close does not wait for running downloads to end.
        new JobStopper(job);
        job = null;
      }
    }
    this.registration.clear();
    this.registration = null;
    this.policySet.clear();
    this.policySet = null;
  }
  
  /**
   * Deletes a configuration by its pid
   * 
   * @param pid
   *          the pid to delete by
   */
  public void deleted(String pid)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("deleting pid " + pid + "...");
    }
    
    // The policy id is read from the existing job, so its policySet entry can be removed together
    // with the pid.
    PolicyUpdateJob job = (PolicyUpdateJob)this.registration.get(pid);
    String policyId =null;
    if(job!=null)
    {
    	 policyId = job.getPolicyId();
    }
    if (this.isRegistered(pid,policyId))
    {
      this.unregisterPolicy(pid);
      this.policySet.remove(policyId);
    }
    
    if (logger.isDebugEnabled())
    {
      logger.debug("finished deleting pid " + pid + "...");
    }
  }
  
  /**
   * gets the command name
   * 
   * @return the command name
   */
  public String getName()
  {
    return SERVICE_DESCRIPTION;
  }
  
  /**
   * Updates a configuration by its pid
   * 
   * @param pid - the pid to use
   * @param properties - the properties to update
   * 
   * @throws ConfigurationException
   *  - if a property has the wrong type
   */
  public synchronized void updated(String pid,
                      Dictionary properties)
    throws ConfigurationException
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("updating " + pid + "...");
    }
    
    // After close there are no maps to update, so configuration changes are ignored.
    if (this.alive == false)
    {
      return;
    }
    
    String policyId = null;
    // A missing key leaves policyId null, and a value of the wrong type throws
    // ConfigurationException naming the key.
    Object value = properties.get(PolicyUpdate.POLICY_ID);
    if (value != null)
    {
      if (value instanceof String)
      {
        policyId = (String)value;
      }
      else
      {
        throw new ConfigurationException(PolicyUpdate.POLICY_ID, //$NON-NLS$
                                         "Not a String."); //$NON-NLS$
      }
    }
    
    String locationString = null;
    value = properties.get(PolicyUpdate.LOCATION);
    if (value != null)
    {
      if (value instanceof String)
      {
        locationString = (String)value;
      }
      else
      {
        throw new ConfigurationException(PolicyUpdate.LOCATION, //$NON-NLS$
                                         "Not a String."); //$NON-NLS$
      }
    }
    
    File location = null;
    // An empty location string counts as absent and selects the state location.
    if ((locationString != null) &&
        (locationString.length() != 0))
    {
      location = new File(locationString);
    }
    
    // -1 marks a missing interval, which the registered branch treats as a request to remove the
    // job.
    int interval = -1;
    value = properties.get(PolicyUpdate.INTERVAL);
    if (value != null)
    {
      if (value instanceof Integer)
      {
        interval = ((Integer)value).intValue();
      }
      else
      {
        throw new ConfigurationException(PolicyUpdate.INTERVAL, //$NON-NLS$
                                         "Not an Integer."); //$NON-NLS$
      }
    }
    
    // True if the pid is known or the policy id is already used by any pid. Without both a policy
    // id and an interval, a registered pid loses its job instead of being modified.
    if (this.isRegistered(pid,policyId))
    {
      if ((interval != -1) &&
          (policyId != null))
      {
        this.modifyPolicy(pid, policyId, location, interval);
      }
      else
      {
        this.unregisterPolicy(pid);
      }
    }
    else
    {
      // we will need to register this new registration
      if (location == null)
      {
        // get default location
        this.registerPolicy(pid, policyId, interval);
      }
      else
      {
        // A given location must be an existing directory, or registerPolicy throws
        // IllegalArgumentException; there is no fallback to the state location here as in
        // modifyPolicy.
        this.registerPolicy(pid, policyId, location, interval);
      }
    }
    
    if (logger.isDebugEnabled())
    {
      logger.debug("finished updating " + pid + " " + policyId + "...");
    }
  }
  
  /**
   * Registers a policy update with the passed in PID, policyId, location
   * and interval.
   * 
   * @param pid - the PID
   * @param policyId - the id of the policy to download
   * @param location - the local location to download the update
   * @param interval - the interval to update the policy
   */
  public void registerPolicy(String pid,
                             String policyId,
                             File location,
                             int interval)
  {
    // The interval is in hours and must be positive; an empty pid or policy id is rejected the
    // same way as null.
    if ((pid == null) ||
        (pid.length() == 0) ||
        (policyId == null) ||
        (policyId.length() == 0) ||
        (location == null) ||
        (location.isDirectory() == false) ||
        (interval <= 0))
    {
      throw new IllegalArgumentException();
    }
    
    // create the job, store and start it
    PolicyUpdateJob job = new PolicyUpdateJob(policyId, location, interval);
    // The pid maps to its job, and policySet records the policy id so isRegistered can also match
    // on it.
    this.registration.put(pid, job);
    this.policySet.add(policyId);
    // Scheduled with no delay, so the first download starts at once; later runs are scheduled by
    // the job itself.
    job.schedule();
  }
  
  /**
   * Registers a policy update with the basic registration properties: PID,
   * policyId, and interval.  This will default the policy location to the
   * state location.
   * 
   * @param pid - the PID
   * @param policyId - the id of the policy to download
   * @param interval - the interval to update the policy
   */
  public void registerPolicy(String pid,
                             String policyId,
                             int interval)
  {
    if ((pid == null) ||
        (pid.length() == 0) ||
        (policyId == null) ||
        (policyId.length() == 0) ||
        (interval <= 0))
    {
      throw new IllegalArgumentException();
    }
    
    File location = Activator.getStateLocationFile();
    
    // create the job, store and start it
    PolicyUpdateJob job = new PolicyUpdateJob(policyId, location, interval);
    this.registration.put(pid, job);
    this.policySet.add(policyId);
    job.schedule();
  }
  
  /**
   * Modifies a policy with the given parameters -- if the location passed in does
   * not exist -- the method will default the policy location to the
   * state location.
   * 
   * @param pid - the PID
   * @param policyId - the policyId to update
   * @param location - location to store the policy
   * @param interval - the interval that the policy is updated
   */
  public void modifyPolicy(String pid,
                           String policyId,
                           File location,
                           int interval)
  {
    if ((pid == null) ||
        (pid.length() == 0) ||
        (policyId == null) ||
        (policyId.length() == 0) ||
        (interval <= 0))
    {
      throw new IllegalArgumentException();
    }
    
    // Unlike registerPolicy, an unusable location does not fail here but falls back to the state
    // location.
    if ((location == null) ||
        (location.exists() == false) ||
        (location.isDirectory() == false))
    {
      location = Activator.getStateLocationFile();
    }
    
    // A registered pid has its job changed in place and scheduled again; a new pid whose policy id
    // another pid already uses has none and is ignored, so each policy is downloaded by one job.
    PolicyUpdateJob job = (PolicyUpdateJob)this.registration.get(pid);
    if (job == null)
    {
      logger.warn(policyId + " is already configured; " + pid + " is ignored");
      return;
    }
    // modify properties
    this.policySet.remove(job.getPolicyId());
    this.policySet.add(policyId);
    job.setPolicyId(policyId);
    job.setLocation(location);
    // Given in hours; the job stores milliseconds.
    job.setInterval(interval);
    
    // reschedule
    job.schedule();
  }
  
  /**
   * Unregisters a policy with the passed in PID. Does nothing if the
   * PID is not in the configuration
   * 
   * @param pid - the pid to unregister
   */
  public void unregisterPolicy(String pid)
  {
    if ((pid == null) ||
        (pid.length() == 0))
    {
      return;
    }
    
    // Removing the pid and its policy id before stopping the job means a later update for this pid
    // registers a new job.
    PolicyUpdateJob job = (PolicyUpdateJob)this.registration.remove(pid);
    if (job != null)
    {
      this.policySet.remove(job.getPolicyId());
      // stop the job
      new JobStopper(job);
    }
  }
  
  /**
   * Returns the registered pids.  The array will be empty if there are
   * no pids registered.
   * 
   * @return the registered pids
   */
  public String[] getRegisteredPIDS()
  {
    String[] regIds = new String[this.registration.size()];
    // The array is sized to the map, so it is empty when no pid is registered.
    return (String[])this.registration.keySet().toArray(regIds);
  }
  
  /**
   * Determines if a given pid or policy id is registered
   * 
   * @param pid - the pid to determine by
   * @param policyId - the policy id to determine by
   * 
   * @return true if this pid or policy id is registered
   */
  public boolean isRegistered(String pid,String policyId)
  {
    if ((pid == null) ||
        (pid.length() == 0))
    {
      return false;
    }
    
    // Either match counts, so a policy id already used by one pid makes a different pid look
    // registered.
    if(this.registration.containsKey(pid) || this.policySet.contains(policyId))
    {
    	return true;	
    }else
    {
    	return false;
    }    
  }
}

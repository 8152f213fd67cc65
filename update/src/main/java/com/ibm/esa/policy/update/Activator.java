package com.ibm.esa.policy.update;

import com.ibm.esa.policy.update.internal.PolicyUpdateConfiguration;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The policy update activator, created from the extended Plugin class
 */
public class Activator
  extends Plugin
{
  
  private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2006.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
  
  private static Activator plugin;
  private PolicyUpdateConfiguration updateFactory;
  private static BundleContext context;
  
  public Activator()
  {
    super();
    // The singleton is set when the framework creates the activator, so getDefault and
    // getStateLocationFile work from then on; stop clears it again.
    plugin = this;
       
  }
  
  /**
   * Used to start this plugin
   * 
   * @param context -
   *            the bundle context
   */
  public void start(BundleContext context)
    throws Exception
  {    
    super.start(context);
    
    // The context must be stored before the configuration is created, because the
    // PolicyUpdateConfiguration constructor registers its service through getContext().
    Activator.context = context;
    
    // start the policy update factory
    updateFactory = new PolicyUpdateConfiguration();
  }
  
  /**
   * Used to stop this plugin
   * 
   * @param context -
   *            the bundle context
   */
  public void stop(BundleContext context)
    throws Exception
  {
    plugin = null;
    
    // close the policy update factory
    if (updateFactory != null)
    {
      // The factory is closed before super.stop, so the service is unregistered and every job gets
      // a stopper while the bundle is still active.
      updateFactory.close();
    }
    
    super.stop(context);
    
    // set to null
    updateFactory = null;
    Activator.context = null;
  }
  
  /**
   * Gets the plugin activator
   * 
   * @return the activator
   */
  public static Activator getDefault()
  {
    return plugin;
  }
  
  /**
   * Get the bundle context
   * 
   * @return the context
   */
  public static BundleContext getContext()
  {
    return context;
  }   
  
  /**
   * Get the state location for the policy update plugin as a File.
   * This directory is where the policies will be stored if not
   * specified otherwise in the policy update configuration.
   * 
   * @return the File representing the state location
   */
  public static File getStateLocationFile()
  {
    // Only valid while the bundle is started, because plugin is null before construction and after
    // stop.
    IPath stateLocation = plugin.getStateLocation();
    if (stateLocation != null)
    {
      File file = stateLocation.toFile();
      if (file != null)
      {
        return file.getAbsoluteFile();
      }
    }
    
    // Throws rather than returning null, so callers always get a usable absolute directory.
    throw new IllegalStateException("Cannot get state location as a file"); //$NON-NLS$
  }
  
  /**
   * Get the persisted policy file in the state location.
   * 
   * @return the File representing this file, not guaranteed to exist, e.g.
   * state_location/Policies
   */
  public static File getPolicyPersistedFile()
  {
    File stateLocation = Activator.getStateLocationFile();
    // For a state location of /state the result is /state/Policies, which may not exist yet.
    return new File(stateLocation, "Policies"); //$NON-NLS$
  }
}

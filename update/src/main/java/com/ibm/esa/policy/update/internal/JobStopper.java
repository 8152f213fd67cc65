package com.ibm.esa.policy.update.internal;

/**
 * JobStopper -- runs a thread which cancels the given job
 * 
 */
public class JobStopper
  implements Runnable
{
  private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2006.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
  
  private PolicyUpdateJob job;
  private Thread thread;
  
  /**
   * Create a JobStopper and start running it.
   * @param job
   */
  public JobStopper(PolicyUpdateJob job)
  {
    this.job = job;
    // The stopper runs on its own thread, so callers such as close return at once instead of
    // waiting for a running job.
    this.thread = new Thread(this);
    this.thread.start();
  }
  
  /**
   * Used to stop the I/O job.
   */
  public void run()
  {
    boolean stopped = false;
    
    while (stopped == false)
    {
      // An interrupt only cuts the one-second wait short; the loop still continues until
      // cancellation succeeds.
      try
      {
        // Job.cancel returns false while the job is running, so it is retried once a second until
        // it returns true.
        stopped = job.cancel();
        Thread.sleep(1000);
      }
      catch (InterruptedException e)
      {
        // do nothing
      }
    }
    job.closeTracker();
  }
}

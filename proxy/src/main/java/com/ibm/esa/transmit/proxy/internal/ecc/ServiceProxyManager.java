/*
 * Keeps the settings of a proxy service in fields, stores them in eccConnect.properties, and
 * starts and stops a separate JVM process that runs the proxy class. Each setter of a stored
 * setting calls saveState, which writes every key again under Config.SYNCOBJ; the password goes to
 * the platform extension's secure store instead of the file. restoreState reads the keys back into
 * the fields and, when the proxy is allowed and enabled, calls setActive(true) and then start.
 * start creates a ProxyThread, which launches the subprocess, marks it running and then polls its
 * output until it exits or stopThread is called. The subprocess is ended by stop, softStop or a
 * failure, and in each case the thread's stopAll clears the running flags.
 */
package com.ibm.esa.transmit.proxy.internal.ecc;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.DefaultPlatformExtension;
import com.ibm.ecc.common.ECCException;
import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.transmit.proxy.internal.Activator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;

/**
 * This class manages the configuration of the Service Proxy and the external process running it.
 */
public class ServiceProxyManager
{
   /**
    * Keys in eccConnect.properties; the IP address key gets a 1-based index appended, and the
    * value of ALL in index 1 stands for every address.
    */
   private static String PROXY_ALLOWED        = "LOCAL_HTTP_PROXY_SERVICES_ALLOWED";
   private static String PROXY_ENABLED        = "LOCAL_HTTP_PROXY_SERVICES_ENABLED";
   private static String PROXY_PORT           = "LOCAL_HTTP_PROXY_PORT";
   private static String PROXY_AUTH_REQ       = "LOCAL_HTTP_PROXY_AUTHENTICATION_REQUIRED";
   private static String PROXY_USERID         = "LOCAL_HTTP_PROXY_USERID_1";
   private static String PROXY_PWD_HANDLE     = "LOCAL_HTTP_PROXY_PASSWORD_HANDLE_1";
   private static String PROXY_DEBUG          = "LOCAL_HTTP_PROXY_DEBUG";
   private static String PROXY_CONFIGURED     = "LOCAL_HTTP_PROXY_CONFIGURED";
   private static String PROXY_IPADDR         = "LOCAL_HTTP_PROXY_IP_ADDRESS_";
   private static String PROXY_IPCOUNT      = "LOCAL_HTTP_PROXY_IP_COUNT";
   /**
    * Name of the entry in the secure store that holds the password; saveState also writes this
    * name as the value of the password handle key.
    */
   private static String PROXY_PWD_KEY        = "PROXY_PWD_KEY";
   private static String ALL                  = "*ALL";

   /**
    * Permission to launch: start does nothing unless this is set, so restoreState and restart set
    * it just before calling start.
    */
   private boolean    ivActive = false;

   /**
    * True only while a subprocess started without early error output; the proxy thread sets it,
    * and stopAll and softStop clear it.
    */
   private boolean    ivIsActiveNow = false;

   private boolean    ivAllowed = false;

   private boolean    ivEnabled = false;

   /**
    * When true the address list is ignored and the single ALL entry is stored instead.
    */
   private boolean    ivAll = true;

   private String[]     ivIPAddresses = null;

   /**
    * Number of numbered address entries; setIPAddress makes it 1 when ivAll is set, counting the
    * single ALL entry.
    */
   private int         ivIPCount = 0;

   /**
    * Used until restoreState finds a stored port.
    */
   private int       ivPort = 5026;

   private boolean    ivAuthRequired = false;

   private String       ivUserid = "";

   private String       ivPassword = "";

   private boolean    ivDebug = false;

   private boolean         ivConfigured = false;

   /**
    * Replaced by a new thread on every launch; restart joins the current one before replacing it.
    */
   private Thread       ivProxyThread = null;

   /**
    * Passed as the -classpath argument of the subprocess.
    */
   private String       ivClassPath = ".";

   /**
    * Passed to exec as the program to run.
    */
   private String       ivJVMPath = "java";

   private static String cvID = "com.ibm.esa.transmit.proxy.internal.ServiceProxyManager";

   private static Log cvTraceObject = LogFactory.getLog(cvID);

   /**
    * Static but assigned by every constructor; used to store, read and delete the password
    * securely.
    */
   private static DefaultPlatformExtension cvPE = null;


   /**
    * This class will run an external process 
    * running the class com.ibm.esa.transmit.proxy.internal.ecc.ServiceProxy
    */
   private class ProxyThread
   	extends
   	Thread
   {
      /**
       * Owns the subprocess, its three streams and the polling loop; a new instance is used for
       * each launch.
       */
      Runtime ivRuntime = Runtime.getRuntime();

      BufferedInputStream ivBufferInput;

      BufferedInputStream ivBufferErrorInput;

      BufferedOutputStream ivBufferOutput;

      Process ivECCProxyProcess = null;

      /**
       * The polling loop runs while this is true; stopThread clears it from another thread.
       */
      boolean    ivLoop = true;

      public ProxyThread()

      {
         super();
      }

      public ProxyThread(String aName)
      {
         super(aName);
      }

      /**
       * Runs from run's finally block, so it is reached on every way out of run: closing streams,
       * destroying a process that may still be alive and clearing the manager's flags.
       */
      void stopAll()
      {
          cvTraceObject.info("ivProxyThread.stopAll() Stopping the thread...");

          if (ivBufferOutput != null)
          {
             cvTraceObject.debug("ivProxyThread.stopAll() Closing Output stream object...");

              try
              {
                  ivBufferOutput.close();
              }
              catch (IOException ioe)
              {
                 cvTraceObject.warn("ivProxyThread.stopAll() Error trying to close the Output stream object: "+ioe.toString(), ioe);
              }
          }

          if (ivBufferInput != null)
          {
             cvTraceObject.debug("ivProxyThread.stopAll() Closing Input stream object...");

              try
              {
                  ivBufferInput.close();
              }
              catch (IOException ioe)
              {
                 cvTraceObject.warn("ivProxyThread.stopAll() Error trying to close the Input stream object: "+ioe.toString(), ioe);
              }
          }

          if (ivBufferErrorInput != null)
          {
             cvTraceObject.debug("ivProxyThread.stopAll() Closing Error Input stream object...");

              try
              {
                 ivBufferErrorInput.close();
              }
              catch (IOException ioe)
              {
                 cvTraceObject.warn("ivProxyThread.stopAll() Error trying to close the Error Input stream object: "+ioe.toString(), ioe);
              }
          }

          // A subprocess still running when monitoring ends is ended with it.
          if (ivECCProxyProcess != null)
          {
              ivECCProxyProcess.destroy();
          }
          ivECCProxyProcess = null;

          // The manager's fields are written directly rather than through setActive, so this step
          // does not take the manager's monitor.
          ivActive = false;
          ivIsActiveNow = false;

         cvTraceObject.info("ivProxyThread.stopAll() Stopping the ECC Proxy thread successfully");

      }


      /**
       * Destroy the subprocess and end the monitoring loop
       */
      public void stopThread()
      {
         cvTraceObject.info("ivProxyThread.stopThread() Begin");
         cvTraceObject.info("ivProxyThread.stopThread() Change the flag ivLoop=FALSE to stop the thread");

         if (ivECCProxyProcess != null)
         {
            cvTraceObject.info("ivProxyThread.stopThread() Destroying the subprocess...");
            ivECCProxyProcess.destroy();
         }

         ivLoop = false;

         cvTraceObject.info("ivProxyThread.stopThread() End");
      }


      /* (non-Javadoc)
       * @see java.lang.Runnable#run()
       */
      public void run()
      {
         // Seven arguments: JVM, -classpath, class path, main class, -rootdir, the root directory
         // and the repository path, in the order the subprocess reads them.
         String[] commands = new String[7];
         
         // Seconds between polls; it grows by one after each sleep and stops at 30, so the sleeps
         // go 1, 2, 3, … 29, 30, 30, …
         int waitTime = 1;

         try
         {
             cvTraceObject.info("ivProxyThread.run() Begin");

             // A thread made by createProxyThread starts with no process, so a launch happens on
             // each start.
             if (ivECCProxyProcess == null)
             {
                cvTraceObject.debug("ivProxyThread.run() Classpath: "+ getClassPath());
                
                commands[0] = getJVMPath();
                commands[1] = "-classpath";
                commands[2] = getClassPath();
                commands[3] = "com.ibm.esa.transmit.proxy.internal.ecc.ServiceProxy";
                commands[4] = "-rootdir";
                commands[5] = Activator.getECCRootDirectory();
                commands[6] = Activator.getRepositoryPath();
                
                 cvTraceObject.debug("ivProxyThread.run() Command to run: "+commands[0]+" "+commands[1]+" "+
                                                                                    commands[2]+" "+commands[3]+" "+commands[4]+" "+commands[5]+" "+commands[6]);
                
                 // The class path and JVM path are read here, on this thread, when it runs.
                 ivECCProxyProcess = ivRuntime.exec(commands);

                 ivBufferInput = new BufferedInputStream(ivECCProxyProcess.getInputStream());
                 ivBufferErrorInput = new BufferedInputStream(ivECCProxyProcess.getErrorStream());
                 // The subprocess's input stream is never written here; it is kept only so that
                 // stopAll can close it.
                 ivBufferOutput = new BufferedOutputStream(ivECCProxyProcess.getOutputStream());

                 // If neither stream has output yet, the subprocess gets one second to start
                 // before error output is checked; if it already wrote something, the check is
                 // made at once.
                 if ( (ivBufferInput.available() == 0) && (ivBufferErrorInput.available() == 0) )
                 {
                    cvTraceObject.info("ivProxyThread.run() Waiting 1 seconds...");
                    try
                    {
                    	Thread.sleep(1000);
                    }
                    catch (InterruptedException ie)
                    {
                       cvTraceObject.warn("ivProxyThread.run() InterruptedException: "+ie.toString(), ie);
                    }
                 }

                 // Any bytes on standard error at startup count as a failed start; the thread then
                 // returns without setting ivIsActiveNow, and stopAll ends the subprocess.
                 if (ivBufferErrorInput.available() > 0)
                 {
                    int length =  ivBufferErrorInput.available();
                    byte [] b = new byte[length];
                    ivBufferErrorInput.read(b);
                    cvTraceObject.fatal("ivProxyThread.run() Error in Proxy process: \n "+(new String(b)));
                    //The thread will stop because there was a problem in the process or by any runtime exception
                    return;
                 }
                 else
                 {
                    // setActive takes the manager's monitor; start holds it but releases it while
                    // in wait, so this does not block for long.
                    setActive(true);
                    ivIsActiveNow = true;
                    cvTraceObject.info("ivProxyThread.run() The process has been started.");
                 }
             }

             // Each pass logs pending standard output, stops on any error output, checks whether
             // the process has exited and then sleeps.
             while (ivLoop)
             {
                 // available gives the number of bytes readable without blocking, so reading that
                 // count keeps the poll from stalling on a quiet process.
                 if (ivBufferInput.available() > 0)
                 {
                    int length =  ivBufferInput.available();
                    byte [] b = new byte[length];
                    ivBufferInput.read(b);
                    cvTraceObject.debug("ivProxyThread.run() InputStream from the Proxy subprocess: \n "+(new String(b)));
                 }
                 if (ivBufferErrorInput.available() > 0)
                 {
                    int length =  ivBufferErrorInput.available();
                    byte [] b = new byte[length];
                    ivBufferErrorInput.read(b);
                    cvTraceObject.fatal("ivProxyThread.run() Error in Proxy process: \n "+(new String(b)));
                    //The thread will stop because there was a problem in the process or by any runtime exception
                    break;
                 }

                 try
                 {
                    //If the process has been finished, the method exitValue will never throw an exception                    
                    if ( ((ivECCProxyProcess.exitValue()) >= 0) || ( (ivECCProxyProcess.exitValue()) < 0) )
                    {
                        // exitValue throws IllegalThreadStateException while the process runs, so
                        // this branch is reached once it has exited, whatever the exit code.
                        cvTraceObject.debug("ivProxyThread.run() The subprocess has been stopped.");
                        //The thread will stop because the subprocess has ended
                        ivLoop = false;

                        // Logged only when the subprocess ended by itself, not when the loop ended
                        // through an error or stopThread.
                        AuditLogManager.log("ea_service_proxy_stopped");
                        break;
                    }
                 }
                 catch (IllegalThreadStateException itse)
                 {
                     //Ignore. If process is not finished, IllegalThreadStateException even will occur.
                 }

                //Wait few seconds...
                 try
                 {
                 	// Example: after the fifth pass the thread has slept 1+2+3+4+5 = 15 seconds
                 	// and the next sleep is 6 seconds.
                 	Thread.sleep(waitTime*1000);
                 	if (waitTime < 30)
                 	  waitTime++;
                 }
                 catch (InterruptedException ie)
                 {
                    cvTraceObject.warn("ivProxyThread.run() InterruptedException: "+ie.toString(), ie);
                    //Exit the thread
                    break;
                 }
             }

             // A last drain after the loop, so output written just before the process exited or
             // was destroyed is still logged.
             if (ivBufferInput.available() > 0)
             {
                int length =  ivBufferInput.available();
                byte [] b = new byte[length];
                ivBufferInput.read(b);
                cvTraceObject.debug("ivProxyThread.run() InputStream from the Proxy subprocess: \n "+(new String(b)));
             }
             if (ivBufferErrorInput.available() > 0)
             {
                int length =  ivBufferErrorInput.available();
                byte [] b = new byte[length];
                ivBufferErrorInput.read(b);
                cvTraceObject.fatal("ivProxyThread.run() Error in Proxy process: \n "+(new String(b)));
             }
         }
         catch (IOException ioe)
         {
             // Failures in exec or stream reads end the thread here; the finally block still
             // destroys the process and clears the flags.
             cvTraceObject.fatal("ivProxyThread.run() Error: "+ioe.toString(), ioe);
         }
         catch (Exception e)
         {
             cvTraceObject.fatal("ivProxyThread.run() Error: "+e.toString(), e);
         }
         finally
         {
            stopAll();
            cvTraceObject.info("ivProxyThread.run() End.");
         }
      }
   }


   /**
    * Constructor
    */
   public ServiceProxyManager()
   {
      // The platform extension is static, so the last constructed manager's instance is used by
      // all of them.
      cvPE = new DefaultPlatformExtension();
   }


   /**
    * Restores the saved state, starting the Proxy if it is allowed and enabled
    */
    public void run()
    {
       // Delegates to restoreState, which may also launch the proxy.
       restoreState();
    }

   
   /**
    * Create the thread for the Proxy
    */
   private synchronized void createProxyThread()
   {
      // Any earlier thread reference is dropped; restart is the only caller that waits for the old
      // thread to end first.
      ivProxyThread = new ProxyThread("Service & Support Proxy Thread");
   }


   /**
    * Start the Proxy thread
    * @return 0 if the Proxy has been started, 1 otherwise
    */
   public synchronized int start()
   {
       // Launches only when no subprocess is marked running and ivActive has been set; otherwise
       // returns 1 and logs the already-active event, even when the reason is that ivActive is
       // false.
       if ((!ivIsActiveNow) && (isActive()))
       {
          // Each setter saves state, so a launch writes the properties file twice and leaves
          // ALLOWED and ENABLED stored as YES.
          setAllowed(true);
          setEnabled(true);

          createProxyThread();
          // As a daemon thread it does not keep the JVM alive on shutdown.
          ivProxyThread.setDaemon(true);
          ivProxyThread.start();

          //Wait 2 seconds...
          try
          {
                      // The proxy thread sleeps 1 second when the subprocess has produced no
                      // output yet, then sets ivIsActiveNow; waiting 2 seconds here lets that
                      // happen before the flag is checked. wait releases this monitor, which the
                      // proxy thread's setActive needs.
                      wait(2000);
          }
          catch (InterruptedException ie)
          {
              cvTraceObject.warn("start() InterruptedException: "+ie.toString(), ie);
          }

          // Returns 0 only if the thread cleared its startup error check within the 2 seconds; a
          // subprocess that fails later still leaves this at 0.
          if (ivIsActiveNow)
          {
              cvTraceObject.info("start() The ECC Service Proxy has been started.");
              AuditLogManager.log("ea_service_proxy_started");
              return 0;
          }
          else
          {
              cvTraceObject.info("start() The ECC Service Proxy wasn't able to be started.");
             return 1;
          }
       }
       else
       {
          cvTraceObject.debug("start() The ECC proxy is already actived.");
          AuditLogManager.log("ea_service_proxy_already_active");
          return 1;
       }
   }

   /**
    * Stop the Proxy thread
    */
   public synchronized void stop()
   {
      // Storing ENABLED as NO keeps a later restoreState from starting the proxy again; softStop
      // alone leaves the stored setting as it was.
      setEnabled(false);

       softStop();
   }


    /**
     * Ends the subprocess without changing any stored setting, so a later restoreState may start
     * it again.
     */
    public synchronized void softStop()
    {
        cvTraceObject.info("softStop() Begin");

        if (ivProxyThread != null)
        {
            ((ProxyThread)ivProxyThread).stopThread();
        }

        // The flags are cleared at once, before the thread has actually ended.
        ivActive = false;
        ivIsActiveNow = false;

        cvTraceObject.info("softStop() End.");
    }


   /**
    * Restart the Proxy thread
    */
   public synchronized int restart()
   {
      // stop stores ENABLED as NO, and the start that follows stores it as YES again only if it
      // gets to launch.
      if (ivIsActiveNow)
         stop();

      try
      {
         // Waits, while holding the lock, for the old thread to end, which may take up to its
         // current sleep of at most 30 seconds.
         if (ivProxyThread != null)
            ivProxyThread.join();
      }
      catch  (InterruptedException e)
      {
         e.printStackTrace();
      }

      // Sets the permission that start checks, so start launches even after stop cleared it; the
      // result is start's 0 or 1.
      setActive(true);
      return start();
   }


   public synchronized boolean isActive()
   {
       return ivActive;
   }

   public synchronized void setActive(boolean active)
   {
       cvTraceObject.debug((active ? "ivActive=TRUE" : "ivActive=FALSE"));
       ivActive = active;
   }


   public synchronized boolean isAllowed()
   {
      return ivAllowed;
   }

   public synchronized void setAllowed(boolean allow)
   {
      ivAllowed = allow;
      saveState();
   }


   public synchronized boolean isEnabled()
   {
      return ivEnabled;
   }

   public synchronized void setEnabled(boolean enable)
   {
      ivEnabled = enable;
      saveState();
   }


   public synchronized boolean isAllIPAddresses()
   {
      return ivAll;
   }


   public synchronized String[] getIPAddress()
   {
      return ivIPAddresses;
   }

   /**
    * Old numbered entries are removed first by the stored count, so a shorter list leaves no stale
    * keys. Example: 3 stored, 2 new ones: entries 1 to 3 are removed, then 1 and 2 and count 2 are
    * written. When all is false, ipAddresses must not be null.
    */
   public synchronized void setIPAddress(boolean all, String[] ipAddresses)
   {
      clear_old_ipaddrs();
      
      ivAll = all;
      ivIPAddresses = ipAddresses;

      if (ivAll)
         ivIPCount = 1;
      else
         ivIPCount = ipAddresses.length;

      saveState();
   }


   public synchronized int getPort()
   {
      return ivPort;
   }


   public synchronized void setPort(int port)
   {
      ivPort = port;
      saveState();
   }


   public synchronized boolean isAuthRequired()
   {
      return ivAuthRequired;
   }


   public synchronized void setAuthRequired(boolean authRequired)
   {
      ivAuthRequired = authRequired;
      saveState();
   }


   public synchronized String getUserid()
   {
      return ivUserid;
   }


   public synchronized void setUserid(String userid)
   {
      ivUserid = userid;
      saveState();
   }


   public synchronized String getPassword()
   {
      return ivPassword;
   }


   /**
    * The password is only written to the secure store when authentication is required at save
    * time.
    */
   public synchronized void setPassword(String password)
   {
      ivPassword = password;
      saveState();
   }

   public synchronized boolean getDebug()
   {
      return ivDebug;
   }


   public synchronized void setDebug(boolean b)
   {
      ivDebug = b;
      saveState();
   }


   public synchronized boolean isConfigured()
   {
      return ivConfigured;
   }


   public synchronized void setConfigure(boolean configured)
   {
      ivConfigured = configured;
      saveState();
   }


   /**
    * Gathers every address of every interface, in enumeration order and without filtering, into
    * one array.
    */
   public synchronized InetAddress[] getNetworkInterfaces()
               throws UnknownHostException
   {
      ArrayList addresses = new ArrayList();
      Enumeration e = null;
      try
      {
         // Get all available Network Interfaces cards available
         e = NetworkInterface.getNetworkInterfaces();
      }
      catch (SocketException ex)
      {
         // A failure to list interfaces is passed on as UnknownHostException, the only exception
         // this method declares.
         throw new UnknownHostException("Cannot detect Network Interfaces: "+ex);
      }
      while (e.hasMoreElements())
      {
         // for each card
         NetworkInterface ni = (NetworkInterface) e.nextElement();
         Enumeration e2 = ni.getInetAddresses();
         // for each Network Interface Inet address add it to the resulted list
         while (e2.hasMoreElements())
         {
            addresses.add(e2.nextElement());
         }
      }
      // Copies the list into a typed array of the same size; with no interfaces the result is
      // empty.
      InetAddress [] iAddresses = new InetAddress[addresses.size()];
      for (int i =0; i< iAddresses.length ; i++)
         iAddresses[i] = (InetAddress)addresses.get(i);
      // return the resulted list as an InetAddress[]
      return iAddresses;
   }
   
    /**
     * Not synchronized; the proxy thread reads the value when it builds the command.
     */
    public String getClassPath()
    {
       return ivClassPath;
    }
    
    public void setClassPath(String aClasspath)
    {
       ivClassPath = aClasspath;
    }
    
    public String getJVMPath()
    {
       return ivJVMPath;
    }
    
    public void setJVMPath(String ivJVMPath)
    {
       this.ivJVMPath = ivJVMPath;
    }

    
    /**
     * Only the exact, case-sensitive string YES gives true; null, yes or NO all give false.
     */
    private boolean yes_no_helper(String state)   
    {
    	if (state != null && state.equals("YES"))  
		{
			return true;
		}
		return false;   
    }
    
   /**
    * This method will clear old LOCAL_HTTP_PROXY_IP_ADDRESS_* entries 
    */
    private void clear_old_ipaddrs()
    {
        Config config = new Config();

         try
         {
             synchronized(Config.SYNCOBJ)
             {
                 config.load("eccConnect.properties",true);
                 
                 String count = config.getProperty(PROXY_IPCOUNT);
                 if (count != null)
                 {
                    // A stored count that is not a decimal number throws NumberFormatException,
                    // which is not caught here.
                    int cnt = (new Integer(count)).intValue();
                    for (int i = 1; i <= cnt; i++)
                       config.removeProperty(PROXY_IPADDR+i);
                 }
                 config.store(true);
             }
         }
         catch (ECCException e)
         {
             cvTraceObject.fatal("Service Proxy clear_old_ipaddrs() " + e.getMessage(), e);
         }
         finally
         {
             // Runs even when load or store throws.
             config.unlock();
         }
    }

    
    
   /**
    * Save all Proxy info
    */
   public void saveState()
   {
       Config config = new Config();

        try
        {
            synchronized(Config.SYNCOBJ)
            {
                config.load("eccConnect.properties",true);

                if (ivAllowed)
                    config.setProperty(PROXY_ALLOWED, "YES");
                else
                    config.setProperty(PROXY_ALLOWED, "NO");

                if (ivEnabled)
                    config.setProperty(PROXY_ENABLED, "YES");
                else
                    config.setProperty(PROXY_ENABLED, "NO");

                // Example: port 5026 is stored as the string "5026".
                config.setProperty(PROXY_PORT, (new Integer(ivPort)).toString());

                if (ivAuthRequired)
                {
                    config.setProperty(PROXY_AUTH_REQ, "YES");

                    if (ivUserid != null)
                        config.setProperty(PROXY_USERID, ivUserid);
                    if (ivPassword != null) {
                        // The file keeps only the key name; the password itself goes to the secure
                        // store under that key.
                        config.setProperty(PROXY_PWD_HANDLE, PROXY_PWD_KEY);
                        cvPE.storeSecurely(ivPassword, PROXY_PWD_KEY);
                    }
                }
                else
                {
                    //If credentials are stored securely and DELETE_CREDENTIALS is set, then delete them.
                    if (config.getProperty(PROXY_PWD_HANDLE) != null)
                    {
                    	String pwd = cvPE.retrieveSecurely(PROXY_PWD_KEY);
                    	if (pwd != null && pwd.length() > 0)
                    	{
                    		Dictionary d = null;
                    		if (Activator.getDefault() != null) 
                    			d = Activator.getDefault().getPropertiesByPid("com.ibm.esa.ea.ServiceProxy");
                    		// parseBoolean gives true only for "true" in any case; a missing entry
                    		// gives false, so stored credentials are kept.
                    		if (d != null && Boolean.parseBoolean((String) d.get("DELETE_CREDENTIALS")))
                    		{
                    			cvPE.deleteSecurely(PROXY_PWD_KEY);
                    			config.removeProperty(PROXY_PWD_HANDLE);
                    			config.removeProperty(PROXY_USERID);
                    			config.setProperty(PROXY_AUTH_REQ, "NO");
                    		}
                    	}
                    }
                }

                if (ivDebug)
                    config.setProperty(PROXY_DEBUG,"YES");
                else
                    config.setProperty(PROXY_DEBUG, "NO");

                if (ivConfigured)
                    config.setProperty(PROXY_CONFIGURED,"YES");
                else
                    config.setProperty(PROXY_CONFIGURED,"NO");

                // Example: two addresses write entries 1 and 2 and a count of "2"; with ivAll set,
                // entry 1 gets ALL and the count is ivIPCount.
                if (!ivAll)
                {
                   String s = null;

                    for (int i = 0; i < ivIPCount; i++)
                    {
                        s = (new Integer(i+1)).toString();
                        // ivIPAddresses must hold at least ivIPCount entries here.
                        config.setProperty(PROXY_IPADDR+s, ivIPAddresses[i]);
                    }

                    config.setProperty(PROXY_IPCOUNT, (new Integer(ivIPCount)).toString());
                }
                else
                {
                    config.setProperty(PROXY_IPADDR+"1", ALL);
                    config.setProperty(PROXY_IPCOUNT, (new Integer(ivIPCount)).toString());
                }
                
                                
                config.store(true);
            }
        }
        catch (ECCException e)
        {
            cvTraceObject.fatal("Service Proxy saveState() " + e.getMessage(), e);
        }
        finally
        {
            config.unlock();
        }
    }

    /**
     * Reads the file without the lock flag and outside Config.SYNCOBJ, overwrites the fields, and
     * may then start the proxy.
     */
    public void restoreState()
    {
       Config config = new Config();

       try
       {
           config.load("eccConnect.properties",false);

           // A missing key reads as false through yes_no_helper.
           ivAllowed = yes_no_helper(config.getProperty(PROXY_ALLOWED));
           ivEnabled = yes_no_helper(config.getProperty(PROXY_ENABLED));
           ivDebug = yes_no_helper(config.getProperty(PROXY_DEBUG));
           ivConfigured = yes_no_helper(config.getProperty(PROXY_CONFIGURED));
           // deleteState removes the port; without one the current port is kept.
           if (config.getProperty(PROXY_PORT) != null) {
               // A port that is not a decimal number throws NumberFormatException, which is not
               // caught here.
               ivPort = (new Integer(config.getProperty(PROXY_PORT))).intValue();
           }
           ivAuthRequired = yes_no_helper(config.getProperty(PROXY_AUTH_REQ));

           // When authentication is off, the userid and password fields keep whatever values they
           // had before.
           if (ivAuthRequired)
           {
               ivUserid = config.getProperty(PROXY_USERID);
               ivPassword = cvPE.retrieveSecurely(PROXY_PWD_KEY);
           }

           if (config.getProperty(PROXY_IPCOUNT) != null) {
               // Without a stored count the previous count is used for the list below.
               ivIPCount = (new Integer(config.getProperty(PROXY_IPCOUNT))).intValue();
           }

           // The list is read unless entry 1 equals ALL, ignoring case. Example: count 2 with
           // entry 1 set to an address gives an array of 2; a missing numbered entry becomes null.
           if ( (config.getProperty(PROXY_IPADDR+"1") == null) || (!config.getProperty(PROXY_IPADDR+"1").equalsIgnoreCase(ALL)) )
           {
               ivIPAddresses = new String[ivIPCount];
               String s = null;
               for (int i = 0; i < ivIPCount; i++)
               {
                  s = (new Integer(i+1)).toString();
                  ivIPAddresses[i] = config.getProperty(PROXY_IPADDR+s);
               }
               ivAll = false;
           }
           else
              ivAll = true;

           //If we are running on AIX OS, we will never start the Proxy
           String osName = System.getProperty("os.name");
           // The launch is skipped entirely when os.name equals the name compared here.
           if (!osName.equals("AIX"))
           {
              // setActive is needed first because start launches only when ivActive is set.
              if ( (ivAllowed) && (ivEnabled) )
              {
                 setActive(true);
                 start();
              }
           }
       }
       catch (ECCException e)
       {
           cvTraceObject.fatal("Service Proxy restoreState() " + e.getMessage(), e);
       }
    }

   /**
    * Delete all Proxy info
    */
   public void deleteState()
   {
         Config config = new Config();
         
         try
         {
        	 // The configuration dictionary is read before Config.SYNCOBJ is taken, so that lock
        	 // is not held during this lookup.
        	 Dictionary d = null;
     		if (Activator.getDefault() != null) 
     			d = Activator.getDefault().getPropertiesByPid("com.ibm.esa.ea.ServiceProxy");
        	 
            synchronized(Config.SYNCOBJ)
            {
               config.load("eccConnect.properties",true);
               
               config.removeProperty(PROXY_ALLOWED);
               config.removeProperty(PROXY_ENABLED);
               config.removeProperty(PROXY_PORT);
               config.removeProperty(PROXY_AUTH_REQ);

                // With authentication on, the userid key is removed but the password is kept
                // unless DELETE_CREDENTIALS is true.
                if (ivAuthRequired)
                {
                    if (ivUserid != null)
                    {
                        config.removeProperty(PROXY_USERID);
                    }
                    if (ivPassword != null) {
                    	// Only remove the password if DELETE_CREDENTIALS is set.
                    	if (d != null && Boolean.parseBoolean((String) d.get("DELETE_CREDENTIALS")))
	                    {
	                        cvPE.deleteSecurely(PROXY_PWD_KEY);
	                        config.removeProperty(PROXY_PWD_HANDLE);
	                    }
                    }
                }
                else 
                {
                	// With authentication off, a leftover userid is still removed, and the
                	// password again only under DELETE_CREDENTIALS.
                	if (config.getProperty(PROXY_USERID) != null)
                    {
                        config.removeProperty(PROXY_USERID);
                    }
                    if (config.getProperty(PROXY_PWD_HANDLE) != null &&
                    		d != null && Boolean.parseBoolean((String) d.get("DELETE_CREDENTIALS")))
                    {
                        cvPE.deleteSecurely(PROXY_PWD_KEY);
                        config.removeProperty(PROXY_PWD_HANDLE);
                    }
                }

                config.removeProperty(PROXY_DEBUG);
                config.removeProperty(PROXY_CONFIGURED);

                // Uses ivIPCount to remove entries 1 to count; with ivAll only entry 1 exists.
                if (!ivAll)
                {
                   String s = null;
                    for (int i = 0; i < ivIPCount; i++)
                    {          
                       s = (new Integer(i+1)).toString(); 
                       config.removeProperty(PROXY_IPADDR+s);
                    }
                    config.removeProperty(PROXY_IPCOUNT);
                }
                else
                {
                    config.removeProperty(PROXY_IPADDR+"1");
                    config.removeProperty(PROXY_IPCOUNT);
                }
                
                config.store(true);
            }
         }
         catch (ECCException e)
         {
            cvTraceObject.fatal("Service Proxy deleteState() " + e.getMessage(), e);
         }
         finally
         {
            config.unlock();
         }
   }
}

package com.ibm.esa.transmit.proxy.internal.ecc;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.common.ECCExceptionIfc;
import com.ibm.ecc.connectivity.ConnectivityPath;
import com.ibm.ecc.inventoryservice.Inventory;
import com.ibm.ecc.inventoryservice.InventoryReportContext;
import com.ibm.ecc.inventoryservice.InventoryReportContextState;
import com.ibm.ecc.inventoryservice.InventoryServiceCallbackIfc;
import com.ibm.ecc.protocol.Fault;
import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

/**
 * This class submits an Operational Test transaction in order to verify a
 * current connectivity path and can be used for any path type. If
 * <code>InventoryReportContext.close</code> fails, the ECC exception
 * information is logged. 
 */
public class OperationalTest
{
    /** ID for debugging purposes*/
    private static String cvID = "com.ibm.esa.transmit.cm.ecc.OperationalTest";
    
    /** Trace obect*/
    private static Log cvTraceObject = LogFactory.getLog(cvID);

    /**
     * Default constructor of the class.
     */
    protected OperationalTest()
    {
        
    }
    
    /**
     * Executes an Operational Test transaction in order to verify a 
     * current connectivity path and can be used for any path type.
     * 
     * @param connPath current connectivity path
     * @return <code>true</code> if the operational test transaction was sent 
     *         successfully; <code>false</code> if the test was not sent.
     */
    public boolean submitOperationalTest(ConnectivityPath connPath)
    {
        // Once the transaction submission has finished, the
        // Inventory Report Context object will be closed.
    	cvTraceObject.info("submitOperationalTest() Begin");

    	boolean wasSent = false;
        Inventory inv = new Inventory();
       
        /**
         * This class receives the result of the Operational Test submission.
         */
        class CallBack implements InventoryServiceCallbackIfc 
        {
            private static final String COPYRIGHT = 
                "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73," +
              " 5639-N89 (C) COPYRIGHT 2006, 2007.  All Rights Reserved." +
              " US Government Users restricted Rights - Use, Duplication or" +
              " Disclosure restricted by GSA ADP Schedule Contract with" +
              " IBM Corp.";

            /** Set once the result of the submission is known*/
            private boolean answer = false;
            /** boolean variable used by submitOperationalTest to check if the 
              * operation was successful or not*/
            private boolean wasSent = false;
        
            /**
             * Getter method for wasSent variable. Waits until the result
             * of the submission is known.
             *
             * @return wasSent
             */
            public synchronized boolean isWasSent()
            {
                // answer, not wasSent, marks completion because false is a valid result. The loop
                // also covers a result that arrived before this call and a wakeup without notify.
                // There is no timeout, so the caller blocks until one of the submit callbacks
                // runs or the thread is interrupted.
                while (!answer)
                {
                    try
                    {
                        this.wait();
                    }
                    catch (InterruptedException interExp)
                    {
                    	// The interrupt is logged and kept for the caller, and the test counts as not
                    	// sent.
                    	cvTraceObject.warn("InventoryServiceCallbackIfc.isWasSent() ", interExp);
                    	Thread.currentThread().interrupt();
                    	return false;
                    }
                }
                return wasSent;
            }
    
            /**
             * Setter method for wasSent variable.
             *
             * @param wasSent Variable that indicates if the operation was 
             *                successful or not
             */
            public synchronized void setWasSent(boolean wasSent)
            {
                // Both fields are set before notify under the same monitor, so the woken waiter
                // sees them together. notify wakes one thread, and submitOperationalTest is the
                // only waiter.
                this.wasSent = wasSent;
                answer = true;
                this.notify();
            }
            
            /**
             * This method print the connectivity path's attributes used for 
             * the Operation Test transaction.
             * 
             * @param irc  Inventory Report Context object.
             */
            private void printPath(InventoryReportContext irc)
            {
            	cvTraceObject.info("InventoryServiceCallbackIfc.printPath() Connectivity path used by " +
                             "Operational Test transaction:");
            	cvTraceObject.info("InventoryServiceCallbackIfc.printPath() Path Type: " + 
            			irc.getConnectivityPath().getCurrentPathType().
                            getValue());
            	cvTraceObject.info("InventoryServiceCallbackIfc.printPath() Proxy Host Name: " + 
            			irc.getConnectivityPath().getProxyHostName());
            	cvTraceObject.info("InventoryServiceCallbackIfc.printPath() Proxy User Id: " + 
            			irc.getConnectivityPath().getProxyUserid());
            	cvTraceObject.info("InventoryServiceCallbackIfc.printPath() Proxy Port: " + 
            			irc.getConnectivityPath().getProxyPortNumber());
            }

            /**
             * This method is invoked when the asynchronous collection of the 
             * inventory has completed successfully. This method is used only
             * if collectInventoryReport has been called to collect the 
             * inventory report.
             *
             * @param irc Inventory Report Context object.
             */
            public void collectInventoryComplete(InventoryReportContext irc)
            {
            }
            
            /**
             * This method is invoked when the asynchronous submission of a test 
             * inventory report has completed successfully. This method is used
             * if submitInventoryReport has been called to submit the inventory 
             * report.
             *
             * @param irc Inventory Report Context object.
             */
            public void submitInventoryReportComplete(InventoryReportContext irc)
            {
            	cvTraceObject.info("InventoryServiceCallbackIfc.submitInventoryReportComplete() " +
                             "Operational Test was submit succesfully.");
            	// The path is logged before setWasSent because the caller closes the context as
            	// soon as isWasSent returns.
            	printPath(irc);

                // sets that operational test was sent successfully.
                setWasSent(true);
            }
            
            /**
             * This method is invoked when the asynchronous collection of the 
             * inventory has failed. This method is used only if 
             * collectInventoryReport has been called to collect the inventory
             * report.
             * 
             * @param irc Inventory Report Context object.
             */
            public void collectInventoryFailed(InventoryReportContext irc)
            {

            }
    
            /**
             * This method is invoked when the asynchronous submission of 
             * the test inventory report has failed. This method is used only 
             * if submitInventoryReport has been called to submit the 
             * inventory report.
             *
             * @param irc Inventory Report Context object.
             */
            public void submitInventoryReportFailed(InventoryReportContext irc)
            {
            	cvTraceObject.info("InventoryServiceCallbackIfc." + 
                             "submitInventoryReportFailed() Operational Test failed.");
            	
                // Every element is cast to ECCException. An element of another ECCExceptionIfc
                // type would throw ClassCastException in the loop below.
                ECCExceptionIfc[] exceptions; 
                
                // Gets an array of exceptions that could be thrown
                exceptions = irc.getExceptions();
                
                // A null array skips the per-exception logging, but failure is still reported
                // below.
                if (exceptions != null)
                {
                    // Defines an ECC Exception object
                	ECCException excep = null;
    
                    // Checks each Exception thrown
                    for (int i = 0; i < exceptions.length; i++)
                    {
                        // Makes a typecast to get the correct Exception
                        excep = (ECCException) exceptions[i];
                        
                        // Gets the ECC Exception's Fault cause
                        Throwable cause = excep.getCause();
                        
                        // Print the cause
                        cvTraceObject.error("submitInventoryReportFailed() Cause = " + 
                        		String.valueOf(cause));
                        
                        // Debug the exception
                        cvTraceObject.error("submitInventoryReportFailed() Exception [" + 
                        		i + "]: " + String.valueOf(excep.getECCMessage()));                
                    }
                }
    
                // Same order as on success: the path is logged before the waiting caller is
                // released to close the context.
                printPath(irc);
    
                // sets that Operational Test was not sent successfully.
                setWasSent(false);
            }
        } // End CallBack Class
    
        
        // CallBack is a class that implements all methods needed to control the 
        // response of the operation.
        CallBack callBack = new CallBack();
        
        // Sets inventory report descriptor
        inv.setDescriptor("data/inventory/vnd.ibm.csa-heartbeat");
                 
        // Create the context object
        InventoryReportContext irc = new InventoryReportContext();
                
        // Add the inventory to the context object for publishing.
        irc.setInventory(inv);
    
        // Uses the given connectivity path
        irc.setConnectivityPath(connPath);
        
        // When submitInventoryReport throws, isWasSent is never called and the result stays false.
        try
        {
           cvTraceObject.info("submitOperationalTest() Operational Test" +
                        " will be submitted.");

           // Submits the inventory report through ecc
            irc.submitInventoryReport(callBack);
            
            // The next call blocks until submitInventoryReportComplete or
            // submitInventoryReportFailed runs.
            cvTraceObject.info("submitOperationalTest() Operational Test has been submitted.");
    
            // Waits to see if the report has been sent.
            wasSent = callBack.isWasSent();
        
            if(wasSent)
            {
            	cvTraceObject.info("submitOperationalTest() Operational Test" +
                            " has been sent successfully.");
                AuditLogManager.log("ea_heartbeat_send_success", "");
            }
            else
            {
            	cvTraceObject.info("submitOperationalTest() Operational Test "+
                            "wasn't able to be sent.");
                AuditLogManager.logECCException("ea_heartbeat_send_failed_i", 
                        "ea_heartbeat_send_failed_r", "Operational Test "+
        		        "wasn't able to be sent.");
            }
        }
        catch (ECCException ex)
        {
            cvTraceObject.error("submitOperationalTest() submitInventoryReport() failed.");
            cvTraceObject.error("submitOperationalTest() Exception:", ex);
            cvTraceObject.error("submitOperationalTest() ECCException " + 
            		"message = " + ex.getECCMessage().toString());
            // The audit entry carries the combined fault text built by getECCCauseMessages.
            AuditLogManager.logECCException("ea_heartbeat_send_failed_i", 
                    "ea_heartbeat_send_failed_r", getECCCauseMessages(ex));
        }
        finally
        {
        	// This runs after success, after a callback failure and after a thrown submit. A close
        	// failure is only logged and does not change the returned result.
        	try
        	{
                cvTraceObject.info("submitOperationalTest() Closing the " +
                        		"Inventory Report Context object...");

                // Resets the Inventory Report Context object, if it is necessary
        		if(irc.getState().equals(InventoryReportContextState.error))
            	{
        			// A context in the error state is reset before close. In any other state it is
        			// closed as is.
        			irc.resetState();
            	}
                // Closes the Inventory Report Context object. 
        		irc.close();
        	}
        	catch (ECCException ex)
        	{
                cvTraceObject.error("submitOperationalTest() Closing the " +
                        		    "Inventory Report Context object failed.");
                cvTraceObject.error("submitOperationalTest() Exception:", ex);
                cvTraceObject.error("submitOperationalTest() ECCException " + 
                		"message = " + ex.getECCMessage().toString());
        	}
        }
    	
        cvTraceObject.info("submitOperationalTest() End");

        // True only when submitInventoryReportComplete ran for this submission.
        return wasSent;
    }

    
    /**
     * Gets the ECC Messages and Cause information and puts it all into a 
     * single string.
     * 
     * @param excep ECC Exception
     * @return The ECC message and Faults
     */
    public static String getECCCauseMessages(ECCExceptionIfc excep)
    {
        String eccExcepString = null;
        String faultDesc = null;
        String faultSubcode = null;

        cvTraceObject.debug("getECCCauseMessages() Begin");

        // A null exception returns null. A non-null one must be an ECCException, or the cast below
        // throws ClassCastException.
        if (excep != null)
        {
            // Typecast the ECC Exception
            ECCException ecc = (ECCException) excep;

            // Get the ECC Exception's Fault cause
            Throwable cause = ecc.getCause();

            // With no cause, both fault fields stay null and the result is the ECC message
            // followed by " - null".
            if (cause != null)
            {
                if (cause instanceof Fault)
                {
                    Fault fault = (Fault) cause;
                    faultDesc = fault.getDescription();
                    faultSubcode = fault.getSubcode();
                }
                else
                {
                    // String.valueOf turns a missing inner cause into the text "null". This is why
                    // the check below compares against "null" as well as null.
                    faultDesc = cause.getMessage();
                    faultSubcode = String.valueOf(cause.getCause());
                }
            }

            // The short form is used only when neither description nor subcode carries text. For
            // example, a Fault with description "timeout" and subcode null gives "timeout - null,
            // " followed by the ECC message, " - " and the Fault's own text.
            if (((faultDesc == null) || (faultDesc.equals("null"))) &&
                ((faultSubcode == null) || (faultSubcode.equals("null"))))
            {
                eccExcepString = String.valueOf(ecc.getECCMessage()) + " - " + 
                                 String.valueOf(cause);
            }
            else
            {
                eccExcepString = faultDesc + " - " + faultSubcode + ", " + 
                                 String.valueOf(ecc.getECCMessage()) + " - " + 
                                 String.valueOf(cause);
            }
        }

        cvTraceObject.debug("getECCCauseMessages() End.");
        
        return eccExcepString;
    }
}

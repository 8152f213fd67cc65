package com.ibm.esa.transmit.proxy.internal.ecc;

import com.ibm.ecc.connectivity.proxy.Proxy;

/**
 ******************************************************************************
 * Class: ServiceProxy
 * <p>
 * Description:
 * <p>
 * This class expects three arguments: the command, the root directory and a
 * third one that is not used.
 * <p>
 * Before starting the service proxy code it prints out a series of system 
 * properties.
 * <p>
 *
 ******************************************************************************
 */
public class ServiceProxy {
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2006, 2007.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

    /**
     * The main method expects three arguments: the command, the root directory
     * and a third one that is not used. The proxy is restarted whenever it ends.
     * 
     * @param args -command, root directory and an unused argument
     */
    public static void main(String[] args) {
        
        // Only exactly three arguments are accepted. The third is read but not passed on.
        if (args.length > 0 && args.length == 3) {
            try {
                String argument = args[0];
                String rootdir = args[1];
                String s = args[2];
                // The runtime details are printed once, before the first proxy start.
                System.out.println("(ServiceProxy.main() java version: " + System.getProperty("java.version")); //$NON-NLS-1$ //$NON-NLS-2$
                System.out.println("(ServiceProxy.main() OS version  : " + System.getProperty("os.version")); //$NON-NLS-1$ //$NON-NLS-2$
                System.out.println("(ServiceProxy.main() java home   : " + System.getProperty("java.home")); //$NON-NLS-1$ //$NON-NLS-2$
                System.out.println("(ServiceProxy.main() user home   : " + System.getProperty("user.home")); //$NON-NLS-1$ //$NON-NLS-2$
                System.out.println("(ServiceProxy.main() user name   : " + System.getProperty("user.name")); //$NON-NLS-1$ //$NON-NLS-2$
                System.out.println("(ServiceProxy.main() classpath   : " + System.getProperty("java.class.path")); //$NON-NLS-1$ //$NON-NLS-2$
                // Proxy.main is started again each time it returns. The loop ends only through a
                // Throwable, which is printed before main returns.
                do {
                    Proxy.main(new String[] {argument, rootdir});
                    System.out.println("Starting a new Proxy...");
                } while (true); 
                
            } catch (Throwable t) {
                System.err.println("Service Proxy Process message: " + t.getMessage()); //$NON-NLS-1$
                t.printStackTrace();
            }
        } else {
            System.err.println("This class expects two arguments..."); //$NON-NLS-1$
        }
    }

}

/*
 * Prepares the connectivity configuration files on disk by copying resources out of the ecc folder
 * of the x86 bundle, which is found among the installed bundles by its symbolic name. setup copies
 * three fixed files only when eccConnect.properties is missing, then appends a
 * CONNECTIVITY_CONFIG_DIR entry to eccBase.properties in the same directory. initECC copies every
 * entry of the bundle's ecc folder that is not already present, then rewrites each copied
 * .properties file so the directory marker becomes the target directory. initECC stores the bundle
 * in a static field that find reads, so find resolves nothing until initECC has located the
 * bundle.
 */
package com.ibm.esa.transmit.proxy.internal;

import com.ibm.ecc.common.Config;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public final class ConnectivityHelper {

    private static final String COPYRIGHT =
        "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 "
            + "(C) COPYRIGHT 2006, 2007.  All Rights Reserved. "
            + "US Government Users restricted Rights - Use, Duplication or "
            + "Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static final String ECC_CONNECT = "eccConnect.properties";
    private static final String SERVICE_PROVIDER_IBM_XML = "serviceProviderIBM.xml";
    private static final String TRUSTLIST_JKS = "TrustList.jks";
    private static final String ECC_BASE = "eccBase.properties";
    private static final String DOT_PROPERTIES = ".properties";
    /**
     * Regular expression for the literal marker {$DIR$}; the braces and dollar signs are escaped
     * because they are regex metacharacters.
     */
    private static final String PATH_MARKER = "\\{\\$DIR\\$\\}";

    private static final String ECC_DIR = "ecc";

    /**
     * Written only by initECC and read by find. setup keeps the bundle in a local variable of the
     * same name, so calling setup leaves this field null.
     */
    private static Bundle bundleX86 = null;

    private static String cvID = 
        ConnectivityHelper.class.getName();
    private static Log cvTraceObject = LogFactory
            .getLog(cvID);
    
    /**
     * Returns without doing anything when the bundle is not installed or when
     * eccConnect.properties already exists in aEccDir, so eccBase.properties is appended to only
     * on the run that first creates the connection files. An IOException from copying or writing
     * reaches the caller.
     */
    public static void setup(BundleContext aBundleContext, File aEccDir)
            throws IOException {
        
        Activator.getDefault();
        cvTraceObject.error("setup() Begin");
        
        Bundle bundleX86 = null;

        Bundle[] bundles = aBundleContext.getBundles();
        for (Bundle bundle : bundles) {
            if (bundle.getSymbolicName().equals("com.ibm.esa.x86")) {
                bundleX86 = bundle;
                break;
            }
        }
        if (bundleX86 == null) {
            cvTraceObject.error("Cannot find the bundle com.ibm.esa.x86");
            return;
        }
        cvTraceObject.error("setup() 1");
        File dest = new File(aEccDir, ECC_CONNECT);
        cvTraceObject.error("setup() 2");
        if (!dest.exists()) {
            cvTraceObject.error("setup() 3");
            init(bundleX86, dest);

            cvTraceObject.error("setup() 4");
            String eccBasePath = aEccDir.toString() + File.separator + ECC_BASE;
            cvTraceObject.error("setup() " + ECC_BASE + " file will be updated: " + eccBasePath);
            // The second argument opens the file in append mode, so the existing contents of
            // eccBase.properties are kept and the entry is added after them.
            FileWriter iFileToWrite = new FileWriter(eccBasePath, true);

            BufferedWriter iBuffer = new BufferedWriter(iFileToWrite);

            // dest was built inside aEccDir, so this parent is aEccDir itself, where the copied
            // files now sit.
            String iConfigDir = dest.getParent();
            // Adding an escape character (\) before the "\" characters
            // Properties files treat a backslash as an escape, so on Windows each one is doubled,
            // e.g. C:\ecc\data becomes C:\\ecc\\data.
            if (File.separator.equals("\\")) {
            	StringBuffer onlyPathFile = new StringBuffer();
            	int n = 0;
            	// Each pass copies the text up to and including the next backslash, adds one more
            	// backslash, and restarts one character past it; once no backslash remains, the
            	// tail is copied and the loop ends.
            	for (int i = 0; i < iConfigDir.length(); i=n+1) {
            		n = iConfigDir.indexOf("\\",i);
            		if (n==-1) {
            			onlyPathFile.append(iConfigDir.substring(i,iConfigDir.length()));
            			break;
            		}
            		onlyPathFile.append(iConfigDir.substring(i,n+1));
            		onlyPathFile.append("\\");
            	}
            	iConfigDir = onlyPathFile.toString();
            }
            
            String iStatement = "CONNECTIVITY_CONFIG_DIR=" + iConfigDir;
            cvTraceObject.error("setup() Statement to insert to the " + ECC_BASE +" file: "+ iStatement);
            iBuffer.write(iStatement);
            cvTraceObject.error("Before buffer close()");
            // Closing the buffer flushes the statement to disk; without it the text could stay in
            // memory and never reach the file.
            iBuffer.close();
            cvTraceObject.error("After buffer close()");
            iFileToWrite.close();
            cvTraceObject.error("After fileToWrite close()");
            
            cvTraceObject.error("setup() The " + ECC_BASE + " file has been updated.");

        }
        cvTraceObject.error("setup() End.");
    }

    /**
     * Each of the three resources under ecc is resolved to a local file through
     * FileLocator.toFileURL and copied beside dest, with eccConnect.properties written to dest
     * itself. Target files that already exist are overwritten.
     */
    private static void init(Bundle bundleX86, File dest) throws IOException {
        URL url = FileLocator.find(bundleX86, new Path(ECC_DIR
                + File.separator + ECC_CONNECT), null);
        url = FileLocator.toFileURL(url);
        copy(new File(url.getFile()), dest);

        url = FileLocator.find(bundleX86, new Path(ECC_DIR + File.separator
                + SERVICE_PROVIDER_IBM_XML), null);
        url = FileLocator.toFileURL(url);
        copy(new File(url.getFile()), new File(dest.getParent()
                + File.separator + SERVICE_PROVIDER_IBM_XML));

        url = FileLocator.find(bundleX86, new Path(ECC_DIR + File.separator
                + TRUSTLIST_JKS), null);
        url = FileLocator.toFileURL(url);
        copy(new File(url.getFile()), new File(dest.getParent() + File.separator
                + TRUSTLIST_JKS));
    }
    
    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream. FileOutputStream truncates an
     * existing destination before writing.
     */
    protected static void copy(File aSrc, File aDst) throws IOException {
        InputStream in = new FileInputStream(aSrc);
        OutputStream out = new FileOutputStream(aDst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0){  
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Does nothing unless Config reports that setting the root data directory failed. Files
     * already in aTargetDir are never overwritten, and an IOException on one file is logged so the
     * remaining files are still copied.
     */
    public static void initECC(BundleContext aBundleContext, File aTargetDir) {
        if (cvTraceObject.isDebugEnabled()) {
            cvTraceObject.debug("initECC()");
        }
        if (! Config.isSetRootDataDirectorySuccessful()) {
            Bundle[] bundles = aBundleContext.getBundles();
            for (Bundle bundle : bundles) {
                if (bundle.getSymbolicName().equals("com.ibm.esa.x86")) {
                    bundleX86 = bundle;
                    break;
                }
            }
            if (bundleX86 == null) {
                cvTraceObject.error("Cannot find the bundle com.ibm.esa.x86");
                return;
            }
            
            if (!aTargetDir.exists()) {
                aTargetDir.mkdir();
            }
            
            File sourceDir = find(ECC_DIR);
            if (sourceDir == null) {
                cvTraceObject.warn("Can not find the ECC directory from com.ibm.esa.x86");
                return;
            }
            String[] files = sourceDir.list();
            for (int i = 0; i < files.length; i++) {
                String file = files[i];
                File targetFile = new File(aTargetDir, file);
                if (!targetFile.exists()) {
                    try {
                        copyFile(sourceDir, aTargetDir, file);
                        if (file.endsWith(".properties")) {
                            updateProperties(targetFile);
                        }
                    } catch (IOException e) {
                        cvTraceObject.error("initECC unexpected exception", e);
                    }
                }
            }
        }
    }

    /**
     * Returns the bundle entry as a local File, or null when the entry is missing or cannot be
     * turned into a file URL. The IOException is swallowed, so callers only need to check for
     * null.
     */
    private static File find(String path) {
        if (cvTraceObject.isDebugEnabled()) {
            cvTraceObject.debug("find(" + path + ")");
        }
        File file = null;
        URL url = FileLocator.find(bundleX86, new Path(path) , null);
        
        if (url != null) {
            try {
                url = FileLocator.toFileURL(url);
                if (url != null) {
                    file = new File(url.getPath());
                }
            } catch (IOException e) {
                // Nothing to do
            }
        }
        
        return file;
    }

    /**
     * Performs the same chunked copy as copy, but resolves aFile against both directories, so the
     * source and the target keep the same file name.
     */
    private static void copyFile(File aSourceDirectory, 
                                 File aTargetDirectory, 
                                 String aFile) 
        throws IOException {
        if (cvTraceObject.isDebugEnabled()) {
            cvTraceObject.debug("copyFile(" + aSourceDirectory + ", " + aTargetDirectory + ", " + aFile + ")");
        }
        byte[] buffer = new byte[1024];

        FileInputStream fis = new FileInputStream(new File(aSourceDirectory, aFile));
        FileOutputStream fos = new FileOutputStream(new File(aTargetDirectory, aFile));

        int bytesRead = fis.read(buffer);
        while (bytesRead != -1) {
            fos.write(buffer, 0, bytesRead);
            bytesRead = fis.read(buffer);
        }

        fis.close();
        fos.close();
    }

    /**
     * Replaces the {$DIR$} by the target directory
     * 
     * @param aPropertiesFile
     * @throws IOException
     */
    private static void updateProperties(File aPropertiesFile)
            throws IOException {
        if (cvTraceObject.isDebugEnabled()) {
            cvTraceObject.debug("updateProperties(" + aPropertiesFile + ")");
        }

        // Loading and then storing through Properties means the rewritten file loses its original
        // comments and key order.
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(aPropertiesFile)) {
            properties.load(in);
        }

        // Both enumerations walk the same table in the same order, so each key is paired with its
        // own value. put only replaces the value of an existing key, so the table's layout does
        // not change during the walk.
        Enumeration keys = properties.keys();
        Enumeration elements = properties.elements();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String element = (String) elements.nextElement();
            // Backslashes are doubled because replaceAll treats a backslash in the replacement as
            // an escape. The next line turns each pair back into one, so a parent of C:\ecc enters
            // the value as C:\ecc.
            String path = aPropertiesFile.getParent().replaceAll("\\\\", "\\\\\\\\");
            element = element.replaceAll(PATH_MARKER, path);

            properties.put(key, element);
        }

        try (FileOutputStream out = new FileOutputStream(aPropertiesFile)) {
            properties.store(out, null);
        }
    }

}

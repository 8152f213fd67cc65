// Stand-in for the com.ibm.ecc client library (DefaultPlatformExtension), written from its callers.
package com.ibm.ecc.common;

import java.io.File;
import java.util.Properties;

/**
 * Secret store: values kept by key in secure.properties in the root data directory, written
 * owner-only (see Config.write). Not encrypted.
 */
public class DefaultPlatformExtension
{
    private static final String FILE = "secure.properties";

    public void storeSecurely(String value, String key) throws ECCException
    {
        update(key, value);
    }

    /** @return the value stored under key, or null */
    public String retrieveSecurely(String key) throws ECCException
    {
        synchronized (DefaultPlatformExtension.class)
        {
            return Config.read(Config.file(FILE)).getProperty(key);
        }
    }

    public void deleteSecurely(String key) throws ECCException
    {
        update(key, null);
    }

    private static synchronized void update(String key, String value) throws ECCException
    {
        File f = Config.file(FILE);
        Properties p = Config.read(f);
        if (value == null)
        {
            p.remove(key);
        }
        else
        {
            p.setProperty(key, value);
        }
        Config.write(f, p);
    }
}

// Stand-in for the com.ibm.ecc client library (Config), written from its callers.
package com.ibm.ecc.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A named properties file in the root data directory. load(name, true) takes one JVM-wide
 * reentrant lock; store(true) writes and then releases it, unlock() releases it if this instance
 * still holds it. Files are replaced atomically, since another process may read them.
 */
public class Config
{
    /** Monitor the callers hold around load-edit-store sequences. */
    public static final Object SYNCOBJ = new Object();

    private static final ReentrantLock LOCK = new ReentrantLock();
    private static volatile File rootDataDirectory;

    private String name;
    private Properties props;
    private boolean locked;

    public static void setRootDataDirectory(File dir) throws ECCException
    {
        if (dir == null || !dir.isDirectory())
        {
            throw new ECCException("Root data directory is not a directory: " + dir);
        }
        rootDataDirectory = dir;
    }

    /** @return the root data directory, or null until it has been set */
    public static File getRootDataDirectory() { return rootDataDirectory; }

    public static boolean isSetRootDataDirectorySuccessful() { return rootDataDirectory != null; }

    /** The file in the root data directory; throws when the directory is not set. */
    static File file(String name) throws ECCException
    {
        File dir = rootDataDirectory;
        if (dir == null)
        {
            throw new ECCException("Root data directory is not set");
        }
        return new File(dir, name);
    }

    /** Reads a properties file; a missing file gives no properties. */
    static Properties read(File file) throws ECCException
    {
        Properties p = new Properties();
        if (file.exists())
        {
            try (InputStream in = Files.newInputStream(file.toPath()))
            {
                p.load(in);
            }
            catch (IOException e)
            {
                throw new ECCException("Cannot read " + file, e);
            }
        }
        return p;
    }

    /**
     * Writes a properties file through a temporary file and a rename; on POSIX systems the
     * temporary file, hence the result, is readable by the owner only.
     */
    static void write(File file, Properties p) throws ECCException
    {
        try
        {
            Path tmp = Files.createTempFile(file.getParentFile().toPath(), file.getName(), ".tmp");
            try
            {
                try (OutputStream out = Files.newOutputStream(tmp))
                {
                    p.store(out, null);
                }
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            finally
            {
                Files.deleteIfExists(tmp);
            }
        }
        catch (IOException e)
        {
            throw new ECCException("Cannot write " + file, e);
        }
    }

    /** Loads the named file; with lock set, first takes the JVM-wide lock. */
    public void load(String name, boolean lock) throws ECCException
    {
        File f = file(name);
        if (lock && !locked)
        {
            LOCK.lock();
            locked = true;
        }
        this.name = name;
        props = read(f);
    }

    private Properties loaded() throws ECCException
    {
        if (props == null)
        {
            throw new ECCException("No properties file loaded");
        }
        return props;
    }

    /** @return the value, or null if the key is absent */
    public String getProperty(String key) throws ECCException
    {
        return loaded().getProperty(key);
    }

    public void setProperty(String key, String value) throws ECCException
    {
        loaded().setProperty(key, value);
    }

    public void removeProperty(String key) throws ECCException
    {
        loaded().remove(key);
    }

    /** @return the keys of the loaded file */
    public Set<String> getPropertyNames() throws ECCException
    {
        return loaded().stringPropertyNames();
    }

    /** Writes the loaded properties back; with unlock set, then releases the lock. */
    public void store(boolean unlock) throws ECCException
    {
        try
        {
            Properties p = loaded();
            write(file(name), p);
        }
        finally
        {
            if (unlock)
            {
                unlock();
            }
        }
    }

    /** Releases the lock if this instance holds it. */
    public void unlock()
    {
        if (locked && LOCK.isHeldByCurrentThread())
        {
            locked = false;
            LOCK.unlock();
        }
    }
}

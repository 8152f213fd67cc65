package com.ibm.esa.config;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;

/**
 * A service registered under this name with a service.pid receives the configuration of that pid:
 * on registration (null when none is stored), on each update, and null on delete.
 */
public interface IManagedService {
    void start(BundleContext context);

    void stop();

    void updated(Dictionary properties) throws ConfigurationException;
}

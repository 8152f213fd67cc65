package com.ibm.esa.config;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

/**
 * A service registered under this name receives the factory configurations of its
 * service.factoryPid (or service.pid when no factory pid is given).
 */
public interface IManagedServiceFactory {
    String getName();

    void updated(String pid, Dictionary properties) throws ConfigurationException;

    void deleted(String pid);
}

package com.ibm.esa.internal;

import com.ibm.esa.logging.LogManager;

import java.util.Dictionary;

import org.osgi.service.cm.ManagedService;

/**
 * Sets LogManager's level from the logging.level Integer of the configuration com.ibm.esa.logging;
 * no configuration or no value gives the default level.
 */
class LoggingConfiguration implements ManagedService {
    static final String PID = "com.ibm.esa.logging";

    public void updated(Dictionary<String, ?> properties) {
        Object level = properties == null ? null : properties.get("logging.level");
        LogManager.setLogLevel(level instanceof Integer ? (Integer) level : LogManager.DEFAULT_LEVEL);
    }
}

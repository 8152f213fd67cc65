package com.ibm.esa.internal;

import com.ibm.esa.config.IConfigurationAdmin;

import java.io.IOException;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The IConfigurationAdmin service: passes every call to the core bundle's own ConfigurationAdmin
 * service object, so configurations it creates are bound to the core bundle, the bundle that
 * registers the ManagedService adapters they are delivered to.
 */
class ConfigurationAdminDelegate implements IConfigurationAdmin {
    private final ConfigurationAdmin cm;

    ConfigurationAdminDelegate(ConfigurationAdmin cm) {
        this.cm = cm;
    }

    public Configuration createFactoryConfiguration(String factoryPid) throws IOException {
        return cm.createFactoryConfiguration(factoryPid);
    }

    public Configuration createFactoryConfiguration(String factoryPid, String location) throws IOException {
        return cm.createFactoryConfiguration(factoryPid, location);
    }

    public Configuration getConfiguration(String pid, String location) throws IOException {
        return cm.getConfiguration(pid, location);
    }

    public Configuration getConfiguration(String pid) throws IOException {
        return cm.getConfiguration(pid);
    }

    public Configuration getFactoryConfiguration(String factoryPid, String name, String location) throws IOException {
        return cm.getFactoryConfiguration(factoryPid, name, location);
    }

    public Configuration getFactoryConfiguration(String factoryPid, String name) throws IOException {
        return cm.getFactoryConfiguration(factoryPid, name);
    }

    public Configuration[] listConfigurations(String filter) throws IOException, InvalidSyntaxException {
        return cm.listConfigurations(filter);
    }
}

package com.ibm.esa.config;

import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The agent's configuration admin service; callers use it as an OSGi ConfigurationAdmin.
 */
public interface IConfigurationAdmin extends ConfigurationAdmin {
}

package com.ibm.esa.ui.util;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.ui.Activator;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;

/**
 * The ConfigAdminWrapper class is responsible for validating all configuration admin access. <p>
 *
 * All clients should not access ConfigAdmin directly.
 *
 */
public class ConfigAdminWrapper {


	/** <code>CLASS</code> is the full name of this class */
	static final String CLASS = ConfigAdminWrapper.class.getName();


	/**
	 * Obtain the configuration properties based on a key and value.
	 * Do not cast the dictionary, just use "put".  Once you update the dictionary, you have to call updateProperties()
	 *
	 * @param keyString		the key you want to match for the properties search
	 * @param valueString	the value for the key that you want to get properties for.
	 * @return				return the Dictionary that matches the key and value.
	 */
	public static Dictionary getPropertiesByKey(String keyString, String valueString){

		BundleContext ctx = Activator.getDefault().getBundleContext();
		ServiceReference cmReference = null;
		try {
			cmReference = ctx.getServiceReference(IConfigurationAdmin.class.getName());

			// No registered config admin is reported as null, the same as no match.
			if (cmReference == null) {
				return null;
			}

			ConfigurationAdmin cm = (ConfigurationAdmin)ctx.getService(cmReference);

			// The key and value go into the LDAP filter unchanged. For example, "service.pid" and
			// "a.b" give "(service.pid=a.b)". Callers must pass text that is already valid inside
			// a filter.
			Configuration[] config = cm.listConfigurations("("+keyString+"="+valueString+")");

			if (config == null || config.length == 0) {
				return null;
			}

			// When several configurations match, only the first one listed is returned. Changes
			// put into it reach the store only through updateProperties.
			return config[0].getProperties();
		}
		catch (Exception e) {
			if (Log.logger.isLoggable(Level.WARNING)) {
				Log.logger.logp(Level.WARNING, CLASS, "getPropertiesByKey", "Failed to get a dictionary from the config admin: ", e);
			}
			// Any failure, an invalid filter included, is logged at WARNING and reported as null.
			return null;
		}

		finally {
			// Runs on every exit after a successful lookup, so the service taken with getService
			// is released.
			if (cmReference != null) {
				ctx.ungetService(cmReference);
			}
		}

	}

	/**
	 * Returns the properties of every configuration created from factoryPid, in listConfigurations
	 * order. Gives null, not an empty list, when nothing matches, config admin is absent or the
	 * lookup fails.
	 */
	public static List<Dictionary> getPropertiesByFactoryPID(String factoryPid){

		BundleContext ctx = Activator.getDefault().getBundleContext();
		ServiceReference cmReference = null;
		try {
			ctx = Activator.getDefault().getBundleContext();
			cmReference = ctx.getServiceReference(IConfigurationAdmin.class.getName());

			if (cmReference == null) {
				return null;
			}

			ConfigurationAdmin cm = (ConfigurationAdmin)Activator.getDefault().getBundleContext().getService(cmReference);
			Configuration[] configs = cm.listConfigurations("(service.factoryPid="+factoryPid+")");

			if (configs == null || configs.length == 0) {
				return null;
			}
			List<Dictionary> list = new ArrayList<Dictionary>();
			for(int x=0;x<configs.length;x++){
				list.add(configs[x].getProperties());
			}
			
			return list;
		}
		catch (Exception e) {
			if (Log.logger.isLoggable(Level.WARNING)) {
				Log.logger.logp(Level.WARNING, CLASS, "getPropertiesByFactoryPID", "Failed to get a dictionary from the config admin: ", e);
			}
			return null;
		}

		finally {
			if (cmReference != null) {
				ctx.ungetService(cmReference);
			}
		}

	}
	/**
	 * Obtain the configuration properties based on a service pid.
	 * Do not cast the dictionary, just use "put".  Once you update the dictionary, you have to call updateProperties()
	 *
	 * @param servicePid		the service pid that matches the properties
	 * @return					return the Dictionary that matches the service pid.
	 */
	public static Dictionary getPropertiesByServicePid(String servicePid){

		// Same lookup as getPropertiesByKey, keyed on service.pid.
		return getPropertiesByKey("service.pid", servicePid);

	}


	/**
	 * Create new configuration properties using the provided factory pid.
	 *
	 * @param dictionary		the properties to store.
	 * @param factoryPid		the factory pid used to create the configuration.
	 * @exception ConfigurationException	this is thrown when the dictionary or the factory pid is missing, or the configuration cannot be created
	 */
	public static void createPropertiesUsingFactory(Dictionary dictionary, String factoryPid) throws ConfigurationException{

		// These two argument checks and any later error, including the missing config admin below,
		// reach the caller as a ConfigurationException. Later errors are logged first.
		if (dictionary == null) {
			throw new ConfigurationException("unknown","ConfigAdminWrapper cannot update with a null dictionary.");
		}
		if (factoryPid == null || factoryPid.length()==0){
			throw new ConfigurationException("service.factoryPid","factoryPid is needed, ConfigAdminWrapper cannot create the new configuration.");
		}
		BundleContext ctx = Activator.getDefault().getBundleContext();
		ServiceReference cmReference = null;
		try {
			ctx = Activator.getDefault().getBundleContext();
			cmReference = ctx.getServiceReference(IConfigurationAdmin.class.getName());

			if (cmReference == null) {
				throw new ConfigurationException("","Couldnt find config admin while creating using factory");
			}

			ConfigurationAdmin cm = (ConfigurationAdmin)Activator.getDefault().getBundleContext().getService(cmReference);
			// A null location leaves the new configuration unbound until a bundle registers for
			// this factory pid.
			Configuration config = cm.createFactoryConfiguration(factoryPid,null);

			// The stored properties come from this dictionary. Config admin assigns the new
			// configuration its own service.pid.
			config.update(dictionary);
		}
		catch (Exception e) {
			if (Log.logger.isLoggable(Level.WARNING)) {
				Log.logger.logp(Level.WARNING, CLASS, "createPropertiesUsingFactory", "Failed to update a dictionary in the config admin: ", e);
			}
			throw new ConfigurationException("", "Failed to create a configuration using factory " + factoryPid, e);
		}

		finally {
			if (cmReference != null) {
				ctx.ungetService(cmReference);
			}
		}

	}
	/**
	 * Updated the configuration properties based on the provided servicePid key.
	 *
	 * @param dictionary		the properties to update.  This must include the service.pid property in the dictionary.
	 * @return					return false if no action was taken.
	 * @exception ConfigurationException	this is thrown when the dictionary or its service.pid is missing
	 */
	public static boolean updateProperties(Dictionary dictionary) throws ConfigurationException{

		if (dictionary == null) {
			throw new ConfigurationException("unknown","ConfigAdminWrapper cannot update with a null dictionary.");
		}

		// This entry decides which configuration is overwritten. It is read outside the try, so a
		// non-String value reaches the caller as ClassCastException.
		String pid = (String)dictionary.get("service.pid");
		if (pid == null) {
			throw new ConfigurationException("service.pid","service.pid was null, ConfigAdminWrapper cannot determine owner of configuration properties.");
		}

		BundleContext ctx = Activator.getDefault().getBundleContext();
		ServiceReference cmReference = null;
		try {
			ctx = Activator.getDefault().getBundleContext();
			cmReference = ctx.getServiceReference(IConfigurationAdmin.class.getName());

			if (cmReference == null) {
				return false;
			}

			ConfigurationAdmin cm = (ConfigurationAdmin)Activator.getDefault().getBundleContext().getService(cmReference);
			// getConfiguration creates an empty configuration when none exists for pid. An unknown
			// pid therefore produces a new configuration rather than false.
			Configuration config = cm.getConfiguration(pid,null);

			if (config == null) {
				return false;
			}

			config.update(dictionary);
		}
		catch (Exception e) {
			if (Log.logger.isLoggable(Level.WARNING)) {
				Log.logger.logp(Level.WARNING, CLASS, "updateProperties", "Failed to update a dictionary in the config admin: ", e);
			}
			return false;
		}

		finally {
			if (cmReference != null) {
				ctx.ungetService(cmReference);
			}
		}

		// True only when update returned without an exception.
		return true;
	}

	/**
	 * Deletes the first configuration matching servicePid. Returns false when config admin is
	 * absent, nothing matches or the delete fails.
	 */
	public static boolean deletePropertiesByServicePid(String servicePid){

		BundleContext ctx = Activator.getDefault().getBundleContext();
		ServiceReference cmReference = null;
		try {
			ctx = Activator.getDefault().getBundleContext();
			cmReference = ctx.getServiceReference(IConfigurationAdmin.class.getName());

			if (cmReference == null) {
				return false;
			}

			ConfigurationAdmin cm = (ConfigurationAdmin)Activator.getDefault().getBundleContext().getService(cmReference);
			Configuration[] config = cm.listConfigurations("(service.pid="+servicePid+")");

			if (config == null || config.length == 0) {
				return false;
			}

			config[0].delete();
		}
		catch (Exception e) {
			if (Log.logger.isLoggable(Level.WARNING)) {
				Log.logger.logp(Level.WARNING, CLASS, "deletePropertiesByServicePid", "Failed to delete a dictionary from the config admin: ", e);
			}
			return false;
		}

		finally {
			if (cmReference != null) {
				ctx.ungetService(cmReference);
			}
		}

		return true;
	}
}
